package app.functions

import accounts.AccountRecord
import android.content.ContentResolver
import android.content.ContentUris
import android.provider.ContactsContract.RawContacts
import model.ContactRecord

/** Reads a contact's raw contacts from the contacts provider. */
object RawContactQuery {
    /** The ids of the contact's raw contacts, in [account] when given, in id order. */
    @JvmStatic
    fun rawContactIds(resolver: ContentResolver, contactId: String, account: AccountRecord?): List<Long> {
        var selection = "${RawContacts.CONTACT_ID} = ?"
        var args = arrayOf(contactId)
        if (account != null) {
            selection += " AND ${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?"
            args += arrayOf(account.type, account.name)
        }
        return ContactQuery.ids(resolver, RawContacts.CONTENT_URI, RawContacts._ID, selection, args, "${RawContacts._ID} ASC")
    }

    /** Whether the provider marks the raw contact read-only. */
    @JvmStatic
    fun isReadOnly(resolver: ContentResolver, rawContactId: Long): Boolean =
        resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
            arrayOf(RawContacts.RAW_CONTACT_IS_READ_ONLY), null, null, null)!!.use { it.moveToFirst() && it.getInt(0) != 0 }

    /**
     * The raw contact of [existing] that new rows and the photo are written to: the first of
     * [rawContactIds] that is not read-only, else the first.
     */
    @JvmStatic
    fun resolveRawContactId(
        resolver: ContentResolver,
        existing: ContactRecord,
        contactId: String,
        rawContactIds: List<Long>,
        isReadOnly: (Long) -> Boolean,
    ): Long = rawContactIds.firstOrNull { !isReadOnly(it) } ?: rawContactIds.first()
}
