/*
 * QueueItem is one call recording's job in the upload queue. fromCall creates a new job, toJson
 * and fromJson save it and read it back, and toMap gives a smaller view with some numbers turned
 * into Double. The var fields change as the job moves on: status, retry counters, file details,
 * server replies and stuck tracking. The id, call log link, number, direction, start time and call
 * length are set once and never change.
 */
package ci.kora.callcapture

import java.util.UUID

import org.json.JSONObject

/**
 * Un passage d'appel dans la file d'upload, sérialisable en JSON.
 */
data class QueueItem(
    val id: String,
    val callLogId: String,
    val remoteE164: String,
    val direction: String,
    val startedAt: Long,
    val durationSec: Int,
    var callId: String?,
    var intentId: String?,
    var status: String,
    var attempts: Int = 0,
    var locateAttempts: Int = 0,
    var lastError: String? = null,
    var originalUri: String? = null,
    var originalPath: String? = null,
    var encryptedName: String? = null,
    var sizeBytes: Long = 0,
    var sha256: String? = null,
    var audioDurationSec: Int? = null,
    var format: String? = null,
    var uploadUrl: String? = null,
    var createdAt: Long = System.currentTimeMillis(),
    var finishedAt: Long? = null,
    var serverStatus: String? = null,
    var serverCallId: String? = null,
    var stuckPasses: Int = 0,
    var stuckSince: Long = 0,
) {
    // Une valeur null retire la clé de l'objet JSON.
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("callLogId", callLogId)
        put("remoteE164", remoteE164)
        // When the key is missing, fromJson reads direction as "outbound". A missing id,
        // callLogId, remoteE164, startedAt, durationSec or status makes getString, getLong or
        // getInt throw.
        put("direction", direction)
        put("startedAt", startedAt)
        put("durationSec", durationSec)
        // When callId is null, the key is left out. fromJson then reads it back as null. Any
        // nullable string that was saved as an empty string or as the text "null" also comes back
        // as null.
        put("callId", callId)
        put("intentId", intentId)
        put("status", status)
        put("attempts", attempts)
        put("locateAttempts", locateAttempts)
        put("lastError", lastError)
        put("originalUri", originalUri)
        put("originalPath", originalPath)
        put("encryptedName", encryptedName)
        put("sizeBytes", sizeBytes)
        put("sha256", sha256)
        // audioDurationSec is an Int?. When it is null, the key is dropped, so fromJson uses has
        // and isNull to return null instead of optInt's 0.
        put("audioDurationSec", audioDurationSec)
        put("format", format)
        put("uploadUrl", uploadUrl)
        // When createdAt is missing, fromJson uses the time of reading. A job saved without it
        // therefore looks newly created.
        put("createdAt", createdAt)
        // finishedAt is read back the same way as audioDurationSec. A missing key or JSON null
        // gives null, not 0.
        put("finishedAt", finishedAt)
        put("serverStatus", serverStatus)
        put("serverCallId", serverCallId)
        // A missing stuckPasses or stuckSince reads back as 0, the same as a job that was never
        // stuck.
        put("stuckPasses", stuckPasses)
        put("stuckSince", stuckSince)
    }

    /**
     * Keeps only part of the fields and leaves out intentId, locateAttempts and the file and
     * upload fields. Long values become Double, so a startedAt of 1234 becomes 1234.0, while Int
     * fields stay Int. Null values stay as null entries, which is not the case in toJson.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "callLogId" to callLogId,
        "remoteE164" to remoteE164,
        "direction" to direction,
        "startedAt" to startedAt.toDouble(),
        "durationSec" to durationSec,
        "callId" to callId,
        "status" to status,
        "attempts" to attempts,
        "lastError" to lastError,
        "sizeBytes" to sizeBytes.toDouble(),
        "createdAt" to createdAt.toDouble(),
        "serverStatus" to serverStatus,
        "serverCallId" to serverCallId,
    )

    companion object {
        // Starts a job with an id made of "up_" and a random UUID, and status "locating". Counters
        // start at zero and createdAt is set to now. The file, hash and server fields start as
        // null or zero.
        fun fromCall(
            callLogId: String, remoteE164: String, direction: String,
            startedAt: Long, durationSec: Int, callId: String?, intentId: String?,
        ) = QueueItem(
            id = "up_${UUID.randomUUID()}",
            callLogId = callLogId,
            remoteE164 = remoteE164,
            direction = direction,
            startedAt = startedAt,
            durationSec = durationSec,
            callId = callId,
            intentId = intentId,
            status = "locating",
        )

        // optString renvoie "" pour une clé absente et "null" pour JSON null : les deux deviennent null.
        fun fromJson(o: JSONObject) = QueueItem(
            id = o.getString("id"),
            callLogId = o.getString("callLogId"),
            remoteE164 = o.getString("remoteE164"),
            direction = o.optString("direction", "outbound"),
            startedAt = o.getLong("startedAt"),
            durationSec = o.getInt("durationSec"),
            callId = o.optString("callId").takeIf { it.isNotEmpty() && it != "null" },
            intentId = o.optString("intentId").takeIf { it.isNotEmpty() && it != "null" },
            status = o.getString("status"),
            attempts = o.optInt("attempts"),
            locateAttempts = o.optInt("locateAttempts"),
            lastError = o.optString("lastError").takeIf { it.isNotEmpty() && it != "null" },
            originalUri = o.optString("originalUri").takeIf { it.isNotEmpty() && it != "null" },
            originalPath = o.optString("originalPath").takeIf { it.isNotEmpty() && it != "null" },
            encryptedName = o.optString("encryptedName").takeIf { it.isNotEmpty() && it != "null" },
            sizeBytes = o.optLong("sizeBytes"),
            sha256 = o.optString("sha256").takeIf { it.isNotEmpty() && it != "null" },
            audioDurationSec = if (o.has("audioDurationSec") && !o.isNull("audioDurationSec"))
                o.getInt("audioDurationSec") else null,
            format = o.optString("format").takeIf { it.isNotEmpty() && it != "null" },
            uploadUrl = o.optString("uploadUrl").takeIf { it.isNotEmpty() && it != "null" },
            createdAt = o.optLong("createdAt", System.currentTimeMillis()),
            finishedAt = if (o.has("finishedAt") && !o.isNull("finishedAt"))
                o.getLong("finishedAt") else null,
            serverStatus = o.optString("serverStatus").takeIf { it.isNotEmpty() && it != "null" },
            serverCallId = o.optString("serverCallId").takeIf { it.isNotEmpty() && it != "null" },
            stuckPasses = o.optInt("stuckPasses", 0),
            stuckSince = o.optLong("stuckSince", 0),
        )
    }
}
