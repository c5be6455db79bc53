package app.data.model

/** The kinds of profile question, by the "type" code the app's configuration gives them. */
enum class QuestionType(val code: Int) {
    /**
     * Codes start at 1, so QuestionData's default type 0 matches no kind.
     */
    FREE_WORD(1), SINGLE_SELECT(2), MULTIPLE_SELECT(3), DATE(4), DIGIT(5)
}
