package com.eltalio.pooleno

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.WindowInsetsControllerCompat
import androidx.test.core.app.ApplicationProvider
import ir.beltetra.android.sdk.InTrack
import io.adtrace.sdk.StandInLog
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowToast
import sdk.main.core.CoreInternal
import sdk.main.core.TestSdk
import stubs.backend.BackendStandIn
import java.lang.reflect.Proxy
import java.time.Duration

/** A WebView whose pages answer every script with the theme colour #0D1117, keeping the scripts run. */
@Implements(WebView::class)
class DarkPageWebViewShadow : ShadowWebView() {
    /**
     * Scripts from every evaluation are added here; the list lives in the companion and outlives a
     * single test, so a test that reads it clears it first.
     */
    companion object { val scripts = mutableListOf<String>() }

    /**
     * Runs no script: it records the text and hands the callback, if there is one, the same string
     * result for every script.
     */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // The value keeps its own quotes because evaluateJavascript hands results back
        // JSON-encoded, so a string result arrives quoted.
        callback?.onReceiveValue("\"#0d1117\"")
    }
}

/** The app's jobs through MainActivity, with the real PoolenoApplication and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppMainActivityTest {
    companion object {
        /**
         * Null until the first setUp of the class. It is kept across tests so the port is bound
         * once, and reset to null in stopBackend so a later class run starts a new one.
         */
        private var backend: BackendStandIn? = null

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend?.stop()
            backend = null
        }
    }

    /**
     * A getter, so each use reads the application context of the test currently running rather
     * than one captured earlier.
     */
    private val app get() = ApplicationProvider.getApplicationContext<PoolenoApplication>()
    /**
     * Every activity started through launch() is kept here so tearDown can take it through pause,
     * stop and destroy.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        // On the port of the app's server URL setting; started here since resources need the app.
        if (backend == null) {
            backend = BackendStandIn.start(Uri.parse(app.getString(R.string.intrack_server_url)).port)
        }
        // An SDK left by an earlier test class made the app's init a no-op: start it afresh.
        if (CoreInternal.sharedInstance().context_ !== app) {
            TestSdk.reset()
            // Calling onCreate by hand re-runs the application's SDK setup against this test's
            // context.
            app.onCreate()
        }
        // Notification permission is granted up front, so every launch takes the path where it is
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // runCatching keeps one failing controller, such as one already finishing, from stopping
        // the others and the clean-up that follows.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // Cookies live in the CookieManager singleton across tests, and the login flow reads them,
        // so a marketing id from one test must not reach the next.
        CookieManager.getInstance().removeAllCookies(null)
        // The call log and the SDK are cleared as well, so each test's assertions on tracking
        // calls and backend users start from empty.
        StandInLog.clear()
        TestSdk.reset()
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The controller is then
     * kept for teardown and the main looper drained, so the first page load and anything posted at
     * start-up have happened before the test looks. A null intent gives a default launch.
     */
    private fun launch(intent: Intent? = null): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers += controller
        idle()
        return controller.get()
    }

    /**
     * Runs the tasks that are due now on the paused main looper; delayed tasks stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun webView(a: Activity) = a.findViewById<WebView>(R.id.pooleno_web_view)
    /**
     * Robolectric's WebView loads nothing, so the activity's own client is told that the last
     * loaded URL has finished.
     */
    private fun finishPage(a: Activity) {
        val web = webView(a)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // The delayed re-syncs after injection run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    }
    /**
     * Every cookie is set on the exchange origin, the one the activity's page uses; a "name=value"
     * string sets one cookie.
     */
    private fun setCookie(value: String) = CookieManager.getInstance().setCookie("https://exchange.example", value)
    /**
     * Each logged call is a string that begins with the method name, so a prefix picks out one
     * method: "addSession" matches "addSessionCallbackParameter marketing_id=abc-1".
     */
    private fun adTraceCalls(prefix: String) = StandInLog.calls().filter { it.startsWith(prefix) }

    /** Waits for a request after the first `after` ones; the SDK sends from its own thread. */
    private fun awaitBackend(after: Int, what: String, match: (BackendStandIn.Request) -> Boolean) {
        // Polls for up to ten seconds, every 50 ms, and drains the main looper each round so that
        // work posted back to it can go on.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            // drop(after) skips the requests seen before the action under test, so an earlier
            // request for the same user cannot satisfy this wait.
            if (backend!!.requests().drop(after).any(match)) return
            Thread.sleep(50)
        }
        // On timeout the failure lists the method, path and params of the newer requests, to show
        // what did arrive.
        fail("backend got no $what: ${backend!!.requests().drop(after).map { "${it.method} ${it.path} ${it.params()}" }}")
    }

    /**
     * A fake request for the WebView client: a GET with a user gesture, no redirect and no
     * headers. Only the URL and the main-frame flag vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun marketingCookieLogsInOnceThenLoginPageThenLogout() {
        // The first launch loads the register page with fixed campaign parameters and the device
        // id value shown here in the query.
        val first = launch()
        assertTrue(PoolenoApplication.isInTrackInitialized())
        assertEquals(
            "https://exchange.example/app/auth/register?utm_source=myket&utm_medium=store" +
                "&utm_campaign=android_app&intrack_device_id=-1",
            shadowOf(webView(first)).lastLoadedUrl,
        )

        // Not an allowed value: ignored.
        setCookie("marketingId=a b")
        // The cookie is stored as given, so the empty list below comes from the app's own check,
        // not from CookieManager refusing the cookie.
        assertEquals("marketingId=a b", CookieManager.getInstance().getCookie("https://exchange.example"))
        finishPage(first)
        assertEquals(emptyList<String>(), adTraceCalls("addSessionCallbackParameter"))

        // Counted now so the wait below only looks at requests sent after the valid cookie is set.
        val before = backend!!.requests().size
        // %2D is the percent-encoded hyphen; the login and the tracking calls expect the decoded
        // value abc-1.
        setCookie("pooleno_uid=abc%2D1")
        finishPage(first)
        // Finishing the page twice with the same cookie still leaves one parameter and one event,
        // so the id is reported once.
        finishPage(first)
        awaitBackend(before, "login of abc-1") { it.path == "/api/sdk/user/login" && it.params()["userId"] == "abc-1" }
        assertEquals(listOf("addSessionCallbackParameter marketing_id=abc-1"), adTraceCalls("addSession"))
        assertEquals(listOf("trackEvent mid_linked {marketing_id=abc-1}"), adTraceCalls("trackEvent"))

        // Next launch: login page, and the id already reported is not reported again.
        val second = launch()
        // The second launch opens the login page, not the register page of the first.
        assertTrue(shadowOf(webView(second)).lastLoadedUrl.startsWith("https://exchange.example/app/auth/login?"))
        finishPage(second)
        assertEquals(1, adTraceCalls("trackEvent").size)

        val beforeLogout = backend!!.requests().size
        // Clearing every cookie and finishing the page again removes the marketing parameter and
        // makes the backend see a logout of the id logged in before.
        CookieManager.getInstance().removeAllCookies(null)
        finishPage(second)
        assertEquals(listOf("removeSessionCallbackParameter marketing_id"), adTraceCalls("removeSession"))
        awaitBackend(beforeLogout, "logout") { it.path == "/api/sdk/user/logout" && it.params()["userId"] == "abc-1" }
    }

    @Test
    fun exchangeLinksStayOthersOpenOutsideWithToastWhenNoneCanOpen() {
        val activity = launch()
        val client = shadowOf(webView(activity)).webViewClient
        // Returning false lets the WebView load the URL itself. This is the case for exchange
        // links, and for subframe loads to any host.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://exchange.example/app/market")))
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://other.example/", mainFrame = false)))

        // A main-frame link to another host is taken over (true) and sent out as an ACTION_VIEW
        // intent carrying that URI.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("https://other.example/")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://other.example/"), started.data)

        // With activity checking on, Robolectric refuses an intent that no activity resolves, so
        // the mailto link cannot open and the toast is shown instead.
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(webView(activity), request("mailto:x@other.example"))
        assertEquals(app.getString(R.string.external_link_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainFrameErrorShowsErrorViewAndRetryReloads() {
        val activity = launch()
        val web = webView(activity)
        // An anonymous subclass supplies the error code and text that the client receives.
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val errorView = activity.findViewById<View>(R.id.error_view)
        // A failed subresource that is not the main frame leaves the page up, and the error view
        // stays gone.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://exchange.example/x.png", false), error)
        assertEquals(View.GONE, errorView.visibility)

        // Only a main-frame failure brings up the error view with its fixed message.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://exchange.example/app"), error)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(
            app.getString(R.string.error_page_load),
            activity.findViewById<TextView>(R.id.error_message).text.toString(),
        )

        // The reload count is read before the click, so the check is on exactly one new reload,
        // with the error view hidden again.
        val reloads = shadowOf(web).reloadInvocations
        activity.findViewById<View>(R.id.error_retry).performClick()
        assertEquals(reloads + 1, shadowOf(web).reloadInvocations)
        assertEquals(View.GONE, errorView.visibility)
    }

    /**
     * Robolectric has no WebView provider, which FileChooserParams.parseResult asks; this one
     * answers it as WebView does: the data URI of an OK result, else null.
     */
    private fun <T> withFileChooserParsing(block: () -> T): T {
        // Builds a dynamic proxy for the named interface that answers every call through
        // answer(method name, args).
        fun proxy(type: String, answer: (String, Array<Any?>?) -> Any?): Any =
            Class.forName(type).let { Proxy.newProxyInstance(it.classLoader, arrayOf(it)) { _, m, args -> answer(m.name, args) } }
        val statics = proxy("android.webkit.WebViewFactoryProvider\$Statics") { name, args ->
            val data = (args?.getOrNull(1) as Intent?)?.data
            if (name == "parseFileChooserResult" && args!![0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        // Sets WebViewFactory's cached provider by reflection, so the static WebView lookups
        // return the proxy instead of creating a provider.
        val field = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance")
        field.isAccessible = true
        field.set(null, proxy("android.webkit.WebViewFactoryProvider") { name, _ -> if (name == "getStatics") statics else null })
        try {
            return block()
        } finally {
            // Cleared in finally, so later tests find no provider even when the block fails.
            field.set(null, null)
        }
    }

    @Test
    fun fileChooserResultReachesThePageOnce() = withFileChooserParsing {
        val activity = launch()
        val web = webView(activity)
        val answers = mutableListOf<Pair<String, List<Uri>?>>()
        // Each callback records its label and the URIs it received, so the list at the end shows
        // which callback was answered, with what, and how often.
        fun callback(name: String) = ValueCallback<Array<Uri>> { answers += name to it?.toList() }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(web).webChromeClient

        // The client returns true, keeping the callback until a result comes back.
        assertTrue(chrome.onShowFileChooser(web, callback("cancelled"), params))
        val cancelled = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, cancelled.intent.action)
        // A cancelled picker answers its callback with null.
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)

        // A second chooser opened before the first is answered releases the first with null.
        chrome.onShowFileChooser(web, callback("replaced"), params)
        chrome.onShowFileChooser(web, callback("picked"), params)
        // The first of the two pickers started is discarded; only the second gets a result.
        shadowOf(activity).nextStartedActivityForResult
        val picker = shadowOf(activity).nextStartedActivityForResult
        val file = Uri.parse("content://files/report.pdf")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        // The same OK result is delivered twice, yet "picked" appears once at the end, so the
        // callback is let go after its first answer.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))

        assertEquals(listOf("cancelled" to null, "replaced" to null, "picked" to listOf(file)), answers)
    }

    @Test
    fun downloadIsHandedToDownloadManagerWithToast() {
        val activity = launch()
        // A data: URL does not go to DownloadManager; only the https download below is counted as
        // a request.
        shadowOf(webView(activity)).downloadListener.onDownloadStart("data:text/plain,hi", "UA/1", null, "text/plain", 2)
        shadowOf(webView(activity)).downloadListener.onDownloadStart(
            "https://exchange.example/files/report.pdf", "UA/1", "attachment; filename=report.pdf", "application/pdf", 10,
        )
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        assertEquals(Uri.parse("https://exchange.example/files/report.pdf"), shadowOf(manager.getRequest(0)).uri)
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        val activity = launch()
        val shadowWeb = shadowOf(webView(activity))
        // canGoBack decides the outcome. With history, a back press calls goBack once and the
        // activity stays; without history, the activity finishes.
        shadowWeb.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowWeb.goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowWeb.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deepLinksAreHandedToAdTraceAndBridgeIsRegistered() {
        // Built without launch(), so the deep-link intent reaches the activity's creation and the
        // controller stays out of the teardown list; the test destroys it itself.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://exchange.example/app/markets?ref=campaign")),
        ).setup()
        // newIntent hands a second link to the running activity, and both URLs reach the logged
        // openUrl calls in order.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://exchange.example/app/wallet")))
        assertEquals(
            listOf("appWillOpenUrl https://exchange.example/app/markets?ref=campaign", "appWillOpenUrl https://exchange.example/app/wallet"),
            adTraceCalls("appWillOpenUrl"),
        )
        // The bridge is registered once for the activity and unregistered when it is destroyed.
        assertEquals(1, adTraceCalls("bridge registered").size)
        controller.pause().stop().destroy()
        assertEquals(listOf("bridge unregistered"), adTraceCalls("bridge unreg"))
    }

    @Test
    @Config(shadows = [DarkPageWebViewShadow::class])
    fun finishedPageGetsTheDeviceIdAndColoursTheSystemBars() {
        // Starts from empty so only this launch's scripts are searched.
        DarkPageWebViewShadow.scripts.clear()
        val a = launch()
        finishPage(a)
        // One injected script must carry the SDK's current device id.
        assertTrue(DarkPageWebViewShadow.scripts.any { it.contains("Intk('injectDevice'") && it.contains(InTrack.getDeviceId()) })
        // The shadow answers every script with #0d1117, so that colour becomes the root
        // background, and the status bars are not set to the light appearance.
        assertEquals(Color.parseColor("#0d1117"), (a.findViewById<View>(R.id.pooleno_root).background as ColorDrawable).color)
        assertFalse(WindowInsetsControllerCompat(a.window, a.window.decorView).isAppearanceLightStatusBars)
        // The colour script reads computed rgb() backgrounds with this pattern.
        val rgb = DarkPageWebViewShadow.scripts.first { "toHex" in it }.substringAfter("value.match(/").substringBefore("/);")
        // Tests the extracted regex on a sample: from rgb(1, 2, 3) its first group must be the
        // three numbers as written.
        assertEquals("1, 2, 3", Regex(rgb).find("rgb(1, 2, 3)")?.groupValues?.get(1))
    }
}
