/*
 * Offers each page console message to the listener first. It falls back to the default
 * WebChromeClient handling unless the listener returns true.
 */
package sdk.main.core.inappmessaging.display.mraid

import android.webkit.ConsoleMessage

internal class WebChromeClient(private val mraidListener: MraidListener?) :
        android.webkit.WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return if (mraidListener?.onJSConsole(consoleMessage) == true) {
            true
        } else super.onConsoleMessage(consoleMessage)
    }
}
