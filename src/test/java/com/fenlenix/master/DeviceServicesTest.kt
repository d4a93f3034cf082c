/*
 * Drives MainActivity's page bridge and WebChromeClient through Robolectric to check four device
 * services: fetching and opening a document, answering the page's file chooser, biometric unlock
 * and Google sign-in. Each test launches the activity and calls the bridge or client as the page
 * would. It then reads the outcome from Robolectric's shadows: the intents started, the last
 * script handed to the WebView, or the current prompt. Tests that need a server call setSession
 * with portal.baseUrl first, and files they write under portal.root are what that server holds.
 */
package com.fenlenix.master

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.core.content.FileProvider
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.ShadowCredentialManager

/** Jobs 9 to 12: documents, uploads, biometric unlock and Google sign-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceServicesTest {
    @get:Rule val portal = Portal()
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // FileProvider keeps each authority's roots for the life of the process, and Robolectric
        // gives every test a new cache folder in the same process: forget the last test's roots.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun aDocumentIsFetchedFromThePortalAndOpened() {
        File(portal.root, "documents/docs/letter.pdf").apply { parentFile!!.mkdirs() }.writeText("%PDF letter")
        val activity = launch().get()
        activity.bridge.setSession("t1", portal.baseUrl)
        // The mime argument is empty, so the application/pdf asserted below must come from the
        // file name.
        activity.bridge.viewDocument("http://localhost:8000/docs/letter.pdf", "", "Offer letter (1).pdf")
        // The fetch finishes off the main thread, so waitFor keeps running the main looper until
        // the chooser has been started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The title becomes the cached file name with each space and parenthesis turned into an
        // underscore: "Offer letter (1).pdf" gives "Offer_letter__1_.pdf", the double underscore
        // coming from the space and the '(' before 1.
        assertEquals("content://com.fenlenix.master.fileprovider/docs/Offer_letter__1_.pdf", view.dataString)
        assertEquals("application/pdf", view.type)
        assertEquals("%PDF letter", File(app.cacheDir, "docs/Offer_letter__1_.pdf").readText())
    }

    @Test
    fun aDocumentThatCannotBeHadIsToldOrIgnored() {
        val activity = launch().get()
        activity.bridge.setSession("t1", portal.baseUrl)
        // Neither call may start an activity: one names a local file rather than a web URL, the
        // other a path the server lacks, and the test waits for the danger toast before checking.
        activity.bridge.viewDocument("file:///etc/hosts", "text/plain", "hosts")
        activity.bridge.viewDocument("http://127.0.0.1/docs/missing.pdf", "application/pdf", "missing.pdf")
        waitFor { activity.lastJs == "DAP.toast('That document could not be opened.', 'danger')" }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Fixed FileChooserParams for the tests: multiple selection, no capture and the accept types
     * given; with none, createIntent asks for any type.
     */
    private class Params(private vararg val accept: String) : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.firstOrNull() ?: "*/*")
    }

    /** Opens the page's file chooser, answers it with [resultCode] and [data], and returns what the page got. */
    private fun upload(activity: MainActivity, params: Params, resultCode: Int, data: Intent?): Pair<Intent, Array<Uri>?> {
        // Starts as an empty array rather than null, so a null after the cancelled case proves the
        // callback was called with null and not skipped.
        var got: Array<Uri>? = arrayOf()
        // Must return true, meaning the shell has kept the callback and will answer it when the
        // chooser's result comes back.
        val opened = shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, ValueCallback { got = it }, params)
        assertTrue(opened)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The result is fed to the chooser intent the shell started, and the page's answer is read
        // right after, so the callback must run within this call.
        shadowOf(activity).receiveResult(chooser, resultCode, data)
        return chooser to got
    }

    @Test
    fun photosAndFilesReachThePage() {
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val activity = launch().get()

        val (chooser, captured) = upload(activity, Params("image/*"), Activity.RESULT_OK, null)
        // The chooser carries exactly one extra intent, the capture; with RESULT_OK and no data,
        // the page gets the URI the shell passed as that capture's EXTRA_OUTPUT, a FileProvider
        // URI under captures/.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(photo.toString().startsWith("content://com.fenlenix.master.fileprovider/captures/photo_"))
        assertArrayEquals(arrayOf(photo), captured)

        val picked = Uri.parse("content://media/external/file/1")
        val (documents, single) = upload(activity, Params("application/pdf"), Activity.RESULT_OK, Intent().setData(picked))
        assertFalse(documents.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        assertArrayEquals(arrayOf(picked), single)

        val second = Uri.parse("content://media/external/file/2")
        // Several picks arrive as ClipData, and the page must get every item in the order given.
        val clip = ClipData.newRawUri("", picked).apply { addItem(ClipData.Item(second)) }
        assertArrayEquals(arrayOf(picked, second), upload(activity, Params(), Activity.RESULT_OK, Intent().apply { clipData = clip }).second)

        // A cancelled chooser must hand the page null, not an empty array.
        assertNull(upload(activity, Params(), Activity.RESULT_CANCELED, null).second)
    }

    @Test
    fun biometricUnlockResolvesThePage() {
        val sensor = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        val activity = launch().get()
        // The answer follows the sensor state at each call, so flipping the shadow between calls
        // flips what the page sees.
        sensor.setCanAuthenticate(false)
        assertFalse(activity.bridge.biometricAvailable())
        sensor.setCanAuthenticate(true)
        assertTrue(activity.bridge.biometricAvailable())

        assertTrue(activity.bridge.biometricPrompt())
        // The prompt may appear only after the main looper runs, so wait until Robolectric reports
        // a current prompt before answering it.
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { activity.lastJs == "DAP.biometric._resolve(true)" }

        activity.bridge.biometricPrompt()
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Any error, here a missing sensor, resolves the page with false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, "No sensor")
        waitFor { activity.lastJs == "DAP.biometric._resolve(false)" }
    }

    /** What the page's DAP.google._resolve got, as the object it parses. */
    private fun MainActivity.signIn(clientId: String) =
        JSONObject(JSONArray("[" + answer("DAP.google._resolve") { bridge.googleSignIn(clientId) } + "]").getString(0))

    @Test
    fun googleSignInHandsThePageAnIdToken() {
        val activity = launch().get()
        val token = activity.signIn("web-client.apps.example").getString("idToken")
        // The id token is a JWT: its second dot-separated part is the base64url payload, whose aud
        // claim must equal the client id passed in.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        assertEquals("web-client.apps.example", claims.getString("aud"))

        // With cancelNext set, the test expects the page to get the error "cancelled" instead of a
        // token.
        ShadowCredentialManager.cancelNext = true
        assertEquals("cancelled", activity.signIn("web-client.apps.example").getString("error"))
    }
}
