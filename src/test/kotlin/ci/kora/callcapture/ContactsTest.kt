package ci.kora.callcapture

import android.Manifest
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContactsTest : ModuleCase() {
    private val permissions = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    @Before fun grant() = shadowOf(app).grantPermissions(*permissions)

    private fun write(prospectId: String, name: String, vararg phones: String) = call(
        "writeContact",
        mapOf("prospectId" to prospectId, "displayName" to name, "givenName" to name, "phones" to phones.toList()),
    ) as Map<*, *>

    private fun states(vararg probes: Pair<String, List<String>>) = call(
        "contactStates", probes.map { (id, phones) -> mapOf("prospectId" to id, "phones" to phones) },
    ) as List<*>

    /** A contact that the user made, not the module. */
    private fun userContact(name: String, phone: String) {
        val raw = app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues())!!.lastPathSegment
        for ((mimetype, value) in listOf(StructuredName.CONTENT_ITEM_TYPE to name, Phone.CONTENT_ITEM_TYPE to phone)) {
            app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
                put(Data.RAW_CONTACT_ID, raw); put(Data.MIMETYPE, mimetype); put(Data.DATA1, value)
            })
        }
    }

    @Test fun writesThenUpdatesTheLinkedContact() {
        val created = write("p1", "Awa", "07 07 07 07 07")
        assertEquals("created", created["status"])
        val updated = write("p1", "Awa Koné", "0505050505", "+33 6 12 34 56 78")
        assertEquals(mapOf("status" to "updated", "rawContactId" to created["rawContactId"]), updated)

        userContact("Yao", "0101010101")
        val (linked, unlinked) = states("p1" to listOf("0505050505"), "p2" to listOf("+225 01 01 01 01 01"))
        linked as Map<*, *>
        val contact = linked["linked"] as Map<*, *>
        assertEquals(created["rawContactId"], contact["rawContactId"])
        assertEquals("Awa Koné", contact["displayName"])
        assertEquals(listOf("+2250505050505", "+33612345678"), contact["phones"])
        assertNull(linked["foreignName"])
        assertEquals(mapOf("prospectId" to "p2", "linked" to null, "foreignName" to "Yao"), unlinked)
    }

    @Test fun removesTheLinkedContact() {
        write("p1", "Awa", "0707070707")
        write("p2", "Yao", "0101010101")
        assertEquals(listOf("p1", "p2"), call("linkedProspectIds"))
        assertEquals(true, call("removeContact", "p1"))
        assertEquals(listOf("p2"), call("linkedProspectIds"))
        assertEquals(false, call("removeContact", "p1"))
    }

    @Test fun refusesWithoutPermissionOrName() {
        assertEquals("failed", write("p1", " ", "0707070707")["status"])
        shadowOf(app).denyPermissions(*permissions)
        assertEquals(mapOf("read" to false, "write" to false), call("contactsPermission"))
        assertEquals("no_permission", write("p1", "Awa", "0707070707")["status"])
        assertEquals(emptyList<Any>(), states("p1" to listOf("0707070707")))
    }
}
