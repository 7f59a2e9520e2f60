package contacts

import labels.LabelInfo
import java.util.Objects

/**
 * Equality and hashing ignore id, so a row read back from the provider equals the value that
 * was written.
 */
class Event(
    val date: String,
    val label: LabelInfo,
    val id: Metadata?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Event) return false
        return date == other.date && label == other.label
    }

    override fun hashCode(): Int = Objects.hash(date, label)

    override fun toString(): String = "Event(date=$date, label=$label, id=$id)"
}
