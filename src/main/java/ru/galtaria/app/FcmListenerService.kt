/*
 * Saves each new FCM registration token to the private "galtaria_prefs" preferences under
 * "fcm_token", replacing any earlier one; incoming messages are only logged.
 */
package ru.galtaria.app

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Приём FCM-токена: токен сохраняется в SharedPreferences под ключом `fcm_token`.
 * Входящие FCM-сообщения только логируются.
 */
class FcmListenerService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.i("OnPlayPush", "FCM onNewToken")
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        getSharedPreferences("galtaria_prefs", Context.MODE_PRIVATE).edit()
            .putString("fcm_token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("OnPlayPush", "FCM onMessageReceived")
    }
}
