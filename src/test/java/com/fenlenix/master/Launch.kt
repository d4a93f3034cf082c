/*
 * Starts the app as a process start would and prints the first page's URL, mime type and body.
 */
package com.fenlenix.master

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the host's part under Robolectric, as Android does at process start and as the
 * WebView does with the page it loads. Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // Robolectric does not run manifest content providers, so androidx startup's provider is
        // set up by hand before the activity is created.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenlenix.master.androidx-startup")
        val webView = launch().get().web
        val url = shadowOf(webView).lastLoadedUrl
        // The WebView records the URL but fetches nothing, so the request is handed to the client
        // directly.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, GetRequest(url))!!
        println("Loaded: $url")
        println("Served: ${response.mimeType}")
        println(response.data.bufferedReader().readText())
    }
}
