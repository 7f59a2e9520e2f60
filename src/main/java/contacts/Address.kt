package contacts

import labels.LabelInfo
import java.util.Objects

/**
 * Equality and hashing ignore id, so a row read back from the provider equals the value that
 * was written.
 */
class Address(
    val formatted: String?,
    val street: String?,
    val city: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val label: LabelInfo,
    val id: Metadata?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Address) return false
        return formatted == other.formatted && street == other.street && city == other.city &&
            region == other.region && postcode == other.postcode && country == other.country && label == other.label
    }

    override fun hashCode(): Int = Objects.hash(formatted, street, city, region, postcode, country, label)

    override fun toString(): String = "Address(formatted=$formatted, street=$street, city=$city, region=$region, postcode=$postcode, country=$country, label=$label, id=$id)"
}
