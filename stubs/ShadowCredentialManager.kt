/*
 * Stand-in for the Google sign-in service, which is not rebuilt here: a Robolectric shadow of the
 * framework's android.credentials.CredentialManager (a do-nothing service under Robolectric). It
 * answers a request with a Google ID token credential for the requested server client id, or with
 * a cancellation when a test asks for one. Registered for every run in robolectric.properties.
 */
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        if (cancelNext) {
            cancelNext = false
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED)) }
            return
        }
        // Only the first option is answered, with no selector and the cancellationSignal ignored,
        // unlike the framework, which shows a sheet and stops the request on cancellation.
        val option = GetGoogleIdOption.createFrom(request.credentialOptions.first().credentialRetrievalData)
        val credential = GoogleIdTokenCredential.Builder()
            .setId(ACCOUNT)
            .setIdToken(idToken(option.serverClientId))
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data))) }
    }

    companion object {
        const val ACCOUNT = "learner@example.com"

        /** Set by a test: the next request is cancelled, as when the person closes the sheet. */
        @JvmStatic var cancelNext = false

        /** An unsigned JWT for [ACCOUNT] whose audience is the requesting server client id. */
        fun idToken(clientId: String): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            fun part(json: JSONObject) = encoder.encodeToString(json.toString().toByteArray())
            val claims = JSONObject().put("aud", clientId).put("email", ACCOUNT)
                .put("iat", System.currentTimeMillis() / 1000)
            // The token is unsigned with alg none, unlike Google's ID tokens, which are signed.
            return part(JSONObject().put("alg", "none")) + "." + part(claims) + "."
        }

        @Resetter @JvmStatic
        fun reset() {
            cancelNext = false
        }
    }
}
