/*
 * Renders a multiple-choice question as a column of check cells and turns the checked labels into
 * answer JSON. createView inflates the layout, sets the title and required mark, and calls
 * addCheckBoxes to build one CheckBoxTextCell per choice. These cells are collected in checkBoxes,
 * which applyAnswer, collectAnswer and validate then walk. Answers are matched by label text, not
 * by index, both when restoring and when collecting. A click toggles a cell, clears the error
 * display and notifies the listener. validate and the click handler read titleView and errorView
 * through non-null assertions, so createView must run first.
 */
package questions

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.fragment.ui.cells.CheckBoxTextCell
import jp.gartador.kobeshoes.fragment.user.QuestionManager
import app.data.model.Answer
import app.data.model.Question
import app.data.model.QuestionData
import org.json.JSONArray
import org.json.JSONObject
import app.storage.DisplayUnits

/**
 * optionSource supplies the three colors given to every cell and must be non-null once there are
 * choices.
 */
class MultipleSelectQuestionView(
    private var context: Context?,
    private var fragment: Fragment?,
    private var container: LinearLayout?,
    private var question: QuestionData?,
    private var listener: QuestionManager.ActionListener?,
    private var optionSource: QuestionManager.CheckBoxColors?
) : Question {

    private var titleView: TextView? = null
    private var errorView: TextView? = null
    /**
     * Holds the cells in the same order as the choices; only addCheckBoxes adds to it.
     */
    private val checkBoxes = ArrayList<CheckBoxTextCell>()

    // 選択項目を表示する
    private fun addCheckBoxes(checkBoxContainer: LinearLayout) {
        // With null choices nothing is built, and checkBoxes stays empty.
        val choices = question?.choices
        // 選択肢がある時のみ
        if(choices != null) {
            var listSize = choices.size

            for(idx in 0 until listSize){
                // チェックボックス付き選択肢
                val checkbox = CheckBoxTextCell(context!!)

                // チェックボックス、チェックボックスのボーダー色を設定
                checkbox.setColors(optionSource!!.unchecked, optionSource!!.checked, optionSource!!.check)

                // チェックボックスのラベルテキストを変更
                checkbox.setText(choices[idx])

                // チェックボックスの行間を変更
                var checkBoxLineHeight = 0f
                // Android P 以上の場合は専用のLineHeight用の値を取得
                if (Build.VERSION.SDK_INT >= 28) {
                    // Android P 以上の場合
                    checkBoxLineHeight =
                        context!!.resources.getDimension(R.dimen.fragment_user_account_textview_line_height_v28)

                } else {
                    checkBoxLineHeight =
                        context!!.resources.getDimension(R.dimen.fragment_user_account_textview_line_height)
                }
                checkbox.setTextLineHeight(checkBoxLineHeight)

                // ラベルのテキストを複数行に対応
                checkbox.setMultiline(true)

                // Toggles by negating the cell's current state, then resets the error display and
                // notifies the listener.
                checkbox.setOnClickListener { view ->
                    // チェックボックスの選択状態を変更
                    val isChecked = !(view as CheckBoxTextCell).isChecked()
                    checkbox.setChecked(isChecked, true)

                    // 正常状態に変更
                    showValidState(titleView!!, errorView!!)

                    // 値が変更されたことを通知
                    listener?.onAction()
                }

                // チェックボックスを容器のレイアウトへ追加
                checkBoxContainer.addView(checkbox)

                // 最後の項目以外は、次の項目との間に隙間を作る
                if(idx != (choices.size - 1)) {
                    // ダミー要素（隙間）
                    val space = Space(context)

                    // 隙間を作る
                    val spaceHeight = DisplayUnits.dp.toPx(15f)
                    // A zero-width Space of 15 dp, converted to pixels, is added as the vertical
                    // gap.
                    checkBoxContainer.addView(
                        space,
                        LinearLayout.LayoutParams(
                            0,
                            spaceHeight
                        )
                    )
                }

                // The list index matches the choice index, but container children do not, because
                // spacers sit between them.
                checkBoxes.add(checkbox)
            }
        }
    }

    override fun getQuestionId(): Int = question!!.id

    /**
     * The unchecked cast is for reading answer.value as an array of label strings.
     */
    @Suppress("UNCHECKED_CAST")
    override fun applyAnswer(answer: Answer) {
        // 選択を解除し、回答済みの項目のみ選択する
        for(checkbox in checkBoxes) {
            // Every cell is first unchecked and then rechecked if its label equals any stored
            // string, e.g. answer ["A","C"] over choices A, B, C checks A and C only.
            checkbox.setChecked(false, false)

            val answerList = answer.value as Array<String>
            for(answerText in answerList) {
                if(answerText == checkbox.getText().text ) {
                    checkbox.setChecked(true, false)
                }
            }
        }
    }

    override fun collectAnswer(sendJson: JSONObject, saveJson: JSONArray): Any {
        val qid = question?.id.toString()

        // Keeps display order, so checking C then A still yields ["A","C"] if A is listed first.
        val selectedTexts = checkBoxes
            .filter { it.isChecked() }
            .map { it.getText().text.toString() }

        val answer = org.json.JSONObject()
        answer.put("question_id", qid.toInt())

        // With nothing checked, sendJson gets no key for this question, while the save record
        // still holds an empty array.
        if (selectedTexts.isNotEmpty()) {
            // The same JSONArray instance goes into both sendJson and the save record.
            val arr = org.json.JSONArray(selectedTexts)
            sendJson.put(qid, arr)
            answer.put("value", arr)
        } else {
            answer.put("value", org.json.JSONArray())
        }

        saveJson.put(answer)

        // Returns the same sendJson it was given, with this question's entry added.
        return sendJson
    }

    override fun validate(): Boolean {
        // 必須回答の場合
        if(question?.required == 1) {
            // どれかが選択されているかチェック
            for(checkbox in checkBoxes) {
                val isChecked = checkbox.isChecked()
                if(isChecked) {
                    // いずれか選択済みの場合
                    // 正常状態に変更
                    showValidState(titleView!!, errorView!!)
                    return true
                }
            }

            // 未選択エラー
            showErrorState(
                titleView!!,
                errorView!!,
                context!!.getString(R.string.error_validation_require_select)
            )
            return false

        } else {
            // 正常状態に変更
            showValidState(titleView!!, errorView!!)
            return true
        }
    }

    override fun createView() {
        val inflater = fragment!!.layoutInflater

        // 複数選択の問題を表示
        val questionView = inflater.inflate(R.layout.user_question_multiple_select, null)

        // 問題文を表示
        titleView = questionView.findViewById<View>(R.id.title_textView) as TextView
        titleView?.text = question?.title

        // 「必須」or「任意」マークを表示
        val requiredImageView = questionView.findViewById<View>(R.id.required_imageView) as ImageView
        // Only 0 picks the first image; any other value, or a null question, picks the second.
        if(question?.required == 0) {
            // 「任意」マークを表示
            requiredImageView.setImageResource(2131230902)
        } else {
            // 「必須」マークを表示
            requiredImageView.setImageResource(2131230901)
        }

        if(question?.choices != null) {
            // 選択肢がある時のみ

            // 選択項目を表示
            val checkBoxContainer = questionView.findViewById<View>(R.id.checkbox_linearLayout) as LinearLayout
            addCheckBoxes(checkBoxContainer)
        }

        // エラーテキスト加える
        val errorTextView = questionView.findViewById<View>(R.id.error_textView) as TextView
        errorView = errorTextView
        // Hidden until validate fails.
        errorTextView.visibility = View.GONE

        // Appends at the end of the container, keeping questions in creation order.
        container!!.addView(questionView, container!!.childCount)
    }

    /**
     * Shows the message view, then sets its text and color.
     */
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
    private fun showValidState(titleTextView: TextView, errorMessageObject: TextView) {
        // Restores the title to the normal color and hides the message; this is the reverse of
        // showErrorState.
        val blackColor = context!!.resources.getColor(R.color.colorBlack, null)
        titleTextView.setTextColor(blackColor)
        errorMessageObject.visibility = View.GONE
    }

    // 問題のタイトルをエラー状態の表示に変更
    private fun showErrorState(
        titleTextView: TextView,
        errorMessageObject: TextView,
        errorMessage: String
    ) {
        // Title and message share the same error color.
        titleTextView.setTextColor(context!!.resources.getColor(R.color.colorEditTextErrorLine, null))

        // 赤色カラーでエラーメッセージを表示
        setErrorMessage(errorMessageObject, errorMessage, context!!.resources.getColor(R.color.colorEditTextErrorLine, null))
    }
}
