/*
 * Builds a numeric question row with a unit label inside a container, and validates and serializes
 * its text. createView must run first, since it assigns the views that validate and the watchers
 * dereference with !!. Two text watchers are attached: one resets the error styling on every
 * change, the other notifies the listener after every change.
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
import app.data.model.Answer
import app.data.model.Question
import app.data.model.QuestionData
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.fragment.user.QuestionManager
import org.json.JSONArray
import org.json.JSONObject

class DigitQuestionView(
    private var context: Context?,
    private var rootFragment: Fragment?,
    private var container: LinearLayout?,
    private var question: QuestionData?,
    private var listener: QuestionManager.ActionListener?
) : Question {

    private var titleView: TextView? = null
    private var inputEditText: EditText? = null
    private var errorView: TextView? = null //エラーメッセージ表示用テキストビュー

    /**
     * Resets only colour and error visibility; this view has no hint state to update.
     */
    private fun setValidStyle(titleView: TextView, errorView: TextView) {
        // 項目名テキストの色を黒に
        titleView.setTextColor(context!!.resources.getColor(R.color.colorBlack, null))
        // エラーメッセージを非表示
        errorView.visibility = View.GONE
    }

    private fun setErrorStyle(titleView: TextView, errorView: TextView, message: String) {
        // 項目名テキストの色を赤に
        titleView.setTextColor(context!!.resources.getColor(R.color.colorEditTextErrorLine, null))
        // エラーメッセージを表示
        showErrorMessage(errorView, message, context!!.resources.getColor(R.color.colorEditTextErrorLine, null))

    }
    override fun getQuestionId(): Int {
        return question!!.id
    }

    /**
     * setText fires both watchers, so applying an answer also resets error styling and notifies
     * the listener.
     */
    override fun applyAnswer(answer: Answer) {
        inputEditText?.setText(answer.value as String)
    }

    /**
     * The text is stored as typed, not parsed as a number; sendJson gets it only when non-empty,
     * saveJson always.
     */
    override fun collectAnswer(sendJson: JSONObject, saveJson: JSONArray): Any {
        val qId = question?.id.toString()
        val answerText = inputEditText?.text.toString()
        if (answerText.isNotEmpty()) {
            sendJson.put(qId, answerText)
        }
        val answerObject = JSONObject()
        answerObject.put("question_id", qId.toInt())
        answerObject.put("value", answerText)
        saveJson.put(answerObject)
        return sendJson
    }

    /**
     * Only required == 1 is checked; blank or whitespace-only text then fails and shows the
     * required-input message.
     */
    override fun validate(): Boolean {
        // 必須チェック
        if (question?.required == 1) {
            if (inputEditText?.text.isNullOrEmpty() or inputEditText?.text.isNullOrBlank()) {
                setErrorStyle(titleView!!, errorView!!, context!!.getString(R.string.error_validation_require_input))
                return false
            }
            setValidStyle(titleView!!, errorView!!)
            return true
        }
        setValidStyle(titleView!!, errorView!!)
        return true
    }

    override fun createView() {
        // テキスト入力欄の動的表示
        val inflater = rootFragment!!.layoutInflater
        val layout = inflater.inflate(R.layout.user_question_digit, null)

        // View取得: 項目名
        titleView = layout.findViewById(R.id.title_textView) as TextView
        titleView?.text = question?.title
        // View取得: 必須表示
        val requiredView = layout.findViewById(R.id.required_imageView) as ImageView
        // Only 0 picks the first drawable; any other value, or a null question, picks the second.
        if (question?.required == 0) {
            requiredView.setImageResource(2131230902)
        } else {
            requiredView.setImageResource(2131230901)
        }
        // View取得
        inputEditText = layout.findViewById(R.id.digit_editText) as EditText
        // Cleared before any watcher is attached, so this clear triggers no callback.
        inputEditText!!.editableText.clear()

        // errorView is assigned later in createView, but this callback only fires on edits made
        // after createView returns.
        inputEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setValidStyle(titleView!!, errorView!!)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })


        inputEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Fires for every change, including deletions that leave the field empty.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    listener?.onAction()
                }
            }

        })

        // View取得: 単位
        val unitView = layout.findViewById(R.id.unit_textView) as TextView
        // A null unit leaves the label empty.
        unitView.text = question?.unit

        // View取得: エラーメッセージ表示用、非表示に初期化
        errorView = layout.findViewById(R.id.error_textView) as TextView
        errorView?.visibility = View.GONE

        // 作成したViewに必要事項を設定し、表示準備
        container!!.addView(layout, container!!.childCount)

    }

    /**
     * Also used by setErrorStyle with the error colour.
     */
    fun showErrorMessage(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }
}
