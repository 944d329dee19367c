// Part of the RuStore push SDK's replacement (see RuStorePushClient): the Service base that
// receives push events.
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

abstract class RuStoreMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onDeletedMessages() {}

    open fun onError(errors: List<RuStorePushClientException>) {}
}
