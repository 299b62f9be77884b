package ci.kora.callcapture

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray

/**
 * File d'upload des enregistrements d'appels, gardée en JSON dans les fichiers privés de l'app.
 *
 * Statuts : locating → copying → ready → uploading → done ; not_found et failed terminent aussi.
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
        private val FINISHED = setOf("done", "not_found", "failed")
        private val LOCK = Any()
    }
}
