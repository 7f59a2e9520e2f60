package model

/** What a contact was fetched with: the property names that its lists hold. */
class ContactMetadata(
    @JvmField val properties: Set<String>,
)
