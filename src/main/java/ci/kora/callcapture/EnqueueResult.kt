/*
 * Outcome of adding a call to the upload queue; toMap hands it back keyed by field name, with
 * reason possibly null.
 */
package ci.kora.callcapture

/** Résultat de mise en file d'upload. */
data class EnqueueResult(
    val queued: Boolean,
    val status: String,
    val reason: String?,
) {
    fun toMap(): Map<String, Any?> =
        mapOf(
            "queued" to queued,
            "status" to status,
            "reason" to reason,
        )
}
