package ru.galtaria.app

import android.widget.Toast
import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback

/**
 * Callback для VKID SDK: при успешном входе передаёт данные пользователя в
 * [MainActivity.bridgeSessionToSite], при ошибке показывает Toast.
 */
class VkNativeLoginCallback(
    private val activity: MainActivity,
) : VKIDAuthCallback {
    override fun onAuth(accessToken: AccessToken) {
        // Only the user ID and user data go to the bridge; the access token itself is not passed
        // on.
        activity.bridgeSessionToSite(accessToken.userID, accessToken.userData)
    }

    override fun onFail(fail: VKIDAuthFail) {
        // Failure details are dropped, and the user sees a generic message.
        Toast.makeText(activity, "Ошибка входа через VK", Toast.LENGTH_SHORT).show()
    }
}
