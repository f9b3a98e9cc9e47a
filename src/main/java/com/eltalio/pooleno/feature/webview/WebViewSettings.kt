package com.eltalio.pooleno.feature.webview

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView

object WebViewSettings {
    /**
     * The exchange needs JavaScript and DOM storage. Cookies, third-party ones included, are
     * accepted because the marketing ID is read back through CookieManager.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun apply(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
    }
}
