package app.data.model

import kotlinx.serialization.Serializable

/**
 * One user property column that registration asks for.
 */
@Serializable
data class RegisterRequirement(
    val name: String? = null,
    val required: Int = 0
)
