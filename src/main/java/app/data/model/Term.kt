package app.data.model

import kotlinx.serialization.Serializable

/**
 * The terms of use of the app's configuration.
 */
@Serializable
data class Term(
    val id: Int? = null,
    val url: String? = null
)
