package app.render

/**
 * One encoder configuration to try.
 */
internal data class EncoderAttempt(
    val label: String,
    val operatingRate: Int?,
    val priority: Int,
    val profile: Profile,
    val useSoftwareEncoder: Boolean
)
