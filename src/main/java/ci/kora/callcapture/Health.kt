/*
 * Gathers device state (free internal storage, pending uploads, OS and app versions) and sends it
 * to the server. report reads settings, builds a token supplier over the encrypted credentials
 * store, takes a collect snapshot and reshapes it into a JSON payload for ApiClient.
 */
package ci.kora.callcapture

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.time.Instant
import org.json.JSONObject

/** État d'appareil et son envoi au serveur. */
object Health {
    fun collect(context: Context): Map<String, Any?> {
        val stat = StatFs(context.filesDir.absolutePath)
        // Integer division to whole mebibytes, so 5,767,168 available bytes gives 5.
        val freeMb = stat.availableBytes / (1024 * 1024)
        val pending = UploadQueue(context).pending()
        // If the package lookup fails or versionName is null, the reported version falls back to
        // 0.0.0.
        val appVersion =
            runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull() ?: "0.0.0"
        return mapOf(
            "freeStorageMb" to freeMb.toInt(),
            "pendingUploads" to pending.size,
            // Epoch ms en Double.
            "oldestPendingAt" to pending.minOfOrNull { it.createdAt }?.toDouble(),
            "autoRecordEnabled" to null,
            "allFilesAccess" to
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()),
            "androidVersion" to Build.VERSION.RELEASE,
            "appVersion" to appVersion,
        )
    }

    /** Envoie la télémétrie ; ne fait rien sans deviceId ni URL d'API. */
    fun report(context: Context) {
        val settings = Settings(context)
        val deviceId = settings.deviceId ?: return
        // An empty API URL stops here, before the credentials store is opened.
        if (settings.apiUrl.isEmpty()) return
        val store = CredentialsStore(context)
        val tokens = TokenSupplier(settings.apiUrl, store)
        val data = collect(context)
        val payload =
            JSONObject()
                .put("koraAppVersion", data["appVersion"])
                .put("androidVersion", data["androidVersion"])
                .put("autoRecordEnabled", true)
                .put("freeStorageMb", data["freeStorageMb"])
                .put("pendingUploads", data["pendingUploads"])
        (data["oldestPendingAt"] as? Double)?.let {
            // Only added when uploads are pending; the epoch-ms Double becomes an ISO-8601 instant
            // string.
            payload.put("oldestPendingAt", Instant.ofEpochMilli(it.toLong()).toString())
        }
        ApiClient(settings.apiUrl).reportHealth(deviceId, tokens.access(), payload)
    }
}
