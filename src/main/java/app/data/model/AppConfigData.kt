/*
 * Models the app configuration payload decoded with kotlinx.serialization: login screen styling,
 * questions, term, user property columns and the birthday coupon setting. Keys may be omitted only
 * for the nullable fields that default to null. `questions` and `user_property_columns` must
 * always be present.
 */
package app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This fixed serial name stays the same if the class is renamed or moved to another package.
 */
@Serializable
@SerialName("jp.gartador.kobeshoes.omiseapp.data.model.app.AppConfigData")
data class AppConfigData(
    @SerialName("login_screen")
    val loginScreen: LoginScreen? = null,
    val questions: List<QuestionData>,
    val term: Term? = null,
    @SerialName("user_property_columns")
    val userPropertyColumns: List<RegisterRequirement>,
    @SerialName("birthday_coupon_setting")
    val birthdayCouponSetting: BirthdayCouponSetting? = null
) {
    // Text form uses the wire field names.
    override fun toString(): String =
        "AppConfigData(login_screen=$loginScreen, questions=$questions, term=$term, user_property_columns=$userPropertyColumns" +
            ", birthday_coupon_setting=$birthdayCouponSetting)"

    /**
     * The serialization plugin places the generated serializer() on this companion.
     */
    companion object
}
