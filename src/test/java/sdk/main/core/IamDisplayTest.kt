package sdk.main.core

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import androidx.compose.ui.platform.ComposeView
import ir.beltetra.android.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import sdk.main.core.inappmessaging.display.mraid.MraidListener
import sdk.main.core.inappmessaging.display.mraid.ViewportWebView

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class IamDisplayTest : IamTestBase() {
    /**
     * Walks up from each shown WebView to its nearest ComposeView ancestor; WebViews without one
     * are skipped.
     */
    private fun overlays(): List<ComposeView> =
        shownWebViews().mapNotNull { v -> generateSequence(v.parent) { it.parent }.filterIsInstance<ComposeView>().firstOrNull() }

    @Test
    fun shownPageReportsDeliveryEventsAndCloses() {
        give(message("m1", "hello"))
        val webView = shownWebViews().single()
        assertEquals(1, overlays().size)

        finishLoading(webView)
        awaitEvent(ModuleIAM.IMPRESSION_EVENT_KEY) { it.optString("id") == "m1" }
        // showCount reaches 1 once the page has finished and the impression is sent.
        assertEquals(1, iam.parsedMessages["m1"]!!.showCount)
        val log = ConsoleMessage("hi", "page", 1, ConsoleMessage.MessageLevel.LOG)
        assertTrue("the page's console reaches the display", webView.webChromeClient!!.onConsoleMessage(log))

        // The bridge is enabled first; the event and close commands below come after it.
        navigate(webView, "mraid://enable")
        // Uri.encode lets the JSON travel as one query value; its attributes come back on the
        // event, such as answer b.
        val json = Uri.encode("""{"key":"quiz_answered","attributes":{"answer":"b"}}""")
        navigate(webView, "mraid://recordNativeEvent?json=$json")
        assertEquals("b", awaitEvent("quiz_answered") { true }.optString("answer"))

        navigate(webView, "mraid://close")
        // Closing does not act at once; a simulated second on the looper lets the overlay be
        // removed.
        idleFor(1000)
        assertTrue(shownWebViews().isEmpty())
        // A close sent by the page counts as a CLICK dismissal, and the message then leaves
        // parsedMessages.
        assertEquals("CLICK", awaitEvent(ModuleIAM.DISMISS_EVENT_KEY) { it.optString("id") == "m1" }.optString("dismissType"))
        assertFalse(iam.parsedMessages.containsKey("m1"))
    }

    @Test
    fun clickIsRecordedWithItsUrlAndTheScriptIsServedFromAssets() {
        give(message("m2", "hello"))
        val webView = shownWebViews().single()
        finishLoading(webView)
        navigate(webView, "mraid://enable")

        navigate(webView, "mraid://recordNativeClickEvent?json=" + Uri.encode("""{"url":"https://exchange.example/x"}"""))
        assertEquals("https://exchange.example/x",
            awaitEvent(ModuleIAM.CLICK_EVENT_KEY) { it.optString("id") == "m2" }.optString("actionUrl"))

        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://cdn.example/js/MRAID.min.js")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The script request is answered locally with the bundled asset, even though it names a
        // CDN host.
        val response = webView.webViewClient.shouldInterceptRequest(webView, request)
        assertNotNull(response)
        val served = response!!.data.bufferedReader().readText()
        assertEquals(app.assets.open("mraid.min.js").bufferedReader().readText(), served)
        assertTrue(served.contains("window.mraid = mraid"))
    }

    @Test
    fun pagesWithoutTheScriptOrWithoutWidthFail() {
        // A page that loads a different script fails with MRAID_JS_NOT_FOUND_IN_HTML. A message
        // with width 0 fails as INVALID_DATA and is neither shown nor kept.
        give(message("noscript", "x", script = "other.js"))
        assertEquals("MRAID_JS_NOT_FOUND_IN_HTML",
            awaitEvent(ModuleIAM.FAILED_EVENT_KEY) { it.optString("id") == "noscript" }.optString("reason"))

        give(message("narrow", "x", width = 0))
        assertEquals("INVALID_DATA",
            awaitEvent(ModuleIAM.FAILED_EVENT_KEY) { it.optString("id") == "narrow" }.optString("reason"))
        assertTrue(shownWebViews().isEmpty())
        assertFalse(iam.parsedMessages.containsKey("narrow"))
    }

    @Test
    fun messagesDueTogetherAreEachShownAndReported() {
        give(message("pear", "Pear promo"), message("plum", "Plum promo"))
        assertEquals(listOf("Pear promo", "Plum promo"), shownBodies())
        shownWebViews().forEach { finishLoading(it) }
        awaitEvent(ModuleIAM.IMPRESSION_EVENT_KEY) { it.optString("id") == "pear" }
        awaitEvent(ModuleIAM.IMPRESSION_EVENT_KEY) { it.optString("id") == "plum" }
        // No request in the run carries a failed event for either message.
        assertTrue(backend.requests().none { events(it, ModuleIAM.FAILED_EVENT_KEY).isNotEmpty() })
    }

    @Test
    fun aMessageWithShowingsLeftShowsAgainAfterARelaunch() {
        // Removing the end-date field from the JSON gives a message with no end.
        val noEndDate = message("always", "Always").replace(""""endDate":"2999-01-01T00:00:00Z",""", "")
        give(message("again", "Twice"), noEndDate)
        shownWebViews().forEach { finishLoading(it) }
        awaitEvent(ModuleIAM.IMPRESSION_EVENT_KEY) { it.optString("id") == "again" }
        awaitEvent(ModuleIAM.IMPRESSION_EVENT_KEY) { it.optString("id") == "always" }

        // Destroying the host and launching again acts as a relaunch; both messages have showings
        // left, so they come back in the same order.
        host.pause().stop().destroy()
        launch()
        assertEquals(listOf("Twice", "Always"), shownBodies())
    }

    @Test
    fun storingAPictureIsAskedInTheSdksWords() {
        // The package is made to request and hold the storage permission, so that permission is
        // not what stops storePicture.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        give(message("pic", "Picture"))
        val webView = shownWebViews().single()
        finishLoading(webView)
        navigate(webView, "mraid://enable")
        navigate(webView, "mraid://storePicture?json=" + Uri.encode("""{"uri":"https://cdn.example/a.png"}"""))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's title and accept button use the SDK's own string resources.
        assertEquals(app.getString(R.string.store_picture_title), shadowOf(dialog).title)
        assertEquals(app.getString(R.string.store_picture_accept), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun aMessageDueWhileNoActivityLivesShowsOnTheNextOne() {
        // With the host destroyed there is nowhere to show the message; it is received and waits
        // until openActivity brings up an activity.
        host.pause().stop().destroy()
        give(message("late", "Late"))
        awaitEvent(ModuleIAM.RECEIVED_EVENT_KEY) { it.optString("id") == "late" }
        openActivity()
        assertEquals(listOf("Late"), shownBodies())
    }

    @Test
    fun thePageIsToldEachNewSizeOnce() {
        give(message("grow", "Grow"))
        val webView = shownWebViews().single() as ViewportWebView
        val sizes = mutableListOf<String>()
        val shown = webView.mraidListener!!
        // Kotlin delegation wraps the listener already set. Every call passes through, and any
        // script carrying a size-change event is also recorded.
        webView.mraidListener = object : MraidListener by shown {
            override fun onInjectJavaScript(uri: String) {
                if ("sizeChangeEvent" in uri) sizes += uri
                shown.onInjectJavaScript(uri)
            }
        }
        // Position checks are at least 200 ms of wall-clock time apart.
        fun checkTwice() = repeat(2) { Thread.sleep(250); idleFor(1000) }
        finishLoading(webView)
        navigate(webView, "mraid://enable")
        // Before expanding, no size change is reported.
        checkTwice()
        assertTrue(sizes.isEmpty())

        navigate(webView, "mraid://expanded")
        checkTwice()
        // There is one report for each change, even after two checks. Expanding reports a size in
        // PERCENT; closing reports one without.
        assertEquals(1, sizes.size)
        assertTrue(sizes[0].contains("PERCENT"))
        navigate(webView, "mraid://close")
        checkTwice()
        assertEquals(2, sizes.size)
        assertFalse(sizes[1].contains("PERCENT"))
    }
}
