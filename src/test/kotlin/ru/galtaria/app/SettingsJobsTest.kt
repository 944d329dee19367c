/*
 * Exercises MainActivity's settings: opening and leaving the screen, keeping the biometric and
 * auto-lock switches across launches, the cache-size dialog, logout, and the About dialog's
 * outbound links. It also covers the biometric prompt shown at start and after returning from the
 * background. Biometric availability is forced through ShadowBiometricManager and prompt outcomes
 * through ShadowBiometricPrompt. Dialog contents are found by walking their view trees for
 * TextViews.
 */
package ru.galtaria.app

import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 4 (settings) and 5 (biometric lock). */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    /**
     * Sets what canAuthenticate reports on the application's BiometricManager shadow.
     */
    private fun biometrics(available: Boolean) = Shadow.extract<ShadowBiometricManager>(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
    ).setCanAuthenticate(available)

    /**
     * Flattens a view tree into its TextViews, depth first. Buttons are included because they
     * extend TextView.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun settingsScreenAndBack() {
        val activity = launch()
        activity.click(R.id.btnSettings)
        assertTrue(activity.shown(R.id.settingsScreen))
        assertFalse(activity.shown(R.id.startScreen))

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.shown(R.id.startScreen))
        assertFalse(activity.shown(R.id.settingsScreen))
    }

    @Test
    fun switchesAreKeptForNextStart() {
        biometrics(available = false)
        val activity = launch()
        activity.click(R.id.switchBiometric)
        activity.click(R.id.switchAutoLock)
        // With biometrics unavailable, the switch still turns on and is stored, and a toast
        // explains that it cannot be used.
        assertEquals(activity.getString(R.string.about_biometric_unavailable), ShadowToast.getTextOfLatestToast())
        assertTrue(prefs().getBoolean("biometric_enabled", false))
        assertTrue(prefs().getBoolean("auto_lock", false))

        val next = launch()
        assertTrue(next.findViewById<SwitchCompat>(R.id.switchBiometric).isChecked)
        assertTrue(next.findViewById<SwitchCompat>(R.id.switchAutoLock).isChecked)
        // Because no biometrics are available, the enabled lock is skipped and the next launch
        // goes straight to the menu.
        assertTrue(next.shown(R.id.startScreen))
    }

    @Test
    fun clearCacheShowsSizeAndClears() {
        val activity = launch()
        // The cache is emptied first so the reported size is exactly the file written next: 3 *
        // 1024 bytes shows as "3 КБ".
        activity.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        File(activity.cacheDir, "page.bin").writeBytes(ByteArray(3 * 1024))
        activity.click(R.id.btnClearCache)

        // The size is computed off the main thread, so the dialog appears only after polling.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.text == "Занято: 3 КБ" })
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        assertEquals(activity.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutClearsSessionAndShowsMenu() {
        CookieManager.getInstance().setCookie(SITE, "PHPSESSID=abc")
        prefs().edit().putString("last_game_url", SITE + "game.php?session_token=1").commit()
        val activity = launch()
        // Marks the user as logged in so that the logout button is visible and can be clicked.
        activity.pageBridge().onAuthState(true)
        activity.click(R.id.btnLogout)
        answerDialog(DialogInterface.BUTTON_POSITIVE)

        assertNull(CookieManager.getInstance().getCookie(SITE))
        assertNull(prefs().getString("last_game_url", null))
        assertFalse(prefs().getBoolean("logged_in", true))
        assertEquals(SITE, activity.webView.url)
        assertTrue(activity.shown(R.id.btnLogin))
        assertFalse(activity.shown(R.id.btnLogout))
    }

    @Test
    fun aboutShowsVersionAndOpensDocumentsOutside() {
        val activity = launch()
        activity.click(R.id.btnAbout)
        // The dialog's texts are collected once and reused. Clicking a label must start an outside
        // ACTION_VIEW for the matching document on the site.
        val views = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(views.any { it.text.contains("Версия 1.0.0") })

        for ((label, page) in listOf("Правила" to "terms-of-service.php", "Политика" to "privacy-policy.php")) {
            views.first { it.text.contains(label) }.performClick()
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(SITE + page, opened.dataString)
        }
    }

    @Test
    fun lockAsksFirstThenOpensOrCloses() {
        // With biometrics available and the lock enabled, the menu stays hidden until the prompt
        // succeeds.
        biometrics(available = true)
        prefs().edit().putBoolean("biometric_enabled", true).commit()
        val activity = launch()
        idle()
        assertFalse(activity.shown(R.id.startScreen))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(activity.shown(R.id.startScreen))

        // A second launch reads the same preferences and prompts again. A hardware error there
        // counts as a refusal and finishes the activity.
        val refused = launch()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "no")
        idle()
        assertTrue(refused.isFinishing)
    }

    @Test
    fun autoLockAsksAgainAfterBackground() {
        biometrics(available = true)
        prefs().edit().putBoolean("auto_lock", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        assertTrue(controller.get().shown(R.id.startScreen))

        // A full background and foreground cycle brings the prompt back when auto_lock is on, even
        // though the first start opened without a prompt because biometric_enabled is unset.
        controller.pause().stop().restart().start().resume()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "no")
        idle()
        assertTrue(controller.get().isFinishing)
    }
}
