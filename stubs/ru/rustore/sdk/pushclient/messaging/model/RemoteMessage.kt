// Part of the RuStore push SDK's replacement (see RuStorePushClient): a received push message.
package ru.rustore.sdk.pushclient.messaging.model

/**
 * Unlike the RuStore SDK's RemoteMessage, this one has no notification, priority or ttl.
 */
data class RemoteMessage(val messageId: String?, val data: Map<String, String> = emptyMap())
