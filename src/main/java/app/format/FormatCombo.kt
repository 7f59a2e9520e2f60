/*
 * Describes a combination of a container code with optional video and audio MIME types, and checks
 * at construction that at least one of the two MIME types is present.
 */
package app.format

/**
 * A container format, video mime, and audio mime combination.
 */
data class FormatCombo constructor(
    val container: Int,
    val videoMime: String?,
    val audioMime: String?
) {
    /**
     * The check runs once when the object is built, and throws IllegalArgumentException with the
     * message only when both MIME types are null.
     */
    init {
        if (videoMime == null && audioMime == null) {
            throw IllegalArgumentException("FormatCombo must have at least one valid track. Both " +
                "videoMime and audioMime cannot be null.")
        }
    }
}
