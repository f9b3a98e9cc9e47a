package sdk.main.core.inappmessaging.display.mraid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import ir.beltetra.android.sdk.R

import java.util.Locale

import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.display.internal.Logging
import sdk.main.core.inappmessaging.display.mraid.utils.ViewUtil
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * The WebView's context is a MutableContextWrapper around the activity's base context, so destroy
 * can later swap in the application context. The activity itself is still kept for intents,
 * orientation requests, assets and back dispatch.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class ViewportWebView(val activity: Activity, message: IAMMessage) :
    WebView(MutableContextWrapper(activity.baseContext)), ViewTreeObserver.OnGlobalLayoutListener,
    ViewTreeObserver.OnScrollChangedListener {

    /**
     * Bound to the activity's main looper and shared by the periodic check, the posted
     * onInitFinished callback and the delayed super.destroy.
     */
    private val handler: Handler = Handler(activity.mainLooper)
    /**
     * Baseline taken at construction: isConfigurationChanged compares against it,
     * revertConfiguration restores it, and it is sent to the page after the first load.
     */
    val defaultConfiguration: Configuration
    private val message: IAMMessage
    private var isMRAIDEnabled = false
    /**
     * Makes the one-time injections in onPageFinished run once, even if the page finishes loading
     * again.
     */
    private var firstPageFinished = false
    /**
     * Lets a checkRunnable run that is already queued stop without rescheduling itself.
     */
    private var checkPaused = false
    /**
     * Starts at construction time, so any check within 200 ms of construction is skipped by the
     * throttle.
     */
    private var timeOfLastCheckPosition = System.currentTimeMillis()
    private var implementation: MRAIDImplementation? = null

    lateinit var currentConfiguration: Configuration
        private set
    var mraidListener: MraidListener? = null
        set(value) {
            field = value
            // setup() made the chrome client before any listener was set, so it gets this one.
            if (mWebChromeClient != null) {
                mWebChromeClient = WebChromeClient(value)
                webChromeClient = mWebChromeClient
            }
        }

    private var mWebChromeClient: WebChromeClient? = null

    /**
     * Passed to webViewFinishedLoading. Nothing in this class changes it from Default.
     */
    private var initialMraidState: MraidState = MraidState.Default
    /**
     * Set first thing in destroy so that shouldOverrideUrlLoading stops routing URLs.
     */
    private var isDestroyTriggered = false

    /**
     * Reposts itself every 1000 ms until checkPaused is set. Each run can still be skipped by the
     * 200 ms throttle inside checkPosition.
     */
    private val checkRunnable: Runnable = object : Runnable {
        override fun run() {
            if (checkPaused) return
            checkPosition()
            handler.postDelayed(this, CHECK_POSITION_TIME_INTERVAL.toLong())
        }
    }

    /**
     * Registered only when the activity is an AppCompatActivity. A back press then sends the MRAID
     * close command to the page instead of the default back action. destroy removes it.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            injectJavaScript(MraidCommands.close())
        }
    }

    /**
     * setup must run before loading so the clients see the first URL and page events.
     * onInitFinished is posted, so a listener set right after construction on the main thread
     * still receives it. html and config must be non-null, or the !! throws. setConfiguration runs
     * while mraidListener is still null, so no update is delivered here.
     */
    init {
        setup()
        Handler(activity.mainLooper).post { mraidListener?.onInitFinished() }
        this.loadDataWithBaseURL(null, message.html!!, "text/html", "UTF-8", null)
        setConfiguration(message.config!!)
        // copy() keeps this baseline as its own object, so later setConfiguration calls replace
        // currentConfiguration without changing it.
        defaultConfiguration = message.config!!.copy()
        this.message = message.copy()
    }

    /**
     * Only a reference is stored. checkPosition passes it to the implementation on every check.
     */
    fun setConfiguration(configuration: Configuration) {
        currentConfiguration = configuration
        mraidListener?.onConfigurationUpdated(configuration)
    }

    /**
     * Uses Configuration.isEqual rather than object identity.
     */
    fun isConfigurationChanged(): Boolean {
        return !currentConfiguration.isEqual(defaultConfiguration)
    }

    fun revertConfiguration() {
        setConfiguration(defaultConfiguration)
    }

    /**
     * JavaScript is enabled because the MRAID bridge runs through injected scripts. File and
     * content access are off, mixed content is allowed, and zoom and scrollbars are off. The
     * transparent background means only the page's own content is drawn.
     */
    private fun setupSettings() {
        settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = false
            loadWithOverviewMode = true
            loadsImagesAutomatically = true
            setSupportZoom(false)
            useWideViewPort = false
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
        }
        // If no CookieManager is returned, the failure is only logged and setup continues.
        CookieManager.getInstance()?.apply {
            setAcceptThirdPartyCookies(this@ViewportWebView, true)
        } ?: Logging.logd("Failed to set Webview to accept 3rd party cookie")

        isHorizontalScrollBarEnabled = false
        setHorizontalScrollbarOverlay(false)
        isVerticalScrollBarEnabled = false
        setVerticalScrollbarOverlay(false)

        setBackgroundColor(Color.TRANSPARENT)
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    }

    /**
     * The implementation is created before the clients because both clients call into it. The
     * chrome client receives the listener current at this point, which is null during init; the
     * mraidListener setter replaces it later.
     */
    private fun setup() {
        setupSettings()
        implementation = MRAIDImplementation(this)
        mWebChromeClient = WebChromeClient(mraidListener)
        webChromeClient = mWebChromeClient
        webViewClient = AdWebViewClient()

        (activity as? AppCompatActivity)?.onBackPressedDispatcher?.addCallback(onBackPressedCallback)
    }

    /**
     * Still subject to the MRAID-enabled check and the 200 ms throttle.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        checkPosition()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added for the external viewer. Any exception, such as no app to
     * handle the URI, is swallowed and nothing opens.
     */
    fun fireAdClicked(clickedUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickedUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    fun unload() {
        implementation?.unload(null)
    }

    /**
     * Order matters here: the flag is set first, then the back callback is removed and the view
     * detached. The base context is swapped to the application context so the wrapper no longer
     * points at the activity. After that, the custom view is hidden, the chrome client dropped,
     * and the implementation destroyed. Only super.destroy is postponed by 300 ms.
     */
    public override fun destroy() {
        isDestroyTriggered = true
        onBackPressedCallback.remove()
        ViewUtil.removeChildFromParent(this)

        (context as MutableContextWrapper).baseContext = context.applicationContext
        if (mWebChromeClient != null) {
            mWebChromeClient?.onHideCustomView()
            mWebChromeClient = null
            webChromeClient = null
        }
        implementation?.destroy()

        // Destroy the underlying WebView with a delay
        handler.postDelayed({
            // An IllegalArgumentException from the WebView's own destroy is logged, not thrown.
            try {
                super.destroy()
            } catch (e: IllegalArgumentException) {
                Logging.loge(
                    context.resources.getString(R.string.apn_webview_failed_to_destroy) + e
                )
            }

        }, 300)
        // These run at once, before the delayed super.destroy, so no more checks are queued after
        // destroy returns.
        removeAllViews()
        stopChecking()
    }

    /**
     * Only the first call has any effect. If the page has already finished, the handshake and
     * checking start now; otherwise onPageFinished starts them.
     */
    fun fireMRAIDEnabled() {
        if (!isMRAIDEnabled) {
            isMRAIDEnabled = true
            if (firstPageFinished) {
                implementation?.webViewFinishedLoading(this, initialMraidState)
                startChecking()
            }
        }
    }

    /**
     * Exposure is visible area divided by full area, times 100. Example: a 1000x500 view with a
     * 1000x250 visible rect gives 250000 / 500000 * 100 = 50. The timestamp is updated only when a
     * check actually runs, not when it is skipped.
     */
    fun checkPosition() {
        if (!isMRAIDEnabled) {
            return
        }
        if (tooManyCheckPositionRequests()) {
            return
        }
        val globalRect = Rect()
        val isVisible = getGlobalVisibleRect(globalRect)
        val adArea: Double = globalRect.height() * globalRect.width().toDouble()
        val totalArea: Double = (height * width).toDouble()
        val percentExposure = (adArea / totalArea) * 100

        implementation?.let {
            it.setCurrentPosition(currentConfiguration)
            it.checkOrientationChange()
            // When no part of the view is on screen, 0 exposure and a null rect are reported.
            if (isVisible) {
                val localRect = Rect().apply { getLocalVisibleRect(this) }
                it.fireExposureChangeEvent(percentExposure, localRect)
            } else {
                it.fireExposureChangeEvent(0.0, null)
            }
        }
        timeOfLastCheckPosition = System.currentTimeMillis()
    }

    private fun tooManyCheckPositionRequests(): Boolean {
        return System.currentTimeMillis() - timeOfLastCheckPosition < MIN_MS_BETWEEN_CHECK_POSITION
    }

    /**
     * Removing first keeps at most one run queued. The immediate run can still be throttled if a
     * check ran within the last 200 ms.
     */
    private fun startChecking() {
        checkPaused = false
        handler.removeCallbacks(checkRunnable)
        // Let's execute immediately
        handler.post(checkRunnable)
    }

    private fun stopChecking() {
        checkPaused = true
        handler.removeCallbacks(checkRunnable)
    }

    override fun onDetachedFromWindow() {
        removeViewTreeObserverListeners()
        super.onDetachedFromWindow()
    }


    /**
     * isAlive is checked because an observer that is no longer alive throws on use.
     */
    private fun removeViewTreeObserverListeners() {
        val viewTreeObserver = viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnScrollChangedListener(this)
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupViewTreeObserver()
    }

    /**
     * Removing before adding keeps repeated attaches from registering the listeners twice.
     */
    private fun setupViewTreeObserver() {
        val viewTreeObserver = viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnScrollChangedListener(this)
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            viewTreeObserver.addOnScrollChangedListener(this)
            viewTreeObserver.addOnGlobalLayoutListener(this)
        }
    }

    override fun onGlobalLayout() {
        checkPosition()
    }

    override fun onScrollChanged() {
        checkPosition()
    }

    /**
     * Ignores every scrollTo call on this view, so the content offset stays where it is.
     */
    override fun scrollTo(x: Int, y: Int) {
        // Nothing to do here
    }

    /**
     * The listener sees the script before it is evaluated. No result callback is used, and any
     * exception is logged.
     */
    fun injectJavaScript(uri: String) {
        try {
            mraidListener?.onInjectJavaScript(uri)
            evaluateJavascript(uri, null)
        } catch (e: Exception) {
            Logging.loge("InAppWebView.injectJavaScript -- Caught EXCEPTION:$e")
        }
    }

    private fun setMessage() {
        try {
            injectJavaScript(MraidCommands.setMessage(message))
        } catch (e: Exception) {
            Logging.loge(e.toString())
        }
    }

    private fun setMraidEnvironment() {
        try {
            injectJavaScript(MraidCommands.setEnvironment(MraidEnvironment()))
        } catch (e: Exception) {
            Logging.loge(e.toString())
        }

    }

    private fun setDefaultMraidConfiguration() {
        try {
            injectJavaScript(MraidCommands.setConfiguration(defaultConfiguration))
        } catch (e: Exception) {
            Logging.loge(e.toString())
        }
    }

    /**
     * Does nothing while the activity is finishing. A null orientation maps to Unspecified.
     */
    fun setOrientationProperties(orientation: Orientation?) {
        if (activity.isFinishing) {
            return
        }
        activity.requestedOrientation = (orientation ?: Orientation.Unspecified).androidOrientation
    }

    private inner class AdWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (isDestroyTriggered) {
                return false
            }

            Logging.logd("MRAID-toNative", "Loading URL: $url")
            if (url.startsWith("javascript:")) {
                return false
            }
            if (url.startsWith("mraid://")) {
                val host = Uri.parse(url).host
                if (isMRAIDEnabled || "enable" == host || "open" == host) {
                    implementation?.dispatchMraidCall(url)
                }
                return true
            }

            fireAdClicked(url)
            return true
        }

        /**
         * On the first finish only, this sends pageFinished and starts the handshake if MRAID is
         * already enabled. It then pushes the environment, the message and the default
         * configuration. onHtmlLoaded fires on every finish.
         */
        override fun onPageFinished(webView: WebView, url: String) {
            Logging.logd("WebView finished loading: $url")
            super.onPageFinished(webView, url)
            if (!firstPageFinished) {
                injectJavaScript(MraidCommands.pageFinished())

                if (isMRAIDEnabled) {
                    implementation?.webViewFinishedLoading(this@ViewportWebView, initialMraidState)
                    startChecking()
                }
                firstPageFinished = true
                setMraidEnvironment()
                setMessage()
                setDefaultMraidConfiguration()
            }
            mraidListener?.onHtmlLoaded()
        }

        /**
         * The view is destroyed and true is returned, which tells WebView the app has handled the
         * loss so its process is not killed. view.destroy reaches this class's destroy.
         */
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail): Boolean {
            Logging.loge("WebView onRenderProcessGone: $detail")
            if (detail.didCrash()) {
                Logging.loge("WebView crashed: $detail")
            }
            view?.destroy()
            return true
        }

        /**
         * onStartLoadingHtml fires for every resource. The "http" prefix also covers https.
         * Loading stops only when the resource URL equals the extra of an anchor-type hit test
         * result.
         */
        override fun onLoadResource(webView: WebView, url: String) {
            Logging.logd("WebView onLoadResource: $url")
            mraidListener?.onStartLoadingHtml()

            if (url.startsWith("http")) {
                try {
                    val hitTestResult = this@ViewportWebView.hitTestResult
                    if (hitTestResult.extra == null) {
                        return
                    }

                    if (hitTestResult.extra != url) {
                        return
                    }
                    @Suppress("DEPRECATION")
                    when (hitTestResult.type) {
                        WebView.HitTestResult.ANCHOR_TYPE,
                        WebView.HitTestResult.SRC_ANCHOR_TYPE -> webView.stopLoading()

                        else -> {
                        }
                    }
                } catch (_: NullPointerException) {
                }

            }

        }

        /**
         * Any URL containing mraid.min.js, in any letter case, is served from the app's assets. A
         * failure, such as a missing asset, is logged and the request falls through to the default
         * handling.
         */
        override fun shouldInterceptRequest(webView: WebView,
                                            request: WebResourceRequest): WebResourceResponse? {
            Logging.logd("WebView shouldInterceptRequest: " + request.requestHeaders)
            try {
                val path = request.url.toString()
                    .lowercase(Locale.getDefault())
                if (path.contains("mraid.min.js".lowercase(Locale.getDefault()))) {
                    return WebResourceResponse("text/javascript",
                        "UTF-8",
                        activity.assets.open("mraid.min.js"))
                }
            } catch (e: Exception) {
                Logging.loge("", e)
            }

            return super.shouldInterceptRequest(webView, request)
        }

        /**
         * The listener receives the error code and a "url -- description" string, and the
         * formatted resource message is logged at info level.
         */
        override fun onReceivedError(webView: WebView,
                                     errorCode: Int,
                                     description: String,
                                     failingURL: String) {
            mraidListener?.onHtmlError(errorCode, "$failingURL -- $description")

            val message = context.resources.getString(R.string.webview_received_error,
                errorCode,
                description,
                failingURL)
            Logging.logi(message)

        }

        /**
         * Every SSL error cancels the load; it is never allowed to proceed. Logging runs
         * afterwards.
         */
        override fun onReceivedSslError(webView: WebView,
                                        sslErrorHandler: SslErrorHandler,
                                        error: SslError) {
            sslErrorHandler.cancel()
            try {
                val message = context.resources.getString(R.string.webclient_error,
                    error.primaryError,
                    error.toString())
                Logging.logi(message)

            } catch (_: NullPointerException) {
            }
        }
    }

    companion object {
        /**
         * 200 ms is the throttle inside checkPosition; 1000 ms is the delay between scheduled
         * checks.
         */
        private const val MIN_MS_BETWEEN_CHECK_POSITION: Int = 200
        private const val CHECK_POSITION_TIME_INTERVAL: Int = 1000
    }
}
