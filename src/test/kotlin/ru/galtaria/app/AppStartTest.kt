/*
 * Starts MainActivity from the launcher intent under Robolectric and checks the first-run state.
 * Only the login entry of the start menu shows, the default notification channel exists, the
 * notification permission was requested and a RuStore push token is already stored in the app's
 * preferences.
 */
package ru.galtaria.app

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartShowsLoggedOutMenu() {
        val activity = launch()

        assertTrue(activity.shown(R.id.startScreen))
        assertTrue(activity.shown(R.id.btnLogin))
        for (id in listOf(R.id.btnContinue, R.id.btnGames, R.id.btnLibrary, R.id.btnDeposit, R.id.btnProfile, R.id.btnLogout)) {
            assertFalse(activity.shown(id))
        }
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("galtaria_default"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // No idling comes before this read, so the token has to be saved during Application or
        // activity setup.
        assertNotNull(prefs().getString("rustore_token", null))
    }
}
