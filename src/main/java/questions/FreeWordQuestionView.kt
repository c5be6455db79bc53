/*
 * Renders one free-text question into a container and turns the typed text into answer JSON.
 * createView must run first: it inflates the layout, fills in the title and required mark, and
 * stores the title, input and error views. validate later reads the title and error views through
 * non-null assertions, and the two text watchers also rely on them. One watcher clears the error
 * display on each edit and the other calls the listener. collectAnswer puts the text into the send
 * object, keyed by question id, only when the text is non-empty, and always appends a save record.
 */
package questions

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.fragment.user.QuestionManager
import app.data.model.Answer
import app.data.model.Question
import app.data.model.QuestionData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes every collaborator as a nullable constructor value, and the members assert the ones they
 * need with !!.
 */
class FreeWordQuestionView(
    private var context: Context?,
    private var fragment: Fragment?,
    private var container: LinearLayout?,
    private var question: QuestionData?,
    private var listener: QuestionManager.ActionListener?
) : Question {

    /**
     * Stays null until createView runs, so applyAnswer has no effect on the screen before then.
     */
    private var editText: EditText? = null
    private var titleView: TextView? = null
    private var errorView: TextView? = null

    /**
     * Throws NullPointerException when no question was given.
     */
    override fun getQuestionId(): Int = question!!.id

    override fun applyAnswer(answer: Answer) {
        // Expects the stored value to be a String; any other type fails the cast.
        val answerTextStr = answer.value as String
        // setText fires both text watchers, so restoring an answer also clears the error display
        // and calls listener.onAction.
        editText?.setText(answerTextStr)
    }

    override fun collectAnswer(sendJson: JSONObject, saveJson: JSONArray): Any {
        // 問題IDを文字列キーとして使う
        val qid = question?.id.toString()

        val userInput = editText?.text.toString()

        // Empty input is left out of the send object, but the save record below still holds it,
        // e.g. "" gives no key in sendJson and {"question_id":7,"value":""} in saveJson.
        if (userInput.isNotEmpty()) {
            sendJson.put(qid, userInput)
        }

        // 保存用の回答（question_id は数値）
        val answer = JSONObject()
        // The id is turned back into a number, so question 7 is keyed "7" in sendJson but stored
        // as 7 here.
        answer.put("question_id", qid.toInt())
        answer.put("value", userInput)

        saveJson.put(answer)

        // Returns the same sendJson it was given, with this question's entry added.
        return sendJson
    }

    override fun validate(): Boolean {
        // 必須回答の場合
        if (question?.required == 1) {
            // isNullOrBlank also covers the empty case, so whitespace-only input such as "  "
            // counts as unanswered.
            if (editText?.text.isNullOrEmpty() or editText?.text.isNullOrBlank()) {
                // 未入力エラー
                showErrorState(
                    titleView!!,
                    errorView!!,
                    context!!.getString(R.string.error_validation_require_input)
                )
                return false
            } else {
                // エラーなし
                showValidState(titleView!!, errorView!!)
                return true
            }

        } else {
            // 必須回答でない場合
            showValidState(titleView!!, errorView!!)
            return true
        }
    }

    override fun createView() {
        val inflater = fragment!!.layoutInflater

        // 自由入力の問題を表示
        val questionView = inflater.inflate(R.layout.user_question_free_word, null)

        // 問題文を表示
        titleView = questionView.findViewById<View>(R.id.title_textView) as TextView
        titleView?.text = question?.title

        // 「必須」or「任意」マークを表示する
        val requiredImageView = questionView.findViewById<View>(R.id.required_imageView) as ImageView
        // Only 0 picks the first image; any other value, or a null question, picks the second.
        if(question?.required == 0) {
            // 「任意」マークを表示
            requiredImageView.setImageResource(2131230902)
        } else {
            // 「必須」マークを表示
            requiredImageView.setImageResource(2131230901)
        }

        // 回答入力テキストを表示
        val editTextView = questionView.findViewById<View>(R.id.free_word_editText) as EditText
        editText = editTextView

        // Clears the text before the watchers are attached, so this reset does not notify the
        // listener.
        editTextView.editableText.clear()

        // 値が変化した時、問題を正常状態の表示に戻す
        editText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // errorView is assigned further down in createView, and no text change happens
                // before that, so both views are set by the time this runs.
                showValidState(titleView!!, errorView!!)
            }
        })
        // 値が変化したかを管理
        editText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // 値が変化したことをリスナーへ通知
                if (editable != null) {
                    // Fires once per change, so typing "abc" calls onAction three times.
                    listener?.onAction()
                }
            }

            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // エラーテキスト加える
        val errorTextView = questionView.findViewById<View>(R.id.error_textView) as TextView
        errorView = errorTextView
        // Hidden until validate fails.
        errorTextView.visibility = View.GONE

        // Appends at the end of the container, so questions appear in the order their views are
        // created.
        container!!.addView(questionView, container!!.childCount)
    }

    fun setErrorMessage(
        textView: TextView,
        errorText: String,
        color: Int
    ) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }

    /* UI */

    // 問題のタイトルを正常状態の表示に変更
    private fun showValidState(titleTextView: TextView, errorTextView: TextView) {
        // Restores the title to the normal color and hides the message, which undoes
        // showErrorState.
        val blackColor = context!!.resources.getColor(R.color.colorBlack, null)
        titleTextView.setTextColor(blackColor)
        errorTextView.visibility = View.GONE
    }

    // 問題のタイトルをエラー状態の表示に変更
    private fun showErrorState(
        titleTextView: TextView,
        errorTextView: TextView,
        errorMessage: String
    ) {
        // Title and message share the same error color.
        titleTextView.setTextColor(context!!.resources.getColor(R.color.colorEditTextErrorLine, null))

        // 赤色カラーでエラーメッセージを表示
        setErrorMessage(errorTextView, errorMessage, context!!.resources.getColor(R.color.colorEditTextErrorLine, null))
    }
}
