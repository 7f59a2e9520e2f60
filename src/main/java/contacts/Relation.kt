/*
 * Models one relation entry of a contact and turns it into a single ContentProviderOperation that
 * inserts a row into the contacts Data table. buildOperation fills the raw contact link, an
 * optional yield point, the relation MIME type, the name, and the label columns, which come from
 * RelationLabels and are written through ContactsWriter.putLabel. build() is called last, so the
 * returned operation is fixed.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import labels.LabelInfo
import labels.RelationLabels
import operations.ContactsWriter
import java.util.Objects

/**
 * Equality and hashing use only name and label, so two relations that differ only in id
 * count as one in sets and map keys.
 */
class Relation(
    val name: String,
    val label: LabelInfo,
    val id: Metadata?,
) {

    // Equality and hash ignore id.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Relation) return false
        return name == other.name && label == other.label
    }

    override fun hashCode(): Int = Objects.hash(name, label)

    override fun toString(): String = "Relation(name=$name, label=$label, id=$id)"

    companion object {

        /**
         * A non-null rawContactId links the row to an existing raw contact. When it is null,
         * backReference is the index of an earlier operation in the same batch, and that
         * operation's result id fills RAW_CONTACT_ID. With the default 0, the batch's first
         * operation supplies the raw contact.
         */
        fun buildOperation(
            relation: Relation,
            rawContactId: Long? = null,
            backReference: Int = 0,
            yieldAllowed: Boolean = false
        ): ContentProviderOperation {

            val source = RelationLabels.toColumns(relation.label.type, relation.label.custom)

            val operation = ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI
            )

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

            operation.withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
            )

            operation.withValue(
                ContactsContract.CommonDataKinds.Relation.NAME,
                relation.name
            )

            ContactsWriter.putLabel(
                operation,
                source
            )

            return operation.build()
        }
    }
}
