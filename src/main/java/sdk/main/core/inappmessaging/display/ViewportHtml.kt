/*
 * Checks an in-app message's HTML and viewport size, then shows the HTML in a WebView inside a
 * Compose overlay added to the activity's decor view. viewportHtml rejects blank HTML, a viewport
 * width or height that is not positive, and HTML without the mraid script, and reports each case
 * through onViewFailed before any view is created. setupComposeView links the WebView's listener
 * to the callbacks and keeps the message config in a Compose state, so a configuration update from
 * the WebView resizes and restyles the overlay. The content fades in when first composed, and on
 * unload it fades out and is then removed from the decor view.
 */
package sdk.main.core.inappmessaging.display

import android.app.Activity
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.ConsoleMessage
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch
import sdk.main.core.inappmessaging.display.mraid.MraidListener
import sdk.main.core.inappmessaging.display.mraid.ViewportHtmlCallbacks
import sdk.main.core.inappmessaging.display.mraid.ViewportWebView
import sdk.main.core.inappmessaging.display.mraid.utils.ViewUtil
import sdk.main.core.inappmessaging.model.message.IAMMessage

fun viewportHtml(
    activity: Activity, message: IAMMessage, viewportHtmlCallbacks: ViewportHtmlCallbacks
) {

    //Process the config and style
    val finalViewportMetric = message.config?.getFinalViewportMetric(
        ViewUtil.getScreenSizeAsPixels(activity)[0], activity.resources.displayMetrics
    )

    // A null config or metric counts as size 0. For example, a width of 0f or a missing height
    // fails here with InvalidData, and no view is added.
    if (message.html.isNullOrBlank() ||
        (finalViewportMetric?.height?.value ?: 0f) <= 0f ||
        (finalViewportMetric?.width?.value ?: 0f) <= 0f
    ) {
        viewportHtmlCallbacks.onViewFailed(MraidErrors.InvalidData, null)
        return
    }

    // Replace unaccepted character in URLs like &amp ---> &, in a copy shown, so the held and
    // stored message keeps its html as it arrived
    val shownMessage = message.copy(html = Html.fromHtml(message.html, Html.FROM_HTML_MODE_LEGACY).toString())

    // The match ignores case, so "MRAID.MIN.JS" also passes. The html is non-null here because the
    // copy above set it from the decoded text.
    if (!shownMessage.html!!.contains("mraid.min.js", true)) {
        viewportHtmlCallbacks.onViewFailed(
            MraidErrors.MraidJSNotFoundInHtml, "Does not contain mraid!"
        )
        return
    }

    setupComposeView(activity, shownMessage, viewportHtmlCallbacks)
}

/**
 * This relies on message.config being non-null. viewportHtml ensures that, because a null config
 * yields no metric and is rejected there.
 */
private fun setupComposeView(
    activity: Activity,
    message: IAMMessage,
    viewportHtmlCallbacks: ViewportHtmlCallbacks
) {
    // Let the decor view draw edge to edge behind the system bars
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    // The ComposeView is added to this decor view last, after its existing children, once its
    // content is set.
    val rootView: View = activity.window.decorView

    val composeView = ComposeView(activity)

    // Composable content reads this state. onConfigurationUpdated writes to it, which triggers
    // recomposition with the new overlay, position and size.
    val configState = mutableStateOf(message.config!!) // Initial config

    fun updateConfiguration(
        state: MutableState<Configuration>, newConfig: Configuration
    ) {
        state.value = newConfig
    }

    // MraidListener to handle HTML content and config
    val listener = object : MraidListener {
        override fun onInitFinished() {
            Log.d(MRAID_LOG_TAG, "onInitFinished called")
        }

        override fun onClose() {
            Log.d(MRAID_LOG_TAG, "onClose called")
        }

        override fun onStartLoadingHtml() {
            Log.d(MRAID_LOG_TAG, "onStartLoadingHtml called")
        }

        override fun onHtmlLoaded() {
            Log.d(MRAID_LOG_TAG, "onHtmlLoaded called")
            // The caller hears about a successful load only through this callback. The other
            // lifecycle events are only logged.
            viewportHtmlCallbacks.onWebViewLoaded()
        }

        override fun onHtmlError(errorCode: Int?, errorMessage: String?) {
            Log.d(MRAID_LOG_TAG, "onHtmlError called with errorCode: $errorCode, message: $errorMessage")
            viewportHtmlCallbacks.onViewFailed(MraidErrors.HtmlNotLoaded, errorMessage)
        }

        override fun onJSConsole(consoleMessage: ConsoleMessage?): Boolean {
            consoleMessage?.let {
                Log.d(
                    MRAID_LOG_TAG,
                    "onJSConsole called with message: ${it.message()}, lineNumber: ${it.lineNumber()}, sourceId: ${it.sourceId()}"
                )
            }
            // The message is reported as consumed only when one was given. A null message returns
            // false.
            return consoleMessage != null
        }

        override fun onClicked(url: String?) {
            Log.d(MRAID_LOG_TAG, "onClicked called with url: $url")
            viewportHtmlCallbacks.onClicked(url)
        }

        override fun onUnload(shouldSendCloseEvent: Boolean) {
            Log.d(MRAID_LOG_TAG, "onUnload called")
            // The dismiss callback is optional, but the fade-out always runs. The view is taken
            // out of the decor view only when the animation ends, ANIMATION_DURATION ms later.
            if (shouldSendCloseEvent) viewportHtmlCallbacks.onDismiss()

            // Transition the composeView to transparent
            composeView.animate().alpha(0f).setDuration(ANIMATION_DURATION.toLong())
                .setInterpolator(AccelerateDecelerateInterpolator()).withEndAction {
                (rootView as? ViewGroup)?.removeView(composeView)
            }.start()
        }

        override fun onConfigurationUpdated(newConfig: Configuration) {
            Log.d(MRAID_LOG_TAG, "onConfigurationUpdated called with newConfig: $newConfig")
            updateConfiguration(configState, newConfig)
        }

        override fun onInjectJavaScript(uri: String) {
            Log.d(MRAID_LOG_TAG, "onInjectJavaScript called with uri: $uri")

        }
    }

    // Loading the ViewportWebView
    val webView = ViewportWebView(activity, message)
    // This one WebView instance is returned by the AndroidView factory below, so recomposition
    // keeps the same WebView.
    webView.mraidListener = listener

    // Calculate viewport shape or other transformations
    composeView.setContent {
        // Remembering the outer configState keeps every recomposition tied to the state object
        // that the listener writes to.
        val state = remember { configState }
        val alpha = remember { androidx.compose.animation.core.Animatable(0f) }
        val displayMetrics = LocalContext.current.resources.displayMetrics
        // The metric is computed once at first composition from the screen width in pixels. After
        // that, only the effect below refreshes it.
        val viewportMetric = remember {
            mutableStateOf(
                state.value.getFinalViewportMetric(
                    ViewUtil.getScreenSizeAsPixels(activity)[0], displayMetrics
                )!!
            )
        }
        LocalConfiguration.current.apply {
            // The effect is keyed on both the device Configuration and the config value. A
            // rotation or a new config therefore recomputes the metric with the current screen
            // width.
            LaunchedEffect(this, state.value) {
                viewportMetric.value =
                    state.value.getFinalViewportMetric(
                        ViewUtil.getScreenSizeAsPixels(activity)[0], displayMetrics
                    )!!
            }
        }
        // Keying on Unit runs the fade from 0 to 1 only once, over ANIMATION_DURATION ms. The same
        // alpha is applied to both the box and the WebView.
        LaunchedEffect(Unit) {
            launch {
                alpha.animateTo(1f, animationSpec = tween(ANIMATION_DURATION))
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeInsetsPadding(activity, displayMetrics)
                .run {
                    // The overlay colour string is parsed with parseColor, and the overlay opacity
                    // then replaces the colour's alpha. A tap calls overlayClickAction with the
                    // WebView only when the overlay is dismissible. Without an overlay, the box
                    // gets no background and no click handler.
                    if (state.value.shouldShowOverlay()) {
                        this
                            .background(
                                Color(android.graphics.Color.parseColor(state.value.overlay!!.getColor()))
                                    .copy(
                                        alpha = state.value.overlay!!.getOpacity()
                                    )
                            )
                            .clickable(
                                enabled = state.value.overlay!!.isDismissible(),
                                onClick = { overlayClickAction(webView) })
                    } else {
                        this
                    }
                }
                .alpha(alpha.value), contentAlignment = Alignment.TopStart
        ) {

            // Null metric sizes or insets become 0.dp, and a missing position falls back to
            // CENTER. Because padding follows size, the insets are taken from inside that size.
            // For example, a width of 300dp with a start of 16dp leaves 284dp for the WebView
            // content.
            AndroidView(
                factory = { webView },
                modifier = Modifier
                    .size(
                        width = viewportMetric.value.width?.toDp(displayMetrics)
                            ?: 0.dp,
                        height = viewportMetric.value.height?.toDp(displayMetrics, false)
                            ?: 0.dp
                    )
                    .align(state.value.position?.alignment ?: ViewportPosition.CENTER.alignment)
                    .padding(
                        start = viewportMetric.value.start?.toDp(displayMetrics)
                            ?: 0.dp,
                        top = viewportMetric.value.top?.toDp(displayMetrics)
                            ?: 0.dp,
                        end = viewportMetric.value.end?.toDp(displayMetrics)
                            ?: 0.dp,
                        bottom = viewportMetric.value.bottom?.toDp(displayMetrics)
                            ?: 0.dp
                    )
                    .alpha(alpha.value)
            )
        }
    }
    (rootView as? ViewGroup)?.addView(composeView)
}

const val MRAID_LOG_TAG = "MraidListenerTag"
/**
 * The value is in milliseconds. It sets both the Compose fade-in tween and the View fade-out in
 * onUnload, so both fades last the same time.
 */
const val ANIMATION_DURATION = 500
