/*
 * Maps a kind number to a one-argument function over contact data. Most kinds cast the row and
 * return its id value. The others cast the row only to check its type and return a fixed
 * placeholder, a flag or Unit.
 */
package app.functions

import android.content.ContentValues
import contacts.Address
import contacts.Email
import contacts.Event
import contacts.Note
import contacts.Organization
import contacts.Phone
import contacts.Relation
import contacts.SocialMedia
import contacts.Website

/** One-argument functions; [kind] selects which one runs. */
internal class FieldValueExtractor(private val kind: Int) : (Any?) -> Any? {

    override fun invoke(row: Any?): Any? {
        // Kinds not listed here (15, 18 to 21, 23 and 24) return null without touching the row.
        return when (kind) {
            // Kinds 0 to 12, except 4, give null when the row has no id. Kinds 2 and 6, 1 and 9,
            // and 0 and 10 behave the same.
            0 -> (row as Event).id?.value
            1 -> (row as SocialMedia).id?.value
            2 -> (row as Address).id?.value
            3 -> (row as Phone).id?.value
            4 -> { row as String; "?" }
            5 -> (row as Email).id?.value
            6 -> (row as Address).id?.value
            7 -> (row as Organization).id?.value
            8 -> (row as Website).id?.value
            9 -> (row as SocialMedia).id?.value
            10 -> (row as Event).id?.value
            11 -> (row as Relation).id?.value
            12 -> (row as Note).id?.value
            13 -> { row as Unit; true }
            14 -> { row as List<*>; Unit }
            16 -> { row as String; "?" }
            17 -> { row as String; "?" }
            // A values set with no mimetype gives null, so the result is false.
            22 -> (row as ContentValues).getAsString("mimetype") == "vnd.android.cursor.item/name"
            25 -> { row as Double; Unit }
            // This is true on every hundredth count. For example, 99 gives 100 % 100 = 0, so true,
            // while 100 gives 101 % 100 = 1, so false.
            26 -> (((row as Int) + 1) % 100) == 0
            27 -> { row as Long; "?" }
            28 -> { row as String; "?" }
            // The kinds that cast to library internals stay in src/unbuilt.
            else -> null
        }
    }
}
