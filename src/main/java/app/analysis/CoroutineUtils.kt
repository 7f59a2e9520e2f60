/*
 * Rebuilds a ContactRecord from the nested maps and lists that arrive over a method channel,
 * reading the name, each property list, the photo bytes and the metadata property set by key.
 * Small local helpers read the rows of a list, a row's optional id and its required label. Each
 * property then maps its row keys onto the matching constructor. An absent list becomes empty and
 * an absent name, photo or metadata becomes null, but a present value of the wrong type fails with
 * a cast exception.
 */
package app.analysis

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
import labels.LabelInfo
import model.ContactMetadata
import model.ContactRecord

/** Reads back what the Dart side sends. */
object CoroutineUtils {
    /** The contact of a map in the format that ContactRecord.toMap writes; absent lists are empty. */
    @JvmStatic
    fun contactFromMap(map: Map<*, *>): ContactRecord {
        // A missing key gives an empty list; each element must be a map.
        fun rows(key: String): List<Map<*, *>> = (map[key] as List<*>?).orEmpty().map { it as Map<*, *> }
        // Rows without an "id" string get a null id, which Name and the other property types
        // ignore in equality.
        fun id(row: Map<*, *>): Metadata? = (row["id"] as String?)?.let(::Metadata)
        // A row without a "label" map throws; "custom" may be absent and then stays null.
        fun label(row: Map<*, *>): LabelInfo = (row["label"] as Map<*, *>).let { LabelInfo(it["type"] as String, it["custom"] as String?) }
        val name = map["name"] as Map<*, *>?
        val photo = map["photo"] as Map<*, *>?
        val metadata = map["metadata"] as Map<*, *>?
        return ContactRecord(
            map["id"] as String?,
            map["displayName"] as String?,
            name?.let {
                Name(it["first"] as String?, it["middle"] as String?, it["last"] as String?, it["prefix"] as String?,
                    it["suffix"] as String?, id(it))
            },
            rows("phones").map { Phone(it["number"] as String, label(it), id(it)) },
            rows("emails").map { Email(it["address"] as String, label(it), id(it)) },
            rows("addresses").map {
                Address(it["formatted"] as String?, it["street"] as String?, it["city"] as String?, it["region"] as String?,
                    it["postcode"] as String?, it["country"] as String?, label(it), id(it))
            },
            rows("organizations").map { Organization(it["company"] as String?, it["title"] as String?, it["department"] as String?, id(it)) },
            rows("websites").map { Website(it["url"] as String, label(it), id(it)) },
            rows("socialMedias").map { SocialMedia(it["username"] as String, label(it), id(it)) },
            rows("events").map { Event(it["date"] as String, label(it), id(it)) },
            rows("relations").map { Relation(it["name"] as String, label(it), id(it)) },
            rows("notes").map { Note(it["note"] as String, id(it)) },
            photo?.let { PhotoData(it["thumbnail"] as ByteArray?, it["fullSize"] as ByteArray?) },
            metadata?.let { ContactMetadata((it["properties"] as List<*>).map { p -> p as String }.toSet()) },
        )
    }
}
