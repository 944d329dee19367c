/*
 * Shared helpers for the Robolectric tests. They launch MainActivity, read the app's preferences,
 * start a SiteServer in a temp directory, drain or poll the main looper, and reach views, the
 * WebView, its client and the page bridge.
 */
package ru.galtaria.app

import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import site.SiteServer

const val SITE = "https://new.story-games.example/"

fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

/**
 * setup() runs create, start, postCreate, resume and visible, so the returned activity is already
 * on screen.
 */
fun launch(intent: Intent = launcherIntent()): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("galtaria_prefs", 0)

fun startSite(): SiteServer = SiteServer(Files.createTempDirectory("site").toFile())

/** Runs the main looper until [condition] holds, as the app's background threads post back to it. */
fun waitUntil(condition: () -> Boolean) {
    // Polls for up to 10 seconds, idling the looper before each check so that results posted back
    // are applied before the condition is tested.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/**
 * Only VISIBLE counts. INVISIBLE and GONE both read as hidden, and ancestors are not checked.
 */
fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** The object the page reaches as window.OnPlayApp. */
fun MainActivity.pageBridge(): MainActivity = shadowOf(webView).getJavascriptInterface("OnPlayApp") as MainActivity

fun MainActivity.pageFinished(url: String) = shadowOf(webView).webViewClient.onPageFinished(webView, url)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Presses [button] (DialogInterface.BUTTON_*) of the dialog on screen. */
fun answerDialog(button: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    idle()
}
