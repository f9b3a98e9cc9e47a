package sdk.main.core.inappmessaging.display.mraid

import sdk.main.core.inappmessaging.display.MraidErrors

/** What the HTML viewport of a message reports to the display. */
interface ViewportHtmlCallbacks {
    fun onWebViewLoaded()

    fun onDismiss()

    fun onClicked(url: String?)

    fun onViewFailed(reason: MraidErrors, message: String?)
}
