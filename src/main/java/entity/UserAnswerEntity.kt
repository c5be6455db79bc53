package entity

/**
 * ユーザーの回答について
 */
data class UserAnswerEntity(
    val user_id: Int,
    val app_id: Int,
    val answers: String?
)
