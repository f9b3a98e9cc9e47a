package com.eltalio.pooleno.feature.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.eltalio.pooleno.R

/**
 * Keeps the exchange's pages in the WebView and hands every other link to openExternalUrl.
 * Loading is reported true on page start and false on finish or main-frame error.
 */
class PoolenoWebViewClient(
    private val onLoadingChanged: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
    private val openExternalUrl: (Uri) -> Unit,
    private val onPageFinished: (String?) -> Unit,
) : WebViewClient() {
    private companion object {
        /** The host of the exchange the app wraps; its subdomains count as the exchange too. */
        const val EXCHANGE_HOST = "exchange.example"

        fun isExchangeUrl(uri: Uri): Boolean {
            val host = uri.host?.lowercase() ?: return false
            return (uri.scheme == "https" || uri.scheme == "http") &&
                (host == EXCHANGE_HOST || host.endsWith(".$EXCHANGE_HOST"))
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Frames inside a page load where the page put them.
        if (!request.isForMainFrame || isExchangeUrl(request.url)) {
            return false
        }
        openExternalUrl(request.url)
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onLoadingChanged(true)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        onLoadingChanged(false)
        onPageFinished(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // A failed image or script leaves the page usable; only the page itself counts.
        if (!request.isForMainFrame) return
        onLoadingChanged(false)
        onError(view.context.getString(R.string.error_page_load))
    }
}
