/*
 * Holds one image layer's optional scale, position and size, together with its start and end
 * times, rotation, looping flag and animations.
 */
package app.render

import h6.a_2

internal data class ImageLayerConfig(
    val image: a_2?,
    val scaleX: Float?,
    val scaleY: Float?,
    val withCropping: Boolean,
    val startUs: Long,
    val endUs: Long,
    val x: Int?,
    val y: Int?,
    val width: Double?,
    val height: Double?,
    val rotation: Double,
    val loop: Boolean,
    val animations: List<*>
)
