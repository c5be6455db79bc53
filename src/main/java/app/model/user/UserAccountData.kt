package app.model.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user's profile (api/user/profile): what the sign-up asked for. */
@Serializable
data class UserAccountData(
    val email: String? = null,
    val gender: String? = null,
    @SerialName("zip_code")
    val zipCode: String? = null,
    val birthday: String? = null
)
