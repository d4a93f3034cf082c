/*
 * Stand-in for the portal server that the app talks to, which can't be had here. It answers only
 * the app's own calls, from a data folder:
 *   GET  /api/feed                 bearer only; {"items": <feed.json, an array, read at each request>}
 *   POST /api/crash-report         form app, device, trace; appended to crash-reports.txt
 *   GET  /api/mobile/ota-manifest  the web bundle in bundle/, or status 0 when there is none
 *   GET  /api/mobile/ota-bundle    that bundle's files and hashes, signed as OtaVerifier checks it
 *   GET  any other path            the file of that path under documents/, else 404
 * Bundles are signed with this project's own development key, stubs/ota-private-key.pem, which
 * pairs with src/main/res/raw/ota_public_key.pem.
 * Run on its own (port 0 picks a free one):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.PortalStandIn -Dexec.args="PORT DATA_FOLDER"
 */
package stubs

import com.fenlenix.master.OtaVerifier
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class PortalStandIn(private val data: File, port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "POST" && path == "/api/crash-report" -> crashReport(ex)
            ex.requestMethod != "GET" -> send(ex, 405, "text/plain", "Method not allowed")
            path == "/api/feed" -> feed(ex)
            path == "/api/mobile/ota-manifest" -> ota(ex, withFiles = false)
            path == "/api/mobile/ota-bundle" -> ota(ex, withFiles = true)
            else -> document(ex, path)
        }
    }

    private fun feed(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        if (!auth.startsWith("Bearer ") || auth.length == "Bearer ".length) {
            return send(ex, 401, "application/json", """{"message":"Unauthenticated"}""")
        }
        val feed = File(data, "feed.json")
        val items = if (feed.isFile) JSONArray(feed.readText()) else JSONArray()
        send(ex, 200, "application/json", JSONObject().put("items", items).toString())
    }

    private fun crashReport(ex: HttpExchange) {
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        File(data, "crash-reports.txt").appendText(
            "app: ${form["app"]}\ndevice: ${form["device"]}\n${form["trace"]}\n----\n"
        )
        send(ex, 200, "application/json", """{"status":1}""")
    }

    private fun ota(ex: HttpExchange, withFiles: Boolean) {
        val folder = File(data, "bundle")
        val files = folder.walkTopDown().filter { it.isFile }.toList()
        if (files.isEmpty()) {
            return send(ex, 200, "application/json", """{"status":0,"message":"No update available"}""")
        }
        val updatedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(files.maxOf { it.lastModified() }))
        val bundle = signedBundle(files.associate { it.relativeTo(folder).invariantSeparatorsPath to it.readBytes() }, updatedAt, privateKey)
        if (!withFiles) {
            bundle.remove("files")
            bundle.remove("signature")
        }
        send(ex, 200, "application/json", bundle.toString())
    }

    private fun document(ex: HttpExchange, path: String) {
        val root = File(data, "documents").canonicalFile
        val file = File(root, path).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
            return send(ex, 404, "text/plain", "Not found")
        }
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        send(ex, 200, type, file.readBytes())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: String) =
        send(ex, status, type, body.toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        /** This project's development key, the pair of the app's raw/ota_public_key. */
        val privateKey: PrivateKey by lazy {
            val pem = PortalStandIn::class.java.getResource("/ota-private-key.pem")!!.readText()
                .replace(Regex("-----[A-Z ]+-----"), "").replace(Regex("\\s"), "")
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        }

        /**
         * The ota-bundle reply for these files: its version (from the hashes), date, files with
         * their hashes, and a signature with [key] over the canonical manifest the app checks.
         */
        fun signedBundle(files: Map<String, ByteArray>, updatedAt: String, key: PrivateKey): JSONObject {
            val hashes = files.mapValues { OtaVerifier.sha256Hex(it.value) }.toSortedMap()
            val treeHash = OtaVerifier.sha256Hex(
                hashes.entries.joinToString("") { "${it.key}:${it.value}\n" }.toByteArray()
            )
            val version = treeHash.take(12)
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                initSign(key)
                update("dap-ota-v1\n$version\n$updatedAt\n$treeHash\n".toByteArray())
            }
            val entries = JSONObject()
            hashes.forEach { (path, sha) ->
                entries.put(path, JSONObject().put("content", String(files.getValue(path), Charsets.UTF_8)).put("sha256", sha))
            }
            return JSONObject().put("status", 1).put("version", version).put("updated_at", updatedAt)
                .put("files", entries).put("signature", Base64.getEncoder().encodeToString(signature.sign()))
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val portal = PortalStandIn(File(args[1]), args[0].toInt())
            println("Portal stand-in on ${portal.baseUrl}, data in ${File(args[1]).absolutePath}")
        }
    }
}
