package sdk.main.core.inappmessaging.display.mraid

import android.webkit.ConsoleMessage
import sdk.main.core.inappmessaging.display.Configuration

/** What the MRAID WebView reports to whoever shows it. */
interface MraidListener {
    fun onInitFinished()

    fun onClose()

    fun onStartLoadingHtml()

    fun onHtmlLoaded()

    fun onHtmlError(errorCode: Int?, errorMessage: String?)

    /** True when the console message was handled. */
    fun onJSConsole(consoleMessage: ConsoleMessage?): Boolean

    fun onClicked(url: String?)

    fun onUnload(shouldSendCloseEvent: Boolean)

    fun onConfigurationUpdated(newConfig: Configuration)

    fun onInjectJavaScript(uri: String)
}
