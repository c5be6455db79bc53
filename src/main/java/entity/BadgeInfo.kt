package entity

/**
 * A row of the MessageShow table: an in-app message that was shown, with the user's message id.
 */
data class BadgeInfo(
    val messageId: Int,
    val userMessageId: Int
)
