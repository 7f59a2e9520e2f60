package operations

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.provider.ContactsContract.Data
import app.functions.ContactQuery
import model.ContactRecord
import ops.RawContactWriter

/** Shared pieces of the contact writers. */
object ContactsWriter {
    /** Writes a (type, label) pair into the row's TYPE (data2) and LABEL (data3) columns. */
    @JvmStatic
    fun putLabel(operation: ContentProviderOperation.Builder, source: Pair<Int, String?>) {
        operation.withValue(Data.DATA2, source.first)
        operation.withValue(Data.DATA3, source.second)
    }

    /**
     * The [properties] whose rows, changed or removed between each (stored, updated) pair of
     * [changes], include one that the provider marks read-only.
     */
    @JvmStatic
    fun readOnlyProperties(
        resolver: ContentResolver,
        changes: List<Pair<ContactRecord, ContactRecord>>,
        properties: Set<String>,
    ): Set<String> = properties.filterTo(LinkedHashSet()) { property ->
        val ids = changes.flatMap { (stored, updated) -> RawContactWriter.touchedRowIds(stored, updated, property) }
        if (ids.isEmpty()) return@filterTo false
        val args = ArrayList<String>()
        val selection = ContactQuery.inClause(Data._ID, ids, args) + " AND ${Data.IS_READ_ONLY} = 1"
        ContactQuery.ids(resolver, Data.CONTENT_URI, Data._ID, selection, args.toTypedArray()).isNotEmpty()
    }
}
