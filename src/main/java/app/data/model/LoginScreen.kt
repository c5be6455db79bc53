/*
 * Holds the login screen styling decoded with kotlinx.serialization: colours kept as raw strings,
 * an optional logo image file id, and timestamps. No property has a default, so every key must
 * appear in the input. A nullable property only allows an explicit null value.
 */
package app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This fixed serial name stays the same if the class is renamed or moved.
 */
@Serializable
@SerialName("jp.gartador.kobeshoes.omiseapp.data.model.app.LoginScreen")
data class LoginScreen(
    @SerialName("app_id")
    val appId: Int,
    @SerialName("button_color")
    val buttonColor: String,
    @SerialName("created_at")
    val createdAt: String?,
    val id: Int,
    @SerialName("logo_image_file_id")
    val logoImageFileId: Int?,
    @SerialName("text_color")
    val textColor: String,
    @SerialName("updated_at")
    val updatedAt: String?
) {
    // Text form uses the wire field names.
    override fun toString(): String =
        "LoginScreen(app_id=$appId, button_color=$buttonColor, created_at=$createdAt, id=$id" +
            ", logo_image_file_id=$logoImageFileId, text_color=$textColor, updated_at=$updatedAt)"

    /**
     * Generated serializer() is attached to this companion.
     */
    companion object
}
