package labels

/**
 * A row's label as the Dart side names it: [type] is a label name such as "home" or "custom",
 * and [custom] the user's own text when the type is "custom".
 */
data class LabelInfo(
    val type: String,
    val custom: String?,
)
