package com.fenlenix.master

import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import org.json.JSONObject

/**
 * Verifies OTA bundles.
 *
 * A bundle must (1) parse, (2) have every file's sha256 match its declared
 * hash, and (3) carry an ECDSA signature over a canonical manifest of those
 * hashes. A bundle that fails any of these is rejected with [Rejected].
 */
object OtaVerifier {

    class Rejected(message: String) : Exception(message)

    class Bundle(
        val version: String,
        val updatedAt: String,
        // File path -> raw content, hash-verified.
        val files: Map<String, ByteArray>
    )

    private val SAFE_PATH = Regex("^[a-zA-Z0-9_][a-zA-Z0-9_./-]*$")

    /**
     * @param publicKey     the key the signature is checked against
     * @param decodeBase64  decoder used for the signature
     * @param minUpdatedAt  reject bundles older than this (anti-rollback)
     */
    fun verify(
        bundleJson: String,
        publicKey: PublicKey,
        decodeBase64: (String) -> ByteArray,
        minUpdatedAt: String = ""
    ): Bundle {
        val root = try {
            JSONObject(bundleJson)
        } catch (e: Exception) {
            throw Rejected("Bundle is not valid JSON")
        }

        if (root.optInt("status", 0) != 1) {
            throw Rejected("Server reported no bundle")
        }

        val version = root.optString("version", "")
        val updatedAt = root.optString("updated_at", "")
        val signatureB64 = root.optString("signature", "")
        val filesObj = root.optJSONObject("files")
            ?: throw Rejected("Bundle has no files")

        if (version.isEmpty() || updatedAt.isEmpty() || signatureB64.isEmpty()) {
            throw Rejected("Bundle is missing its version, date or signature")
        }

        // Compared as plain strings, so this works only when both dates share one fixed-width
        // format that sorts in time order. An empty minUpdatedAt skips the check.
        if (minUpdatedAt.isNotEmpty() && updatedAt < minUpdatedAt) {
            throw Rejected("Bundle is older than the one installed")
        }

        // Sorted by path, so the manifest lines come out in the same order whatever key order the
        // JSON used.
        val files = sortedMapOf<String, ByteArray>()
        val hashes = sortedMapOf<String, String>()

        for (path in filesObj.keys()) {
            // The regex alone still allows "..", so that is checked separately. The first
            // character cannot be "/", "." or "-".
            if (!SAFE_PATH.matches(path) || path.contains("..")) {
                throw Rejected("Unsafe path: $path")
            }
            val entry = filesObj.optJSONObject(path)
                ?: throw Rejected("Malformed entry: $path")
            // Non-string content, such as a number or null, is rejected rather than converted.
            val content = entry.opt("content") as? String
                ?: throw Rejected("No content: $path")
            val bytes = content.toByteArray(Charsets.UTF_8)
            val got = sha256Hex(bytes)
            val want = entry.optString("sha256", "")
            if (!got.equals(want, ignoreCase = true)) {
                throw Rejected("Hash mismatch: $path")
            }
            files[path] = bytes
            // Stores the lowercase computed hash, not the declared one, so the manifest is
            // lowercase even if the bundle used uppercase.
            hashes[path] = got
        }

        if (!files.containsKey("index.html") || !files.containsKey("js/app.js")) {
            throw Rejected("Bundle is incomplete")
        }

        // Canonical manifest:
        // "dap-ota-v1\n<version>\n<updated_at>\n<files-hash>\n", where
        // files-hash = sha256 hex of one "path:sha256\n" line per file in
        // sorted-path order.
        val tree = StringBuilder()
        for ((path, sha) in hashes) {
            tree.append(path).append(':').append(sha).append('\n')
        }
        val treeHash = sha256Hex(tree.toString().toByteArray(Charsets.UTF_8))
        val manifest = "dap-ota-v1\n$version\n$updatedAt\n$treeHash\n"

        // Any failure, including a bad key, undecodable base64 or a malformed signature, counts as
        // not valid.
        val valid = try {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(publicKey)
            sig.update(manifest.toByteArray(Charsets.UTF_8))
            sig.verify(decodeBase64(signatureB64))
        } catch (e: Exception) {
            false
        }

        if (!valid) {
            throw Rejected("Signature does not verify")
        }

        return Bundle(version, updatedAt, files)
    }

    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Two lowercase hex digits per byte, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
