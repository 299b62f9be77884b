package ci.kora.callcapture

import android.util.Base64
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Client du protocole TUS (resumable uploads) vers l'API de capture.
 *
 *  Trois opérations :
 *   • create : POST avec Upload-Length et Upload-Metadata ;
 *   • offset : HEAD sur l'URL de l'upload — c'est la reprise ;
 *   • send   : PATCH des octets à partir de l'offset courant. */
class TusHttp(
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
) {
    class Rejected(val statusCode: Int, message: String) : Exception(message)

    /** Résultat d'un envoi : l'API renvoie l'issue du traitement. */
    data class Result(
        val status: String,
        val callId: String?,
        val recordingId: String?,
        val reason: String?,
        val deleteLocal: Boolean,
    )

    private fun connect(url: String, method: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 120_000
            setRequestProperty("Tus-Resumable", "1.0.0")
            // The token is read for each connection, so every request carries the latest stored
            // token.
            setRequestProperty("Authorization", "Bearer ${tokenProvider()}")
        }
    }

    /** Crée l'upload et renvoie son URL. */
    fun create(size: Long, metadata: Map<String, String>): String {
        val conn = connect("$baseUrl/uploads/recordings", "POST")
        conn.setRequestProperty("Upload-Length", size.toString())
        conn.setRequestProperty("Upload-Metadata", encodeMetadata(metadata))
        conn.setRequestProperty("Content-Length", "0")
        conn.doOutput = true
        // Closing the output stream unwritten sends the POST with an empty body; the upload is
        // described only by headers.
        conn.outputStream.close()

        val status = conn.responseCode
        if (status != 201) {
            throw Rejected(status, "création refusée ($status) : ${readError(conn)}")
        }
        val location = conn.getHeaderField("Location")
            ?: throw Rejected(status, "réponse sans Location")
        conn.inputStream.close()
        // Location peut être relative : elle se résout contre l'URL de la requête.
        return URL(conn.url, location).toString()
    }

    /** Offset déjà reçu par l'API — ou null si l'upload n'existe plus (404/410). */
    fun offset(uploadUrl: String): Long? {
        val conn = connect(uploadUrl, "HEAD")
        val status = conn.responseCode
        return when {
            // Null tells the caller to create a new upload rather than resume this one.
            status == 404 || status == 410 -> null
            // A missing or unparsable Upload-Offset counts as 0, so sending restarts from the
            // beginning.
            status in 200..299 -> conn.getHeaderField("Upload-Offset")?.toLongOrNull() ?: 0L
            else -> throw Rejected(status, "reprise refusée ($status)")
        }
    }

    /** Envoie le fichier à partir de [offset] par morceaux de [chunkSize].
     *
     *  @return le résultat du traitement une fois le dernier morceau accepté,
     *          ou null si aucun morceau n'a été envoyé.
     */
    fun send(
        uploadUrl: String,
        input: InputStream,
        size: Long,
        offset: Long,
        chunkSize: Int = 1 * 1024 * 1024,
    ): Result? {
        // Se positionner sur l'offset confirmé.
        var skipped = 0L
        // skip() may skip fewer bytes than asked, so it is repeated until offset is reached or it
        // makes no progress.
        while (skipped < offset) {
            val n = input.skip(offset - skipped)
            if (n <= 0) break
            skipped += n
        }

        var current = offset
        val buffer = ByteArray(chunkSize)
        while (current < size) {
            // With size 2.5 MiB, offset 0 and 1 MiB chunks, the reads are 1 MiB, 1 MiB, then 0.5
            // MiB.
            val toRead = minOf(chunkSize.toLong(), size - current).toInt()
            var read = 0
            while (read < toRead) {
                val n = input.read(buffer, read, toRead - read)
                if (n <= 0) break
                read += n
            }
            // Stops an empty PATCH from being sent when the stream ends before size.
            if (read == 0) throw IllegalStateException("fichier plus court qu'annoncé")

            val conn = connect(uploadUrl, "PATCH")
            conn.setRequestProperty("Content-Type", "application/offset+octet-stream")
            conn.setRequestProperty("Upload-Offset", current.toString())
            conn.setRequestProperty("Content-Length", read.toString())
            conn.doOutput = true
            conn.outputStream.use { it.write(buffer, 0, read) }

            val status = conn.responseCode
            if (status !in 200..299) {
                throw Rejected(status, "morceau refusé ($status) : ${readError(conn)}")
            }
            // L'offset renvoyé par l'API prime sur le calcul local.
            current = conn.getHeaderField("Upload-Offset")?.toLongOrNull() ?: (current + read)

            if (current >= size) {
                // Dernier morceau : le corps de réponse porte l'issue.
                val body = try {
                    // An unreadable body is treated as empty, which parseResult turns into a
                    // "received" result.
                    conn.inputStream.bufferedReader().use { it.readText() }
                } catch (e: Throwable) { "" }
                return parseResult(body)
            }
            conn.inputStream.close()
        }
        // Reached only when offset was already at or past size on entry.
        return null
    }

    private fun parseResult(body: String): Result {
        if (body.isBlank()) {
            return Result("received", null, null, null, deleteLocal = false)
        }
        val json = JSONObject(body)
        return Result(
            status = json.optString("status", "received"),
            callId = json.optString("callId").takeIf { it.isNotEmpty() && it != "null" },
            recordingId = json.optString("recordingId").takeIf { it.isNotEmpty() && it != "null" },
            reason = json.optString("reason").takeIf { it.isNotEmpty() && it != "null" },
            deleteLocal = json.optBoolean("deleteLocal", false),
        )
    }

    private fun readError(conn: HttpURLConnection): String {
        return try {
            (conn.errorStream ?: return "").bufferedReader().readText().take(300)
        } catch (e: Throwable) { "" }
    }

    companion object {
        /// Encodage du Upload-Metadata TUS : "cle base64(valeur),cle base64(valeur)".
        fun encodeMetadata(metadata: Map<String, String>): String {
            // Keys are written as is; {"filename": "a.m4a"} gives "filename YS5tNGE=". NO_WRAP
            // keeps line breaks out of the header value.
            return metadata.entries.joinToString(",") { (key, value) ->
                val encoded = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                "$key $encoded"
            }
        }
    }
}
