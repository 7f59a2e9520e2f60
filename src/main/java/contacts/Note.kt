package contacts

import java.util.Objects

/**
 * Equality and hashing ignore id, so a row read back from the provider equals the value that
 * was written.
 */
class Note(
    val note: String,
    val id: Metadata?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Note) return false
        return note == other.note
    }

    override fun hashCode(): Int = Objects.hash(note)

    override fun toString(): String = "Note(note=$note, id=$id)"
}
