/*
 * Builds and runs one single-choice survey question inside a caller-supplied LinearLayout.
 * createView must be called first. It inflates the layout, fills in the title and required icon,
 * and builds one radio cell per option; the other methods dereference those views with !!. Every
 * cell click goes through onCellClicked, which updates selectedIndex, redraws all cells, clears
 * the error and notifies the listener. applyAnswer restores a selection by text, collectAnswer
 * writes the chosen text into two JSON structures, and validate enforces required == 1.
 */
package questions

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.kobeshoes.fragment.user.QuestionManager.CheckBoxColors as OptionSource
import jp.gartador.kobeshoes.fragment.user.QuestionManager.ActionListener as SelectionListener
import org.json.JSONArray
import org.json.JSONObject
import app.data.model.Answer
import app.data.model.Question
import app.data.model.QuestionData
import app.storage.DisplayUnits

/**
 * 質問:「一者択一形式」に対応
 * コンテナ要素:
 *   タイトル: タイトルTextView
 *     必須ステータス ImageView（必須か必須でないかを表示）
 *   選択項目: ユーザーが一択でラジオボタン選択
 *     LinearLayout（RadioButtonTextCell）
 *   エラーメッセージ: 初期状態では表示されない
 *     親要素はLinearLayoutを想定
 */
class SingleSelectQuestion(private var context: Context?, private var rootFragment: Fragment?, private var container: LinearLayout?, private var question: QuestionData?, private var selectionListener : SelectionListener?, private var optionSource:OptionSource?) : Question {

    /**
     * Assigned in createView; stays null until then.
     */
    private var titleTextView: TextView? = null
    private var errorTextView: TextView? = null
    /**
     * Cells are appended in option order, so a cell's list position equals its index;
     * refreshCellStates relies on this.
     */
    private val radioButtonViews = arrayListOf<RadioButtonTextCell>()
    /**
     * -1 means nothing is chosen; validate and collectAnswer both test for it.
     */
    private var selectedIndex = -1

    // 選択肢ごとにラジオボタンセルを生成してコンテナに追加する
    private fun addOptionCells(optionContainer: LinearLayout) {
        // When options is null, no cells are built.
        question?.options?.forEachIndexed {idx, option ->
            // チェックされたときにカスタム描画を指定
            val radioButtonItem = RadioButtonTextCell(context!!)
            // optionSource must be non-null here, or the !! throws.
            radioButtonItem.setColors(optionSource!!.unchecked, optionSource!!.checked)

            // 対応する値を指定（選択された情報を収集するときに参照する）
            radioButtonItem.index = idx

            // 選択肢項目のテキスト設定
            radioButtonItem.setText(option)

            // 高さ設定
            var textHeight = 0f
            // On API 28 and above a separate line-height dimension is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                textHeight = context!!.resources.getDimension(R.dimen.fragment_user_account_textview_line_height_v28)
            } else {
                textHeight = context!!.resources.getDimension(R.dimen.fragment_user_account_textview_line_height)
            }

            // 改行を許可
            radioButtonItem.setTextLineHeight(textHeight)
            radioButtonItem.setMultiline(true)

            // 選択肢はすべてクリックリスナーが必要。onCellClickedに集約しているために同じリスナーを渡す
            radioButtonItem.setOnClickListener { cell ->  onCellClicked(cell) }

            // コンテナに追加
            optionContainer.addView(radioButtonItem)

            // 選択肢項目の下にスペーサーを追加（最終アイテムを除き追加する）
            if (idx != question!!.options!!.size - 1) {
                val spacer = Space(context)
                // Zero width and 15 dp tall. With three options, two spacers go between them and
                // none follow the last.
                val n = LinearLayout.LayoutParams(0, DisplayUnits.dp.toPx(15f))
                optionContainer.addView(spacer, n)
            }

            // Added only after the view is attached, so the list stays aligned with idx.
            radioButtonViews.add(radioButtonItem)
        }
    }

    private fun onCellClicked(v: View?) {
        // The cast assumes this listener is attached only to RadioButtonTextCell instances.
        val cellModel = v as RadioButtonTextCell
        // Tapping the already-checked cell does nothing, so the listener is not called again.
        if (cellModel.isChecked) {
            return
        }
        // ビジネスロジックの処理
        // セルを選択された状態に変更する、すでにラジオ選択セルが選択されていた場合は選択を解除
        selectedIndex = cellModel.index
        // Refreshing every cell unchecks the previously chosen one, which gives radio behaviour.
        refreshCellStates()

        // エラーステータスのクリア
        clearErrorState(titleTextView!!, errorTextView!!)

        // Fires only after the selection and error state are updated, so the listener sees the new
        // state.
        selectionListener?.onAction()
    }

    private fun clearErrorState(titleTextView: TextView, errorTextView: TextView) {
        titleTextView.setTextColor(context!!.resources.getColor(R.color.colorBlack, null))
        errorTextView.visibility = View.GONE
    }

    private fun showErrorState(titleTextView: TextView, errorTextView: TextView, string: String) {
        titleTextView.setTextColor(context!!.resources.getColor(R.color.colorEditTextErrorLine, null))
        displayError(errorTextView, string, context!!.resources.getColor(R.color.colorEditTextErrorLine, null))
    }

    private fun refreshCellStates() {
        radioButtonViews.forEachIndexed {index, cell ->
            if (selectedIndex == index) {
                cell.setChecked(true, true)
            } else {
                cell.setChecked(false, true)
            }
        }
    }
    /**
     * Appends the question view after the container's existing children, so questions appear in
     * call order.
     */
    override fun createView() {
        val inflater = rootFragment!!.layoutInflater
        // 質問のレイアウトを生成
        val view = inflater.inflate(R.layout.user_question_single_select, null)

        // 質問：タイトル
        titleTextView = view.findViewById<View>(R.id.title_textView) as TextView
        titleTextView?.text = question?.title

        // 質問：必須ステータス
        val requiredIcon = view.findViewById<View>(R.id.required_imageView) as ImageView
        // Any value other than 0 shows the required icon, but validate enforces selection only
        // when required is 1.
        if (question?.required == 0) {
            // 必須でない
            requiredIcon.setImageResource(R.drawable.ico_check_not_required)
        } else {
            // 必須
            requiredIcon.setImageResource(R.drawable.ico_check_required)
        }

        // 選択肢がある場合
        if (question?.options != null) {
            val optionContainer = view.findViewById<View>(R.id.radio_button_linearLayout) as LinearLayout
            addOptionCells(optionContainer)
        }

        // 質問：エラー
        errorTextView = view.findViewById<View>(R.id.error_textView) as TextView
        // 初期状態では必ず非表示
        errorTextView?.visibility = View.GONE

        // レイアウト追加
        container!!.addView(view, container!!.childCount)
    }

    /**
     * Matches by displayed text. answer.value must be a String or the cast throws. If no cell
     * matches, every cell is unchecked but selectedIndex keeps its old value. If several cells
     * share the text, all are checked and the last one's index is kept.
     */
    override fun applyAnswer(answer: Answer) {
        // 次の質問に遷移後、戻る/進むボタン等により選択状態をリストア
        // 選択された値が含まれているかもしれないのでanswerから戻す
        for (ix in radioButtonViews.indices) {
            // 再描画
            val cell = radioButtonViews[ix]
            if (answer.value as String == cell.getText().getText()) {
                this.selectedIndex = cell.index
                cell.setChecked(true, true)
            } else {
                cell.setChecked(false, true)
            }
        }
    }

    override fun getQuestionId(): Int {
        return question!!.id
    }

    override fun collectAnswer(sendJson: JSONObject, saveJson: JSONArray): Any {
        val question_id = question?.id.toString()
        var ansStr: CharSequence = ""
        // With selectedIndex at -1 no cell matches and ansStr stays empty.
        for (ix in radioButtonViews.indices) {
            val cell = radioButtonViews[ix]
            if (this.selectedIndex == cell.index) {
                ansStr = cell.getText().getText().toString()
            }
        }

        val answerObj = JSONObject()
        answerObj.put("question_id", question_id.toInt())
        // With no selection, sendJson gets no entry, while saveJson still gets {"question_id": id,
        // "value": ""}.
        if (ansStr.length > 0) { // 選択されていた場合
            sendJson.put(question_id, ansStr)
            answerObj.put("value", ansStr)
        } else {
            answerObj.put("value", "")
        }

        // 保存用の回答一覧に追加
        saveJson.put(answerObj)
        // Returns the same sendJson object passed in, now mutated.
        return sendJson
    }

    /**
     * Only required == 1 can fail. Both branches also reset any earlier error display, so calling
     * this again after a selection clears the message.
     */
    override fun validate(): Boolean {
        // 質問が必須の場合、未選択では先へは進めない
        if (question?.required == 1) {
            if (this.selectedIndex == -1) {
                showErrorState(titleTextView!!, errorTextView!!, context!!.getString(R.string.error_validation_require_select))
                return false
            }
            // 正しいステータスの場合、エラーなし
            else {
                clearErrorState(titleTextView!!, errorTextView!!)
                return true
            }
        }
        // 必須でない時
        else {
            clearErrorState(titleTextView!!, errorTextView!!)
            return true
        }
    }

    /**
     * Shows the message in the given colour; showErrorState also recolours the title to match.
     */
    fun displayError(textView: TextView, errorText: String, @ColorInt color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }

}
