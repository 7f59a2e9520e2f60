/*
 * RawContactWriter compares a stored ContactRecord with an updated one, property by property, and
 * emits ContentProviderOperations on the Data table. Rows are matched by id: rows picks the list
 * for a property, and rowId reads each row's id, directly for Name and through FieldValueExtractor
 * with ID_READERS for the other kinds. For rows matched by id, the rows' own equals decides
 * whether the row changed. putValues turns a row into its mimetype and data columns, with the
 * Labels objects filling the type and label pair. touchedRowIds uses the same matching, so
 * ContactsWriter.readOnlyProperties can find the rows an update would touch before it writes.
 */
package ops

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import app.functions.ContactQuery
import app.functions.DeleteOperationReference
import app.functions.FieldValueExtractor
import app.util.ContactOperations
import contacts.Address
import contacts.Email
import contacts.Event
import contacts.Metadata
import contacts.Name
import contacts.Note
import contacts.Organization
import contacts.Phone
import contacts.Relation
import contacts.SocialMedia
import contacts.Website
import labels.AddressLabels
import labels.EmailLabels
import labels.EventLabels
import labels.ImLabels
import labels.LabelInfo
import labels.Labels
import labels.PhoneLabels
import labels.RelationLabels
import labels.WebsiteLabels
import model.ContactRecord
import operations.ContactsWriter

/** Builds the provider operations that turn a stored contact into an updated one. */
object RawContactWriter {
    /** The FieldValueExtractor kind that reads the row id of each listed property. */
    private val ID_READERS = mapOf(
        "phone" to 3, "email" to 5, "address" to 2, "organization" to 7, "website" to 8,
        "socialMedia" to 1, "event" to 0, "relation" to 11, "note" to 12,
    )

    /**
     * For each of [properties]: a delete of each stored row that the update no longer has, an
     * update of each row whose values changed, and an insert on [rawContactId] of each new row
     * (one with no id, or an id that the stored contact does not have).
     */
    @JvmStatic
    fun buildUpdateOperations(
        resolver: ContentResolver,
        existing: ContactRecord,
        contact: ContactRecord,
        properties: Set<String>,
        rawContactId: Long,
    ): ArrayList<ContentProviderOperation> {
        // One list for all properties; within each property, its deletes come before its updates
        // and inserts.
        val operations = ArrayList<ContentProviderOperation>()
        for (property in properties) {
            // Stored rows are keyed by id; if two stored rows share an id, associateBy keeps only
            // the last of them.
            val stored = rows(existing, property).associateBy { rowId(it, property) }
            val updated = rows(contact, property)
            // Any stored id missing from this set belongs to a row the update dropped.
            val keptIds = updated.map { rowId(it, property) }.toSet()
            for ((id, row) in stored) {
                if (id !in keptIds) {
                    // Website deletes come from DeleteOperationReference; every other kind gets a
                    // delete builder from ContactOperations, with the id wrapped in Metadata.
                    operations += if (row is Website) DeleteOperationReference.DELETE_OPERATION(row) as ContentProviderOperation
                    else ContactOperations.buildOperation(ContactOperations.newDeleteBuilder(Metadata(id!!), property))
                }
            }
            for (row in updated) {
                // If the stored map has no entry for this row's id, old is null and the row is
                // inserted on rawContactId.
                val old = stored[rowId(row, property)]
                operations += when {
                    old == null -> insert(row, rawContactId)
                    // Same id but unequal values: the update selects the row by Data._ID and
                    // rewrites its columns. Example: stored Phone("555", mobile, id 2) and updated
                    // Phone("556", mobile, id 2) give one update with _ID = 2. An equal pair falls
                    // through to continue and adds nothing.
                    old != row -> putValues(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                        .withSelection("${Data._ID} = ?", arrayOf(rowId(row, property))), row).build()
                    else -> continue
                }
            }
        }
        // Empty when nothing changed, or when the only properties named are ones that rows does
        // not know.
        return operations
    }

    /** The ids of the stored rows of [property] that the update removes or changes. */
    internal fun touchedRowIds(existing: ContactRecord, contact: ContactRecord, property: String): List<String> {
        // A stored row counts when the update has no row with its id, or has one that differs. New
        // rows have no stored counterpart, so they are never counted, and mapNotNull drops stored
        // rows without an id.
        val updated = rows(contact, property).associateBy { rowId(it, property) }
        return rows(existing, property).filter { updated[rowId(it, property)] != it }.mapNotNull { rowId(it, property) }
    }

    /**
     * An unknown property gives an empty list, so both the diff and touchedRowIds skip it. Name
     * becomes a list of at most one row.
     */
    private fun rows(contact: ContactRecord, property: String): List<Any> = when (property) {
        "name" -> listOfNotNull(contact.name)
        "phone" -> contact.phones
        "email" -> contact.emails
        "address" -> contact.addresses
        "organization" -> contact.organizations
        "website" -> contact.websites
        "socialMedia" -> contact.socialMedias
        "event" -> contact.events
        "relation" -> contact.relations
        "note" -> contact.notes
        else -> emptyList()
    }

    /**
     * Any property other than name must be a key of ID_READERS, or getValue throws
     * NoSuchElementException.
     */
    private fun rowId(row: Any, property: String): String? =
        if (row is Name) row.id?.value else FieldValueExtractor(ID_READERS.getValue(property))(row) as String?

    private fun insert(row: Any, rawContactId: Long): ContentProviderOperation = when (row) {
        is Website -> Website.buildOperation(row, rawContactId)
        is Relation -> Relation.buildOperation(row, rawContactId)
        is SocialMedia -> SocialMedia.buildOperation(row, rawContactId)
        else -> putValues(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, rawContactId), row).build()
    }

    /** Sets the row's mimetype and data columns on [operation]. */
    private fun putValues(operation: ContentProviderOperation.Builder, row: Any): ContentProviderOperation.Builder {
        // MIMETYPE is set on each call; for Address it is set twice to the same value, and the
        // later withValue simply replaces the earlier one.
        fun put(mimetype: String, vararg values: Pair<String, Any?>) {
            operation.withValue(Data.MIMETYPE, mimetype)
            for ((column, value) in values) operation.withValue(column, value)
        }
        // The value goes to DATA1, and the (type, label) pair goes to DATA2 and DATA3. Example:
        // phone type "work" gives (TYPE_WORK, null); an unlisted name such as "car" gives (0,
        // "car"), so the label column holds "car".
        fun putLabelled(mimetype: String, value: String?, labels: Labels, label: LabelInfo) {
            put(mimetype, Data.DATA1 to value)
            ContactsWriter.putLabel(operation, labels.toColumns(label.type, label.custom))
        }
        // For Name, DATA1 is written as null while first, last, prefix, middle and suffix go to
        // DATA2 through DATA6.
        when (row) {
            is Name -> put(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Data.DATA1 to null, Data.DATA2 to row.first,
                Data.DATA5 to row.middle, Data.DATA3 to row.last, Data.DATA4 to row.prefix, Data.DATA6 to row.suffix)
            is Phone -> putLabelled(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, row.number, PhoneLabels, row.label)
            is Email -> putLabelled(CommonDataKinds.Email.CONTENT_ITEM_TYPE, row.address, EmailLabels, row.label)
            is Address -> {
                // The formatted address goes to DATA1 with its label, then street, city, region,
                // postcode and country go to DATA4 and DATA7 through DATA10.
                putLabelled(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, row.formatted, AddressLabels, row.label)
                put(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, Data.DATA4 to row.street, Data.DATA7 to row.city,
                    Data.DATA8 to row.region, Data.DATA9 to row.postcode, Data.DATA10 to row.country)
            }
            is Organization -> put(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, Data.DATA1 to row.company,
                Data.DATA4 to row.title, Data.DATA5 to row.department)
            is Event -> putLabelled(CommonDataKinds.Event.CONTENT_ITEM_TYPE, row.date, EventLabels, row.label)
            is Note -> put(CommonDataKinds.Note.CONTENT_ITEM_TYPE, Data.DATA1 to row.note)
            is Website -> putLabelled(CommonDataKinds.Website.CONTENT_ITEM_TYPE, row.url, WebsiteLabels, row.label)
            is Relation -> putLabelled(CommonDataKinds.Relation.CONTENT_ITEM_TYPE, row.name, RelationLabels, row.label)
            is SocialMedia -> {
                // Social media writes the protocol pair into DATA5 and DATA6, not TYPE and LABEL.
                // An unlisted name such as "forum" becomes (PROTOCOL_CUSTOM, "forum").
                val (protocol, custom) = ImLabels.toColumns(row.label.type, row.label.custom)
                put(CommonDataKinds.Im.CONTENT_ITEM_TYPE, Data.DATA1 to row.username, Data.DATA5 to protocol, Data.DATA6 to custom)
            }
        }
        // Returns the same builder, so callers can chain build().
        return operation
    }
}
