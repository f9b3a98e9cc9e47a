package com.eltalio.pooleno.feature.webview

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Reports page progress and hands a page's file chooser on with the picker intent the page asked
 * for; the receiver of onFilePicker must answer the callback.
 */
class PoolenoWebChromeClient(
    private val onProgress: (Int) -> Unit,
    private val onFilePicker: (ValueCallback<Array<Uri>>, Intent) -> Unit,
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        onProgress(newProgress)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        onFilePicker(filePathCallback, fileChooserParams.createIntent())
        return true
    }
}
