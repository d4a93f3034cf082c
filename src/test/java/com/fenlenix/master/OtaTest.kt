/*
 * Tests over-the-air web bundles end to end. A bundle published on the portal is fetched and
 * verified into a pending slot, reloadApp makes it the installed one, and the WebViewClient then
 * serves its files ahead of those in the APK's assets. The page's side is played through the
 * bridge, with verdicts read back from the script handed to DAP.ota._onNativeResult. Most tests
 * launch without resume so that onResume's own check does not race the explicit one.
 */
package com.fenlenix.master

import android.content.Context
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 2, 14 and 15: serving, checking for, activating and dropping over-the-air bundles. */
@RunWith(RobolectricTestRunner::class)
class OtaTest {
    @get:Rule val portal = Portal()
    private val app: Context = RuntimeEnvironment.getApplication()

    /** Publishes a web bundle on the portal. */
    private fun publish(vararg files: Pair<String, String>) {
        // The old bundle folder is removed first, so each publish holds only the files given to
        // it.
        val bundle = File(portal.root, "bundle").apply { deleteRecursively() }
        files.forEach { (path, text) -> File(bundle, path).apply { parentFile!!.mkdirs() }.writeText(text) }
    }

    /**
     * The smallest bundle that passes; one lacking js/app.js is rejected as incomplete, as
     * checkingReportsWhyItFailed shows.
     */
    private val bundled = arrayOf("index.html" to "<p>OTA page</p>", "js/app.js" to "window.DAP = {};")

    /** Asks for an update as the page does, and returns the verdict handed to DAP.ota._onNativeResult. */
    private fun MainActivity.check() = JSONObject(answer("DAP.ota._onNativeResult") { bridge.checkForUpdates() })

    private fun signedIn(): MainActivity = launch(resume = false).get().apply { bridge.setSession("t1", portal.baseUrl) }

    @Test
    fun checkingInstallsAVerifiedBundleOnce() {
        val activity = signedIn()
        publish(*bundled)
        val verdict = activity.check()
        assertEquals("installed", verdict.getString("result"))
        // The installed verdict's version must become the pending one, and checking again with the
        // same bundle published finds nothing new.
        assertEquals(verdict.getString("version"), activity.bridge.getPendingVersion())
        assertEquals("up_to_date", activity.check().getString("result"))
    }

    @Test
    fun checkingReportsWhyItFailed() {
        val activity = launch(resume = false).get()
        // Before setSession there is no base URL, so the check fails with that reason.
        assertEquals("No server URL is set", activity.check().getString("reason"))

        activity.bridge.setSession("t1", portal.baseUrl)
        val none = activity.check()
        assertEquals("failed", none.getString("result"))
        assertEquals("No update available", none.getString("reason"))

        publish("index.html" to "<p>no script</p>")
        // A rejected bundle leaves no pending version behind.
        assertEquals("Update rejected: Bundle is incomplete", activity.check().getString("reason"))
        assertEquals("", activity.bridge.getPendingVersion())
    }

    @Test
    fun resumingChecksAtMostEveryTenMinutes() {
        val controller = launch(resume = false)
        controller.get().bridge.setSession("t1", portal.baseUrl)
        publish(*bundled)
        // The first resume starts a check in the background; waitFor runs the main looper until
        // its install has landed.
        controller.resume()
        val bridge = controller.get().bridge
        waitFor { bridge.getPendingVersion().isNotEmpty() }
        val first = bridge.getPendingVersion()

        publish("index.html" to "<p>newer</p>", "js/app.js" to "window.DAP = {};")
        controller.pause().resume()
        // A second resume inside ten minutes must not check: the sleep gives any such check time
        // to finish, so an unchanged pending version shows none ran.
        Thread.sleep(300)
        assertEquals(first, bridge.getPendingVersion())
        // Moving the clock eleven minutes past the last check lets the next resume check again and
        // pick up the newer bundle.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        controller.pause().resume()
        waitFor { bridge.getPendingVersion() != first }
    }

    @Test
    fun reloadActivatesThePendingBundleAndResetDropsIt() {
        val activity = signedIn()
        publish(*bundled)
        val verdict = activity.check()
        // reloadApp promotes the pending bundle: its version and date become the installed ones
        // and the pending slot empties.
        activity.bridge.reloadApp()
        assertEquals(verdict.getString("version"), activity.bridge.getInstalledVersion())
        assertEquals(verdict.getString("updated_at"), activity.bridge.getUpdatedAt())
        assertEquals("", activity.bridge.getPendingVersion())
        assertEquals("<p>OTA page</p>", activity.serve("index.html").body())

        // resetToBundled drops the installed bundle, and serving falls back to the APK's own
        // index.html.
        assertTrue(activity.bridge.resetToBundled())
        assertEquals("", activity.bridge.getInstalledVersion())
        assertTrue(activity.serve("index.html").body()!!.contains("<script src=\"js/app.js\"></script>"))
    }

    @Test
    fun bundlesFromAnotherApkVersionAreDropped() {
        val ota = File(app.filesDir, "ota_assets/index.html").apply { parentFile!!.mkdirs(); writeText("<p>old</p>") }
        // The stored apk_version_code is expected to differ from the running build's, so startup
        // deletes ota_assets and forgets the stored version.
        app.getSharedPreferences("dap_ota_prefs", Context.MODE_PRIVATE).edit()
            .putLong("apk_version_code", 15).putString("version", "old").commit()
        val activity = launch().get()
        assertFalse(ota.exists())
        assertEquals("", activity.bridge.getInstalledVersion())
    }

    @Test
    fun installedFilesAreServedAheadOfTheBundledOnes() {
        val activity = launch().get()
        val root = File(app.filesDir, "ota_assets")
        // The files are written after launch, so serving must read the installed folder on each
        // request rather than at start.
        mapOf("index.html" to "<p>OTA</p>", "js/app.js" to "ota()", "css/app.css" to "p{}",
            "img/logo.svg" to "<svg/>", "notes.txt" to "notes").forEach { (path, text) ->
            File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)
        }
        File(app.filesDir, "ota_assets_pending/index.html").apply { parentFile!!.mkdirs() }.writeText("<p>pending</p>")

        assertEquals("<p>OTA</p>", activity.serve("index.html").body())
        assertEquals("application/javascript", activity.serve("js/app.js")!!.mimeType)
        assertEquals("text/css", activity.serve("css/app.css")!!.mimeType)
        val svg = activity.serve("img/logo.svg")!!
        assertEquals("image/svg+xml" to "<svg/>", svg.mimeType to svg.body())
        // A .txt file under ota_assets is not served from there, and a path climbing out of
        // ota_assets must not reach the pending folder.
        assertNotEquals("notes", activity.serve("notes.txt").body())
        assertNotEquals("<p>pending</p>", activity.serve("../ota_assets_pending/index.html").body())
    }
}
