package entity

/**
 * ユーザーの回答について
 */
data class UserAnswerEntity(
    @get:JvmName("getUserId") val user_id: Int,
    @get:JvmName("getAppId") val app_id: Int,
    val answers: String?
)
