/*
 * Calls MainActivity's WebView callbacks directly. The WebViewClient and WebChromeClient the
 * activity installed are read back from ShadowWebView and invoked as the engine would invoke them.
 * The tests then inspect visible views, started intents, dialogs, toasts and content-resolver
 * inserts. They cover loading progress, the error overlay and retry, pull-to-refresh gating, the
 * back-press chain, outbound and VK sign-in links, popups, the file chooser and the long-press
 * image menu. The image-saving test runs a local SiteServer so that the download's headers can be
 * inspected.
 */
package ru.galtaria.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Jobs 7 (browsing), 8 (links, popups, files) and 12 (images), as the WebView calls the app. */
@RunWith(RobolectricTestRunner::class)
class BrowsingJobsTest {

    /**
     * A minimal request used to feed URLs to the client callbacks. mainFrame chooses whether the
     * app treats the URL as the top-level page, and both the error overlay and link routing depend
     * on that.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * These are the clients the activity registered on its WebView, read back through the shadow
     * so the tests can drive them directly.
     */
    private val MainActivity.client get() = shadowOf(webView).webViewClient
    private val MainActivity.chrome get() = shadowOf(webView).webChromeClient

    @Test
    fun progressSplashAndErrorOverlay() {
        val activity = launch(Intent("ru.galtaria.app.SHORTCUT_GAMES"))
        assertTrue(activity.shown(R.id.splashOverlay))
        activity.client.onPageStarted(activity.webView, SITE + "games.php", null)
        assertTrue(activity.shown(R.id.progressBar))
        activity.chrome.onProgressChanged(activity.webView, 40)
        assertEquals(40, activity.findViewById<android.widget.ProgressBar>(R.id.progressBar).progress)
        activity.pageFinished(SITE + "games.php")
        // Runs one second of main-looper time so that any posted or delayed hiding of the progress
        // bar and splash takes effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.shown(R.id.progressBar))
        assertFalse(activity.shown(R.id.splashOverlay))

        val offline = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A failed subresource leaves the page in place. Only a main-frame error raises the
        // overlay, and Retry hides it again and reloads the WebView exactly once.
        activity.client.onReceivedError(activity.webView, request(SITE + "ads.js", mainFrame = false), offline)
        assertFalse(activity.shown(R.id.errorOverlay))
        activity.client.onReceivedError(activity.webView, request(SITE + "games.php"), offline)
        assertTrue(activity.shown(R.id.errorOverlay))
        activity.click(R.id.retryButton)
        assertFalse(activity.shown(R.id.errorOverlay))
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun pullToRefreshOnlyAtTopWithoutPageOverlay() {
        val activity = launch()
        val swipe = activity.findViewById<View>(R.id.swipeRefresh)
        // Swipe-to-refresh is enabled only when the WebView is scrolled to the top and the page
        // has not reported an open overlay through the bridge. Either condition alone disables it.
        activity.webView.scrollTo(0, 300)
        assertFalse(swipe.isEnabled)
        activity.webView.scrollTo(0, 0)
        assertTrue(swipe.isEnabled)
        activity.pageBridge().setOverlayOpen(true)
        assertFalse(swipe.isEnabled)
        activity.pageBridge().setOverlayOpen(false)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun backGoesThroughSettingsHistoryMenuThenLeaves() {
        val activity = launch()
        val back = { activity.onBackPressedDispatcher.onBackPressed() }
        activity.click(R.id.btnSettings)
        back()
        assertTrue(activity.shown(R.id.startScreen))

        // From a site page, back first walks WebView history: one goBack while canGoBack is true.
        // It then returns to the menu, and only back pressed on the menu finishes the activity.
        activity.click(R.id.btnGames)
        shadowOf(activity.webView).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.shown(R.id.startScreen))
        shadowOf(activity.webView).setCanGoBack(false)
        back()
        assertTrue(activity.shown(R.id.startScreen))
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)

        // A system that only moves the task back returns to the same screen, where back still works.
        activity.click(R.id.btnSettings)
        back()
        assertFalse(activity.shown(R.id.settingsScreen))
    }

    @Test
    fun linksOffTheSiteOpenOutside() {
        val activity = launch()
        idle()
        // Clears the intents started during launch, so each check below sees only the intent for
        // its own link.
        shadowOf(activity).clearNextStartedActivities()
        // A main-frame navigation to a custom scheme or another host is consumed (returns true)
        // and opened with an outside activity that carries the same URL as data.
        for (link in listOf("tg://resolve?domain=x", "https://vk.com/club1", "https://www.max.ru/a")) {
            assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request(link)))
            assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)
        }
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.webView, request(SITE + "games.php")))
        // A non-main-frame request is left to the WebView, even when it uses a custom scheme.
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.webView, request("tg://x", mainFrame = false)))

        // VK ID authorize pages on either domain are intercepted and answered with an in-app
        // dialog. No outside activity is started for them, as the null check after the loop shows.
        for (link in listOf("https://id.vk.ru/authorize?x=1", "https://id.vk.com/auth")) {
            ShadowDialog.reset()
            assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request(link)))
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(activity.webView).downloadListener.onDownloadStart(SITE + "book.pdf", "", "", "application/pdf", 10)
        assertEquals(SITE + "book.pdf", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun popupOpensAndClosesItself() {
        val activity = launch()
        // onCreateWindow receives a WebViewTransport inside the message. The app must put its
        // popup WebView there, and the later read of transport.webView relies on that.
        val transport = activity.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(activity.chrome.onCreateWindow(activity.webView, false, true, message))
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)

        shadowOf(transport.webView).webChromeClient.onCloseWindow(transport.webView)
        assertFalse(popup.isShowing)
    }

    /** The platform's WebView provider, which parses a chooser's result, isn't on the host. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class PlatformFileChooserParams {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = data?.data?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [PlatformFileChooserParams::class])
    fun fileChooserHandsPickedFilesBack() {
        val activity = launch()
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked += it }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val file = Uri.parse("content://files/1")

        assertTrue(activity.chrome.onShowFileChooser(activity.webView, callback, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The params' createIntent() returns a blank Intent here, so this action shows that the
        // app builds its own GET_CONTENT chooser.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked.single())

        // A cancelled pick must still answer the callback, with null; otherwise the WebView will
        // not open a chooser for the page again.
        activity.chrome.onShowFileChooser(activity.webView, callback, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked.last())
    }

    /**
     * Fakes a long press on an image. It sets the hit-test result the app reads, fires the app's
     * long-click listener, clicks menu row item (these tests use 0 to save and 1 to copy the link)
     * and drains the looper.
     */
    private fun longPressImage(activity: MainActivity, src: String, item: Int) {
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, src))
        assertTrue(shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView))
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(null, item, item.toLong())
        idle()
    }

    @Test
    fun saveImageDownloadsWithPageContext() = startSite().use { site ->
        val image = byteArrayOf(1, 2, 3, 4)
        // The SiteServer serves files from its filesDir, so this file is what the download
        // fetches.
        File(site.filesDir, "img").mkdirs()
        File(site.filesDir, "img/cat.png").writeBytes(image)
        CookieManager.getInstance().setCookie(SITE, "PHPSESSID=abc")
        val activity = launch(Intent("ru.galtaria.app.SHORTCUT_GAMES"))
        val saved = ByteArrayOutputStream()
        // The app's MediaStore insert is expected to return this Uri. The stream registered on it
        // captures the bytes the app writes.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)

        longPressImage(activity, "img/cat.png", 0)
        // Saving finishes on a background thread and posts back, so the test polls for the toast.
        // The relative src resolves against games.php.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast())
        // The fetch carries the WebView's cookie, the page as Referer and the WebView user agent
        // with the app's suffix.
        val sent = site.requests.single { it.path == "/img/cat.png" }.headers
        assertEquals("PHPSESSID=abc", sent["Cookie"])
        assertEquals(SITE + "games.php", sent["Referer"])
        assertTrue(sent["User-agent"]!!.endsWith(" GaltaRia-Android"))
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/GaltaRia", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertArrayEquals(image, saved.toByteArray())

        ShadowToast.reset()
        // A path the server cannot serve ends in the failure toast.
        longPressImage(activity, "img/missing.png", 0)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.image_save_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyLinkPutsAbsoluteUrlOnClipboard() {
        val activity = launch(Intent("ru.galtaria.app.SHORTCUT_GAMES"))
        // No server runs here. Copying the link needs only URL resolution, so img/cat.png becomes
        // SITE + "img/cat.png" against the current page.
        longPressImage(activity, "img/cat.png", 1)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(SITE + "img/cat.png", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast())
    }
}
