/*
 * Holds the birthday coupon setting decoded with kotlinx.serialization. The enabled flag arrives
 * as an Int, not a Boolean, and the timestamps stay unparsed strings. Nullable fields here have no
 * defaults, so their keys must still appear, though their values may be null.
 */
package app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This fixed serial name stays the same if the class is renamed or moved.
 */
@Serializable
@SerialName("jp.gartador.kobeshoes.omiseapp.data.model.app.BirthdayCouponSetting")
data class BirthdayCouponSetting(
    val id: Int,
    @SerialName("app_id")
    val appId: Int,
    @SerialName("is_enabled")
    val isEnabled: Int,
    @SerialName("coupon_image_file_id")
    val couponImageFileId: Int?,
    @SerialName("created_at")
    val createdAt: String?,
    @SerialName("updated_at")
    val updatedAt: String?
) {
    // Text form uses the wire field names.
    override fun toString(): String =
        "BirthdayCouponSetting(id=$id, app_id=$appId, is_enabled=$isEnabled, coupon_image_file_id=$couponImageFileId" +
            ", created_at=$createdAt, updated_at=$updatedAt)"

    /**
     * Generated serializer() is attached to this companion.
     */
    companion object
}
