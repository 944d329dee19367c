// Part of the RuStore push SDK's replacement (see RuStorePushClient): a push client error.
package ru.rustore.sdk.pushclient.messaging.exception

open class RuStorePushClientException(message: String) : Exception(message)
