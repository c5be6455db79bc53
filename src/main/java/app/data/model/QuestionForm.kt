package app.data.model

/** The profile questions of the app's configuration, in the order they are asked. */
class QuestionForm(val questions: List<QuestionData>)
