/*
 * Wraps the site in a WebView and adds a native start menu, a settings screen, an optional
 * biometric lock, push-token registration, VK ID native login, image saving and popup-window
 * handling around it. On a cold start, onCreate finds the views, configures the WebView and builds
 * the menu. It then works out a target URL from the launching intent and goes through
 * authenticateOrLoad and onUnlocked, which either load that URL or show the start menu. Every
 * finished page load saves the last game URL, re-offers stored push tokens to the server and asks
 * the page to report login state back through the OnPlayApp script bridge, which keeps the menu
 * buttons in step. State is shared through one SharedPreferences file (last game URL, login flag,
 * lock switches, tokens, device id) and through the CookieManager session cookie, which background
 * HttpURLConnection threads copy by hand. The lateinit views must be assigned in onCreate before
 * any menu or auth-state method runs.
 */
package ru.galtaria.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.vk.id.VKID
import com.vk.id.VKIDUser
import com.vk.id.auth.VKIDAuthParams
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import ru.rustore.sdk.pushclient.RuStorePushClient

class MainActivity : AppCompatActivity() {

    /**
     * Opened on first use; every persistent value of the activity lives in this one private file,
     * under the KEY_ constants of the companion.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var splash: View
    private lateinit var errorOverlay: View
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var startScreen: View
    private lateinit var settingsScreen: View
    private lateinit var continueButton: View
    private lateinit var loginButton: View
    private lateinit var gamesButton: View
    private lateinit var profileButton: View
    private lateinit var libraryButton: View
    private lateinit var depositButton: View
    private lateinit var logoutButton: View
    /**
     * In-memory copy of KEY_LOGGED_IN; it is loaded in setupStartMenu, overwritten by onAuthState,
     * bootstrapAuthState and logout, and read only by updateMenuButtons.
     */
    private var loggedIn = false

    /**
     * Callback of the one outstanding WebView file-chooser request; it is cleared as soon as it is
     * answered, so it is never answered twice.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The single popup dialog opened for window.open; opening another popup dismisses the current
     * one first.
     */
    private var popupDialog: Dialog? = null
    /**
     * Image URL held only while the pre-Q storage permission request is pending.
     */
    private var pendingImageUrl: String? = null
    /**
     * Target URL computed on a cold start; it is loaded after unlock and used by retryLoad when no
     * page has loaded yet.
     */
    private var pendingUrl: String? = null

    // Tokens already registered with the server in this process, so they
    // aren't re-sent on every page load. A token is removed again when
    // registration fails, so the next page load retries it.
    private val registeredPushTokens = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * Launchers are registered while the activity is being constructed, because
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) pendingImageUrl?.let { downloadAndSaveImage(it) }
            // Cleared whether or not permission was granted, so a later grant cannot save an image
            // from an earlier request.
            pendingImageUrl = null
        }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleFileChooserResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        splash = findViewById(R.id.splashOverlay)
        errorOverlay = findViewById(R.id.errorOverlay)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        startScreen = findViewById(R.id.startScreen)
        settingsScreen = findViewById(R.id.settingsScreen)

        // Done before any load so that settings, clients, the user agent and the bridge are in
        // place for the first page.
        configureWebView(webView)

        // Тянуть-обновить доступно только в самом верху страницы
        // и пока на странице не открыт оверлей.
        swipeRefresh.setColorSchemeResources(R.color.ic_launcher_background)
        // A pull reloads the current page; onPageFinished or onReceivedError stops the spinner
        // again.
        swipeRefresh.setOnRefreshListener { webView.reload() }
        // Re-evaluated on every scroll, so pulling only becomes possible once the page is back at
        // scrollY 0.
        webView.setOnScrollChangeListener { _, _, _, _, _ -> updatePullEnabled() }

        findViewById<View>(R.id.retryButton).setOnClickListener { retryLoad() }
        // Returns true only for image hits; for anything else the WebView's own long-press
        // handling continues.
        webView.setOnLongClickListener { handleLongPress() }

        // Must run before the restore/unlock branch, because showStartScreen and updateMenuButtons
        // use the button fields assigned here.
        setupStartMenu()

        // Восстанавливаем состояние WebView при пересоздании Activity.
        if (savedInstanceState != null) {
            // On recreation the saved history is restored, and neither the biometric prompt nor
            // the start menu is shown again.
            webView.restoreState(savedInstanceState)
            errorOverlay.visibility = View.GONE
        } else {
            // A cold start resolves the target first, because onUnlocked may load it right after a
            // successful prompt.
            pendingUrl = resolveTargetUrl(intent)
            authenticateOrLoad()
        }

        // Runs on every creation, but it only asks when the permission is still missing.
        askNotificationPermission()
        initPushToken()

        // Back priority: settings closes to the menu, the menu lets the system handle back, then
        // page history, and finally back from the first page shows the menu instead of leaving.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    settingsScreen.visibility == View.VISIBLE -> hideSettingsScreen()
                    startScreen.visibility == View.VISIBLE -> {
                        // The callback is disabled for one dispatch so the default handling runs,
                        // then re-enabled so it still catches the next back press.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                    webView.canGoBack() -> webView.goBack()
                    else -> showStartScreen()
                }
            }
        })
    }

    /**
     * A new intent reaching the running activity loads its target directly, without the biometric
     * prompt, and skips loading when the target is already the current page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val target = resolveTargetUrl(intent)
        startScreen.visibility = View.GONE
        if (target != webView.url) webView.loadUrl(target)
    }

    /**
     * Precedence is an ACTION_VIEW link to the site, then a shortcut action, then the saved last
     * game URL, then the base URL. For example, a VIEW link to a foreign host gets null from
     * siteUrl, falls into the when, and opens the last game URL.
     */
    private fun resolveTargetUrl(intent: Intent?): String {
        val data = intent?.data
        if (intent?.action == Intent.ACTION_VIEW && data != null) {
            siteUrl(data)?.let { return it }
        }
        return when (intent?.action) {
            ACTION_GAMES -> "${BASE_URL}games.php"
            ACTION_PROFILE -> "${BASE_URL}profile.php"
            else -> prefs.getString(KEY_LAST_GAME_URL, null) ?: BASE_URL
        }
    }

    // Deep links are opened in the app only when they point to the site itself.
    private fun siteUrl(uri: Uri): String? {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        val baseHost = Uri.parse(BASE_URL).host?.lowercase(Locale.ROOT)?.removePrefix("www.")
        val host = uri.host?.lowercase(Locale.ROOT)?.removePrefix("www.")
        if (host == null || host != baseHost) return null
        return uri.buildUpon().scheme("https").build().toString()
    }

    /**
     * The prompt is shown only when the switch is on and a weak biometric can be used right now;
     * otherwise the app unlocks at once. Cancelling or an error closes the activity.
     */
    private fun authenticateOrLoad() {
        val biometricManager = BiometricManager.from(this)
        val biometricEnabled = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
        val canAuthenticate = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )
        if (!biometricEnabled || canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
            onUnlocked()
            return
        }

        showBiometricPrompt(
            onSuccess = { onUnlocked() },
            onError = { finish() }
        )
    }

    /**
     * Guards against a second overlapping prompt from authenticateOrLoad and onStart; it is reset
     * only by the success or error callbacks.
     */
    private var biometricPromptShowing = false

    private fun showBiometricPrompt(onSuccess: () -> Unit, onError: () -> Unit) {
        // Don't re-show if already in progress (e.g. on resume from background)
        if (biometricPromptShowing) return
        biometricPromptShowing = true
        // Callbacks run on the main thread. A rejected fingerprint goes to onAuthenticationFailed,
        // which is not overridden, so the prompt stays open until success or an error.
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    biometricPromptShowing = false
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    biometricPromptShowing = false
                    onError()
                }
            }
        )

        // A negative button is required when only biometric authenticators are allowed; tapping it
        // arrives as onAuthenticationError, so it ends in onError.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_title))
            .setSubtitle(getString(R.string.biometric_subtitle))
            .setNegativeButtonText(getString(R.string.biometric_negative))
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
            .build()
        prompt.authenticate(promptInfo)
    }

    /**
     * Shortcuts and deep links go straight to pendingUrl; a plain launcher start shows the menu.
     * ACTION_CONTINUE has no case of its own in resolveTargetUrl, so it opens the last game URL or
     * the base URL.
     */
    private fun onUnlocked() {
        when (intent?.action) {
            ACTION_GAMES, ACTION_PROFILE, ACTION_CONTINUE, Intent.ACTION_VIEW -> loadPendingUrl()
            else -> showStartScreen()
        }
    }

    private fun loadPendingUrl() {
        startScreen.visibility = View.GONE
        webView.loadUrl(pendingUrl ?: BASE_URL)
    }

    /**
     * The result is ignored; the app works the same whether or not notifications are allowed.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions need no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Both push providers are optional: each token is requested on its own
    // and a failure is only logged, the app keeps working without it.
    private fun initPushToken() {
        initRustoreToken()
        initFcmToken()
    }

    /**
     * The token is stored before registering, so registerPushTokenIfNeeded can offer it again on
     * later page loads. The catch takes anything getToken throws synchronously, errors included.
     */
    private fun initRustoreToken() {
        try {
            RuStorePushClient.getToken()
                .addOnSuccessListener { token ->
                    Log.i("OnPlayPush", "RuStore getToken OK")
                    prefs.edit().putString(KEY_RUSTORE_TOKEN, token).apply()
                    registerPushToken(PROVIDER_RUSTORE, token)
                }
                .addOnFailureListener { e ->
                    Log.e("OnPlayPush", "RuStore getToken failed", e)
                }
        } catch (e: Throwable) {
            Log.e("OnPlayPush", "RuStore getToken exception", e)
        }
    }

    /**
     * Same flow as the RuStore token, under its own preference key and provider name.
     */
    private fun initFcmToken() {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    Log.i("OnPlayPush", "FCM getToken OK")
                    prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
                    registerPushToken(PROVIDER_FCM, token)
                }
                .addOnFailureListener { e ->
                    Log.e("OnPlayPush", "FCM getToken failed", e)
                }
        } catch (e: Throwable) {
            Log.e("OnPlayPush", "FCM getToken exception", e)
        }
    }

    /**
     * A random UUID made on first use and kept in prefs; a stored empty string counts as missing
     * and is replaced.
     */
    private fun deviceId(): String {
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotEmpty() }?.let { return it }
        val newId = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
        return newId
    }

    /**
     * Called after every page load. Repeats cost nothing here because registerPushToken drops
     * pairs that are already registered or in flight.
     */
    private fun registerPushTokenIfNeeded() {
        prefs.getString(KEY_RUSTORE_TOKEN, null)?.let { registerPushToken(PROVIDER_RUSTORE, it) }
        prefs.getString(KEY_FCM_TOKEN, null)?.let { registerPushToken(PROVIDER_FCM, it) }
    }

    /**
     * Keys on provider plus token, so the same token string under two providers is registered
     * separately.
     */
    private fun registerPushToken(provider: String, token: String) {
        val duplicateKey = "$provider:$token"
        // add returns false while the pair is registered or a request for it is still in flight.
        if (!registeredPushTokens.add(duplicateKey)) return

        // The WebView session cookie is taken from CookieManager and sent
        // by hand along with the token.
        val cookie = CookieManager.getInstance().getCookie(BASE_URL) ?: ""
        Thread {
            try {
                val conn = (URL(BASE_URL + "register_push_token.php").openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    setRequestProperty("Cookie", cookie)
                }
                // Form-encoded body; each value is URL-encoded so tokens with ':' or '+' survive
                // intact.
                val body = "token=" + URLEncoder.encode(token, "UTF-8") +
                    "&provider=" + URLEncoder.encode(provider, "UTF-8") +
                    "&device_id=" + URLEncoder.encode(deviceId(), "UTF-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // For HTTP error statuses, inputStream throws, which lands in the catch and
                // releases the key.
                val responseBody = conn.inputStream.readBytes().toString(Charsets.UTF_8)
                conn.disconnect()
                Log.i("OnPlayPush", "registerPushToken($provider): response=$code body=$responseBody")
                // Only a JSON body with success true keeps the key. Any other body, including
                // non-JSON, removes it so the next page load tries again.
                val success = runCatching { JSONObject(responseBody).optBoolean("success", false) }.getOrDefault(false)
                if (!success) registeredPushTokens.remove(duplicateKey)
            } catch (e: Exception) {
                Log.e("OnPlayPush", "registerPushToken($provider) failed", e)
                registeredPushTokens.remove(duplicateKey)
            }
        }.start()
    }

    /**
     * Plain substring checks: "…/game.php?id=5&session_token=x" qualifies, while
     * "…/games.php?session_token=x" does not, because "games.php" does not contain "game.php".
     */
    private fun isGameUrl(url: String?): Boolean =
        !url.isNullOrEmpty() && url.contains("session_token") &&
            (url.contains("game.php") || url.contains("character_chat.php") || url.contains("public_game.php"))

    private fun saveLastGameUrl(url: String?) {
        // Only game pages overwrite the saved URL, so browsing other pages keeps the last game for
        // Continue.
        if (isGameUrl(url)) prefs.edit().putString(KEY_LAST_GAME_URL, url).apply()
    }

    /**
     * Reloads when a real page is current; when nothing has loaded, or only about:blank, it loads
     * the pending target.
     */
    private fun retryLoad() {
        errorOverlay.visibility = View.GONE
        val current = webView.url
        if (!current.isNullOrEmpty() && current != "about:blank") webView.reload()
        else webView.loadUrl(pendingUrl ?: BASE_URL)
    }

    private fun setupStartMenu() {
        continueButton = findViewById(R.id.btnContinue)
        continueButton.setOnClickListener {
            // Without a saved game, Continue falls back to the games list.
            val url = prefs.getString(KEY_LAST_GAME_URL, null) ?: "${BASE_URL}games.php"
            openFromMenu(url)
        }
        loginButton = findViewById(R.id.btnLogin)
        loginButton.setOnClickListener { openFromMenu(BASE_URL) }
        gamesButton = findViewById(R.id.btnGames)
        gamesButton.setOnClickListener { openFromMenu("${BASE_URL}games.php") }
        profileButton = findViewById(R.id.btnProfile)
        profileButton.setOnClickListener { openFromMenu("${BASE_URL}profile.php") }
        findViewById<View>(R.id.btnSettings).setOnClickListener { showSettingsScreen() }
        findViewById<View>(R.id.btnSettingsBack).setOnClickListener { hideSettingsScreen() }
        libraryButton = findViewById(R.id.btnLibrary)
        libraryButton.setOnClickListener { openFromMenu("${BASE_URL}my_library.php") }
        depositButton = findViewById(R.id.btnDeposit)
        depositButton.setOnClickListener { openFromMenu("${BASE_URL}deposit.php") }

        val switchBiometric = findViewById<SwitchCompat>(R.id.switchBiometric)
        // The checked state is set before the listener is attached, so initialising it does not
        // write the value back or show the toast.
        switchBiometric.isChecked = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
        // The choice is saved even when biometrics are unavailable; authenticateOrLoad and onStart
        // then skip the prompt until hardware allows it.
        switchBiometric.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, checked).apply()
            if (checked) {
                val bm = BiometricManager.from(this)
                val canAuth = bm.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK
                )
                if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
                    Toast.makeText(this, R.string.about_biometric_unavailable, Toast.LENGTH_SHORT).show()
                }
            }
        }

        val switchAutoLock = findViewById<SwitchCompat>(R.id.switchAutoLock)
        switchAutoLock.isChecked = prefs.getBoolean(KEY_AUTO_LOCK, false)
        switchAutoLock.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(KEY_AUTO_LOCK, checked).apply()
        }

        findViewById<View>(R.id.btnClearCache).setOnClickListener { confirmClearCache() }

        logoutButton = findViewById(R.id.btnLogout)
        logoutButton.setOnClickListener { confirmLogout() }

        findViewById<View>(R.id.btnAbout).setOnClickListener { showAboutDialog() }

        // Only the cached value is loaded here; showStartScreen refreshes it from the server.
        loggedIn = prefs.getBoolean(KEY_LOGGED_IN, false)
    }

    /**
     * Shows the cached menu state at once and then refreshes it. With a page loaded, the check
     * runs through page JS using the WebView's cookies; otherwise it runs through a native
     * request.
     */
    private fun showStartScreen() {
        hideSplash()
        settingsScreen.visibility = View.GONE
        updateMenuButtons()
        startScreen.visibility = View.VISIBLE
        val currentUrl = webView.url
        if (!currentUrl.isNullOrEmpty() && currentUrl != "about:blank") {
            refreshAuthStateJs(webView)
        } else {
            bootstrapAuthState()
        }
    }

    /**
     * Continue needs both a login and a saved game URL; Login is shown exactly when the user is
     * not logged in, and every other account button follows the opposite rule.
     */
    private fun updateMenuButtons() {
        val hasLastUrl = prefs.getString(KEY_LAST_GAME_URL, null) != null
        continueButton.visibility = if (loggedIn && hasLastUrl) View.VISIBLE else View.GONE
        loginButton.visibility = if (loggedIn) View.GONE else View.VISIBLE
        val authed = if (loggedIn) View.VISIBLE else View.GONE
        gamesButton.visibility = authed
        libraryButton.visibility = authed
        depositButton.visibility = authed
        profileButton.visibility = authed
        logoutButton.visibility = if (loggedIn) View.VISIBLE else View.GONE
    }

    // Called by JS after page loads to keep Android menu in sync
    @JavascriptInterface
    fun onAuthState(isLoggedIn: Boolean) {
        runOnUiThread {
            loggedIn = isLoggedIn
            prefs.edit().putBoolean(KEY_LOGGED_IN, isLoggedIn).apply()
            updateMenuButtons()
        }
    }

    // Called by JS to trigger the native VK ID login
    @JavascriptInterface
    fun startVkLogin() {
        runOnUiThread { startVkNativeLogin() }
    }

    // Called by JS to show the native start menu
    @JavascriptInterface
    fun showAppMenu() {
        runOnUiThread { showStartScreen() }
    }

    /**
     * Runs a same-origin fetch on the current page and reports back through window.OnPlayApp,
     * which matches the interface name registered in configureWebView. Failures are swallowed, so
     * the state stays unchanged.
     */
    private fun refreshAuthStateJs(view: WebView?) {
        view?.evaluateJavascript(
            "fetch('/check_auth.php',{credentials:'same-origin'}).then(function(r){return r.json();}).then(function(d){window.OnPlayApp.onAuthState(!!d.logged_in);}).catch(function(){});",
            null
        )
    }

    /**
     * With no cookie, or an empty one, the cached state is left as it is. With a cookie, a non-200
     * response or any exception sets the state to logged out.
     */
    private fun bootstrapAuthState() {
        val cookie = CookieManager.getInstance().getCookie(BASE_URL) ?: return
        if (cookie.isEmpty()) return
        Thread {
            var result = false
            try {
                val conn = (URL(BASE_URL + "check_auth.php").openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 6000
                    readTimeout = 6000
                    setRequestProperty("Cookie", cookie)
                }
                if (conn.responseCode == 200) {
                    val json = conn.inputStream.readBytes().toString(Charsets.UTF_8)
                    result = JSONObject(json).optBoolean("logged_in", false)
                }
                conn.disconnect()
            } catch (e: Exception) { Log.e("OnPlayApp", "bootstrapAuthState failed", e) }
            // The result is applied on the UI thread because updateMenuButtons changes view
            // visibility.
            runOnUiThread {
                loggedIn = result
                prefs.edit().putBoolean(KEY_LOGGED_IN, result).apply()
                updateMenuButtons()
            }
        }.start()
    }

    private fun showSettingsScreen() {
        startScreen.visibility = View.GONE
        settingsScreen.visibility = View.VISIBLE
    }

    /**
     * Returning from settings refreshes the buttons from the cached login flag only.
     */
    private fun hideSettingsScreen() {
        settingsScreen.visibility = View.GONE
        startScreen.visibility = View.VISIBLE
        updateMenuButtons()
    }

    /**
     * The menu is hidden before loading, so the page appears as soon as it renders.
     */
    private fun openFromMenu(url: String) {
        startScreen.visibility = View.GONE
        webView.loadUrl(url)
    }

    private fun showAboutDialog() {
        // Falls back to a fixed version string when the package info or its versionName is
        // missing.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        } catch (_: Exception) { "1.0.0" }

        // Padding values are raw pixels, not dp.
        val pad = 56
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 24, pad, 8)
        }

        TextView(this).apply {
            text = "OnPlay AI\nВерсия $version"
            setTextColor(0xFFE5E5F0.toInt())
            textSize = 16f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }.also { layout.addView(it) }

        TextView(this).apply {
            text = "Текстовые RPG и истории с искусственным интеллектом."
            setTextColor(0xFF9CA3AF.toInt())
            textSize = 14f
            setPadding(0, 10, 0, 14)
        }.also { layout.addView(it) }

        layout.addView(makeDocLink(
            "📄 Правила использования",
            "${BASE_URL}terms-of-service.php"
        ))
        layout.addView(makeDocLink(
            "🔒 Политика конфиденциальности",
            "${BASE_URL}privacy-policy.php"
        ))

        AlertDialog.Builder(this)
            .setTitle(R.string.about)
            .setView(layout)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Tapping a link opens the document in an external app instead of the WebView.
     */
    private fun makeDocLink(label: String, url: String): TextView {
        return TextView(this).apply {
            text = label
            setTextColor(0xFF00FF9D.toInt())
            textSize = 15f
            setPadding(0, 12, 0, 12)
            setOnClickListener { openExternal(Uri.parse(url)) }
        }
    }

    /**
     * The size is computed on a worker thread because it walks the whole cacheDir tree, and the
     * dialog is built back on the UI thread. The size shown covers all of cacheDir; the button
     * calls WebView.clearCache(true), which also removes disk files.
     */
    private fun confirmClearCache() {
        Thread {
            val sizeStr = formatSize(getCacheSizeBytes(cacheDir))
            runOnUiThread {
                AlertDialog.Builder(this)
                    .setTitle(R.string.clear_cache_title)
                    .setMessage("Занято: $sizeStr")
                    .setPositiveButton("Очистить") { _, _ ->
                        webView.clearCache(true)
                        Toast.makeText(this, R.string.cache_cleared, Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("Отмена", null)
                    .show()
            }
        }.start()
    }

    /**
     * Recursive sum of file lengths; listFiles returns null for a non-directory or an I/O error,
     * which adds 0.
     */
    private fun getCacheSizeBytes(dir: File): Long {
        var size = 0L
        dir.listFiles()?.forEach { file ->
            size += if (file.isDirectory) getCacheSizeBytes(file) else file.length()
        }
        return size
    }

    /**
     * Locale.US keeps the decimal point fixed. For example, 1536 bytes is 1.5 KB and prints as "2
     * КБ", while 5242880 bytes is 5120 KB, which is not below 1024, so it prints as "5.0 МБ".
     */
    private fun formatSize(bytes: Long): String {
        if (bytes <= 0) return "0 КБ"
        val kb = bytes / 1024.0
        return if (kb < 1024) "%.0f КБ".format(Locale.US, kb)
        else "%.1f МБ".format(Locale.US, kb / 1024)
    }

    /**
     * Logout removes all cookies and flushes them, forgets the last game and the login flag, and
     * clears the token set so the tokens are registered again under the next session.
     */
    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logout)
            .setMessage(R.string.logout_confirm_message)
            .setPositiveButton("Выйти") { _, _ ->
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                prefs.edit().remove(KEY_LAST_GAME_URL).apply()
                prefs.edit().putBoolean(KEY_LOGGED_IN, false).apply()
                loggedIn = false
                registeredPushTokens.clear()
                // History is cleared so Back cannot return to pages of the ended session.
                webView.clearHistory()
                webView.loadUrl(BASE_URL)
                showStartScreen()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ── VK ID native login ────────────────────────────────────────────────────

    private fun startVkNativeLogin() {
        // The age dialog must be confirmed before the SDK is called; the authorization result goes
        // to VkNativeLoginCallback, which is built with this activity.
        showAgeDialog { confirmed ->
            if (!confirmed) { Toast.makeText(this, "Вход отменён", Toast.LENGTH_SHORT).show(); return@showAgeDialog }
            val callback = VkNativeLoginCallback(this)
            try {
                VKID.instance.authorize(this, callback, VKIDAuthParams {
                    scopes = setOf("vkid.personal_info", "email")
                })
            } catch (e: Exception) {
                Toast.makeText(this, "Не удалось запустить вход VK", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends the VK profile as a JSON form field to the site's index.php. It copies the PHPSESSID
     * from the response into the WebView cookie jar, then opens the games list. An email missing
     * from the profile is replaced by an address built from the user id.
     */
    fun bridgeSessionToSite(userId: Long, user: VKIDUser) {
        Thread {
            try {
                val data = JSONObject().apply {
                    put("user_id", userId.toString()); put("first_name", user.firstName)
                    put("last_name", user.lastName); put("email", user.email ?: "$userId@vk.com")
                    put("age_verified", true)
                }.toString()
                val bodyForm = "vk_auth_action=auth&vk_data=" + URLEncoder.encode(data, "UTF-8")
                val conn = (URL("${BASE_URL}index.php").openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true; connectTimeout = 20000; readTimeout = 20000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                }
                conn.outputStream.use { it.write(bodyForm.toByteArray(Charsets.UTF_8)) }
                // Set-Cookie headers are gathered case-insensitively, because the header map may
                // use any letter case and includes a null key for the status line.
                val setCookies = conn.headerFields.entries
                    .filter { it.key?.equals("Set-Cookie", true) == true }
                    .flatMap { it.value ?: emptyList() }
                // The body is read only to complete the exchange; its content is not used.
                conn.inputStream.readBytes(); conn.disconnect()
                val phpsession = extractPhpsessid(setCookies)
                if (phpsession != null) {
                    // Max-Age 604800 is 7 × 86400 seconds, so the injected session cookie lasts
                    // seven days. The cookie is set only when the response carried a PHPSESSID,
                    // but games.php is loaded either way.
                    CookieManager.getInstance().setCookie(BASE_URL, "PHPSESSID=$phpsession; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=604800")
                    CookieManager.getInstance().flush()
                }
                runOnUiThread {
                    webView.loadUrl(BASE_URL + "games.php")
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Ошибка входа", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Returns the first PHPSESSID value across all headers; "PHPSESSID=abc1; path=/" yields
     * "abc1". It returns null when none of them has one.
     */
    private fun extractPhpsessid(setCookies: List<String>): String? {
        for (cookie in setCookies) {
            val match = Regex("PHPSESSID=([^;]+)").find(cookie)
            if (match != null) return match.groupValues[1]
        }
        return null
    }

    /**
     * Not cancelable, so only the two buttons close it and onResult runs exactly once.
     */
    private fun showAgeDialog(onResult: (Boolean) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("Подтверждение возраста")
            .setMessage("Контент предназначен для лиц старше 18 лет. Вы подтверждаете, что вам есть 18 лет?")
            .setPositiveButton("Мне есть 18") { _, _ -> onResult(true) }
            .setNegativeButton("Отмена") { _, _ -> onResult(false) }
            .setCancelable(false).show()
    }

    /**
     * Only image hits (plain or inside a link) open the menu. Returning false for other hits
     * leaves text selection and other default long-press behaviour in place.
     */
    private fun handleLongPress(): Boolean {
        val hit = webView.hitTestResult
        val rawUrl = when (hit.type) {
            WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> hit.extra
            else -> null
        } ?: return false
        val imageUrl = resolveImageUrl(rawUrl) ?: return false
        val items = arrayOf<CharSequence>(
            getString(R.string.save_image),
            getString(R.string.copy_link)
        )
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> requestSaveImage(imageUrl)
                    1 -> copyLink(imageUrl)
                }
            }
            .show()
        return true
    }

    private fun resolveImageUrl(raw: String): String? {
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw
        val base = webView.url ?: BASE_URL
        return try {
            URL(URL(base), raw).toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * From Q on, saving goes through MediaStore; before Q, the storage permission is checked or
     * requested first.
     */
    private fun requestSaveImage(url: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore не требует WRITE_EXTERNAL_STORAGE на API 29+
            downloadAndSaveImage(url)
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            downloadAndSaveImage(url)
            return
        }
        pendingImageUrl = url
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun copyLink(url: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("url", url))
        Toast.makeText(this, getString(R.string.link_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * The user agent, page URL and cookies are read on the UI thread before the worker starts, so
     * the download sends the same headers the page used.
     */
    private fun downloadAndSaveImage(url: String) {
        val ua = webView.settings.userAgentString
        val referer = webView.url ?: BASE_URL
        val cookies = CookieManager.getInstance().getCookie(url)

        Thread {
            val ok = try {
                val conn = (URL(url).openConnection() as java.net.HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    connectTimeout = 15000
                    readTimeout = 20000
                    if (!cookies.isNullOrEmpty()) setRequestProperty("Cookie", cookies)
                    setRequestProperty("User-Agent", ua)
                    setRequestProperty("Referer", referer)
                }
                val code = conn.responseCode
                // Any status other than 200 is turned into an exception, so it ends as a failed
                // save.
                if (code != 200) {
                    conn.disconnect()
                    throw IOException("HTTP $code")
                }
                val bytes = conn.inputStream.readBytes()
                // A missing content type is treated as JPEG. The extension is chosen by substring,
                // so "image/webp" gives ".webp" and any unrecognised type gives ".jpg".
                val contentType = conn.contentType ?: "image/jpeg"
                conn.inputStream.close()
                conn.disconnect()

                val ext = when {
                    contentType.contains("png") -> ".png"
                    contentType.contains("webp") -> ".webp"
                    contentType.contains("gif") -> ".gif"
                    else -> ".jpg"
                }
                // The millisecond timestamp keeps file names distinct between saves.
                val displayName = "onplay_${System.currentTimeMillis()}$ext"

                // Before Q the file is written straight into a GaltaRia folder under the public
                // Pictures directory.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    val picturesDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    )
                    val dir = File(picturesDir, "GaltaRia")
                    dir.mkdirs()
                    File(dir, displayName).writeBytes(bytes)
                    true
                } else {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                        put(MediaStore.Images.Media.MIME_TYPE, contentType)
                        put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/GaltaRia"
                        )
                    }
                    val resolver = contentResolver
                    // The item is inserted under Pictures/GaltaRia; a null URI counts as a failed
                    // save.
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    if (uri != null) {
                        resolver.openOutputStream(uri)?.use { it.write(bytes) }
                        true
                    } else false
                }
            } catch (_: Exception) {
                false
            }

            runOnUiThread {
                Toast.makeText(
                    this,
                    if (ok) getString(R.string.image_saved) else getString(R.string.image_save_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            // Media may start without a tap, so page audio and video can autoplay.
            mediaPlaybackRequiresUserGesture = false
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // The suffix is appended to the default user agent, so the server can tell requests
            // from the app apart.
            userAgentString = "$userAgentString$USER_AGENT_SUFFIX"
            // Разрешаем popup-окна (window.open) — они открываются
            // во встроенном WebView в отдельном диалоге.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are allowed for this view only, in addition to accepting cookies
        // globally.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        // Exposes this activity to page scripts as window.OnPlayApp; the bridge methods and
        // refreshAuthStateJs both rely on this name.
        view.addJavascriptInterface(this, "OnPlayApp")

        view.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A new page starts without any overlay, so the flag from the previous page is
                // dropped and pulling is re-evaluated.
                overlayOpen = false
                updatePullEnabled()
                progressBar.visibility = View.VISIBLE
                errorOverlay.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                hideSplash()
                // After each load, in this order: the last game URL is saved, push tokens are
                // offered again, and the page is asked for login state.
                saveLastGameUrl(url)
                registerPushTokenIfNeeded()
                refreshAuthStateJs(view)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (request == null) return false
                // Subframe navigations are never intercepted.
                if (!request.isForMainFrame) return false  // let subframes load inside WebView
                // A true result cancels the WebView navigation because the URL was handled
                // natively; false lets it load in place.
                return handleUrl(request.url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only a main-frame failure shows the error overlay; failed images or scripts
                // leave the page as it is.
                if (request != null && request.isForMainFrame) {
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    hideSplash()
                    errorOverlay.visibility = View.VISIBLE
                }
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // Hidden at 100 as well as in onPageFinished, whichever comes first.
                if (newProgress == 100) progressBar.visibility = View.GONE
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean = handleCreatePopupWindow(resultMsg)

            override fun onCloseWindow(window: WebView?) {
                closePopup()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                if (callback == null) return false
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                val types = fileChooserParams?.acceptTypes
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    if (!types.isNullOrEmpty()) putExtra(Intent.EXTRA_MIME_TYPES, types)
                    if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }
                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: android.content.ActivityNotFoundException) {
                    // When no app can pick files, the callback is cleared and answered with null
                    // so the page's input does not wait forever.
                    filePathCallback = null
                    callback.onReceiveValue(null)
                    Toast.makeText(this@MainActivity, "Нет приложения для выбора файла", Toast.LENGTH_SHORT).show()
                    false
                }
            }
        }
        // Downloads are not saved by the WebView; the URL is handed to an external app.
        view.setDownloadListener { url, _, _, _, _ ->
            openExternal(Uri.parse(url))
        }
    }

    /**
     * The new WebView is returned through the message's WebViewTransport, and sendToTarget lets
     * the opener attach it to the new window. It gets a plain WebViewClient, so its navigation
     * stays inside it, and no script bridge is added to it. Dismissing the dialog destroys the
     * popup WebView.
     */
    private fun handleCreatePopupWindow(resultMsg: Message?): Boolean {
        val popupWebView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView?) {
                    closePopup()
                }
            }
            webViewClient = WebViewClient()
        }
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.webView = popupWebView
        resultMsg?.sendToTarget()

        val container = android.widget.FrameLayout(this).apply {
            addView(
                popupWebView,
                android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        // A previous popup is dismissed first; its own dismiss listener destroys its WebView.
        popupDialog?.dismiss()
        val dialog = Dialog(this)
        dialog.setContentView(container)
        dialog.setOnDismissListener {
            popupWebView.destroy()
        }
        dialog.show()
        popupDialog = dialog
        return true
    }

    private fun closePopup() {
        popupDialog?.dismiss()
        popupDialog = null
    }

    /**
     * Non-http(s) schemes, such as "mailto:", always go to an external app. A VK ID host whose
     * path contains "auth" starts native login instead of loading. Listed hosts go external;
     * everything else loads in the WebView.
     */
    private fun handleUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT)?.removePrefix("www.")
        if (scheme != "http" && scheme != "https") {
            openExternal(uri)
            return true
        }
        // VK ID auth pages (id.vk.ru/id.vk.com .../auth) go to the native VK ID SDK
        if (host == "id.vk.ru" || host == "id.vk.com") {
            if (uri.path?.contains("auth") == true) {
                startVkNativeLogin()
                return true
            }
        }
        // Links to these hosts are handed to an external app or browser
        if (host != null && host in EXTERNAL_HOSTS) {
            openExternal(uri)
            return true
        }
        return false
    }

    private fun openExternal(uri: Uri) {
        try {
            // NEW_TASK opens the target app in its own task.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: android.content.ActivityNotFoundException) {
            Toast.makeText(
                this,
                "Нет приложения для открытия ссылки",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Does nothing when no request is pending. parseResult turns the chooser result into the URI
     * array the page expects, and a cancel or empty result is answered with null.
     */
    private fun handleFileChooserResult(result: ActivityResult) {
        val callback = filePathCallback ?: return
        filePathCallback = null
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) {
            callback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
            )
        } else {
            callback.onReceiveValue(null)
        }
    }

    private fun hideSplash() {
        // The visibility check keeps the fade from restarting on every page load; after 250 ms the
        // splash is GONE.
        if (splash.visibility == View.VISIBLE) {
            splash.animate()
                .alpha(0f)
                .setDuration(250L)
                .withEndAction { splash.visibility = View.GONE }
                .start()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate, which relies on this saved history to skip the
        // unlock flow.
        webView.saveState(outState)
    }

    // Auto-lock: ask for biometrics again when returning from background
    override fun onStart() {
        super.onStart()
        if (appBackgrounded && prefs.getBoolean(KEY_AUTO_LOCK, false)) {
            appBackgrounded = false
            val bm = BiometricManager.from(this)
            if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                showBiometricPrompt(onSuccess = {}, onError = { finish() })
            }
        }
    }

    /**
     * Set in onStop and consumed by the next onStart.
     */
    private var appBackgrounded = false

    // Set by JS while a page overlay is open; pull-to-refresh is disabled meanwhile
    private var overlayOpen = false

    /**
     * Called by page JS when an overlay opens or closes; pulling is disabled while one is open.
     */
    @JavascriptInterface
    fun setOverlayOpen(open: Boolean) {
        runOnUiThread {
            overlayOpen = open
            updatePullEnabled()
        }
    }

    private fun updatePullEnabled() {
        // Returns quietly if called before onCreate assigns the view.
        if (!::swipeRefresh.isInitialized) return
        // Enabled only when no overlay is open and the page is at the very top, scrollY 0.
        swipeRefresh.isEnabled = !overlayOpen && webView.scrollY == 0
    }

    override fun onStop() {
        // Set before super so any stop, including going to the background, marks the next start
        // for the lock check.
        appBackgrounded = true
        super.onStop()
    }

    override fun onPause() {
        // Pauses WebView timers and media together with the activity and resumes them in onResume.
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        // The popup is dismissed first, which destroys its WebView, and then the main WebView is
        // destroyed.
        popupDialog?.dismiss()
        popupDialog = null
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Name of the single preferences file; changing it or any key below makes saved settings,
         * tokens and the device id unreadable.
         */
        private const val PREFS = "galtaria_prefs"
        private const val KEY_LAST_GAME_URL = "last_game_url"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_AUTO_LOCK = "auto_lock"
        private const val KEY_LOGGED_IN = "logged_in"
        private const val KEY_RUSTORE_TOKEN = "rustore_token"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_DEVICE_ID = "device_id"
        private const val PROVIDER_RUSTORE = "rustore"
        private const val PROVIDER_FCM = "fcm"
        /**
         * All site paths are appended directly, so it must end with "/"; its host is also the
         * reference for siteUrl.
         */
        private const val BASE_URL = "https://new.story-games.example/"
        /**
         * Shortcut intent actions checked by resolveTargetUrl and onUnlocked.
         */
        private const val ACTION_GAMES = "ru.galtaria.app.SHORTCUT_GAMES"
        private const val ACTION_PROFILE = "ru.galtaria.app.SHORTCUT_PROFILE"
        private const val ACTION_CONTINUE = "ru.galtaria.app.SHORTCUT_CONTINUE"

        private val EXTERNAL_HOSTS = setOf(
            "vk.ru",
            "max.ru",
            "vk.com",
            "m.vk.com"
        )
        /**
         * The leading space separates the suffix from the default user agent.
         */
        private const val USER_AGENT_SUFFIX = " GaltaRia-Android"
    }
}
