// Stand-in for the VK ID SDK: VK's sign-in service can't be had here, so this plain stand-in
// holds just the members the app calls. authorize() answers through its callback with the
// account that its caller (a test or a run) has set in [VKID.account], else with a failure.
package com.vk.id

import android.content.Context
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

class VKID private constructor() {

    /**
     * Ignores the context and params and answers at once, whereas the real VK ID SDK runs a
     * browser sign-in first.
     */
    fun authorize(activity: Context, callback: VKIDAuthCallback, params: VKIDAuthParams) {
        val token = account
        if (token != null) callback.onAuth(token) else callback.onFail(VKIDAuthFail("no VK account"))
    }

    companion object {
        private var initialized: VKID? = null

        /** The account that sign-in hands back; none means sign-in fails. */
        @JvmStatic
        var account: AccessToken? = null

        @JvmStatic
        fun init(context: Context) {
            initialized = VKID()
        }

        @JvmStatic
        val instance: VKID
            get() = initialized ?: throw IllegalStateException("VKID.init was not called")
    }
}

class AccessToken(val token: String, val userID: Long, val userData: VKIDUser)

class VKIDUser(val firstName: String, val lastName: String, val email: String? = null)

class VKIDAuthFail(val description: String)
