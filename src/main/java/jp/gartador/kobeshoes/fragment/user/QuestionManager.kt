/*
 * Builds a list of question views from a form and then treats them as one unit for validation,
 * answer collection and prefilling. createQuestionViews maps each question's type code to a view
 * class, creates its view under rootView and keeps it in creation order; isValid, fillJson and
 * applyAnswers then walk that list. setColors and setListener only affect views created after
 * them, because the values are handed to constructors and never pushed to existing views.
 */
package jp.gartador.kobeshoes.fragment.user

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.data.model.QuestionType
import app.data.model.AnswerSet
import app.data.model.QuestionForm
import app.data.model.Question
import org.json.JSONArray
import org.json.JSONObject
import questions.DateQuestionView
import questions.DigitQuestionView
import questions.FreeWordQuestionView
import questions.MultipleSelectQuestionView
import questions.SingleSelectQuestion

class QuestionManager(
    private val context: Context,
    private val rootFragment: Fragment,
    private val rootView: LinearLayout,
    private val form: QuestionForm?,
) {
    /**
     * Passed only to the single-select and multiple-select views.
     */
    data class CheckBoxColors(val unchecked: String, val checked: String, val check: String)
    interface ActionListener {
        fun onAction()
    }

    private val questionViews: MutableList<Question> = mutableListOf()
    private var colors: CheckBoxColors? = null
    private var listener: ActionListener? = null

    // Stays false when there are no question views
    fun isValid(): Boolean {
        var valid = false
        // Stops at the first view whose validate returns false, so later views are not validated;
        // for results true, false, true it returns false after two calls.
        questionViews.forEach { questionView ->
            valid = questionView.validate()
            if (!valid) {
                return false
            }
        }
        return valid
    }

    /**
     * Appends to questionViews without clearing it, so a second call adds a second set of views; a
     * null form or question list adds nothing.
     */
    fun createQuestionViews() {
        form?.questions?.forEach { question ->
            val questionView = when (question.type) {
                QuestionType.FREE_WORD.code -> {
                    FreeWordQuestionView(context, rootFragment, rootView, question, listener)
                }

                QuestionType.SINGLE_SELECT.code -> {
                    SingleSelectQuestion(context, rootFragment, rootView, question, listener, colors)
                }

                QuestionType.MULTIPLE_SELECT.code -> {
                    MultipleSelectQuestionView(context, rootFragment, rootView, question, listener, colors)
                }

                QuestionType.DATE.code -> {
                    DateQuestionView(context, rootFragment, rootView, question, listener)
                }

                QuestionType.DIGIT.code -> {
                    DigitQuestionView(context, rootFragment, rootView, question, listener)
                }

                else -> {
                    null
                }
            }
            if (questionView != null) {
                questionView.createView()
                questionViews.add(questionView)
            }
        }
    }

    fun fillJson(sendJson: JSONObject, saveJson: JSONArray) {
        // Every view writes into the same two JSON containers, in creation order.
        questionViews.forEach { questionView ->
            questionView.collectAnswer(sendJson, saveJson)
        }
    }

    fun setColors(colors: CheckBoxColors) {
        this.colors = colors
    }

    fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    /**
     * A null answerSet or answers list leaves the views untouched; every answer whose questionId
     * matches a view is applied in answer order, so duplicate ids reach that view more than once.
     */
    fun applyAnswers(answerSet: AnswerSet?) {
        questionViews.forEach { questionView ->
            answerSet?.answers?.forEach { answer ->
                if (questionView.getQuestionId() == answer.questionId) {
                    questionView.applyAnswer(answer)
                }
            }
        }
    }
}
