// Stand-in for the phone's Contacts Provider (authority com.android.contacts), which Robolectric does
// not have. Backed by an in-memory SQLite database, with only what the module uses: insert, query and
// delete on raw_contacts and data under ContactsContract's column names, phone_lookup/<number>, and
// batches with back references (ContentProvider's own applyBatch). Each raw contact is its own
// contact, and deleting a raw contact marks it DELETED = 1, as the platform does for an app.
package ci.kora.callcapture.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telephony.PhoneNumberUtils

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, " +
                        "account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)"
                )
                db.execSQL("CREATE VIEW raw_contacts_view AS SELECT *, _id AS contact_id FROM raw_contacts")
                db.execSQL(
                    "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, " +
                        "mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, is_primary INTEGER DEFAULT 0)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = when (match(uri)) {
            RAW_CONTACTS -> "raw_contacts"
            DATA -> "data"
            else -> throw IllegalArgumentException("insert: $uri")
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, "_id", values ?: ContentValues()))
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?,
    ): Cursor = when (match(uri)) {
        RAW_CONTACTS -> db.query("raw_contacts_view", projection, selection, args, null, null, sortOrder)
        DATA -> db.query("data", projection, selection, args, null, null, sortOrder)
        // With no projection only _ID comes back, and any column other than _ID and DISPLAY_NAME
        // is null, unlike the platform's phone_lookup, which serves many more columns by default.
        PHONE_LOOKUP -> lookup(uri.lastPathSegment.orEmpty(), projection ?: arrayOf(ContactsContract.PhoneLookup._ID))
        else -> throw IllegalArgumentException("query: $uri")
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = when (match(uri)) {
        RAW_CONTACT -> db.update(
            "raw_contacts", ContentValues().apply { put("deleted", 1) }, "_id = ?", arrayOf(uri.lastPathSegment),
        )
        DATA -> db.delete("data", selection, args)
        else -> throw IllegalArgumentException("delete: $uri")
    }

    /**
     * Updates always throw here, whereas the platform provider accepts them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("update: $uri")

    /**
     * No URI gets a MIME type here, unlike the platform provider, which names one for each of
     * these paths.
     */
    override fun getType(uri: Uri): String? = null

    /** Contacts still alive with a phone that matches [number], with their display name. */
    private fun lookup(number: String, projection: Array<String>): Cursor {
        val cursor = MatrixCursor(projection)
        db.rawQuery(
            "SELECT r._id, p.data1, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = ?) " +
                "FROM raw_contacts r JOIN data p ON p.raw_contact_id = r._id WHERE r.deleted = 0 AND p.mimetype = ?",
            arrayOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE),
        ).use { c ->
            val seen = HashSet<Long>()
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(c.getString(1), number) || !seen.add(c.getLong(0))) continue
                val row = mapOf(ContactsContract.PhoneLookup._ID to c.getLong(0),
                    ContactsContract.PhoneLookup.DISPLAY_NAME to c.getString(2))
                cursor.addRow(projection.map { row[it] })
            }
        }
        return cursor
    }

    private fun match(uri: Uri) = MATCHER.match(uri)

    companion object {
        private const val RAW_CONTACTS = 1
        private const val RAW_CONTACT = 2
        private const val DATA = 3
        private const val PHONE_LOOKUP = 4
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS)
            addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT)
            addURI(ContactsContract.AUTHORITY, "data", DATA)
            addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP)
        }
    }
}
