package app.model.user

/** The login's answer: reason 100 logged in, 110 needs the activation code, 120 a one-time token. */
data class AuthResult(
    val authentication: Int,
    val reason: Int,
    val userId: String,
    val accessToken: String,
    val onetimeToken: String
)
