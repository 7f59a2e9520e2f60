package app.render

/**
 * Every field is nullable, so a crop may give any subset of size and offset.
 */
internal data class CropConfig(
    val width: Int?,
    val height: Int?,
    val x: Int?,
    val y: Int?
)
