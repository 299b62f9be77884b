package ci.kora.callcapture

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract

/**
 * Contacts Android liés aux prospects.
 *
 * Le contact créé par Kora porte un `RawContact` dédié. Il est marqué de façon
 * invisible par une ligne de données propriétaire (mimetype
 * `vnd.android.cursor.item/vnd.ci.kora.prospect`) dont la valeur est le `id` du
 * prospect : c'est cette balise qui permet de retrouver le bon contact quand
 * l'utilisateur le renomme ou le ré-édite.
 *
 * Sans les permissions de contacts, tout ici renvoie un état neutre.
 */
class ProspectContacts(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Read from the context on each use.
     */
    private val resolver: ContentResolver
        get() = context.contentResolver

    /** La synchro carnet↔contacts exige la lecture ET l'écriture. */
    fun canRead(): Boolean = granted(Manifest.permission.READ_CONTACTS)
    fun canWrite(): Boolean = granted(Manifest.permission.WRITE_CONTACTS)

    fun permission(): Map<String, Any> = mapOf("read" to canRead(), "write" to canWrite())

    /** État courant des contacts liés, pour chaque prospect demandé. */
    fun states(probes: List<ContactProbe>): List<Map<String, Any?>> {
        // Without read permission or probes the list is empty, not one entry per probe.
        if (!canRead() || probes.isEmpty()) return emptyList()
        return try {
            // Une passe unique sur les tags Kora donne les deux clefs utiles :
            // prospect → contact choisi, et l'ensemble de nos contacts, qui sert
            // à repérer un contact « autre ».
            val owned = ownRawContacts()
            // Holds only the contact kept per prospect, so a tagged contact that was not picked
            // counts as foreign in foreignName.
            val ownedIds = owned.values.toSet()
            // Only the retained contacts are read in detail.
            val details = readRawContacts(probes.mapNotNull { owned[it.prospectId] })
            probes.map { probe ->
                val raw = owned[probe.prospectId]
                val linked = raw?.let { details[it] }
                mapOf(
                    "prospectId" to probe.prospectId,
                    "linked" to linked?.toMap(),
                    "foreignName" to
                        if (linked == null) foreignName(probe.phones, ownedIds) else null,
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Crée le contact, ou le met à jour s'il est déjà lié (renommage inclus). */
    fun write(input: ContactWrite): Map<String, Any?> {
        // Both are needed because writing first reads the tags to find an existing contact.
        if (!canRead() || !canWrite()) return result("no_permission", null)
        // Invalid input returns before any contacts query.
        if (input.prospectId.isEmpty() || input.displayName.isBlank() || input.phones.isEmpty()) {
            return result("failed", null)
        }
        return try {
            val existing = linkedRawContact(input.prospectId)
            if (existing != null) {
                // Updating keeps the same raw contact id, so the tag and link remain valid.
                update(existing, input)
                result("updated", existing)
            } else {
                val id = insert(input)
                result("created", id)
            }
        } catch (_: Exception) {
            result("failed", null)
        }
    }

    /**
     * Supprime tous les contacts portant la balise du prospect, puis efface le
     * lien. Renvoie `true` si au moins un contact a été retiré.
     */
    fun remove(prospectId: String): Boolean {
        if (!canRead() || !canWrite() || prospectId.isEmpty()) return false
        return try {
            val targets = taggedRawContacts(prospectId)
            for (rawId in targets) {
                resolver.delete(
                    ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
                    null, null
                )
            }
            // The saved link is cleared even when no live contact was found.
            prefs.edit().remove(key(prospectId)).apply()
            // True whenever a live tagged contact was found, whatever delete() reported.
            targets.isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /** Identifiants des prospects ayant encore un contact Kora, triés. */
    fun linkedProspectIds(): List<String> {
        if (!canRead()) return emptyList()
        return try {
            // Sorted so callers get a stable order.
            ownRawContacts().keys.toList().sorted()
        } catch (_: Exception) {
            emptyList()
        }
    }

    // ---- écriture ------------------------------------------------------------------------

    private fun insert(input: ContactWrite): Long {
        val ops = ArrayList<ContentProviderOperation>()
        // La référence `withValueBackReference` pointe sur l'opération d'index 0 du lot.
        ops += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .build()
        // Back reference 0 fills RAW_CONTACT_ID with the id returned by the first operation of
        // this batch, so the RawContacts insert must stay first.
        ops += nameRow(input).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).build()
        // Only the first number is marked primary.
        input.phones.forEachIndexed { index, phone ->
            ops += phoneRow(phone, primary = index == 0)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).build()
        }
        ops += tagRow(input.prospectId).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).build()

        val results = resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // Index 0 is the RawContacts insert. A missing uri throws, which write() turns into
        // "failed" before any link is saved.
        val rawId = results[0].uri?.let { ContentUris.parseId(it) }
            ?: throw IllegalArgumentException("Contact non créé")
        // The stored id is what pick() prefers later; absent keys read as -1.
        prefs.edit().putLong(key(input.prospectId), rawId).apply()
        return rawId
    }

    private fun update(rawId: Long, input: ContactWrite) {
        val ops = ArrayList<ContentProviderOperation>()
        // On supprime nom et téléphones, puis on les réécrit.
        ops += ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
            .withSelection(
                "${ContactsContract.Data.RAW_CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} IN (?, ?)",
                arrayOf(
                    rawId.toString(),
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                )
            ).build()
        // The tag row is not among the deleted mimetypes, so the contact stays linked. The delete
        // runs before these inserts in the same batch, so the new rows survive it.
        ops += nameRow(input).withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId).build()
        input.phones.forEachIndexed { index, phone ->
            ops += phoneRow(phone, primary = index == 0)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId).build()
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        prefs.edit().putLong(key(input.prospectId), rawId).apply()
    }

    private fun nameRow(input: ContactWrite): ContentProviderOperation.Builder =
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            )
            .withValue(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, input.displayName.trim()
            )
            .withValue(
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                input.givenName?.trim()?.takeIf { it.isNotEmpty() }
            )
            .withValue(
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                input.familyName?.trim()?.takeIf { it.isNotEmpty() }
            )

    private fun phoneRow(phone: String, primary: Boolean): ContentProviderOperation.Builder =
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            )
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
            .withValue(
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
            )
            .withValue(ContactsContract.Data.IS_PRIMARY, if (primary) 1 else 0)

    /** Ligne invisible qui rattache le contact au prospect. */
    private fun tagRow(prospectId: String): ContentProviderOperation.Builder =
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, KORA_MIMETYPE)
            .withValue(ContactsContract.Data.DATA1, prospectId)

    // ---- lecture -------------------------------------------------------------------------

    /** Le contact géré par Kora pour [prospectId] s'il existe encore, sinon `null`. */
    private fun linkedRawContact(prospectId: String): Long? {
        val tagged = taggedRows(prospectId)
        return pick(prospectId, tagged, aliveRawContacts(tagged.toSet()))
    }

    /** Tous les RawContact encore portant la balise du prospect (nettoyage à la suppression). */
    private fun taggedRawContacts(prospectId: String): List<Long> {
        // A contact may carry the same tag more than once; distinct makes each delete run once.
        val tagged = taggedRows(prospectId).distinct()
        val alive = aliveRawContacts(tagged.toSet())
        return tagged.filter { it in alive }
    }

    /** RawContact de chaque ligne de balise pour ce prospect. */
    private fun taggedRows(prospectId: String): List<Long> {
        val rawIds = ArrayList<Long>()
        resolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data.RAW_CONTACT_ID),
            "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.Data.DATA1} = ?",
            arrayOf(KORA_MIMETYPE, prospectId), null
        )?.use { c ->
            while (c.moveToNext()) rawIds += c.getLong(0)
        }
        return rawIds
    }

    /** Contact retenu pour chaque prospect balisé, en une seule passe sur les tags. */
    private fun ownRawContacts(): Map<String, Long> {
        val tags = LinkedHashMap<String, MutableList<Long>>()
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DATA1),
            "${ContactsContract.Data.MIMETYPE} = ?", arrayOf(KORA_MIMETYPE), null
        )?.use { c ->
            while (c.moveToNext()) {
                // Tag rows without a prospect id are ignored.
                val prospectId = c.getString(1) ?: continue
                tags.getOrPut(prospectId) { ArrayList() }.add(c.getLong(0))
            }
        }
        // One query checks every tagged id at once instead of one query per prospect.
        val alive = aliveRawContacts(tags.values.flatten().toSet())
        return buildMap {
            for ((prospectId, tagged) in tags) {
                // A prospect whose tagged contacts are all gone is left out of the map.
                pick(prospectId, tagged, alive)?.let { put(prospectId, it) }
            }
        }
    }

    /** Choisit le contact vivant à retenir — logique pure dans [CaptureRules.ownContact]. */
    private fun pick(prospectId: String, tagged: List<Long>, alive: Set<Long>): Long? =
        CaptureRules.ownContact(prefs.getLong(key(prospectId), -1L), tagged, alive)

    /**
     * Parmi les ids donnés, ceux qui existent encore et ne sont PAS dans la
     * corbeille.
     */
    private fun aliveRawContacts(ids: Set<Long>): Set<Long> {
        val alive = LinkedHashSet<Long>()
        // Ids are longs, so the inlined list is digits and commas only. Each query carries at most
        // CHUNK ids, e.g. 900 ids give queries of 400, 400 and 100.
        for (batch in ids.chunked(CHUNK)) {
            val idList = batch.joinToString(",")
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts._ID),
                "${ContactsContract.RawContacts._ID} IN ($idList) AND ${ContactsContract.RawContacts.DELETED} = 0",
                null, null
            )?.use { c ->
                while (c.moveToNext()) alive += c.getLong(0)
            }
        }
        return alive
    }

    /** Détail (nom + téléphones en E.164) des contacts demandés, sans passer par le nom agrégé. */
    private fun readRawContacts(ids: List<Long>): Map<Long, LinkedContact> {
        val result = LinkedHashMap<Long, LinkedContact>()
        for (batch in ids.distinct().chunked(CHUNK)) {
            val idList = batch.joinToString(",")
            resolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ),
                "${ContactsContract.Data.RAW_CONTACT_ID} IN ($idList) AND " +
                    "${ContactsContract.Data.MIMETYPE} IN (?, ?)",
                arrayOf(
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ),
                null
            )?.use { c ->
                while (c.moveToNext()) {
                    val rawId = c.getLong(0)
                    // StructuredName.DISPLAY_NAME and Phone.NUMBER are both the DATA1 column, so
                    // for phone rows column 2 holds the number.
                    val entry = result.getOrPut(rawId) { LinkedContact(rawId) }
                    when (c.getString(1)) {
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                            // If a contact has several name rows, the last one read wins.
                            entry.displayName = c.getString(2)
                            entry.givenName = c.getString(3)
                            entry.familyName = c.getString(4)
                        }
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                            // Numbers that normalize to the same string are stored once; an empty
                            // result is dropped.
                            PhoneNumbers.toE164(c.getString(2).orEmpty()).takeIf { it.isNotEmpty() }
                                ?.let { if (it !in entry.phones) entry.phones += it }
                        }
                    }
                }
            }
        }
        // Every requested id gets an entry, even one with no name or phone rows left.
        for (id in ids) result.getOrPut(id) { LinkedContact(id) }
        return result
    }

    /** Qui possède déjà le numéro, s'il existe un contact que Kora ne gère pas. */
    private fun foreignName(phones: List<String>, ownIds: Set<Long>): String? {
        for (phone in phones) {
            if (phone.isBlank()) continue
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
            val matches = ArrayList<Pair<Long, String?>>()
            try {
                resolver.query(
                    uri,
                    arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME),
                    null, null, null
                )?.use { c ->
                    while (c.moveToNext()) matches += c.getLong(0) to c.getString(1)
                }
            } catch (_: Exception) {
                // A failed lookup skips only this number; the other numbers are still tried.
                continue
            }
            for ((contactId, name) in matches) {
                // Le contact agrégé est étranger s'il a au moins un RawContact
                // vivant qui n'appartient pas à Kora.
                val rawIds = ArrayList<Long>()
                // Not guarded locally: a failure here ends states() with an empty list.
                resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
                    "${ContactsContract.RawContacts.CONTACT_ID} = ? AND ${ContactsContract.RawContacts.DELETED} = 0",
                    arrayOf(contactId.toString()), null
                )?.use { c -> while (c.moveToNext()) rawIds += c.getLong(0) }
                // Any live raw contact outside ownIds makes the aggregate foreign. The name falls
                // back to the looked-up number when blank.
                if (rawIds.any { it !in ownIds }) return name?.trim()?.takeIf { it.isNotEmpty() } ?: phone
            }
        }
        return null
    }

    private fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * E.g. prospect "42" is stored under "prospect:42".
     */
    private fun key(prospectId: String) = "$KEY_PREFIX$prospectId"

    /**
     * The raw contact id is sent as a string, or null when there is none.
     */
    private fun result(status: String, rawId: Long?) =
        mapOf("status" to status, "rawContactId" to rawId?.toString())

    companion object {
        /** Type MIME propriétaire qui marque un contact créé par Kora. */
        const val KORA_MIMETYPE = "vnd.android.cursor.item/vnd.ci.kora.prospect"

        private const val PREFS = "kora_contacts"
        private const val KEY_PREFIX = "prospect:"

        /** Taille des lots d'identifiants dans les clauses `IN`. */
        private const val CHUNK = 400
    }
}
