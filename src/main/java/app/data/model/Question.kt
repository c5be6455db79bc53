package app.data.model

import org.json.JSONArray
import org.json.JSONObject

/** One question's view of the profile questionnaire. */
interface Question {
    /** Adds the question's view to its container. */
    fun createView()
    /** Shows the question's error when its answer is missing or wrong; true when it is fine. */
    fun validate(): Boolean
    /** Adds the answer to the JSON sent to the server and to the list kept on the device. */
    fun collectAnswer(sendJson: JSONObject, saveJson: JSONArray): Any
    /** Shows a saved answer. */
    fun applyAnswer(answer: Answer)
    fun getQuestionId(): Int
}
