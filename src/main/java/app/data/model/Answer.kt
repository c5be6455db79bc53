package app.data.model

/**
 * The value is untyped and may be null.
 */
data class Answer(
    val questionId: Int,
    val value: Any?
) {
    // Text form uses the wire field names.
    override fun toString(): String = "Answer(question_id=$questionId, value=$value)"
}
