// Stand-in for the VK ID SDK's sign-in callback and parameters (see com.vk.id.VKID).
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)
    fun onFail(fail: VKIDAuthFail)
}

class VKIDAuthParams(init: VKIDAuthParams.() -> Unit) {
    var scopes: Set<String> = emptySet()

    init {
        init()
    }
}
