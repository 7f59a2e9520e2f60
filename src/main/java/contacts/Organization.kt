package contacts

import java.util.Objects

/**
 * Equality and hashing ignore id, so a row read back from the provider equals the value that
 * was written.
 */
class Organization(
    val company: String?,
    val title: String?,
    val department: String?,
    val id: Metadata?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Organization) return false
        return company == other.company && title == other.title && department == other.department
    }

    override fun hashCode(): Int = Objects.hash(company, title, department)

    override fun toString(): String = "Organization(company=$company, title=$title, department=$department, id=$id)"
}
