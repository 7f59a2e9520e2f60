package contacts

import labels.LabelInfo
import java.util.Objects

/**
 * Equality and hashing ignore id, so a row read back from the provider equals the value that
 * was written.
 */
class Email(
    val address: String,
    val label: LabelInfo,
    val id: Metadata?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Email) return false
        return address == other.address && label == other.label
    }

    override fun hashCode(): Int = Objects.hash(address, label)

    override fun toString(): String = "Email(address=$address, label=$label, id=$id)"
}
