/*
 * Keeps navigation of an in-app web page inside the WebView. Links with the http or https scheme
 * load in place, a brainlink-scheme link closes the page through onClose, and every other scheme
 * is blocked. After each page finishes loading, injectTvFocusStyle runs on the view.
 */
package com.example.mazina_neurolink.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class InAppPageWebViewClient(private val onClose: () -> Unit) : WebViewClient() {
    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A request with a null scheme matches none of the listed cases, so it falls into the else
        // branch and is blocked.
        return when (request.url.scheme) {
            "brainlink" -> { onClose(); true }
            "http", "https" -> false  // загружаем внутри WebView
            else -> true  // блокируем любые другие схемы
        }
    }
    override fun onPageFinished(view: WebView, url: String?) {
        injectTvFocusStyle(view)
    }
}
