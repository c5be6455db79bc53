/*
 * Drives a birthday screen by launching each request on the IO dispatcher, setting state to
 * Loading, calling a repository and passing the XML reply to a pull-parser routine that ends in
 * SuccessWithData or Error with a fixed key. Any exception from the request or the parse becomes
 * an Error with a fixed message instead. The coupon parse also fills content and attention for the
 * getters. A successful update writes the new birthday into the shared RootActivityImpl.user_data,
 * which getBirthday and hasBirthday read.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.data.repository.LoginRepository
import jp.gartador.kobeshoes.omiseapp.data.repository.UserRepository
import java.io.IOException
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class BirthdayViewModel(
    private val rootActivity: RootActivityImpl
) : ViewModel() {

    private val loginRepository: LoginRepository = LoginRepository.getInstance()
    private val userRepository: UserRepository = UserRepository.instance

    /**
     * Starts as Idle and is written from the IO coroutine, which a MutableStateFlow allows; each
     * request moves it through Loading to one final value, and resetState puts it back to Idle.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    /**
     * Filled by parseBirthdayCoupon and cleared at the start of each parse, so values from
     * earlier responses are not kept.
     */
    private var content: String? = null
    fun getContent(): String? = content

    /**
     * Cleared at the start of each coupon parse like content, then set from the last attention tag
     * seen before the loop stops.
     */
    private var attention: String? = null
    fun getAttention(): String? = attention

    fun getBirthday(): String = RootActivityImpl.user_data.birthday

    /**
     * Both null and empty count as no birthday; getBirthday returns the raw value without this
     * check.
     */
    fun hasBirthday(): Boolean = !RootActivityImpl.user_data.birthday.isNullOrEmpty()

    fun resetState() { _state.value = UiState.Idle }

    /**
     * The work is bound to viewModelScope, so it is cancelled when the view model is cleared; the
     * caller returns at once and learns the result only through state.
     */
    private fun launchRequest(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    /**
     * Cleared at the start of each parse, so a "birthday" value from an earlier response cannot
     * pass the check after a later response that lacks it.
     */
    private var category: String? = null

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseBirthdayCoupon(xml: String) {
        category = null
        content = null
        attention = null
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xml))
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                // nextText returns the element's text and leaves the parser on its END_TAG, so the
                // next() below continues after the element; if a tag repeats, the last one wins,
                // and a tag with child elements makes nextText throw.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "category" -> category = parser.nextText()
                    "content" -> content = parser.nextText()
                    "attention" -> attention = parser.nextText()
                }
                XmlPullParser.END_TAG -> {
                    // Stop once the birthday resource has been read completely
                    if (parser.name == "resource" && category == "birthday") break
                }
            }
            event = parser.next()
        }
        // Only the final category decides the outcome, so a document without a birthday category
        // reaches END_DOCUMENT and gives Error even if content or attention were filled.
        if (category == "birthday") {
            _state.value = UiState.SuccessWithData("got_birthday_coupon")
        } else {
            _state.value = UiState.Error("not_found_birthday_coupon")
        }
    }

    /**
     * Reads only the text of the first result tag and stops there; the birthday is copied into the
     * shared user data only when that text is exactly OK, so a missing tag, other case or
     * surrounding whitespace all give Error.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseUpdateResponse(xml: String, birthday: String) {
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xml))
        var result: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> if (parser.name == "result") {
                    result = parser.nextText()
                    break
                }
            }
            event = parser.next()
        }
        if (result == "OK") {
            RootActivityImpl.user_data.birthday = birthday
            _state.value = UiState.SuccessWithData("succeeded_register_user_birthday")
        } else {
            _state.value = UiState.Error("failed_register_user_birthday")
        }
    }

    fun requestBirthdayCoupon(appId: String, userId: String) {
        launchRequest {
            _state.value = UiState.Loading
            // Exceptions from the network call and from the parser both land in this catch, which
            // replaces the parser's keys with a generic message.
            try {
                val response = loginRepository.requestLogin(rootActivity, appId, userId)
                parseBirthdayCoupon(response)
            } catch (e: Exception) {
                _state.value = UiState.Error("Request birthday coupon error!")
            }
        }
    }

    fun updateUserBirthday(appId: String, userId: String, birthday: String) {
        launchRequest {
            _state.value = UiState.Loading
            try {
                // The birthday is appended as given, so 19900101 gives ?USER_BIRTHDAY=19900101,
                // and the same string is what parseUpdateResponse stores on OK.
                val params = "?USER_BIRTHDAY=$birthday"
                val response = userRepository.postPathRequest(rootActivity, appId, userId, params)
                parseUpdateResponse(response, birthday)
            } catch (e: Exception) {
                _state.value = UiState.Error("Request user update error!")
            }
        }
    }

    /**
     * Ignores modelClass and always builds a BirthdayViewModel, so the unchecked cast only holds
     * where that type is requested.
     */
    class BirthdayViewModelFactory(
        private val rootActivity: RootActivityImpl
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return BirthdayViewModel(rootActivity) as T
        }
    }
}
