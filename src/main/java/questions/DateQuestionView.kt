/*
 * Builds a date question row inside a container, lets the user pick a date from a spinner dialog,
 * and checks and serializes the answer. createView must run first, since it assigns titleView,
 * inputField and errorView, which the picker, validate and the style helpers dereference with !!.
 * A tap on the field leads through showDatePicker to onDateSet, which writes the text, resets
 * error styling and notifies the listener.
 */
package questions

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.data.model.Answer
import app.data.model.Question
import app.data.model.QuestionData
import io.sentry.android.core.SentryLogcatAdapter
import java.text.ParseException
import java.util.Locale
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.fragment.ui.components.EditTextStyles
import jp.gartador.kobeshoes.fragment.ui.components.InputTextField
import jp.gartador.kobeshoes.fragment.ui.components.LayoutParamsProvider
import jp.gartador.kobeshoes.fragment.user.QuestionManager
import org.json.JSONArray
import org.json.JSONObject

class DateQuestionView(
    private var context: Context?,
    private var rootFragment: Fragment?,
    private var container: LinearLayout?,
    private var question: QuestionData?,
    private var listener: QuestionManager.ActionListener?
) : Question {
    private val TAG = "DateView"
    private var titleView: TextView? = null
    private var inputField: InputTextField? = null
    private var errorView: TextView? = null //エラーメッセージ表示用テキストビュー


    /**
     * Whitespace-only text counts as filled here, because only null or empty text selects
     * markEmpty.
     */
    private fun updateHintState(editText: InputTextField) {
        if(editText.text.isNullOrEmpty()) {
            editText.markEmpty()
        }else{
            editText.markFilled()
        }
    }

    private fun showDatePicker(view: View?) {
        val calendar = Calendar.getInstance()
        var year = calendar.get(Calendar.YEAR)
        var month = calendar.get(Calendar.MONTH)
        var date = calendar.get(Calendar.DATE)

        // Assumes the clicked view is an EditText; in this file only inputField's click listener
        // calls this method.
        val birthText = view as EditText

        // With existing text the dialog opens on that date; with an empty field it opens on today.
        if(birthText.text.toString()!=""){
            val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
            try {
                // If parsing fails the calendar keeps today, so the reads below return today's
                // fields.
                calendar.time = simpleDateFormat.parse(birthText.text.toString())
            }catch (e: ParseException){
                SentryLogcatAdapter.e(TAG, "ParseException occurred:", e)
            }


            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the +1 is applied only
            // when onDateSet writes text.
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            date = calendar.get(Calendar.DATE)
        }
        //年、月、日を指定してカレンダーダイアログを表示
        val dialog = DatePickerDialog(
            context!!,
            AlertDialog.THEME_HOLO_LIGHT,
            null,
            year,
            month,
            date
        )

        //日付表示スピナーにする
        dialog.datePicker.calendarViewShown = false

        // The lambda parameters shadow the local year, month and date.
        dialog.setOnDateSetListener { view, year, month, dayOfMonth ->
            onDateSet(view, year, month, dayOfMonth)
        }
        dialog.show()

    }

    private fun onDateSet(view: DatePicker?, year:Int, month:Int,date:Int){
        // Adds 1 to the zero-based month and pads nothing, so month index 2 and day 5 become
        // year/3/5.
        inputField?.setText(String.format("%s/%s/%s", year, month + 1, date))
        // Needs createView to have run, because all three views are dereferenced with !!.
        setValidStyle(inputField!!,titleView!!, errorView!!)
        listener?.onAction()
    }
    private fun setValidStyle(editText: InputTextField,titleView: TextView, errorView: TextView) {
        //ヒント表示の変更
        updateHintState(editText)

        // 項目名テキストの色を黒に
        titleView.setTextColor(context!!.resources.getColor(R.color.colorBlack, null))
        // エラーメッセージを非表示
        errorView.visibility = View.GONE
    }

    /**
     * Unlike setValidStyle, this does not refresh the hint state and calls markInvalid on the
     * field instead.
     */
    private fun setErrorStyle(editText: InputTextField, titleView: TextView, errorView: TextView, message: String) {

        // 項目名テキストの色を赤に
        titleView.setTextColor(context!!.resources.getColor(R.color.colorEditTextErrorLine, null))
        // エラーメッセージを表示
        showErrorMessage(errorView, message, context!!.resources.getColor(R.color.colorEditTextErrorLine, null))

        editText.markInvalid()

    }


    override fun getQuestionId(): Int {
        return question!!.id
    }

    /**
     * Expects answer.value to be a String; any other type fails the cast. Only the text is set,
     * with no style or hint change.
     */
    override fun applyAnswer(answer: Answer) {
        inputField?.setText(answer.value as String)
    }

    /**
     * sendJson gets an entry only for non-empty text, keyed by the id as a string, while saveJson
     * always gets one. For id 7 and empty text, sendJson is unchanged and saveJson receives
     * question_id 7 with value "". The same sendJson object is returned.
     */
    override fun collectAnswer(sendJson: JSONObject, saveJson: JSONArray): Any {
        val qId = question?.id.toString()
        val answerText = inputField?.text.toString()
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
     * Only required == 1 triggers the check; any other value passes. isNullOrBlank also rejects
     * whitespace-only text, and every passing path resets the valid style.
     */
    override fun validate(): Boolean {
        // 必須チェック
        if (question?.required == 1) {
            if (inputField?.text.isNullOrEmpty() or inputField?.text.isNullOrBlank()) {
                setErrorStyle(inputField!!,titleView!!, errorView!!, context!!.getString(R.string.error_validation_require_input))
                return false
            }
            setValidStyle(inputField!!,titleView!!, errorView!!)
            return true
        }
        setValidStyle(inputField!!,titleView!!, errorView!!)
        return true
    }

    override fun createView() {
        // テキスト入力欄の動的表示
        val inflater = rootFragment!!.layoutInflater
        val layout = inflater.inflate(R.layout.user_question_date, null)

        // View取得: 項目名
        titleView = layout.findViewById(R.id.title_textView) as TextView
        titleView?.text = question?.title
        // View取得: 必須表示
        val requiredView = layout.findViewById(R.id.required_imageView) as ImageView
        // Only required == 0 selects the first drawable; every other value, and a null question,
        // selects the second.
        if (question?.required == 0) {
            requiredView.setImageResource(2131230902)
        } else {
            requiredView.setImageResource(2131230901)
        }
        // View取得し、カレンダー表示用のクリックリスナーを付加
        val linearLayout = layout.findViewById(R.id.date_linearLayout) as LinearLayout
        // The limit of 10 matches the ten characters of the YYYY/MM/DD hint.
        inputField = EditTextStyles.createFieldWithMaxLength(context!!, "YYYY/MM/DD", 10, true)
        inputField?.editableText?.clear()
        inputField?.hint = "YYYY/MM/DD"
        linearLayout.addView(inputField,
            LayoutParamsProvider.createParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0f, 0f, 0f, 0f
            ))

        // Each tap opens a new picker, seeded from the field's current text.
        inputField?.setOnClickListener { view ->
            showDatePicker(view)
        }

        // View取得: エラーメッセージ表示用、非表示に初期化
        errorView = layout.findViewById(R.id.error_textView) as TextView
        errorView?.visibility = View.GONE

        // 作成したViewに必要事項を設定し、表示準備
        container!!.addView(layout, container!!.childCount)
    }

    fun showErrorMessage(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }
}
