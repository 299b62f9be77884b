// Stand-in for the Kora API server, which is not part of this project: a small HTTP server on loopback
// with the paths that ApiClient and TusHttp use. It holds one session (access and refresh token),
// rotates it on refresh, wants the current access token on every other call, keeps health reports,
// and takes TUS uploads, judging a finished one by its bytes' sha256 against its metadata.
// Run: KoraApiServer <port, 0 for any free one> <access token> <refresh token>
package ci.kora.callcapture.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class KoraApiServer(port: Int, @Volatile var accessToken: String, @Volatile var refreshToken: String) {
    class Upload(val length: Long, val metadata: Map<String, String>) {
        val bytes = ByteArrayOutputStream()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    var refreshes = 0
        private set
    /** (deviceId, payload) of each health report received. */
    val healthReports = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val uploads = ConcurrentHashMap<String, Upload>()
    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val status = runCatching { handle(exchange) }.getOrElse { reply(exchange, 500, it.toString()) }
            println("${exchange.requestMethod} ${exchange.requestURI} -> $status")
            exchange.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange): Int {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        if (method == "POST" && path == "/auth/refresh") return refresh(exchange)
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $accessToken") {
            return reply(exchange, 401, "bad token")
        }
        val health = Regex("/devices/([^/]+)/health").matchEntire(path)
        return when {
            method == "POST" && health != null -> {
                val payload = JSONObject(exchange.requestBody.readBytes().decodeToString())
                healthReports += health.groupValues[1] to payload
                println("health ${health.groupValues[1]} $payload")
                reply(exchange, 204, null)
            }
            method == "POST" && path == UPLOADS -> create(exchange)
            path.startsWith("$UPLOADS/") -> {
                val id = path.substringAfterLast('/')
                val upload = uploads[id] ?: return reply(exchange, 404, "no such upload")
                if (method == "HEAD") offset(exchange, upload, 200) else append(exchange, id, upload)
            }
            else -> reply(exchange, 404, "unknown")
        }
    }

    private fun refresh(exchange: HttpExchange): Int {
        val given = JSONObject(exchange.requestBody.readBytes().decodeToString()).optString("refreshToken")
        if (given != refreshToken) return reply(exchange, 401, "refresh refused")
        refreshes++
        accessToken = "access-r$refreshes"
        refreshToken = "refresh-r$refreshes"
        val session = JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken)
            .put("expiresAt", System.currentTimeMillis() + 3_600_000)
        return reply(exchange, 200, session.toString())
    }

    private fun create(exchange: HttpExchange): Int {
        val length = exchange.requestHeaders.getFirst("Upload-Length")?.toLongOrNull()
            ?: return reply(exchange, 400, "Upload-Length needed")
        val metadata = exchange.requestHeaders.getFirst("Upload-Metadata").orEmpty().split(',')
            .filter { it.isNotBlank() }
            .associate { pair ->
                val (key, value) = (pair.trim().split(' ', limit = 2) + "").take(2)
                key to Base64.getDecoder().decode(value).decodeToString()
            }
        val id = "u${uploads.size + 1}"
        uploads[id] = Upload(length, metadata)
        exchange.responseHeaders.add("Location", "$UPLOADS/$id")
        return reply(exchange, 201, null)
    }

    private fun offset(exchange: HttpExchange, upload: Upload, status: Int): Int {
        exchange.responseHeaders.add("Upload-Offset", upload.bytes.size().toString())
        exchange.responseHeaders.add("Upload-Length", upload.length.toString())
        exchange.sendResponseHeaders(status, -1)
        return status
    }

    /** PATCH: bytes appended at Upload-Offset; the last ones answer the upload's result. */
    private fun append(exchange: HttpExchange, id: String, upload: Upload): Int {
        val at = exchange.requestHeaders.getFirst("Upload-Offset")?.toLongOrNull()
        if (at != upload.bytes.size().toLong()) return reply(exchange, 409, "offset is ${upload.bytes.size()}")
        val body = exchange.requestBody.readBytes()
        if (at + body.size > upload.length) return reply(exchange, 413, "past Upload-Length")
        upload.bytes.write(body)
        if (upload.bytes.size().toLong() < upload.length) return offset(exchange, upload, 204)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(upload.bytes.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val accepted = sha256 == upload.metadata["sha256"]
        val result = JSONObject()
            .put("status", if (accepted) "accepted" else "rejected")
            .put("callId", upload.metadata["callId"] ?: "call-$id")
            .put("recordingId", if (accepted) "rec-$id" else null)
            .put("reason", if (accepted) null else "sha256 mismatch")
            .put("deleteLocal", accepted)
        exchange.responseHeaders.add("Upload-Offset", upload.length.toString())
        return reply(exchange, 200, result.toString())
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String?): Int {
        val bytes = body?.toByteArray() ?: ByteArray(0)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        return status
    }

    companion object {
        private const val UPLOADS = "/uploads/recordings"

        @JvmStatic fun main(args: Array<String>) {
            val server = KoraApiServer(args[0].toInt(), args[1], args[2]).start()
            println("Kora API stand-in on ${server.url}")
        }
    }
}
