/*
 * ContactRecord holds one contact's data, and toMap flattens it into nested maps, lists, strings
 * and byte arrays for the platform channel. Each row of a list becomes a map with an "id" key,
 * taken from the row's Metadata value, plus the row's own fields. Labelled rows carry a nested map
 * with "type" and "custom" keys. A missing name, photo or metadata is sent as a null value, while
 * every list key is always present, even when its list is empty.
 */
package model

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

/**
 * One contact as the Dart side sees it. The lists hold only the properties named in
 * [metadata]; the others stay empty.
 */
class ContactRecord(
    @JvmField val id: String?,
    val displayName: String?,
    val name: Name?,
    val phones: List<Phone>,
    val emails: List<Email>,
    val addresses: List<Address>,
    val organizations: List<Organization>,
    val websites: List<Website>,
    val socialMedias: List<SocialMedia>,
    val events: List<Event>,
    val relations: List<Relation>,
    val notes: List<Note>,
    @JvmField val photo: PhotoData?,
    @JvmField val metadata: ContactMetadata?,
) {
    /** The map sent over the channel; CoroutineUtils.contactFromMap reads it back. */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "displayName" to displayName,
        "name" to name?.let {
            // Name is a single row rather than a list, so "name" holds one map or null, never a
            // list.
            row(it.id, "first" to it.first, "middle" to it.middle, "last" to it.last, "prefix" to it.prefix, "suffix" to it.suffix)
        },
        "phones" to phones.map { row(it.id, "number" to it.number, "label" to label(it.label)) },
        "emails" to emails.map { row(it.id, "address" to it.address, "label" to label(it.label)) },
        "addresses" to addresses.map {
            // The formatted string and the split address fields are all sent as they are, nulls
            // included.
            row(it.id, "formatted" to it.formatted, "street" to it.street, "city" to it.city, "region" to it.region,
                "postcode" to it.postcode, "country" to it.country, "label" to label(it.label))
        },
        "organizations" to organizations.map { row(it.id, "company" to it.company, "title" to it.title, "department" to it.department) },
        "websites" to websites.map { row(it.id, "url" to it.url, "label" to label(it.label)) },
        "socialMedias" to socialMedias.map { row(it.id, "username" to it.username, "label" to label(it.label)) },
        "events" to events.map { row(it.id, "date" to it.date, "label" to label(it.label)) },
        "relations" to relations.map { row(it.id, "name" to it.name, "label" to label(it.label)) },
        "notes" to notes.map { row(it.id, "note" to it.note) },
        "photo" to photo?.let { mapOf("thumbnail" to it.thumbnail, "fullSize" to it.fullSize) },
        "metadata" to metadata?.let { mapOf("properties" to it.properties.toList()) },
    )

    /**
     * "id" is always present in a row map, as null when the row has no Metadata, so the reader
     * never has to test for a missing key.
     */
    private fun row(id: Metadata?, vararg values: Pair<String, Any?>): Map<String, Any?> =
        mapOf("id" to id?.value, *values)

    /**
     * "custom" is sent even when null, so a listed type gives, for example, {type: "mobile",
     * custom: null}.
     */
    private fun label(label: LabelInfo): Map<String, Any?> = mapOf("type" to label.type, "custom" to label.custom)
}
