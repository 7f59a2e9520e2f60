/*
 * Models one website entry of a contact and builds the ContentProviderOperation that inserts it as
 * a Website row in the Data table. The url goes in the URL column, and label columns from
 * WebsiteLabels are passed to ContactsWriter.putLabel. The steps run in order: link the raw
 * contact, optionally allow a yield, set the MIME type, set the value, add the label, then build.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import labels.LabelInfo
import labels.WebsiteLabels
import operations.ContactsWriter
import java.util.Objects

/**
 * Equality and hashing use only url and label, so entries differing only in id collapse
 * together in sets and map keys.
 */
class Website(
    val url: String,
    val label: LabelInfo,
    val id: Metadata?,
) {

    // Equality and hash ignore id.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Website) return false
        return url == other.url && label == other.label
    }

    override fun hashCode(): Int = Objects.hash(url, label)

    override fun toString(): String = "Website(url=$url, label=$label, id=$id)"

    companion object {

        fun buildOperation(
            website: Website,
            rawContactId: Long? = null,
            backReference: Int = 0,
            yieldAllowed: Boolean = false
        ): ContentProviderOperation {

            val source = WebsiteLabels.toColumns(website.label.type, website.label.custom)

            val operation = ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI
            )

            // rawContactId takes precedence. Only when it is null does backReference name the
            // earlier batch operation whose result id becomes RAW_CONTACT_ID, so the two are never
            // both written.
            if (rawContactId != null) {
                operation.withValue(
                    ContactsContract.Data.RAW_CONTACT_ID,
                    rawContactId
                )
            } else {
                operation.withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID,
                    backReference
                )
            }

            if (yieldAllowed) {
                operation.withYieldAllowed(true)
            }

            // The MIME type is what makes the generic Data columns read as a website row.
            operation.withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
            )

            operation.withValue(
                ContactsContract.CommonDataKinds.Website.URL,
                website.url
            )

            ContactsWriter.putLabel(
                operation,
                source
            )

            return operation.build()
        }
    }
}
