/*
 * Checks how MainActivity picks the page to load. The sources are start-menu buttons, shortcut
 * actions and ACTION_VIEW links, both at launch and through onNewIntent. The tests also cover
 * which pages are remembered for Continue and how the page brings the menu back through the
 * bridge.
 */
package ru.galtaria.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 2 (start menu), 6 (shortcuts and links), 9 (last game) and 13 (menu from the page). */
@RunWith(RobolectricTestRunner::class)
class MenuJobsTest {
    /**
     * A game URL carrying a session token. When one is stored, Continue opens it instead of
     * games.php.
     */
    private val lastGame = SITE + "game.php?id=5&session_token=abc"

    private fun action(name: String) = Intent("ru.galtaria.app.SHORTCUT_$name")

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun menuButtonsOpenTheirPages() {
        val activity = launch()
        val pages = mapOf(
            R.id.btnLogin to SITE, R.id.btnContinue to SITE + "games.php", R.id.btnGames to SITE + "games.php",
            R.id.btnProfile to SITE + "profile.php", R.id.btnLibrary to SITE + "my_library.php",
            R.id.btnDeposit to SITE + "deposit.php",
        )
        for ((button, page) in pages) {
            // Each click hides the menu, so it is reopened through the bridge before every button.
            activity.pageBridge().showAppMenu()
            assertTrue(activity.shown(R.id.startScreen))
            activity.click(button)
            assertEquals(page, activity.webView.url)
            assertFalse(activity.shown(R.id.startScreen))
        }
        prefs().edit().putString("last_game_url", lastGame).commit()
        activity.click(R.id.btnContinue)
        assertEquals(lastGame, activity.webView.url)
    }

    @Test
    fun shortcutsAndSiteLinksOpenStraightAway() {
        prefs().edit().putString("last_game_url", lastGame).commit()
        // An http link on the www host is loaded as https on the same host. A link to another host
        // instead ends on the stored last game.
        val opened = mapOf(
            action("GAMES") to SITE + "games.php", action("PROFILE") to SITE + "profile.php",
            action("CONTINUE") to lastGame,
            view("http://www.new.story-games.example/game.php?id=1") to "https://www.new.story-games.example/game.php?id=1",
        )
        for ((intent, page) in opened) {
            val activity = launch(intent)
            assertEquals(page, activity.webView.url)
            assertFalse(activity.shown(R.id.startScreen))
        }
        assertEquals(lastGame, launch(view("https://other.example/game.php")).webView.url)

        // A shortcut delivered to an already running activity through onNewIntent must be routed
        // the same way as at a cold start.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        controller.newIntent(action("PROFILE"))
        assertEquals(SITE + "profile.php", controller.get().webView.url)
        assertFalse(controller.get().shown(R.id.startScreen))
    }

    @Test
    fun gamePagesAreKeptForContinue() {
        val activity = launch()
        // Only these three page kinds carrying a session_token are stored. The games list and a
        // game page without a token leave the last stored value unchanged.
        for (page in listOf("game.php?session_token=1", "character_chat.php?session_token=2", "public_game.php?session_token=3")) {
            activity.pageFinished(SITE + page)
            assertEquals(SITE + page, prefs().getString("last_game_url", null))
        }
        activity.pageFinished(SITE + "games.php")
        activity.pageFinished(SITE + "game.php?id=9")
        assertEquals(SITE + "public_game.php?session_token=3", prefs().getString("last_game_url", null))
    }

    @Test
    fun pageShowsAppMenu() {
        val activity = launch(action("GAMES"))
        assertFalse(activity.shown(R.id.startScreen))
        activity.pageBridge().showAppMenu()
        assertTrue(activity.shown(R.id.startScreen))
    }
}
