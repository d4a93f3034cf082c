/*
 * Checks OtaVerifier.verify against bundles built and signed by PortalStandIn.signedBundle with a
 * fresh EC key. A good bundle yields its version, date and decoded files, and each kind of fault
 * raises Rejected with a fixed message.
 */
package com.fenlenix.master

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import stubs.PortalStandIn

/** Job 16: what a bundle must be to pass OtaVerifier.verify. */
class OtaVerifierTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own 256-bit EC key pair.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val files = mapOf("index.html" to "<p>hi</p>", "js/app.js" to "app()", "css/app.css" to "p{}")
        .mapValues { it.value.toByteArray() }

    private fun bundle(files: Map<String, ByteArray> = this.files, key: PrivateKey = keys.private) =
        PortalStandIn.signedBundle(files, "2026-12-01T10:00:00Z", key)

    /**
     * verify gets the public key and a Base64 decoder for file contents; minUpdatedAt is the date
     * of the installed bundle, which a new one must not predate.
     */
    private fun verify(json: String, minUpdatedAt: String = "") =
        OtaVerifier.verify(json, keys.public, { Base64.getDecoder().decode(it) }, minUpdatedAt)

    @Test
    fun aSignedCompleteBundlePasses() {
        val json = bundle()
        val verified = verify(json.toString(), "2026-11-30T00:00:00Z")
        assertEquals(json.getString("version"), verified.version)
        assertEquals("2026-12-01T10:00:00Z", verified.updatedAt)
        assertEquals(files.keys, verified.files.keys)
        assertArrayEquals(files["js/app.js"], verified.files["js/app.js"])
    }

    private fun assertRejected(json: String, reason: String, minUpdatedAt: String = "") {
        try {
            verify(json, minUpdatedAt)
            fail("accepted, expected: $reason")
        } catch (e: OtaVerifier.Rejected) {
            assertEquals(reason, e.message)
        }
    }

    @Test
    fun everyFaultIsRejectedWithItsReason() {
        // Each case starts from a valid signed bundle and changes one thing after signing, so only
        // that change can explain the rejection.
        fun changed(change: JSONObject.() -> Unit) = bundle().apply(change).toString()
        val cases = listOf(
            "not json" to "Bundle is not valid JSON",
            changed { put("status", 0) } to "Server reported no bundle",
            changed { remove("version") } to "Bundle is missing its version, date or signature",
            changed { getJSONObject("files").put("../evil.js", JSONObject().put("content", "x").put("sha256", "")) } to "Unsafe path: ../evil.js",
            changed { getJSONObject("files").getJSONObject("css/app.css").put("content", "p{color:red}") } to "Hash mismatch: css/app.css",
            bundle(files - "js/app.js").toString() to "Bundle is incomplete",
            bundle(key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private).toString() to "Signature does not verify",
            changed { put("version", "other") } to "Signature does not verify"
        )
        // A foreign key and an edited version fail the same check, so the signature covers the
        // version as well as the files.
        for ((json, reason) in cases) assertRejected(json, reason)
        // The bundle's date falls before this lower bound, so it is refused as older than the one
        // installed.
        assertRejected(bundle().toString(), "Bundle is older than the one installed", "2026-12-02T00:00:00Z")
    }
}
