package ci.kora.callcapture

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.util.AtomicFile
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONArray

/**
 * File d'upload des enregistrements d'appels, gardée en JSON dans les fichiers privés de l'app.
 *
 * Statuts : locating → copying → ready → uploading → done ; not_found et failed terminent aussi.
 * Une passe ([runPass]) fait avancer chaque élément d'autant d'étapes qu'il peut : retrouver
 * l'enregistrement de l'appel, en garder une copie chiffrée, l'envoyer en TUS à l'API.
 */
class UploadQueue(private val context: Context) {
    private val file = AtomicFile(File(context.filesDir, FILE))

    /** Met l'appel en file, sauf s'il y est déjà (même callLogId). */
    fun enqueue(item: QueueItem): EnqueueResult = synchronized(LOCK) {
        val items = load()
        items.firstOrNull { it.callLogId == item.callLogId }?.let {
            return EnqueueResult(queued = false, status = it.status, reason = "already_queued")
        }
        items += item
        save(items)
        EnqueueResult(queued = true, status = item.status, reason = null)
    }

    /** Les éléments non terminés, du plus ancien au plus récent. */
    fun pending(): List<QueueItem> = synchronized(LOCK) {
        load().filter { it.status !in FINISHED }.sortedBy { it.createdAt }
    }

    /** Les copies chiffrées sont perdues (clé refaite) : on les jette et on recopie. */
    fun resetCopies(reason: String): Unit = synchronized(LOCK) {
        val items = load()
        for (item in items) {
            if (item.status in FINISHED) continue
            item.encryptedName?.let { File(copiesDir(), it).delete() }
            if (item.status == "ready" || item.status == "uploading") {
                item.status = "copying"
                item.lastError = reason
            }
            item.encryptedName = null
        }
        save(items)
        // Le jeu de clés des copies était chiffré sous l'ancienne clé principale.
        context.deleteSharedPreferences(COPIES_KEYSET)
    }

    /** Une passe sur les éléments en attente ; rend ceux qui restent en attente. */
    fun runPass(): List<QueueItem> = synchronized(PASS_LOCK) {
        val settings = Settings(context)
        val store = CredentialsStore(context)
        val tokens = TokenSupplier(settings.apiUrl, store)
        val tus = TusHttp(settings.apiUrl) { tokens.access() }
        // Sans URL d'API ni session, les éléments s'arrêtent à la copie.
        val canUpload = settings.apiUrl.isNotEmpty() && store.load() != null
        for (item in pending()) {
            val before = item.status
            try {
                if (item.status == "locating") locate(item)
                if (item.status == "copying") copy(item)
                if (canUpload && (item.status == "ready" || item.status == "uploading")) {
                    try {
                        upload(item, tus)
                    } catch (e: TusHttp.Rejected) {
                        if (e.statusCode != 401) throw e
                        // Jeton refusé : le suivant sera rafraîchi.
                        tokens.invalidate()
                        upload(item, tus)
                    }
                }
            } catch (e: Exception) {
                item.attempts++
                item.lastError = e.message ?: e.toString()
                if (item.attempts >= MAX_ATTEMPTS) changeStatus(item, "failed")
            }
            if (item.status == before) {
                if (item.stuckPasses++ == 0) item.stuckSince = System.currentTimeMillis()
            } else {
                item.stuckPasses = 0
                item.stuckSince = 0
            }
            persist(item)
        }
        pending()
    }

    private fun locate(item: QueueItem) {
        val found = findRecording(item)
        if (found == null) {
            item.locateAttempts++
            item.lastError = "enregistrement introuvable"
            if (item.locateAttempts >= MAX_LOCATE_ATTEMPTS) changeStatus(item, "not_found")
            return
        }
        item.originalPath = found.absolutePath
        item.sizeBytes = found.length()
        item.format = found.extension.lowercase()
        item.audioDurationSec = durationSec(found)
        item.lastError = null
        changeStatus(item, "copying")
    }

    /**
     * Un fichier audio des dossiers d'enregistrement d'appels, modifié pendant l'appel (à la marge
     * près) : d'abord celui dont le nom porte les chiffres du numéro, sinon le plus proche de la fin.
     */
    private fun findRecording(item: QueueItem): File? {
        val end = item.startedAt + item.durationSec * 1000L
        val root = Environment.getExternalStorageDirectory()
        val candidates = RECORDING_DIRS.flatMap { File(root, it).listFiles()?.toList().orEmpty() }.filter {
            it.isFile && it.extension.lowercase() in AUDIO &&
                it.lastModified() in item.startedAt - MARGIN_MS..end + MARGIN_MS
        }
        // Les 8 derniers chiffres : le nom porte souvent le numéro sans indicatif.
        val digits = item.remoteE164.filter { it.isDigit() }.takeLast(8)
        return candidates.firstOrNull { digits.isNotEmpty() && digits in it.name.filter { c -> c.isDigit() } }
            ?: candidates.minByOrNull { abs(it.lastModified() - end) }
    }

    private fun durationSec(file: File): Int? = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()?.let { (it / 1000).toInt() }
        } finally {
            retriever.release()
        }
    }.getOrNull()

    /** Copie chiffrée (clé principale du coffre) et sha256 de l'enregistrement. */
    private fun copy(item: QueueItem) {
        val name = "${item.id}.enc"
        val target = File(copiesDir(), name).apply { delete() }
        val digest = MessageDigest.getInstance("SHA-256")
        item.sizeBytes = DigestInputStream(File(item.originalPath!!).inputStream(), digest).use { input ->
            encrypted(target).openFileOutput().use { input.copyTo(it) }
        }
        item.sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        item.encryptedName = name
        changeStatus(item, "ready")
    }

    /** Crée l'upload ou reprend à l'offset que l'API a déjà, puis envoie la copie déchiffrée. */
    private fun upload(item: QueueItem, tus: TusHttp) {
        var offset = item.uploadUrl?.let { tus.offset(it) }
        if (offset == null) {
            item.uploadUrl = tus.create(item.sizeBytes, metadata(item))
            offset = 0L
        }
        if (item.status != "uploading") changeStatus(item, "uploading")
        val copy = File(copiesDir(), item.encryptedName!!)
        // Rien d'envoyé : l'API avait déjà tout, sans issue connue.
        val result = encrypted(copy).openFileInput().use { tus.send(item.uploadUrl!!, it, item.sizeBytes, offset) }
            ?: TusHttp.Result("received", null, null, null, deleteLocal = false)
        item.serverStatus = result.status
        item.serverCallId = result.callId
        item.lastError = result.reason
        item.finishedAt = System.currentTimeMillis()
        copy.delete()
        item.encryptedName = null
        if (result.deleteLocal) item.originalPath?.let { File(it).delete() }
        changeStatus(item, "done")
    }

    private fun metadata(item: QueueItem): Map<String, String> = buildMap {
        put("callLogId", item.callLogId)
        put("remoteE164", item.remoteE164)
        put("direction", item.direction)
        put("startedAt", item.startedAt.toString())
        put("durationSec", item.durationSec.toString())
        item.callId?.let { put("callId", it) }
        item.intentId?.let { put("intentId", it) }
        put("filename", File(item.originalPath!!).name)
        item.format?.let { put("format", it) }
        put("sha256", item.sha256!!)
        item.audioDurationSec?.let { put("audioDurationSec", it.toString()) }
    }

    private fun encrypted(file: File): EncryptedFile =
        EncryptedFile.Builder(
            context, file,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).setKeysetPrefName(COPIES_KEYSET).build()

    /** Enregistre le nouveau statut et le signale à l'app. */
    private fun changeStatus(item: QueueItem, status: String) {
        item.status = status
        persist(item)
        @Suppress("UNCHECKED_CAST")
        QueueEvents.emit("uploadStatusChanged", item.toMap().filterValues { it != null } as Map<String, Any>)
    }

    private fun persist(item: QueueItem): Unit = synchronized(LOCK) {
        val items = load()
        val index = items.indexOfFirst { it.id == item.id }
        if (index >= 0) items[index] = item
        save(items)
    }

    private fun copiesDir() = File(context.filesDir, COPIES_DIR).apply { mkdirs() }

    private fun load(): MutableList<QueueItem> {
        if (!file.baseFile.exists()) return ArrayList()
        val array = JSONArray(String(file.readFully(), Charsets.UTF_8))
        return MutableList(array.length()) { QueueItem.fromJson(array.getJSONObject(it)) }
    }

    private fun save(items: List<QueueItem>) {
        val out = file.startWrite()
        try {
            out.write(JSONArray(items.map { it.toJson() }).toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out)
            throw e
        }
    }

    companion object {
        private const val FILE = "upload_queue.json"
        /** Copies chiffrées ; exclues des sauvegardes (res/xml). */
        private const val COPIES_DIR = "uploads"
        private const val COPIES_KEYSET = "kora_copies_keyset"
        private val FINISHED = setOf("done", "not_found", "failed")
        private val LOCK = Any()
        private val PASS_LOCK = Any()
        private const val MAX_LOCATE_ATTEMPTS = 5
        private const val MAX_ATTEMPTS = 5
        /** Marge autour de la fenêtre de l'appel pour la date du fichier. */
        private const val MARGIN_MS = 120_000L
        private val RECORDING_DIRS = listOf(
            "Recordings/Call", "Call", "MIUI/sound_recorder/call_rec", "Sounds/CallRecord", "Record/Call",
            "Music/Recordings/Call Recordings",
        )
        private val AUDIO = setOf("m4a", "mp3", "amr", "aac", "3gp", "wav", "ogg", "opus")
    }
}
