package app.async.dispatch

/**
 * Maps the progress of one step into overall progress:
 * (offset + value) / steps, clamped to [0, 1].
 */
class ProgressMapper(
    val callback: ActionDispatcher,
    val range: kotlin.jvm.internal.t_2,
    val steps: Int,
    val kind: Int,
) : lf.l_2 {
    override fun invoke(p0: Any?): Any? {
        val value = p0 as Float
        when (kind) {
            0 -> {
                // For example, with range.x = 2, value = 0.5 and steps = 4, the result is (2 +
                // 0.5) / 4 = 0.625. Both kinds use the same formula.
                val normalized = (range.x + value) / steps
                callback.invoke(rf.e_2.b(normalized, 0.0f, 1.0f))
            }

            else -> {
                val normalized = (range.x + value) / steps
                callback.invoke(rf.e_2.b(normalized, 0.0f, 1.0f))
            }
        }
        return Unit
    }
}
