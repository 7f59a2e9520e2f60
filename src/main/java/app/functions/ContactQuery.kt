/*
 * Turns contacts-provider rows into ContactRecord values. queryContacts narrows contact ids by
 * account and filter through sub-queries whose ids feed IN clauses, then reads each surviving
 * contact through queryContact. queryContact finds the contact and keeps the raw contacts that
 * pass the account and id limits. It reads the requested properties' data rows in one query, turns
 * each row into a property object with readRow, and reads the full-size photo for each raw contact
 * separately. ids and inClause are shared helpers, also used by RawContactQuery.
 */
package app.functions

import accounts.AccountRecord
import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import contacts.Address
import contacts.Email
import contacts.Event
import contacts.Metadata
import contacts.Name
import contacts.Note
import contacts.Organization
import contacts.PhotoData
import contacts.Phone
import contacts.Relation
import contacts.SocialMedia
import contacts.Website
import labels.AddressLabels
import labels.EmailLabels
import labels.EventLabels
import labels.ImLabels
import labels.PhoneLabels
import labels.RelationLabels
import labels.WebsiteLabels
import model.ContactMetadata
import model.ContactRecord
import java.io.FileNotFoundException

/** Reads contacts from the contacts provider. */
object ContactQuery {
    /** The data-row mimetype of each property name. */
    @JvmField
    val MIMETYPES = mapOf(
        "name" to CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        "phone" to CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        "email" to CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        "address" to CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
        "organization" to CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        "website" to CommonDataKinds.Website.CONTENT_ITEM_TYPE,
        "socialMedia" to CommonDataKinds.Im.CONTENT_ITEM_TYPE,
        "event" to CommonDataKinds.Event.CONTENT_ITEM_TYPE,
        "relation" to CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
        "note" to CommonDataKinds.Note.CONTENT_ITEM_TYPE,
        "photo" to CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
    )

    /**
     * Index 0 is _id, 1 the mimetype, 2 to 11 hold data1 to data10, and 12 holds data15, where a
     * photo row keeps its thumbnail; readRow and the thumbnail read rely on these positions.
     */
    private val DATA_COLUMNS = arrayOf(Data._ID, Data.MIMETYPE) + (1..10).map { "data$it" } + Data.DATA15

    /**
     * Every contact, ordered by display name, that has a raw contact in [account] (when given)
     * and matches each [filter] entry: "name" against the display name, any other property name
     * against the main value (data1) of that property's rows, as a case-insensitive substring.
     * At most [limit] contacts are read.
     */
    @JvmStatic
    fun queryContacts(
        resolver: ContentResolver,
        fields: Set<String>,
        filter: Map<String, Any?>?,
        account: AccountRecord?,
        limit: Int?,
    ): List<ContactRecord> {
        // Each "?" added to selection has its value appended to args in the same order, so the two
        // must grow in step.
        val selection = ArrayList<String>()
        val args = ArrayList<String>()
        if (account != null) {
            val ids = ids(resolver, RawContacts.CONTENT_URI, RawContacts.CONTACT_ID,
                "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?", arrayOf(account.type, account.name))
            // Example: if the account's raw contacts belong to contacts 3 and 5, this adds "_id IN
            // (?,?)" with args "3" and "5".
            selection += inClause(Contacts._ID, ids, args)
        }
        filter?.forEach { (property, value) ->
            if (property == "name") {
                selection += "${Contacts.DISPLAY_NAME} LIKE ?"
                args += "%$value%"
            } else {
                // MIMETYPES.getValue throws for a property name it lacks. For a phone filter of
                // "55", this collects the contacts that have a phone row whose data1 is LIKE
                // "%55%".
                val ids = ids(resolver, Data.CONTENT_URI, Data.CONTACT_ID, "${Data.MIMETYPE} = ? AND ${Data.DATA1} LIKE ?",
                    arrayOf(MIMETYPES.getValue(property), "%$value%"))
                selection += inClause(Contacts._ID, ids, args)
            }
        }
        // All conditions are joined with AND, so a contact must pass each one; with no conditions
        // the selection is null and every contact is read.
        val ids = ids(resolver, Contacts.CONTENT_URI, Contacts._ID, selection.joinToString(" AND ").ifEmpty { null },
            args.toTypedArray(), "${Contacts.DISPLAY_NAME} ASC")
        // The limit is applied after sorting. Contacts for which queryContact returns null are
        // dropped, so fewer than limit may come back.
        return ids.take(limit ?: ids.size).mapNotNull { queryContact(resolver, it.toString(), fields, account, null, false) }
    }

    /**
     * One contact by id, or by lookup key when [lookup] is set, with the [fields] properties read
     * from its raw contacts in [account] (when given) that are among [rawContactIds] (when given).
     * Null when there is no such contact or none of its raw contacts qualifies.
     */
    @JvmStatic
    fun queryContact(
        resolver: ContentResolver,
        contactId: String,
        fields: Set<String>,
        account: AccountRecord?,
        rawContactIds: List<Long>?,
        lookup: Boolean,
    ): ContactRecord? {
        val id: String
        val displayName: String?
        resolver.query(Contacts.CONTENT_URI, arrayOf(Contacts._ID, Contacts.DISPLAY_NAME),
            if (lookup) "${Contacts.LOOKUP_KEY} = ?" else "${Contacts._ID} = ?", arrayOf(contactId), null)!!.use {
            if (!it.moveToFirst()) return null
            id = it.getString(0)
            displayName = it.getString(1)
        }
        // With rawContactIds null, every raw contact in the account counts; otherwise only ids
        // present in both lists.
        val rawIds = RawContactQuery.rawContactIds(resolver, id, account).filter { rawContactIds == null || it in rawContactIds }
        if (rawIds.isEmpty()) return null

        val rows = HashMap<String, MutableList<Any>>()
        var thumbnail: ByteArray? = null
        // With no fields, no data query runs and the record holds only the id and display name,
        // with empty lists.
        if (fields.isNotEmpty()) {
            val args = ArrayList<String>()
            // Example: raw ids [4, 7] and fields {phone, email} give "raw_contact_id IN (?,?) AND
            // mimetype IN (?,?)" with args 4, 7 and the two mimetypes.
            val selection = inClause(Data.RAW_CONTACT_ID, rawIds, args) + " AND " +
                inClause(Data.MIMETYPE, fields.map { MIMETYPES.getValue(it) }, args)
            resolver.query(Data.CONTENT_URI, DATA_COLUMNS, selection, args.toTypedArray(), "${Data._ID} ASC")!!.use {
                while (it.moveToNext()) {
                    val mimetype = it.getString(1)
                    // Photo rows become no property object, and only the first thumbnail in _id
                    // order is kept; every other row is grouped under its mimetype for list.
                    if (mimetype == CommonDataKinds.Photo.CONTENT_ITEM_TYPE) thumbnail = thumbnail ?: it.getBlob(12)
                    else rows.getOrPut(mimetype) { ArrayList() } += readRow(mimetype, it)
                }
            }
        }
        // The full-size photo comes from the first raw contact, in id order, whose display photo
        // is non-empty.
        val fullSize = if ("photo" in fields) rawIds.firstNotNullOfOrNull { readDisplayPhoto(resolver, it) } else null

        fun <T> list(property: String): List<T> = rows[MIMETYPES.getValue(property)].orEmpty().map {
            @Suppress("UNCHECKED_CAST")
            it as T
        }
        // Only the first name row is kept; photo is null when neither size was found.
        return ContactRecord(
            id, displayName, list<Name>("name").firstOrNull(), list("phone"), list("email"), list("address"),
            list("organization"), list("website"), list("socialMedia"), list("event"), list("relation"), list("note"),
            if (thumbnail != null || fullSize != null) PhotoData(thumbnail, fullSize) else null,
            ContactMetadata(fields),
        )
    }

    /** One data row of the cursor over [DATA_COLUMNS]: column k + 1 holds data k. */
    private fun readRow(mimetype: String, row: Cursor): Any {
        val id = Metadata(row.getString(0))
        fun data(k: Int): String? = row.getString(k + 1)
        fun type(k: Int): Int = row.getInt(k + 1)
        return when (mimetype) {
            // Reads data2 as given name, data5 as middle, data3 as family name, data4 as prefix
            // and data6 as suffix, which matches the constructor order first, middle, last,
            // prefix, suffix.
            CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> Name(data(2), data(5), data(3), data(4), data(6), id)
            // type(2) reads the row's data2 type code and data3 its custom label; a row whose
            // data1 is null throws at the !!.
            CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> Phone(data(1)!!, PhoneLabels.fromColumns(type(2), data(3)), id)
            CommonDataKinds.Email.CONTENT_ITEM_TYPE -> Email(data(1)!!, EmailLabels.fromColumns(type(2), data(3)), id)
            CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE ->
                Address(data(1), data(4), data(7), data(8), data(9), data(10), AddressLabels.fromColumns(type(2), data(3)), id)
            CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> Organization(data(1), data(4), data(5), id)
            CommonDataKinds.Website.CONTENT_ITEM_TYPE -> Website(data(1)!!, WebsiteLabels.fromColumns(type(2), data(3)), id)
            // Instant-message rows keep their label in the protocol columns data5 and data6 rather
            // than in data2 and data3.
            CommonDataKinds.Im.CONTENT_ITEM_TYPE -> SocialMedia(data(1)!!, ImLabels.fromColumns(type(5), data(6)), id)
            CommonDataKinds.Event.CONTENT_ITEM_TYPE -> Event(data(1)!!, EventLabels.fromColumns(type(2), data(3)), id)
            CommonDataKinds.Relation.CONTENT_ITEM_TYPE -> Relation(data(1)!!, RelationLabels.fromColumns(type(2), data(3)), id)
            else -> Note(data(1)!!, id)
        }
    }

    /** The raw contact's full-size display photo; null when it has none. */
    private fun readDisplayPhoto(resolver: ContentResolver, rawContactId: Long): ByteArray? = try {
        val uri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
            RawContacts.DisplayPhoto.CONTENT_DIRECTORY)
        // A photo stream with no bytes also gives null, and the FileNotFoundException for a
        // missing photo is caught below.
        resolver.openAssetFileDescriptor(uri, "r")?.use { it.createInputStream().readBytes() }?.takeIf { it.isNotEmpty() }
    } catch (e: FileNotFoundException) {
        null
    }

    /** The values of [column] in the rows that [selection] picks, in [sortOrder]. */
    internal fun ids(
        resolver: ContentResolver,
        uri: Uri,
        column: String,
        selection: String?,
        args: Array<String>,
        sortOrder: String? = null,
    ): List<Long> = resolver.query(uri, arrayOf(column), selection, args, sortOrder)!!.use {
        val ids = ArrayList<Long>()
        while (it.moveToNext()) ids += it.getLong(0)
        // distinct keeps the first occurrence of each id, so the sort order holds while a contact
        // with several matching rows appears only once.
        ids.distinct()
    }

    /** "column IN (?, ...)" for [values], whose strings are added to [args]. */
    internal fun inClause(column: String, values: List<Any>, args: MutableList<String>): String {
        values.forEach { args += it.toString() }
        return "$column IN (${values.joinToString(",") { "?" }})"
    }
}
