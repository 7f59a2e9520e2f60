package contacts

import java.util.Objects

/**
 * Equality and hashing ignore id, so a row read back from the provider equals the value that
 * was written.
 */
class Name(
    val first: String?,
    val middle: String?,
    val last: String?,
    val prefix: String?,
    val suffix: String?,
    val id: Metadata?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Name) return false
        return first == other.first && middle == other.middle && last == other.last && prefix == other.prefix && suffix == other.suffix
    }

    override fun hashCode(): Int = Objects.hash(first, middle, last, prefix, suffix)

    override fun toString(): String = "Name(first=$first, middle=$middle, last=$last, prefix=$prefix, suffix=$suffix, id=$id)"
}
