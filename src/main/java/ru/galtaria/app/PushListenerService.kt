package ru.galtaria.app

import android.content.Context
import android.util.Log
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/**
 * Получение push-токена и сообщений от RuStore Push SDK.
 * Токен сохраняется в SharedPreferences под ключом `rustore_token`.
 */
class PushListenerService : RuStoreMessagingService() {
    override fun onNewToken(token: String) {
        Log.i("OnPlayPush", "onNewToken")
        // This sits beside fcm_token in the same file. apply() writes to disk in the background.
        getSharedPreferences("galtaria_prefs", Context.MODE_PRIVATE).edit().putString("rustore_token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The whole message object is logged through its toString().
        Log.i("OnPlayPush", "onMessageReceived: $message")
    }

    override fun onDeletedMessages() {
        // Ничего не делаем.
    }

    /**
     * One call may bring several exceptions. Each is logged with its stack trace and none is
     * rethrown.
     */
    override fun onError(errors: List<RuStorePushClientException>) {
        // Логируем ошибки, но не падаем.
        Log.e("OnPlayPush", "onError: ${errors.size} error(s)")
        errors.forEach { Log.e("OnPlayPush", "push error", it) }
    }
}
