package app.data.model

/** The user's saved answers to the profile questions. */
class AnswerSet {
    /**
     * Null until set, which is not the same as an empty list.
     */
    var answers: List<Answer>? = null
}
