package ci.kora.callcapture

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Appels JSON à l'API Kora (hors uploads, qui passent par [TusHttp]). */
class ApiClient(private val apiUrl: String) {
    /** Réponse hors 2xx. */
    class HttpError(val code: Int, message: String) : Exception(message)

    /** Échange le refresh token contre une nouvelle paire ; expiresAt en epoch ms. */
    fun refresh(refreshToken: String): Credentials {
        val json = post("/auth/refresh", JSONObject().put("refreshToken", refreshToken), null)
        return Credentials(
            accessToken = json.getString("accessToken"),
            refreshToken = json.getString("refreshToken"),
            expiresAt = json.getLong("expiresAt"),
        )
    }

    fun reportHealth(deviceId: String, accessToken: String, payload: JSONObject) {
        post("/devices/${URLEncoder.encode(deviceId, "UTF-8")}/health", payload, accessToken)
    }

    private fun post(path: String, body: JSONObject, accessToken: String?): JSONObject {
        val conn = (URL("$apiUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30_000
            readTimeout = 60_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val status = conn.responseCode
        if (status !in 200..299) {
            val error = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull()
            throw HttpError(status, "$path : $status ${error.orEmpty().take(300)}")
        }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
