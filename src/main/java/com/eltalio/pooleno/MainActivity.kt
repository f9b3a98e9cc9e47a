/*
 * Hosts the whole app as one full-screen WebView and keeps native state in step with the loaded
 * page. onCreate wires the insets, pull-to-refresh, WebView clients, downloads, AdTrace bridge and
 * back handling, then either loads a login or register URL or restores the saved WebView. Each
 * finished page triggers injected scripts for keyboard scrolling, header spacing and system bar
 * color, plus the InTrack device injection and a cookie check that syncs or clears the marketing
 * identity. While resumed, a self-reposting runnable re-reads the page color every 500 ms, and
 * onDestroy releases the bridge, any pending file chooser callback and the WebView.
 */
package com.eltalio.pooleno

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.eltalio.pooleno.feature.adtrace.AdTraceManager
import com.eltalio.pooleno.feature.auth.AuthHistoryStore
import com.eltalio.pooleno.feature.webview.PoolenoWebChromeClient
import com.eltalio.pooleno.feature.webview.PoolenoWebViewClient
import com.eltalio.pooleno.feature.webview.WebViewSettings
import io.adtrace.sdk.webbridge.AdTraceBridge
import ir.beltetra.android.sdk.InTrack
import ir.beltetra.android.sdk.UserDetails
import java.net.URLDecoder
import org.json.JSONObject

/**
 * Owns the lifecycle-bound objects named above; the per-page sync state lives only in memory, so
 * after process death the first cookie or color seen is treated as new and synced again.
 */
class MainActivity : ComponentActivity() {
    private val authHistoryStore by lazy { AuthHistoryStore(applicationContext) }

    private lateinit var rootContainer: ViewGroup
    private lateinit var webView: WebView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: View
    private lateinit var errorMessage: TextView
    /**
     * Callback the WebView gave for its file input; it is held until the picker returns and must
     * be answered once, with null when cancelled or superseded.
     */
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Last marketing ID passed on to AdTrace and InTrack; null means none has been synced since
     * this activity was created.
     */
    private var lastSyncedMarketingId: String? = null
    /**
     * Last color applied to the bars, so the 500 ms polling only touches the window when the page
     * color actually changes.
     */
    private var lastSyncedSystemBarColor: Int? = null
    /**
     * Set only when the bridge was registered, so onDestroy unregisters exactly what it
     * registered.
     */
    private var adTraceBridgeRegistered = false

    @Suppress("DEPRECATION")
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uris = if (result.resultCode == RESULT_OK) {
            // Turns the picker result into the Uri array the WebView expects; a cancelled picker
            // yields null, which tells the page no file was chosen.
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        } else {
            null
        }
        // Answering and then clearing the callback frees the page's file input for the next pick.
        pendingFileCallback?.onReceiveValue(uris)
        pendingFileCallback = null
    }

    /**
     * A denial is only logged; nothing else in the app depends on the answer.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            Log.i(TAG, "Notification permission was not granted")
        }
    }

    companion object {
        private const val TAG = "PoolenoInTrack"
        private const val AUTH_REGISTER_PATH = "/app/auth/register"
        private const val AUTH_LOGIN_PATH = "/app/auth/login"
        private val MARKETING_ID_COOKIE_NAMES = setOf("pooleno_uid", "marketingId", "marketing_id")
        /**
         * Accepts 1 to 99 characters of letters, digits, underscore or hyphen; a decoded value
         * with spaces or other symbols is ignored.
         */
        private val MARKETING_ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,99}$")
        private const val LAUNCH_SPLASH_FADE_DURATION_MS = 180L
        /**
         * Polling period of systemBarSyncRunnable while the activity is resumed.
         */
        private const val SYSTEM_BAR_SYNC_INTERVAL_MS = 500L
    }

    private lateinit var launchSplash: View

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; applyWindowInsets then adds the padding back
        // by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        rootContainer = findViewById(R.id.pooleno_root)
        webView = findViewById(R.id.pooleno_web_view)
        refreshLayout = findViewById(R.id.pooleno_refresh_layout)
        progressBar = findViewById(R.id.page_progress)
        errorView = findViewById(R.id.error_view)
        errorMessage = findViewById(R.id.error_message)
        launchSplash = findViewById(R.id.launch_splash)
        if (savedInstanceState != null) {
            // On a restore the WebView brings its page back, so the launch splash would never be
            // hidden by a first load.
            hideLaunchSplash()
        }

        applyWindowInsets()
        configurePullToRefresh()
        configureWebView()
        configureAdTraceBridge()
        configureBackNavigation()
        requestNotificationPermissionIfNeeded()
        // A deep link on the launching intent is handed to AdTrace; onNewIntent does the same for
        // later links.
        intent.data?.let { AdTraceManager.handleDeepLink(it, this) }

        if (savedInstanceState == null) {
            // A fresh start builds the URL from login history; otherwise the back stack saved in
            // onSaveInstanceState is restored instead of reloading.
            webView.loadUrl(buildInitialUrl())
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onStart() {
        super.onStart()
        if (PoolenoApplication.isInTrackInitialized()) {
            InTrack.onStart(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later reads of intent in line with the newest link.
        setIntent(intent)
        intent.data?.let { AdTraceManager.handleDeepLink(it, this) }
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The larger of the navigation bar and keyboard insets is used, e.g. 48 px bar and 800
            // px keyboard give 800 px, so the page shrinks above the keyboard.
            val bottomInset = maxOf(systemBars.bottom, ime.bottom)

            view.updatePadding(
                top = systemBars.top,
                bottom = bottomInset,
            )
            // The insets are returned unconsumed so child views still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(rootContainer)
    }

    private fun configureWebView() {
        WebViewSettings.apply(webView)

        webView.webViewClient = PoolenoWebViewClient(
            onLoadingChanged = { loading ->
                if (loading) {
                    // A new load clears any earlier error screen; finishing stops the
                    // pull-to-refresh spinner.
                    hideError()
                }
                if (!loading) {
                    refreshLayout.isRefreshing = false
                }
            },
            onError = { message ->
                hideLaunchSplash()
                showError(message)
            },
            openExternalUrl = ::openExternalUrl,
            onPageFinished = { _ ->
                hideLaunchSplash()
                installKeyboardViewportBridge()
                normalizeWebNavbarTopSpacing()
                syncSystemBarsWithWebView()
                injectInTrackDevice()
                syncMarketingIdentityFromCookie()
            },
        )

        webView.webChromeClient = PoolenoWebChromeClient(
            onProgress = { progress ->
                progressBar.progress = progress
                progressBar.isVisible = progress < 100
            },
            onFilePicker = { callback, intent ->
                pendingFileCallback?.onReceiveValue(null)
                pendingFileCallback = callback
                filePicker.launch(intent)
            },
        )

        // Forwards the WebView's User-Agent so the download request identifies itself like the
        // page did, and saves into the public Downloads folder under the guessed name.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // DownloadManager takes only http and https URLs; a data: or blob: download is skipped.
            val request = runCatching { DownloadManager.Request(Uri.parse(url)) }
                .getOrElse { Log.w(TAG, "Could not download a non-http URL", it); return@setDownloadListener }
                .setMimeType(mimeType)
                .setTitle(fileName)
                .setDescription(getString(R.string.download_description))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .addRequestHeader("User-Agent", userAgent)

            getSystemService(DownloadManager::class.java).enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        }
    }

    private fun configurePullToRefresh() {
        // Pull-to-refresh can start only when the WebView is scrolled to the top;
        // canScrollVertically(-1) is true while content remains above.
        refreshLayout.setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) }
        refreshLayout.setOnRefreshListener {
            // Checked again on refresh in case the page scrolled after the gesture began.
            if (webView.canScrollVertically(-1)) {
                refreshLayout.isRefreshing = false
            } else {
                webView.reload()
            }
        }
    }

    private fun configureAdTraceBridge() {
        if (!AdTraceManager.isInitialized()) {
            return
        }

        // Registration exposes AdTrace to page scripts in this WebView and is skipped when the SDK
        // failed to initialize.
        AdTraceBridge.registerAndGetInstance(application, webView)
        adTraceBridgeRegistered = true
    }

    private fun buildInitialUrl(): String {
        // Users with recorded login history open the login path, everyone else the register path.
        val path = if (authHistoryStore.hasLoggedIn) AUTH_LOGIN_PATH else AUTH_REGISTER_PATH
        // path() replaces the base path but keeps its query string, so the utm parameters reach
        // both auth pages.
        return Uri.parse("https://exchange.example/app?utm_source=myket&utm_medium=store&utm_campaign=android_app")
            .buildUpon()
            .path(path)
            .apply {
                if (PoolenoApplication.isInTrackInitialized()) {
                    // The extra device ID parameter is added only when InTrack is initialized.
                    appendQueryParameter("intrack_device_id", "-1")
                }
            }
            .build()
            .toString()
    }

    private fun injectInTrackDevice() {
        if (!PoolenoApplication.isInTrackInitialized()) {
            return
        }

        // A failed or blank device ID skips injection entirely.
        val deviceId = runCatching { InTrack.getDeviceId() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: return

        val payload = JSONObject()
            .put("deviceId", deviceId)
            .put("appId", packageName)
            .put("appVersion", "2.1")

        // The JSONObject is interpolated as its JSON text, giving a literal object argument; the
        // typeof check keeps the call harmless if the page has not defined Intk yet.
        val injectScript = "if (typeof Intk === 'function') { Intk('injectDevice', $payload); }"
        // Inject several times at increasing delays.
        listOf(0L, 500L, 1_500L, 3_000L).forEach { delayMillis ->
            webView.postDelayed({
                // Each delayed run checks the activity is still alive, since up to 3 s may pass,
                // and re-checks the marketing cookie, which the page may set late.
                if (!isFinishing && !isDestroyed) {
                    webView.evaluateJavascript(injectScript, null)
                    syncMarketingIdentityFromCookie()
                }
            }, delayMillis)
        }
    }

    /**
     * Scrolls the focused form field to the middle of the screen 120 ms after it gains focus or
     * the visual viewport resizes as the keyboard opens; the window flag stops repeated
     * onPageFinished calls from adding duplicate listeners on the same document.
     */
    private fun installKeyboardViewportBridge() {
        webView.evaluateJavascript(
            """
            (() => {
                if (window.__poolenoKeyboardViewportInstalled) return;
                window.__poolenoKeyboardViewportInstalled = true;

                const focusableSelector = 'input, textarea, select, [contenteditable="true"]';
                const scrollFocusedElement = () => {
                    const activeElement = document.activeElement;
                    if (!activeElement || !activeElement.matches(focusableSelector)) return;

                    window.setTimeout(() => {
                        activeElement.scrollIntoView({
                            block: 'center',
                            inline: 'nearest',
                            behavior: 'auto'
                        });
                    }, 120);
                };

                document.addEventListener('focusin', scrollFocusedElement, true);
                window.visualViewport?.addEventListener('resize', scrollFocusedElement);
            })();
            """.trimIndent(),
            null,
        )
    }

    /**
     * Injects a style that removes the web header's top padding, since the native root already
     * pads for the status bar; the fixed element id means repeated runs reuse one style tag.
     */
    private fun normalizeWebNavbarTopSpacing() {
        webView.evaluateJavascript(
            """
            (() => {
                const styleId = 'pooleno-android-navbar-insets';
                let style = document.getElementById(styleId);
                if (!style) {
                    style = document.createElement('style');
                    style.id = styleId;
                    document.head.appendChild(style);
                }
                style.textContent = `
                    .default-header-container {
                        padding-top: 0 !important;
                    }
                `;
            })();
            """.trimIndent(),
            null,
        )
    }

    /**
     * Asks the page for its background color: a fixed dark color for dark theme, then the light
     * theme variable, then the background of main or #__next, then a theme variable, then the OS
     * color scheme; toHex turns rgb(255, 0, 0) into #ff0000 and skips fully transparent colors.
     */
    private fun syncSystemBarsWithWebView() {
        webView.evaluateJavascript(
            """
            (() => {
                const rootStyle = getComputedStyle(document.documentElement);
                const storedTheme = (() => {
                    try {
                        return window.localStorage.getItem('theme');
                    } catch (_) {
                        return null;
                    }
                })();
                const darkReaderScheme = document.documentElement.getAttribute('data-darkreader-scheme');
                const hasExplicitTheme = storedTheme === 'light' || storedTheme === 'dark';
                const hasDarkTheme = storedTheme === 'dark' || (
                    !hasExplicitTheme && (
                        darkReaderScheme === 'dark' ||
                        document.documentElement.dataset.theme === 'dark' ||
                        document.body?.dataset.theme === 'dark' ||
                        document.documentElement.classList.contains('dark') ||
                        document.body?.classList.contains('dark') ||
                        Boolean(document.querySelector('.dark'))
                    )
                );

                const elements = [
                    document.querySelector('main'),
                    document.querySelector('#__next'),
                ].filter(Boolean);

                const toHex = (value) => {
                    if (value.startsWith('#')) return value;

                    const match = value.match(/rgba?\(([^)]+)\)/);
                    if (!match) return null;

                    const parts = match[1].split(',').map((part) => part.trim());
                    const alpha = parts.length > 3 ? Number(parts[3]) : 1;
                    if (alpha === 0 || parts.length < 3) return null;

                    return '#' + parts.slice(0, 3)
                        .map((part) => Number(part).toString(16).padStart(2, '0'))
                        .join('');
                };

                if (hasDarkTheme) return '#0D1117';

                if (storedTheme === 'light') {
                    const lightThemeColor = toHex(rootStyle.getPropertyValue('--color-background').trim());
                    if (lightThemeColor) return lightThemeColor;
                }

                for (const element of elements) {
                    const color = toHex(getComputedStyle(element).backgroundColor);
                    if (color) return color;
                }

                const themeColor = toHex(rootStyle.getPropertyValue(
                    hasDarkTheme ? '--base-background' : '--color-background'
                ).trim());
                if (themeColor) return themeColor;

                return window.matchMedia('(prefers-color-scheme: dark)').matches
                    ? '#0B0F14'
                    : '#FFFFFF';
            })();
            """.trimIndent(),
        ) { result ->
            if (result == null) return@evaluateJavascript

            // evaluateJavascript hands back the result JSON-encoded, so a returned string arrives
            // in quotes that are stripped before parsing; anything unparseable is logged and the
            // bars stay as they are.
            runCatching {
                Color.parseColor(result.trim().removeSurrounding("\""))
            }.onSuccess { color ->
                if (color != lastSyncedSystemBarColor) {
                    lastSyncedSystemBarColor = color
                    applySystemBarColor(color)
                }
            }.onFailure { throwable ->
                Log.w(TAG, "Could not sync system bar color", throwable)
            }
        }
    }

    private fun startSystemBarSync() {
        webView.removeCallbacks(systemBarSyncRunnable)
        webView.post(systemBarSyncRunnable)
    }

    private fun stopSystemBarSync() {
        webView.removeCallbacks(systemBarSyncRunnable)
    }

    private fun applySystemBarColor(color: Int) {
        // The root background sits behind the bars, so it shows the color wherever the bars are
        // transparent.
        rootContainer.setBackgroundColor(color)
        // From Android 15 on, apps are drawn edge to edge and window bar colors no longer take
        // effect, so the bars are made transparent and the root background supplies the color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            window.navigationBarDividerColor = Color.TRANSPARENT
        } else {
            window.statusBarColor = color
            window.navigationBarColor = color
        }

        // A light background above 0.5 luminance gets dark icons, e.g. white (luminance 1) gives
        // dark icons and near-black gives light ones.
        val useDarkBarIcons = Color.luminance(color) > 0.5f
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = useDarkBarIcons
            isAppearanceLightNavigationBars = useDarkBarIcons
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the system scrim the navigation bar would otherwise draw over the page
            // color.
            window.isNavigationBarContrastEnforced = false
        }
    }

    /**
     * Present cookie: login history is recorded once and AdTrace and InTrack are updated only when
     * the ID differs from the last one synced, while trackMarketingIdLinked runs on every call.
     * Absent cookie after an earlier sync: both are cleared and InTrack records a logout; absent
     * with nothing synced does nothing.
     */
    private fun syncMarketingIdentityFromCookie() {
        val marketingId = readMarketingIdCookie()
        if (marketingId != null) {
            if (!authHistoryStore.hasLoggedIn) {
                authHistoryStore.markLoggedIn()
                Log.i(TAG, "Authentication history recorded from marketing ID cookie")
            }
            if (marketingId != lastSyncedMarketingId) {
                AdTraceManager.syncMarketingId(marketingId)
                if (PoolenoApplication.isInTrackInitialized()) {
                    InTrack.recordLogin(UserDetails().apply { userId = marketingId })
                }
                lastSyncedMarketingId = marketingId
                Log.i(TAG, "Marketing identity synchronized from allowlisted cookie")
            }
            AdTraceManager.trackMarketingIdLinked(marketingId, this)
        } else if (lastSyncedMarketingId != null) {
            AdTraceManager.syncMarketingId(null)
            if (PoolenoApplication.isInTrackInitialized()) {
                InTrack.recordLogout()
            }
            lastSyncedMarketingId = null
            Log.i(TAG, "Marketing identity cleared after allowlisted cookie removal")
        }
    }

    private fun readMarketingIdCookie(): String? {
        // getCookie returns every cookie for the site as one "name=value; name=value" string, or
        // null when there are none.
        val cookies = CookieManager.getInstance().getCookie("https://exchange.example") ?: return null
        return cookies.split(';')
            .asSequence()
            .map { it.trim() }
            .mapNotNull { cookie ->
                val separator = cookie.indexOf('=')
                // Entries with no '=' or an empty name are skipped.
                if (separator <= 0) return@mapNotNull null
                val name = cookie.substring(0, separator).trim()
                if (name !in MARKETING_ID_COOKIE_NAMES) return@mapNotNull null
                // Only allowlisted names pass; the first acceptable value in header order wins,
                // e.g. "pooleno_uid=ab%2Dc" decodes to "ab-c" and matches.
                cookie.substring(separator + 1).trim()
            }
            .mapNotNull { value ->
                runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrNull()
            }
            .map { it.trim() }
            .firstOrNull { it.matches(MARKETING_ID_PATTERN) }
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (
            PoolenoApplication.isInTrackInitialized() &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Asked for only on Android 13 and above, only when InTrack is initialized and the
            // permission is not yet held.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back walks the WebView history first and closes the activity only from the
                    // first page.
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )
    }

    private fun openExternalUrl(uri: Uri) {
        // A link no installed app can open shows a toast instead of crashing.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.onFailure {
            Toast.makeText(this, R.string.external_link_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showError(message: String) {
        errorMessage.text = message
        errorView.isVisible = true
    }

    private fun hideLaunchSplash() {
        // The isInitialized check covers calls before onCreate assigns the view, and the
        // visibility check stops a second fade from restarting the first.
        if (!::launchSplash.isInitialized || !launchSplash.isVisible) return
        launchSplash.animate()
            .alpha(0f)
            .setDuration(LAUNCH_SPLASH_FADE_DURATION_MS)
            .withEndAction {
                launchSplash.isVisible = false
                // Alpha is reset after hiding so the view is fully opaque if it is ever shown
                // again.
                launchSplash.alpha = 1f
            }
            .start()
    }

    private fun hideError() {
        errorView.isVisible = false
    }

    /**
     * The (View) parameter is the form android:onClick handlers take.
     */
    fun retryPage(@Suppress("UNUSED_PARAMETER") view: View) {
        hideError()
        webView.reload()
    }

    override fun onPause() {
        stopSystemBarSync()
        // flush writes WebView cookies to storage so a login survives if the process is killed
        // while paused.
        CookieManager.getInstance().flush()
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        startSystemBarSync()
        // The delayed cookie check picks up a login or logout that happened while the app was in
        // the background.
        webView.postDelayed(::syncMarketingIdentityFromCookie, 500)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // saveState stores the WebView back/forward list that onCreate restores.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        if (adTraceBridgeRegistered) {
            AdTraceBridge.unregister()
            adTraceBridgeRegistered = false
        }
        // A chooser still open at destroy is answered with null so its callback is not left
        // pending.
        pendingFileCallback?.onReceiveValue(null)
        pendingFileCallback = null
        stopSystemBarSync()
        webView.stopLoading()
        // The WebView is destroyed before super.onDestroy, after loading is stopped and the
        // polling is removed.
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Re-posts itself every SYSTEM_BAR_SYNC_INTERVAL_MS until the activity is finishing;
     * startSystemBarSync removes any queued copy first so only one chain runs at a time.
     */
    private val systemBarSyncRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                syncSystemBarsWithWebView()
                webView.postDelayed(this, SYSTEM_BAR_SYNC_INTERVAL_MS)
            }
        }
    }
}
