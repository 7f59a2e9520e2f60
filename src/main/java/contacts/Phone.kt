package contacts

import labels.LabelInfo
import java.util.Objects

/**
 * Equality and hashing ignore id, so a row read back from the provider equals the value that
 * was written.
 */
class Phone(
    val number: String,
    val label: LabelInfo,
    val id: Metadata?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Phone) return false
        return number == other.number && label == other.label
    }

    override fun hashCode(): Int = Objects.hash(number, label)

    override fun toString(): String = "Phone(number=$number, label=$label, id=$id)"
}
