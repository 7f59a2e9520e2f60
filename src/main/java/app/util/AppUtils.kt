package app.util

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.OperationApplicationException
import android.net.Uri
import android.os.RemoteException
import android.provider.ContactsContract

/** The contacts helper of the merged utilities; the rest stay out of the build (src/unbuilt). */
abstract class AppUtils {
    companion object {
        @JvmStatic
        @Throws(OperationApplicationException::class, RemoteException::class)
        fun clearContactPhotos(resolver: ContentResolver, contactId: Long, rawContactIds: List<Long>) {
            // Builds one delete for every data row of the contact whose mimetype is the photo item
            // type, so the list holds exactly one operation.
            val operations = listOf(
                ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(
                        "contact_id = ? AND mimetype = ?",
                        arrayOf(contactId.toString(), "vnd.android.cursor.item/photo")
                    )
                    .build()
            )
            if (operations.isNotEmpty()) {
                // Operations go out in batches of at most 200 per applyBatch call, copied into the
                // ArrayList that applyBatch takes; one operation makes one batch.
                for (batch in operations.chunked(200)) {
                    resolver.applyBatch("com.android.contacts", ArrayList(batch))
                }
            }
            for (rawContactId in rawContactIds) {
                val photoUri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                    "display_photo"
                )
                // A failure for one raw contact is swallowed, so the loop still reaches the
                // remaining ids.
                try {
                    // Opening with "rwt" truncates the display photo and writing zero bytes leaves
                    // it empty; a null descriptor skips the write.
                    resolver.openAssetFileDescriptor(photoUri, "rwt")?.use { descriptor ->
                        descriptor.createOutputStream().use { it.write(ByteArray(0)) }
                    }
                    resolver.delete(photoUri, null, null)
                } catch (e: Throwable) {
                    // A photo that cannot be cleared is skipped.
                }
            }
        }
    }
}
