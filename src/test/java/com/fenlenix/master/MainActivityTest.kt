/*
 * Checks MainActivity's shell behaviour under Robolectric: the page it loads and serves, where
 * links go, how back is handled, the launch routes taken from intents and small page helpers. Each
 * test launches the activity with launch() and reads the result through the bridge, the WebView's
 * shadow or the intents the activity started.
 */
package com.fenlenix.master

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensTheBundledApp() {
        // Launching installs a new default uncaught-exception handler, which is process-wide; the
        // finally restores the old one so later tests do not inherit it.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            val activity = launch().get()
            assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler())
            assertNotNull(activity.findViewById(R.id.main))
            assertNotNull(activity.bridge)
            assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(activity.web).lastLoadedUrl)
            val page = activity.serve("index.html")
            assertEquals("text/html", page?.mimeType)
            assertTrue(page.body()!!.contains("<script src=\"js/app.js\"></script>"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun appPagesStayAndOtherLinksOpenOutside() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // false lets the WebView keep the load: an asset URL, even with a fragment, stays inside
        // the app and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, GetRequest("https://appassets.androidplatform.net/assets/index.html#/x")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Any other host returns true and is handed to an ACTION_VIEW intent carrying the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, GetRequest("https://example.org/help")))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/help", view.dataString)
    }

    @Test
    fun backAsksThePageFirst() {
        val activity = launch().get()
        activity.onBackPressedDispatcher.onBackPressed()
        // Back first runs this guard in the page, and the page's answer decides what happens next.
        assertEquals("(window.DAP && typeof DAP.handleBack === 'function') ? DAP.handleBack() : false", activity.lastJs)
        // The page answering true means it handled back, so the activity stays; false on the next
        // press lets it finish.
        shadowOf(activity.web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(activity.web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deepLinksHandTheirRouteOutOnce() {
        val route = """{"route":"family/offer","data":{"offer":"9"}}"""
        val fromNotification = launch(Intent().putExtra(MainActivity.EXTRA_ROUTE, route)).get()
        // The route is handed out once; a second read returns the empty string.
        assertEquals(route, fromNotification.bridge.getLaunchRoute())
        assertEquals("", fromNotification.bridge.getLaunchRoute())

        // A dapapp link becomes a route object: host application, path 42 and query learner=7 give
        // route family/application with data application=42 and learner=7.
        val link = launch(Intent(Intent.ACTION_VIEW, Uri.parse("dapapp://application/42?learner=7"))).get()
        val data = JSONObject(link.bridge.getLaunchRoute())
        assertEquals("family/application", data.getString("route"))
        assertEquals("42", data.getJSONObject("data").getString("application"))
        assertEquals("7", data.getJSONObject("data").getString("learner"))

        val noLearner = launch(Intent(Intent.ACTION_VIEW, Uri.parse("dapapp://application/42"))).get()
        // Without a learner the same link yields no route at all.
        assertEquals("", noLearner.bridge.getLaunchRoute())
    }

    @Test
    fun aNewIntentWhileOpenTellsThePage() {
        val controller = launch()
        // A new intent while running stores its route and nudges the page through openFromNative
        // instead of relaunching it.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_ROUTE, "{\"route\":\"inbox\"}"))
        val activity = controller.get()
        assertEquals("window.DAP && DAP.openFromNative && DAP.openFromNative()", activity.lastJs)
        assertEquals("{\"route\":\"inbox\"}", activity.bridge.getLaunchRoute())
    }

    @Test
    fun pageHelpers() {
        val activity = launch().get()
        // getDefaultApiBase answers with a fixed address even before any session is set.
        assertEquals("https://portal.example", activity.bridge.getDefaultApiBase())
        // Robolectric's WebView hands focus requests to a provider that does nothing, so only the
        // keyboard can be seen here.
        activity.bridge.showKeyboard()
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
    }
}
