/*
 * Shared helpers for the Robolectric tests: launching MainActivity, reaching its WebView and
 * bridge, serving asset paths and waiting on the main looper. A JUnit rule gives each test a fresh
 * data folder, a test WorkManager and a PortalStandIn.
 */
package com.fenlenix.master

import android.content.Intent
import android.os.Looper
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.PortalStandIn

/** MainActivity as Android starts it; without [resume] it stops short of onResume's update check. */
fun launch(intent: Intent? = null, resume: Boolean = true): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
    // setup() runs create, start, postCreate, resume and visible; the short path stops after
    // start.
    return if (resume) controller.setup() else controller.create().start()
}

val MainActivity.web: WebView get() = findViewById(R.id.webView)

/** The AndroidOTA object that the page calls. */
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("AndroidOTA") as MainActivity.OtaBridge

/** The last script the shell handed the page. */
val MainActivity.lastJs: String? get() = shadowOf(web).lastEvaluatedJavascript

/** Runs [call] as the page would, and returns the argument the shell then hands the page's [callback]. */
fun MainActivity.answer(callback: String, call: () -> Unit): String {
    // Recording an empty script first replaces the last one, so a callback left from an earlier
    // call cannot satisfy the wait.
    web.evaluateJavascript("", null)
    call()
    waitFor { lastJs!!.contains("$callback(") }
    // For lastJs "DAP.x(42)" and callback "DAP.x", the text after the first "DAP.x(" is "42)", and
    // dropping one closing parenthesis leaves "42".
    return lastJs!!.substringAfter("$callback(").removeSuffix(")")
}

/** What the WebViewClient serves for a path under the app's assets URL. */
fun MainActivity.serve(path: String): WebResourceResponse? =
    shadowOf(web).webViewClient.shouldInterceptRequest(web, GetRequest("https://appassets.androidplatform.net/assets/$path"))

fun WebResourceResponse?.body(): String? = this?.data?.bufferedReader()?.readText()

/** Runs the main looper until [done], as the app's background threads post their results there. */
fun waitFor(done: () -> Boolean) {
    // Ten seconds in all; past that, check throws IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling first runs whatever background threads have posted, and only then is the
        // condition tested.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** For one test: the portal stand-in on a fresh data folder ([getRoot]), and WorkManager's test set-up. */
class Portal : TemporaryFolder() {
    private lateinit var server: PortalStandIn
    val baseUrl get() = server.baseUrl

    /**
     * WorkManager's test set-up comes before the server and is closed after it, and super.after
     * deletes the folder last.
     */
    override fun before() {
        super.before()
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        server = PortalStandIn(root)
    }

    override fun after() {
        server.close()
        WorkManagerTestInitHelper.closeWorkDatabase()
        super.after()
    }
}
