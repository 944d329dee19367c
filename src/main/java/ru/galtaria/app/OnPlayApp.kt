package ru.galtaria.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log
import com.vk.id.VKID
import ru.rustore.sdk.pushclient.RuStorePushClient

/**
 * Application-класс: инициализирует VKID SDK, канал уведомлений и RuStore Push SDK.
 */
class OnPlayApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity, so VKID is ready before login can start.
        VKID.init(this)

        // Канал уведомлений — на API 26+ без этого push-нотификации вообще не покажутся.
        createNotificationChannel()

        try {
            RuStorePushClient.init(this, "YOUR_RUSTORE_PROJECT_ID")
            Log.i("OnPlayPush", "RuStorePushClient.init OK")
        } catch (e: Throwable) {
            // Падение SDK-init'а не должно ронять весь app — логируем и идём дальше.
            Log.e("OnPlayPush", "RuStorePushClient.init failed", e)
        }
    }

    private fun createNotificationChannel() {
        // NotificationChannel exists only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "galtaria_default",
                "Уведомления",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Push-уведомления OnPlay AI" }
            // Calling this on every launch with the same channel ID does not reset an importance
            // the user has changed.
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }
    }
}
