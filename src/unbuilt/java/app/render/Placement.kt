/*
 * Pairs a RenderItem to draw with a second RenderItem named clip, which may be null.
 */
package app.render

internal data class Placement(
    val draw: RenderItem,
    val clip: RenderItem?
)
