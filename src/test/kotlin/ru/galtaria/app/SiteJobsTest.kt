/*
 * Runs MainActivity against a local SiteServer to check login-state discovery, push-token
 * registration and VK ID sign-in. Sessions are created on the server and handed to the WebView as
 * PHPSESSID cookies. The app's background requests are awaited with waitUntil and verified through
 * the server's recorded requests, sessions and push tokens. The VK sign-in outcome is chosen by
 * setting VKID.account before the bridge starts it.
 */
package ru.galtaria.app

import android.content.DialogInterface
import android.webkit.CookieManager
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import site.SiteServer.PushToken

/** Jobs 3 (login state), 10 (push tokens) and 11 (VK login), against the site stand-in. */
@RunWith(RobolectricTestRunner::class)
class SiteJobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh server. stopSite closes it
     * and clears the VK account so no state carries over.
     */
    private val site = startSite()

    @Before
    fun clearCookies() = CookieManager.getInstance().removeAllCookies(null)

    @After
    fun stopSite() {
        site.close()
        VKID.account = null
    }

    private fun signIn(userId: String) =
        CookieManager.getInstance().setCookie(SITE, "PHPSESSID=${site.signIn(userId)}")

    @Test
    fun startAsksSiteForLoginState() {
        signIn("42")
        val activity = launch()

        // At start the app asks the server itself, so the signed-in menu appears only once that
        // answer has arrived.
        waitUntil { activity.shown(R.id.btnGames) }
        assertFalse(activity.shown(R.id.btnLogin))
        assertTrue(activity.shown(R.id.btnLogout))
        assertTrue(prefs().getBoolean("logged_in", false))
    }

    @Test
    fun unknownSessionIsLoggedOut() {
        // A stale logged_in flag is overridden when the server does not know the session.
        prefs().edit().putBoolean("logged_in", true).commit()
        CookieManager.getInstance().setCookie(SITE, "PHPSESSID=unknown")
        val activity = launch()

        waitUntil { !prefs().getBoolean("logged_in", true) }
        assertTrue(activity.shown(R.id.btnLogin))
        assertFalse(activity.shown(R.id.btnGames))
    }

    @Test
    fun pageAnswerSetsLoginState() {
        val activity = launch()
        activity.pageFinished(SITE + "games.php")
        // After a page load the app injects JavaScript that calls check_auth.php, and the page's
        // answer comes back through onAuthState.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("check_auth.php"))
        activity.pageBridge().onAuthState(true)

        assertTrue(activity.shown(R.id.btnProfile))
        assertTrue(prefs().getBoolean("logged_in", false))
    }

    @Test
    fun rustoreTokenReachesSiteOnce() {
        signIn("42")
        val activity = launch()

        waitUntil { site.pushTokens.isNotEmpty() }
        val sent = site.pushTokens.single()
        // The record holds the user id, the stored RuStore token, the provider name and the stored
        // device id.
        assertEquals(PushToken("42", prefs().getString("rustore_token", null)!!, "rustore", prefs().getString("device_id", null)!!), sent)
        activity.pageFinished(SITE + "games.php")
        // Gives any duplicate send triggered by the page load time to reach the server; the count
        // must stay at one.
        Thread.sleep(300)
        assertEquals(1, site.pushTokens.size)
    }

    @Test
    fun failedSendIsMadeAgainOnNextPageLoad() {
        val activity = launch()
        // Without a session the first send records nothing. After signing in, later page loads
        // retry until the token is recorded.
        waitUntil { site.requests.any { it.path == "/register_push_token.php" } }
        assertTrue(site.pushTokens.isEmpty())

        signIn("42")
        waitUntil {
            activity.pageFinished(SITE + "games.php")
            site.pushTokens.isNotEmpty()
        }
        assertEquals("rustore", site.pushTokens.single().provider)
    }

    @Test
    fun tokensFromPushServicesAreKeptAndSent() {
        // Each service stores its new token in the app preferences under its own provider key. An
        // FCM token is then sent after a signed-in page load.
        Robolectric.buildService(PushListenerService::class.java).create().get().onNewToken("rustore-new")
        Robolectric.buildService(FcmListenerService::class.java).create().get().onNewToken("fcm-new")
        assertEquals("rustore-new", prefs().getString("rustore_token", null))
        assertEquals("fcm-new", prefs().getString("fcm_token", null))

        signIn("7")
        val activity = launch()
        activity.pageFinished(SITE + "games.php")

        waitUntil { site.pushTokens.any { it.provider == "fcm" } }
        assertEquals("fcm-new", site.pushTokens.single { it.provider == "fcm" }.token)
    }

    @Test
    fun vkLoginBridgesSessionToSite() {
        // A set account makes the stubbed authorize succeed. The bridge asks for confirmation
        // before starting it.
        VKID.account = AccessToken("vk-token", 7, VKIDUser("Иван", "Петров"))
        val activity = launch()
        activity.pageBridge().startVkLogin()
        answerDialog(DialogInterface.BUTTON_POSITIVE)

        waitUntil { activity.webView.url == SITE + "games.php" }
        // The app must end up with a session cookie that the server maps to the VK user's id.
        val session = Regex("PHPSESSID=([^;]+)").find(CookieManager.getInstance().getCookie(SITE))!!.groupValues[1]
        assertEquals("7", site.sessions[session])
    }

    @Test
    fun vkLoginCancelAndFailures() {
        val activity = launch()
        activity.pageBridge().startVkLogin()
        // Declining the confirmation cancels sign-in. With no VK account, sign-in fails before the
        // site is contacted. With the server closed, the site step fails with its own message.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Вход отменён", ShadowToast.getTextOfLatestToast())

        activity.pageBridge().startVkLogin()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Ошибка входа через VK", ShadowToast.getTextOfLatestToast())
        assertFalse(site.requests.any { it.path == "/index.php" })

        site.close()
        VKID.account = AccessToken("vk-token", 7, VKIDUser("Иван", "Петров"))
        activity.pageBridge().startVkLogin()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка входа" }
    }
}
