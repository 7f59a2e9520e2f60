package app.util

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import app.functions.ContactQuery
import contacts.Metadata

/** Builders of the provider operations that remove a property's data row. */
object ContactOperations {
    /** A delete of the [property] row that [id] names. */
    @JvmStatic
    fun newDeleteBuilder(id: Metadata?, property: String): ContentProviderOperation.Builder =
        ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(
            "${ContactsContract.Data._ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(id!!.value, ContactQuery.MIMETYPES.getValue(property)),
        )

    @JvmStatic
    fun buildOperation(builder: ContentProviderOperation.Builder): ContentProviderOperation = builder.build()
}
