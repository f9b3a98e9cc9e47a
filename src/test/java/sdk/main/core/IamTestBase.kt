package sdk.main.core

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendStandIn

/** The activity messages are shown on: a ComponentActivity with a content view. */
class IamHostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
    }
}

/** An initialised SDK with in-app messages on, the backend stand-in, and a resumed activity. */
abstract class IamTestBase {
    protected lateinit var app: Application
    protected lateinit var backend: BackendStandIn
    protected lateinit var host: ActivityController<IamHostActivity>
    protected lateinit var activity: IamHostActivity
    protected val iam: ModuleIAM get() = CoreInternal.sharedInstance().moduleIAM

    @Before
    fun startSdk() {
        app = ApplicationProvider.getApplicationContext()
        backend = BackendStandIn.start(0)
        launch()
    }

    /** Starts the SDK afresh, as a new process would, then opens an activity. */
    protected fun launch() {
        TestSdk.reset()
        val config = TestSdk.config(app, backend.url())
        config.enableInAppMessaging = true
        CoreProxy.init(config)
        openActivity()
    }

    protected fun openActivity() {
        host = Robolectric.buildActivity(IamHostActivity::class.java).setup()
        activity = host.get()
        idle()
    }

    @After
    fun stopBackend() = backend.stop()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Hands the messages to the SDK as a push IN_APP payload. */
    protected fun give(vararg messages: String) {
        val data = hashMapOf("pushType" to "IN_APP", "messages" to messages.joinToString(",", "[", "]"))
        CoreProxy.displayMessage(app, data, "offers", 3, null)
        idle()
    }

    /**
     * A message whose HTML (entity-escaped, as the display expects) loads mraid.min.js and shows
     * [body]; [more] adds JSON members.
     */
    protected fun message(id: String, body: String, more: String = "", width: Int = 300, script: String = "mraid.min.js") =
        """{"id":"$id","showCount":2,"endDate":"2999-01-01T00:00:00Z",""" +
            """"html":"&lt;script src=&quot;https://cdn.example/$script&quot;&gt;&lt;/script&gt;&lt;p&gt;$body&lt;/p&gt;",""" +
            """"config":{"fallbackMetric":{"width":{"value":$width,"unit":"PX"},"height":{"value":200,"unit":"PX"}}}$more}"""

    protected fun shownWebViews(): List<WebView> {
        val found = mutableListOf<WebView>()
        fun walk(view: View) {
            if (view is WebView) found.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    protected fun html(webView: WebView): String = shadowOf(webView).lastLoadDataWithBaseURL.data

    protected fun shownBodies() = shownWebViews().map { html(it).substringAfter("<p>").substringBefore("</p>") }

    /** Feeds a URL the page would navigate to into the message's WebView client. */
    protected fun navigate(webView: WebView, url: String) {
        @Suppress("DEPRECATION")
        webView.webViewClient.shouldOverrideUrlLoading(webView, url)
        idle()
    }

    protected fun finishLoading(webView: WebView) {
        webView.webViewClient.onPageFinished(webView, "about:blank")
        idle()
    }

    /** Flushes the event queue and waits until the backend got event [key] whose data matches. */
    protected fun awaitEvent(key: String, match: (JSONObject) -> Boolean): JSONObject {
        CoreInternal.sharedInstance().sendEventsForced()
        var data: JSONObject? = null
        backend.await({ r -> events(r, key).firstOrNull(match)?.also { data = it } != null }, 10_000)
        assertNotNull("no $key event reached the backend", data)
        return data!!
    }

    protected fun events(request: BackendStandIn.Request, key: String): List<JSONObject> {
        if (!request.path.endsWith("/api/sdk/events")) return emptyList()
        val events = JSONArray(request.params()["data"])
        return (0 until events.length()).map { events.getJSONObject(it) }
            .filter { it.optString("eventName") == key }
            .mapNotNull { it.optJSONObject("eventData") }
    }
}
