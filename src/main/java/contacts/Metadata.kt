package contacts

/** Identifies the data row that a property value was read from: [value] is the row's _id. */
class Metadata(val value: String) {
    override fun equals(other: Any?): Boolean = other is Metadata && value == other.value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = "Metadata(value=$value)"
}
