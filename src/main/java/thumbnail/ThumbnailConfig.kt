/*
 * Immutable data class holding settings for one thumbnail job: input path, extension, fit, output
 * format, size, quality and timestamps.
 */
package thumbnail

internal data class ThumbnailConfig(
    val id: String,
    val inputPath: String,
    val extension: String,
    val boxFit: String,
    val outputFormat: String,
    val jpegQuality: Int,
    val outputWidth: Int,
    val outputHeight: Int,
    val timestampsUs: ArrayList<Long>,
    val maxOutputFrames: Int?,
)
