package app.data.model

import kotlinx.serialization.Serializable

/**
 * One profile question of the app's configuration: choices for the multiple-choice form,
 * options for the single-choice form, unit for the digit form; type is a QuestionType code.
 */
@Serializable
data class QuestionData(
    val id: Int,
    val type: Int = 0,
    val title: String? = null,
    val required: Int = 0,
    val unit: String? = null,
    val choices: List<String>? = null,
    val options: List<String>? = null
)
