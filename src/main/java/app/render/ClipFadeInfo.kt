package app.render

/**
 * Fade settings of one clip; durations are in microseconds.
 */
internal data class ClipFadeInfo(
    val clipDurationUs: Long,
    val fadeInUs: Long,
    val fadeOutUs: Long,
    val curve: String,
    val dipColor: Int
)
