/*
 * Presents a URL as a user-gesture main-frame GET with no headers, so tests can pass it to a
 * WebViewClient's loading and interception hooks.
 */
package com.fenlenix.master

import android.net.Uri
import android.webkit.WebResourceRequest

/** A main-frame GET, as the WebView hands it to its WebViewClient. */
class GetRequest(private val url: String) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
