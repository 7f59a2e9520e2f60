package app.usecase

import j0.a_2
import app.usecase.e_2

/**
 * Result stating that [featureRequiring] needs the use cases named in [requiredUseCases].
 */
data class UseCaseMissing(
    val requiredUseCases: String,
    val featureRequiring: a_2,
) : e_2
