package app.model.user

import kotlinx.serialization.Serializable

/** The sign-up's answer: the new user's id and access token. */
@Serializable
data class UserAnswerData(val id: String, val token: String)
