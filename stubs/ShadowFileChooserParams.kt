/*
 * Stand-in for the WebView engine's part of WebChromeClient.FileChooserParams.parseResult, which
 * Robolectric has no engine for (it throws UnsupportedOperationException). As documented for the
 * engine: the picked file's Uri for RESULT_OK, otherwise null. Registered in robolectric.properties.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK) return null
            return data?.data?.let { arrayOf(it) }
        }
    }
}
