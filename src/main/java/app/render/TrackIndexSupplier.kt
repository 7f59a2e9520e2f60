/*
 * Reads the shared Ref track index at call time, so it reflects any value stored after
 * construction.
 */
package app.render

import kotlin.jvm.internal.Ref

/** Returns the current value of [trackIndex]. */
internal class TrackIndexSupplier(
    private val trackIndex: Ref.IntRef,
    private val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        // Every kind returns the same value, boxed as Int.
        return when (kind) {
            0 -> { trackIndex.element }
            1 -> { trackIndex.element }
            else -> { trackIndex.element }
        }
    }
}
