package sdk.main.core.inappmessaging.display

import sdk.main.core.inappmessaging.display.mraid.MraidCommands
import sdk.main.core.inappmessaging.display.mraid.ViewportWebView

/**
 * A tap on the overlay, outside the message, closes the message the way back does: the page is
 * asked to close through mraid.close().
 */
internal fun overlayClickAction(webView: ViewportWebView) {
    webView.injectJavaScript(MraidCommands.close())
}
