/*
 * Models one instant-messaging account of a contact and builds the ContentProviderOperation that
 * inserts it as an Im row in the Data table. The username goes into the Im DATA column.
 * ImLabels.toColumns maps the label to a pair that is written directly to PROTOCOL and
 * CUSTOM_PROTOCOL, rather than to type and label columns.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import labels.ImLabels
import labels.LabelInfo
import java.util.Objects

/**
 * Equality and hashing use only username and label, so entries differing only in id collapse
 * together in sets and map keys.
 */
class SocialMedia(
    val username: String,
    val label: LabelInfo,
    val id: Metadata?,
) {

    // Equality and hash ignore id.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocialMedia) return false
        return username == other.username && label == other.label
    }

    override fun hashCode(): Int = Objects.hash(username, label)

    override fun toString(): String = "SocialMedia(username=$username, label=$label, id=$id)"

    companion object {

        fun buildOperation(
            socialMedia: SocialMedia,
            rawContactId: Long? = null,
            backReference: Int = 0,
            yieldAllowed: Boolean = false
        ): ContentProviderOperation {

            val source = ImLabels.toColumns(socialMedia.label.type, socialMedia.label.custom)

            val operation = ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI
            )

            // With a rawContactId the row joins an existing raw contact; otherwise RAW_CONTACT_ID
            // comes from the result of the batch operation at index backReference.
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

            // withYieldAllowed marks this operation as a point where a long batch may yield to
            // other work.
            if (yieldAllowed) {
                operation.withYieldAllowed(true)
            }

            operation.withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
            )

            operation.withValue(
                ContactsContract.CommonDataKinds.Im.DATA,
                socialMedia.username
            )

            // The label's type and custom text are stored as the IM protocol here, so the label
            // picks the messaging service rather than a kind of address.
            operation.withValue(
                ContactsContract.CommonDataKinds.Im.PROTOCOL,
                source.first
            )

            operation.withValue(
                ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
                source.second
            )

            return operation.build()
        }
    }
}
