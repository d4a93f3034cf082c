/*
 * Hosts a bundled web app in a WebView. Each asset request is served from an app-private
 * over-the-air bundle when a matching file exists there, and from the packaged assets otherwise. A
 * JavaScript bridge (window.AndroidOTA) gives the page session storage, notification control,
 * document viewing, biometric unlock, Google sign-in and update control. Updates move through
 * three directories: runOtaCheck verifies a downloaded bundle, writes it to staging and renames
 * staging to pending, and loadApp later promotes pending to active before loading index.html.
 * Directory moves and OTA pref edits hold otaLock, because checks run on background threads
 * started from onResume and from the bridge. Results reach the page by evaluating DAP.* functions
 * on the UI thread.
 */
package com.fenlenix.master

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.webkit.WebViewAssetLoader
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * The native shell around the bundled web app, served from assets (or from an
 * installed OTA bundle) through WebViewAssetLoader.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the bridge is registered and before the first load, so bridge
     * methods that reach it run after it is set.
     */
    private lateinit var webView: WebView
    /**
     * Built on first access. It holds the token, API base, notification switch and feed state that
     * the bridge writes and that portalUrl and currentApiBase read.
     */
    private val prefs by lazy { NativePrefs(this) }

    // Route handed to the PWA from a notification tap; consumed once by getLaunchRoute().
    private var launchRoute: String? = null

    /**
     * Registered while the activity is being constructed, as ActivityResult launchers must be. The
     * empty callback means the grant or refusal is not reported back to the page.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // ── Over-the-air application updates ───────────────────────────────────
    // A verified web bundle, independent of the APK. It lives under app-private
    // storage and is served ahead of the bundled assets.
    // Layout: {filesDir}/ota_assets/<bundle paths>.
    private val otaPrefs by lazy { getSharedPreferences("dap_ota_prefs", Context.MODE_PRIVATE) }
    /**
     * Active bundle. shouldInterceptRequest looks here first on every asset request.
     */
    private val otaRootDir        by lazy { File(filesDir, "ota_assets") }
    /**
     * A complete, verified bundle waiting for promotePendingOta to move it to the active directory
     * on the next loadApp.
     */
    private val otaPendingDir     by lazy { File(filesDir, "ota_assets_pending") }
    /**
     * Scratch directory that runOtaCheck fills file by file. It is renamed to pending only after
     * every file is written, so a partly written bundle never becomes pending.
     */
    private val otaStagingDir     by lazy { File(filesDir, "ota_assets_staging") }
    // Verifying EC public key (PEM) from raw/ota_public_key, built on first use.
    private val otaPublicKey by lazy {
        // Strips the PEM armour lines and all whitespace, leaving the base64 DER body that
        // X509EncodedKeySpec expects.
        val pem = resources.openRawResource(R.raw.ota_public_key)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
            .replace(Regex("-----[A-Z ]+-----"), "")
            .replace(Regex("\\s"), "")
        // Throws if the resource does not decode to an EC key. Because the key is built lazily
        // inside runOtaCheck, that exception lands in its generic catch.
        KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)))
    }
    /**
     * Value from SystemClock.elapsedRealtime in milliseconds. Zero means this instance has not
     * checked yet.
     */
    private var lastOtaCheck = 0L          // onResume auto-check throttle

    private val assetLoader by lazy {
        WebViewAssetLoader.Builder()
            .setDomain(APP_HOST)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CrashReporter.install(applicationContext)
        CrashReporter.sendPending(applicationContext)

        // Done before loadApp, so a route from the launching intent is already stored when the
        // page first calls getLaunchRoute.
        rememberRoute(intent)

        // Captured camera photos live in cache; nothing should outlive its upload.
        File(cacheDir, "captures").listFiles()?.forEach { it.delete() }

        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // With edge-to-edge drawing the content would sit under the system bars. Padding the root
        // by the bar insets keeps the WebView clear of them, and the insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        webView = findViewById(R.id.webView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // Debug builds allow http subresources on https pages; release builds block them.
            mixedContentMode =
                if (BuildConfig.DEBUG) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                else WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Registered before loadApp so that window.AndroidOTA exists when the first page runs.
        webView.addJavascriptInterface(OtaBridge(), "AndroidOTA")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val u = request.url
                // Serve a file from the installed OTA bundle when it has one, resolved
                // under a traversal guard. Any miss falls through to the bundled assets.
                if (u.host == APP_HOST) {
                    val path = u.path
                    if (path != null && path.startsWith("/assets/")) {
                        val rel = path.removePrefix("/assets/")
                        // For /assets/css/app.css, rel is "css/app.css", resolved under
                        // ota_assets. Paths rejected by resolveSafeOtaFile return null and go to
                        // the bundled assets.
                        val f = resolveSafeOtaFile(otaRootDir, rel)
                        // isFile is false both for a missing file and for a directory, and either
                        // case falls through.
                        if (f != null && f.isFile) {
                            // For example, index.html maps to text/html. A .png gets no MIME type
                            // here, so images are always served from the bundled assets.
                            val mime = mimeTypeFor(f.extension.lowercase())
                            if (mime != null) {
                                // The WebView takes ownership of the stream and closes it. The
                                // charset is declared as UTF-8 for every type served here.
                                return WebResourceResponse(mime, "UTF-8", f.inputStream())
                            }
                            // MIME unknown for this extension - fall through to the
                            // bundled asset rather than serving a MIME-less body.
                        }
                    }
                }
                // Returns null for other hosts or paths outside /assets/, which leaves the WebView
                // to load them normally.
                return assetLoader.shouldInterceptRequest(u)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest
            ): Boolean {
                // App pages stay in the WebView; external links open in the system handler.
                if (request.url.host == APP_HOST) return false
                try {
                    // For example, a mailto: link or an https link to another host goes to
                    // whichever app handles it.
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (_: ActivityNotFoundException) { /* nothing can open this scheme */ }
                // True even when no app handled the link, so the WebView never navigates away from
                // the app host.
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // A still-pending request from the page is answered with null before being
                // replaced, so each callback receives exactly one answer.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                return try {
                    // createIntent applies the page's accept types. Without params, any openable
                    // file is offered.
                    val pick = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
                    val accepts = params?.acceptTypes
                        ?.filter { it.isNotBlank() } ?: emptyList()
                    val wantsPhotos = accepts.isEmpty() ||
                        accepts.any { it.startsWith("image") || it == "*/*" }
                    // Besides building the intent, cameraIntent stores cameraPhotoUri, which the
                    // launcher callback uses as its last fallback.
                    val camera = if (wantsPhotos) cameraIntent() else null
                    fileChooserLauncher.launch(Intent(Intent.ACTION_CHOOSER).apply {
                        putExtra(Intent.EXTRA_INTENT, pick)
                        putExtra(Intent.EXTRA_TITLE, "Add a document")
                        if (camera != null) {
                            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
                        }
                    })
                    // True tells the WebView that this app will answer the callback, which
                    // fileChooserLauncher does.
                    true
                } catch (e: Exception) {
                    // On failure the callback is dropped and false tells the WebView that the
                    // chooser was not shown.
                    filePathCallback = null
                    false
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // evaluateJavascript hands back the JSON form of the result, so a JavaScript true
                // arrives as the string "true". false, a missing DAP (null) and any other value
                // fall through to the system back action.
                webView.evaluateJavascript(
                    "(window.DAP && typeof DAP.handleBack === 'function') ? DAP.handleBack() : false"
                ) { handled ->
                    if (handled == "true") return@evaluateJavascript
                    // Disabling this callback for one dispatch lets onBackPressed reach the next
                    // handler (by default, finishing the activity) instead of re-entering here. It
                    // is enabled again for the next press.
                    isEnabled = false
                    this@MainActivity.onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        // When the APK version code differs from the stamped one, the stored OTA
        // bundle belongs to another build - drop it so the bundled assets serve again.
        dropOtaFromOlderApk()
        // Runs after dropOtaFromOlderApk, so a pending bundle that was just dropped is never
        // promoted.
        loadApp()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent reflects the newest launch.
        setIntent(intent)
        rememberRoute(intent)
        // Deep link while the app is already open.
        webView.evaluateJavascript("window.DAP && DAP.openFromNative && DAP.openFromNative()", null)
    }

    /** Extracts a pending PWA deep link (tapped notification) into [launchRoute]. */
    private fun rememberRoute(intent: Intent?) {
        intent ?: return
        // An extra route is stored as given. A matching data URI below overwrites it.
        intent.getStringExtra(EXTRA_ROUTE)?.let { launchRoute = it }
        val data = intent.data
        if (data != null && data.scheme == "dapapp" && data.host == "application") {
            // dapapp://application/<id>?learner=<learner>
            val appId = data.lastPathSegment
            val learner = data.getQueryParameter("learner")
            if (!appId.isNullOrEmpty() && !learner.isNullOrEmpty()) {
                launchRoute = JSONObject()
                    .put("route", "family/application")
                    .put("data", JSONObject().put("application", appId).put("learner", learner))
                    .toString()
            }
        }
        // Removing the extra means a later read of this same intent finds no route extra. The data
        // URI is left in place.
        intent.removeExtra(EXTRA_ROUTE)
    }

    /** Moves a loopback URL onto the configured API origin; anything else is returned unchanged. */
    private fun portalUrl(url: String): String {
        // A malformed url throws MalformedURLException. The only caller, viewDocument, catches it.
        val link = URL(url)
        if (link.host !in setOf("localhost", "127.0.0.1", "::1")) return url
        val apiBase = prefs.apiBase
        // With no API base stored, the loopback URL is returned as is.
        if (apiBase.isEmpty()) return url
        val base = URL(apiBase)
        return base.protocol + "://" + base.authority + link.file
    }

    /**
     * At most one pending chooser request. It is set by onShowFileChooser and cleared by
     * fileChooserLauncher before it is answered.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by cameraIntent and read once by fileChooserLauncher.
     */
    private var cameraPhotoUri: Uri? = null
    // A camera intent whose EXTRA_OUTPUT points at a content Uri in cache/captures.
    private fun cameraIntent(): Intent? {
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no activity can take the capture intent, no camera option is offered.
        if (camera.resolveActivity(packageManager) == null) return null
        return try {
            // Each call makes a new uniquely named file. onCreate empties this directory on the
            // next launch.
            val dir = File(cacheDir, "captures").apply { mkdirs() }
            val photo = File.createTempFile("photo_", ".jpg", dir)
            // Uses the same FileProvider authority as viewDocument.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photo)
            cameraPhotoUri = uri
            camera.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The write grant lets the camera app store the photo into the content Uri.
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            camera
        } catch (e: Exception) {
            // Any failure only drops the camera option; the file pickers are still offered.
            null
        }
    }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            // Both fields are cleared before answering so that a new chooser starts from a clean
            // state.
            filePathCallback = null
            val capturedPhoto = cameraPhotoUri
            cameraPhotoUri = null
            if (result.resultCode != Activity.RESULT_OK) {
                // Null tells the page that nothing was chosen.
                callback.onReceiveValue(null)
                return@registerForActivityResult
            }
            val data = result.data
            // Tried in order: the WebView's own parsing, a multi-select ClipData, a single data
            // Uri, and finally the captured photo's Uri when the result carries no Uri at all.
            val picked = WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
                ?: data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: data?.data?.let { arrayOf(it) }
                ?: capturedPhoto?.let { arrayOf(it) }
            // picked can still be null when every source is empty, which the page sees as no
            // selection.
            callback.onReceiveValue(picked)
        }

    /**
     * The window.AndroidOTA bridge exposed to the bundled PWA.
     * @JavascriptInterface methods run on a background thread, so all WebView
     * work is marshalled onto the UI thread with runOnUiThread.
     */
    inner class OtaBridge {
        @JavascriptInterface
        fun setSession(token: String, apiBase: String) {
            // Compared before overwriting. The same token keeps the existing feed state.
            val tokenChanged = prefs.token != token
            prefs.token = token
            prefs.apiBase = apiBase
            // A different token resets seenIds and seeded, so the feed state starts fresh for it.
            if (tokenChanged) {
                prefs.seenIds = emptySet()
                prefs.seeded = false
            }
            // Scheduling still depends on the token being non-empty and notifications being on.
            startFeedIfWanted()
        }

        @JavascriptInterface
        fun clearSession() {
            prefs.clearSession()
            // Cancels scheduled feed work as well as clearing the stored session.
            FeedWorker.cancel(this@MainActivity)
        }

        @JavascriptInterface
        fun notificationsEnabled(): Boolean = prefs.notificationsEnabled

        @JavascriptInterface
        fun setNotificationsEnabled(on: Boolean) {
            prefs.notificationsEnabled = on
            if (on) {
                // Switching on resets seeded before scheduling; switching off only cancels the
                // work.
                prefs.seeded = false
                startFeedIfWanted()
            } else {
                FeedWorker.cancel(this@MainActivity)
            }
        }

        @JavascriptInterface
        fun requestNotificationPermission() {
            // Below Android 13 there is no runtime notification permission, and an existing grant
            // also skips the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Launched on the UI thread because bridge calls arrive on another thread. The
                // outcome is not reported back.
                runOnUiThread { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
            }
        }

        /**
         * Downloads a document into cache/docs and hands it to a viewer app
         * through the FileProvider.
         */
        @JavascriptInterface
        fun viewDocument(url: String, mediaType: String, filename: String) {
            // Accepts both http and https. Any other scheme returns silently without a toast.
            if (!url.startsWith("http")) return
            val activity = this@MainActivity
            // The network work runs on its own thread, so the call returns at once. The page hears
            // back only through toasts or the opened viewer.
            Thread {
                try {
                    val docs = File(activity.cacheDir, "docs").apply { mkdirs() }
                    // Only the latest document is kept.
                    docs.listFiles()?.forEach { it.delete() }

                    // Loopback URLs are rewritten onto the stored API origin by portalUrl.
                    // Timeouts are 10 s to connect and 30 s to read.
                    val conn = (URL(activity.portalUrl(url)).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10000
                        readTimeout = 30000
                    }
                    // Only an exact 200 counts as success; any other status, such as 206, gives
                    // the error toast.
                    if (conn.responseCode != 200) {
                        conn.disconnect()
                        activity.callJs("DAP.toast('That document could not be opened.', 'danger')")
                        return@Thread
                    }
                    val type = conn.contentType?.substringBefore(';')?.takeIf { it.isNotBlank() }
                        ?: mediaType.ifBlank { "*/*" }
                    // The filename is untrusted text: keep it to a bare leaf so it
                    // cannot climb out of the docs directory.
                    val leaf = filename.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "document" }
                    // For example, "../Report 1.pdf" becomes ".._Report_1.pdf", and a blank name
                    // becomes "document".
                    val file = File(docs, leaf)
                    try {
                        // The finally block disconnects even when the copy throws. The outer catch
                        // then shows the connection toast.
                        conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    } finally {
                        conn.disconnect()
                    }

                    val uri = FileProvider.getUriForFile(
                        activity, "${activity.packageName}.fileprovider", file
                    )
                    activity.runOnUiThread {
                        val view = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, type)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        try {
                            activity.startActivity(Intent.createChooser(view, "Open document"))
                        } catch (e: ActivityNotFoundException) {
                            activity.callJs(
                                "DAP.toast('No app on this phone can open that kind of file.', 'warning')"
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Catches everything on this thread, including a malformed URL or FileProvider
                    // failure, and reports it as a connection problem.
                    activity.callJs("DAP.toast('That document could not be opened. Check your connection.', 'danger')")
                }
            }.start()
        }

        /** Pull-style delivery for a route from a notification tap. */
        @JavascriptInterface
        fun getLaunchRoute(): String {
            // Returns "" when nothing is stored. The route is handed over once and cleared on
            // read.
            val route = launchRoute ?: return ""
            launchRoute = null
            return route
        }

        @JavascriptInterface
        fun biometricAvailable(): Boolean {
            val bm = BiometricManager.from(this@MainActivity)
            // True only when weak-class biometrics are usable. Any other status, such as no
            // hardware or nothing enrolled, gives false.
            return bm.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            ) == BiometricManager.BIOMETRIC_SUCCESS
        }

        /** Biometric unlock; the outcome comes back through DAP.biometric._resolve. */
        @JavascriptInterface
        fun biometricPrompt(): Boolean {
            // The prompt must be built on the UI thread. This method returns true once the prompt
            // is queued, not when authentication succeeds.
            val activity = this@MainActivity
            activity.runOnUiThread {
                val prompt = BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            // Success is reported to the page as true.
                            activity.callJs("DAP.biometric._resolve(true)")
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            // Called for cancellation and for the "Use PIN" button as well as for
                            // real errors, and all of them resolve false. onAuthenticationFailed
                            // is not overridden, so a single unrecognised attempt leaves the
                            // prompt open.
                            activity.callJs("DAP.biometric._resolve(false)")
                        }
                    }
                )
                prompt.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Unlock Sample App")
                        .setNegativeButtonText("Use PIN")
                        // DEVICE_CREDENTIAL cannot be paired with a negative button.
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                        .build()
                )
            }
            return true
        }

        @JavascriptInterface
        fun googleSignIn(clientId: String) {
            val activity = this@MainActivity
            activity.runOnUiThread {
                // Offers every Google account on the device, not only previously authorised ones.
                // The server client ID sets the ID token's audience.
                val googleOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(clientId)
                    .build()
                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleOption)
                    .build()
                val credentialManager = CredentialManager.create(activity)
                // The null cancellation signal means the request cannot be cancelled from here.
                credentialManager.getCredentialAsync(
                    activity,
                    request,
                    null,
                    ContextCompat.getMainExecutor(activity),
                    object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                        override fun onResult(response: GetCredentialResponse) {
                            val cred = response.credential
                            // Only a Google ID token credential is accepted. Any other credential
                            // type resolves with a generic error.
                            if (cred is CustomCredential && cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                                val googleId = GoogleIdTokenCredential.createFrom(cred.data)
                                val payload = JSONObject().put("idToken", googleId.idToken).toString()
                                // The JSON is quoted a second time so the page receives a string
                                // literal: {"idToken":"abc"} appears in the script as
                                // "{\"idToken\":\"abc\"}".
                                activity.callJs("DAP.google._resolve(${JSONObject.quote(payload)})")
                            } else {
                                activity.callJs("DAP.google._resolve(${JSONObject.quote("{\"error\":\"Google sign-in failed.\"}")})")
                            }
                        }

                        override fun onError(e: GetCredentialException) {
                            // Cancellation gets its own "cancelled" message, so the page can tell
                            // a dismissal from a failure.
                            val msg = when (e) {
                                is GetCredentialCancellationException -> "cancelled"
                                else -> "Google sign-in is not available on this phone."
                            }
                            activity.callJs("DAP.google._resolve(${JSONObject.quote("{\"error\":\"$msg\"}")})")
                        }
                    }
                )
            }
        }

        /**
         * A fixed value for the page. Native code does not read it back.
         */
        @JavascriptInterface
        fun getDefaultApiBase(): String = "https://portal.example"

        @JavascriptInterface
        fun showKeyboard() {
            val activity = this@MainActivity
            activity.runOnUiThread {
                // The WebView takes focus first; SHOW_IMPLICIT then asks for the soft keyboard.
                activity.webView.requestFocus()
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(activity.webView, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        /**
         * "" means no OTA bundle is active and the bundled assets are in use.
         */
        @JavascriptInterface
        fun getInstalledVersion(): String =
            otaPrefs.getString("version", "") ?: ""

        @JavascriptInterface
        fun getUpdatedAt(): String =
            otaPrefs.getString("updated_at", "") ?: ""

        /**
         * "" means no verified bundle is waiting for promotion.
         */
        @JavascriptInterface
        fun getPendingVersion(): String =
            otaPrefs.getString(PREF_PENDING_VERSION, "") ?: ""

        @JavascriptInterface
        fun checkForUpdates() {
            // Async: the method returns at once, and the verdict reaches the WebView
            // through DAP.ota._onNativeResult on the UI thread.
            val activity = this@MainActivity
            Thread {
                // runOtaCheck blocks on the network, so it runs on this thread.
                val json = activity.runOtaCheck().toString()
                activity.runOnUiThread {
                    // The JSON text is inserted as an object literal. The guards make this a no-op
                    // if the page lacks the handler.
                    activity.webView.evaluateJavascript(
                        "window.DAP && DAP.ota && DAP.ota._onNativeResult && DAP.ota._onNativeResult($json)",
                        null
                    )
                }
            }.start()
        }

        @JavascriptInterface
        fun resetToBundled(): Boolean {
            return try {
                // Holding the lock keeps a running check from moving a new bundle into pending
                // during the reset. apk_version_code is kept, so dropOtaFromOlderApk does not run
                // again.
                synchronized(otaLock) {
                    otaRootDir.deleteRecursively()
                    otaPendingDir.deleteRecursively()
                    otaPrefs.edit()
                        .remove("version").remove("updated_at")
                        .remove(PREF_PENDING_VERSION).remove("pending_updated_at")
                        .apply()
                }
                // Requests after this are served from the bundled assets, but the current page
                // stays as loaded until reloadApp.
                true
            } catch (e: Exception) {
                false
            }
        }

        @JavascriptInterface
        fun reloadApp() {
            // loadApp also promotes any pending bundle before reloading.
            runOnUiThread { loadApp() }
        }
    }

    private fun callJs(script: String) {
        // Posted to the UI thread because evaluateJavascript must run on the WebView's thread, and
        // most callers are background threads.
        runOnUiThread { webView.evaluateJavascript(script, null) }
    }

    /** Schedules the feed worker for a signed-in user who has notifications switched on. */
    private fun startFeedIfWanted() {
        // Requires both a stored token and notifications switched on.
        if (prefs.token.isEmpty() || !prefs.notificationsEnabled) return
        // The channel is ensured before work is scheduled.
        FeedWorker.ensureChannel(this)
        FeedWorker.schedule(this)
    }

    // ── OTA: resume check + loading ────────────────────────────────────────

    /**
     * Checks for an OTA update on resume, at most once every [OTA_RECHECK_MS]
     * ("lastOtaCheck == 0" means never checked in this process). The result is
     * not reported.
     */
    override fun onResume() {
        super.onResume()
        val now = SystemClock.elapsedRealtime()
        // The check runs on the first resume of this instance, then only after more than OTA_RECHECK_MS
        // of elapsedRealtime. The field resets whenever the activity is recreated.
        if (lastOtaCheck == 0L || now - lastOtaCheck > OTA_RECHECK_MS) {
            // Stamped before the thread starts, so a quick second resume does not start another
            // check.
            lastOtaCheck = now
            // The JSON result is discarded. A bundle staged here waits in pending until the next
            // loadApp.
            Thread { runOtaCheck() }.start()
        }
    }

    /**
     * Launches the shell: a staged bundle (if any) is promoted to active first,
     * then the WebView cache is cleared and the index is loaded.
     */
    private fun loadApp() {
        // Promotion comes before the load so that the new bundle serves this load.
        promotePendingOta()
        // Clearing the cache, disk included, keeps the WebView from reusing responses from an
        // earlier bundle.
        webView.clearCache(true)
        webView.loadUrl("${APP_ROOT}index.html")
    }

    /**
     * If the stamped APK versionCode differs from the current one (or none is
     * stamped yet), deletes the ota_assets and pending dirs, clears the OTA prefs
     * and stamps the current versionCode.
     */
    private fun dropOtaFromOlderApk() {
        // Read as a long so that the major and minor version-code parts are compared together.
        val currentVC = PackageInfoCompat.getLongVersionCode(
            packageManager.getPackageInfo(packageName, 0)
        )
        // -1 means nothing is stamped yet, so the first launch clears the OTA state and stamps the
        // current code.
        val stampedVC = otaPrefs.getLong(PREF_APK_VERSION_CODE, -1L)
        if (stampedVC == currentVC) return
        synchronized(otaLock) {
            otaRootDir.deleteRecursively()
            otaPendingDir.deleteRecursively()
            // clear() drops every OTA key, both versions and timestamps, before stamping.
            otaPrefs.edit().clear().putLong(PREF_APK_VERSION_CODE, currentVC).apply()
        }
    }

    /** Promotes a staged bundle from the pending dir to the active ota_assets dir. */
    private fun promotePendingOta() {
        synchronized(otaLock) {
            val pendingVersion = otaPrefs.getString(PREF_PENDING_VERSION, "") ?: ""
            // Both a recorded pending version and the directory are needed; either one alone
            // leaves everything as it is.
            if (pendingVersion.isEmpty() || !otaPendingDir.isDirectory) return
            // The active directory is removed first so that renameTo has no existing target to
            // collide with.
            otaRootDir.deleteRecursively()
            // Fall back to a copy if the rename fails.
            if (!otaPendingDir.renameTo(otaRootDir)) {
                otaPendingDir.copyRecursively(otaRootDir, overwrite = true)
                otaPendingDir.deleteRecursively()
            }
            // updated_at is carried over from pending_updated_at. apply() writes asynchronously.
            otaPrefs.edit()
                .putString("version", pendingVersion)
                .putString("updated_at", otaPrefs.getString("pending_updated_at", ""))
                .remove(PREF_PENDING_VERSION)
                .remove("pending_updated_at")
                .apply()
        }
    }

    /** Checks for, verifies and stages an OTA bundle; returns the outcome as JSON. */
    private fun runOtaCheck(): JSONObject {
        val result = JSONObject()
        try {
            // The stored API base is trimmed and has trailing slashes removed.
            val apiBase = currentApiBase()
            if (apiBase.isEmpty()) {
                // Without a server URL no request is attempted.
                return result.put("result", "failed")
                    .put("reason", "No server URL is set")
            }

            // 1. Manifest; the _t parameter keeps caches from answering.
            val manifestJson = fetchUrlText("$apiBase$OTA_MANIFEST_PATH?_t=${System.currentTimeMillis()}")
                ?: return result.put("result", "failed")
                    .put("reason", "Server unreachable")
            // Non-JSON text throws, and the generic catch reports it as "Server unreachable".
            val manifest = JSONObject(manifestJson)
            // A status other than exactly 1, or no status at all, ends the check with the server's
            // message.
            if (manifest.optInt("status", 0) != 1) {
                return result.put("result", "failed")
                    .put("reason", manifest.optString("message", "No update available"))
            }
            val remoteVersion = manifest.optString("version", "")
            // Active and pending versions are read together under the lock.
            val currentVersions = synchronized(otaLock) {
                listOf(
                    otaPrefs.getString("version", "") ?: "",
                    otaPrefs.getString(PREF_PENDING_VERSION, "") ?: ""
                )
            }
            // Equality is the only test. If the remote version is "1.4.0" and pending is "1.4.0",
            // the result is up_to_date. Any string different from both continues to download.
            if (remoteVersion.isEmpty() || remoteVersion in currentVersions) {
                return result.put("result", "up_to_date").put("version", remoteVersion)
            }

            // 2. Bundle.
            val bundleJson = fetchUrlText("$apiBase$OTA_BUNDLE_PATH?_t=${System.currentTimeMillis()}")
                ?: return result.put("result", "failed")
                    .put("reason", "Server unreachable")

            // 3. Verify - throws Rejected on any check failure.
            synchronized(otaLock) {
                // maxOf on strings picks the lexicographically larger one, and an empty value
                // loses to any non-empty one.
                val baseline = maxOf(
                    otaPrefs.getString("updated_at", "") ?: "",
                    otaPrefs.getString("pending_updated_at", "") ?: ""
                )
                // Returns the version, updatedAt and a map of relative paths to decoded bytes. It
                // is given the key, a base64 decoder and the baseline, and throws Rejected when
                // verification fails.
                val verified = OtaVerifier.verify(
                    bundleJson,
                    otaPublicKey,
                    { b64 -> Base64.decode(b64, Base64.DEFAULT) },
                    baseline
                )

                // 4. Stage all files to a staging dir under filesDir.
                otaStagingDir.deleteRecursively()
                // Staging is rebuilt from empty so that no files from an earlier attempt remain.
                otaStagingDir.mkdirs()
                for ((relPath, bytes) in verified.files) {
                    // One unsafe path rejects the whole bundle, and the catch below deletes the
                    // staging directory.
                    val target = resolveSafeOtaFile(otaStagingDir, relPath)
                        ?: throw OtaVerifier.Rejected("Unsafe path: $relPath")
                    target.parentFile?.mkdirs()
                    target.writeBytes(bytes)
                }

                // 5. Replace pending with the staged bundle.
                otaPendingDir.deleteRecursively()
                // Same rename-or-copy fallback as in promotePendingOta. All of this runs under the
                // lock, so promotion never sees a partly written pending directory.
                if (!otaStagingDir.renameTo(otaPendingDir)) {
                    otaStagingDir.copyRecursively(otaPendingDir, overwrite = true)
                    otaStagingDir.deleteRecursively()
                }
                // The pending version is recorded only after its files are in place.
                otaPrefs.edit()
                    .putString(PREF_PENDING_VERSION, verified.version)
                    .putString("pending_updated_at", verified.updatedAt)
                    .apply()
                return result.put("result", "installed")
                    .put("version", verified.version)
                    .put("updated_at", verified.updatedAt)
            }
        } catch (e: OtaVerifier.Rejected) {
            // Any partial staging left by a rejected bundle is removed.
            otaStagingDir.deleteRecursively()
            return result.put("result", "failed")
                .put("reason", "Update rejected: ${e.message}")
        } catch (_: Exception) {
            // Every other failure, including I/O and JSON errors, is reported as "Server
            // unreachable".
            otaStagingDir.deleteRecursively()
            return result.put("result", "failed")
                .put("reason", "Server unreachable")
        }
    }

    /** The API base the OTA check talks to. */
    private fun currentApiBase(): String =
        prefs.apiBase.trim().trimEnd('/')

    /** UTF-8 GET. Null for a non-2xx response or a non-HTTP connection. */
    private fun fetchUrlText(urlString: String): String? {
        // The as? cast returns null for URLs that are not HTTP(S). A malformed URL throws to the
        // caller.
        val conn = URL(urlString).openConnection() as? HttpURLConnection ?: return null
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 5_000
            conn.readTimeout = 8_000
            // Caches are bypassed here, in addition to the _t query parameter the callers add.
            conn.useCaches = false
            // Any status outside 2xx, for example 304, gives null.
            if (conn.responseCode !in 200..299) return null
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs on every path, including the early null return.
            conn.disconnect()
        }
    }

    /**
     * Reject any path carrying "..", anything outside [A-Za-z0-9_./-], or that
     * escapes the root, then resolve under [baseDir] with a traversal guard.
     */
    private fun resolveSafeOtaFile(baseDir: File, relPath: String): File? {
        // The test is a plain substring, so "a..b.js" is rejected too.
        if (relPath.isEmpty() || relPath.contains("..")) return null
        // Spaces, backslashes, percent signs and every other character outside the set are
        // refused.
        if (!relPath.matches(Regex("^[a-zA-Z0-9_./-]+$"))) return null
        return try {
            // Canonical paths resolve symlinks and "." segments before the comparison.
            val baseCanonical = baseDir.canonicalPath
            val target = File(baseDir, relPath)
            val targetCanonical = target.canonicalPath
            // The trailing slash stops a sibling such as ota_assets_pending/x from passing as
            // inside ota_assets. It also rejects "." because that resolves to the base itself.
            if (targetCanonical.startsWith("$baseCanonical/")) target else null
        } catch (e: Exception) {
            null
        }
    }

    // ── Intercepting request handler ───────────────────────────────────────

    private fun mimeTypeFor(ext: String): String? = when (ext) {
        "html" -> "text/html"
        "js" -> "application/javascript"
        "css" -> "text/css"
        "svg" -> "image/svg+xml"
        else -> null
    }

    companion object {
        /**
         * The default domain WebViewAssetLoader serves from.
         */
        private const val APP_HOST = "appassets.androidplatform.net"
        /**
         * Base URL of the app; loadApp appends index.html.
         */
        private const val APP_ROOT = "https://$APP_HOST/assets/"

        // OTA prefs keys.
        private const val PREF_PENDING_VERSION   = "pending_version"
        /**
         * Stamp of the APK version code that the stored OTA state belongs to.
         */
        private const val PREF_APK_VERSION_CODE  = "apk_version_code"

        // Auto-check throttle (milliseconds).
        private const val OTA_RECHECK_MS = 10 * 60 * 1000L

        // OTA API paths.
        private const val OTA_MANIFEST_PATH = "/api/mobile/ota-manifest"
        private const val OTA_BUNDLE_PATH   = "/api/mobile/ota-bundle"

        /**
         * Public, unlike the other constants, so code outside this class can set the route extra
         * that rememberRoute reads.
         */
        const val EXTRA_ROUTE = "dap_route"

        // Guards the staging/pending dirs and OTA prefs, shared with background threads.
        private val otaLock = Any()
    }

}
