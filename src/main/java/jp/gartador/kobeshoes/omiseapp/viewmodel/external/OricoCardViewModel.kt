/*
 * Learns whether the user is logged in to the card service, which card is their default, and which
 * card design to show, and reports each outcome through a StateFlow of UiState tagged
 * "requestLoginState" or "requestServiceState". checkLoginState chains three service calls:
 * design, then customer, then card list. Each parse step fills a private field, and any failed
 * step ends in a Logout error state. Parsing a design also writes the template, logo URL and text
 * color into AppPreferences under rootActivity.appId. requestCardImage and getContainerAppKey read
 * these back later, so they show the last design that was parsed. All requests run in
 * viewModelScope on Dispatchers.IO.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel.external

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.method.BitmapScaler
import jp.gartador.kobeshoes.fragment.orico.CardColor
import jp.gartador.kobeshoes.fragment.orico.CardDesign
import jp.gartador.kobeshoes.fragment.orico.CardLoginState
import jp.gartador.kobeshoes.fragment.orico.CustomerInfo
import jp.gartador.kobeshoes.fragment.orico.DefaultCard
import jp.gartador.kobeshoes.fragment.orico.LoginStatus
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import service.OricoCardService
import app.storage.AppPreferences
import app.storage.EncryptedPrefs
import app.storage.ResourceUtil

/**
 * OricoCard連携 ViewModel
 *
 * OricoCard関連のAPI呼び出し・状態管理を担当する。
 * StateFlow で状態を通知する。
 */
class OricoCardViewModel(private val rootActivity: RootActivityImpl) :
    ViewModel() {

    // OricoCard関連データ
    private var customerInfo: CustomerInfo? = null
    /**
     * Raw "data" array from the latest parseCardList call; nothing outside that method reads it.
     */
    private var cardList: JSONArray? = null
    /**
     * Replaced with a fresh DefaultCard on every list parse that finds "data". Its fields stay at
     * their initial values when the list is empty, or when several cards exist and none has
     * isDefault equal to 1.
     */
    var defaultCard: DefaultCard? = null
        private set
    /**
     * Set only by parseCardDesign; checkLoginState dereferences it with !! after that parse has
     * returned true.
     */
    var cardDesign: CardDesign? = null
        private set

    // 状態管理
    private val cardService = OricoCardService.instance
    /**
     * Starts Idle; each public request sets Loading first and then exactly one tagged success or
     * error value.
     */
    private val _stateFlow = MutableStateFlow<UiState>(UiState.Idle)
    val stateFlowReadOnly: StateFlow<UiState> = _stateFlow


    /**
     * Stays false until parseCustomerInfo has stored a CustomerInfo.
     */
    val isCustomerRegistered: Boolean
        get() = customerInfo?.isRegistered ?: false

    /**
     * 顧客情報解析
     */
    private fun parseCustomerInfo(response: String): Boolean {
        try {
            // Malformed JSON throws and returns false. An empty object {} also returns false but
            // keeps any earlier customerInfo.
            val jsonObject = JSONObject(response)
            if (jsonObject.length() == 0) {
                return false
            }
            customerInfo = CustomerInfo()
            customerInfo?.apply {
                // JSONObject.isNull is true for both a missing key and an explicit null, so either
                // one gives the default 0, "" or false.
                id = if (!jsonObject.isNull("id")) jsonObject.getInt("id") else 0
                customerCode = if (!jsonObject.isNull("customerCode")) jsonObject.getString("customerCode") else ""
                email = if (!jsonObject.isNull("email")) jsonObject.getString("email") else ""
                mobilePhone = if (!jsonObject.isNull("mobilePhone")) jsonObject.getString("mobilePhone") else ""
                hasPasscode = if (!jsonObject.isNull("hasPasscode")) jsonObject.getBoolean("hasPasscode") else false
                affiliateId = if (!jsonObject.isNull("affiliateId")) jsonObject.getString("affiliateId") else ""
                hasTopicUnread = if (!jsonObject.isNull("hasTopicUnread")) jsonObject.getBoolean("hasTopicUnread") else false
                receiveSms = if (!jsonObject.isNull("receiveSms")) jsonObject.getString("receiveSms") else ""
                passwordExpiredAt = if (!jsonObject.isNull("passwordExpiredAt")) jsonObject.getString("passwordExpiredAt") else ""
            }
            return true
        } catch (e: JSONException) {
            e.toString()
            return false
        }
    }

    /**
     * カードデザイン解析
     */
    private fun parseCardDesign(response: String): Boolean {
        try {
            val jsonObject = JSONObject(response)
            // A response without "data" is a failed design. A "data" value that is not an object
            // throws from getJSONObject and also ends as false.
            if (!jsonObject.has("data")) {
                return false
            }
            val data = jsonObject.getJSONObject("data")
            cardDesign = CardDesign()
            cardDesign?.apply {
                cardTemplate = if (!data.isNull("cardTemplate")) data.getString("cardTemplate") else null
                logo = if (!data.isNull("logo")) data.getString("logo") else null
                // The background is saved before cardCustomStyle is read, so a malformed custom
                // style still leaves the new template stored even though the method returns false.
                applyCardBackground(cardTemplate, logo)

                if (!data.isNull("cardCustomStyle")) {
                    cardCustomStyle = data.getString("cardCustomStyle")
                    // cardCustomStyle is itself a JSON string and is parsed a second time. When it
                    // has no textColor, the previously saved color is kept.
                    val customStyleJsonObject = cardCustomStyle?.let { JSONObject(it) }
                    if (customStyleJsonObject != null) {
                        if (!customStyleJsonObject.isNull("textColor")) {
                            applyTextColor(customStyleJsonObject.getString("textColor"))
                        }
                    }
                }
            }
            return true
        } catch (e: JSONException) {
            e.toString()
            return false
        }
    }

    /**
     * カード画像読み込み
     */
    private fun loadCardImage(
        imageUrl: String,
        completedCallback: ((Boolean, Bitmap?)->Unit)
    ) {
        // Runs the download on the IO dispatcher. A reported failure or an exception thrown here
        // reaches the caller as (false, null); success passes the bitmap through.
        launchInScope {
            try {
                cardService.downloadImage(rootActivity, imageUrl) { success, cardImage ->
                    if (success) {
                        completedCallback(true, cardImage)
                    } else {
                        completedCallback(false, null)
                    }
                }
            } catch (e: java.lang.Exception) {
                e.toString()
                completedCallback(false, null)
            }
        }
    }

    /**
     * テキスト色適用
     */
    private fun applyTextColor(textColor: String?) {
        textColor?.let {
            AppPreferences.getInstance(rootActivity).setCardTextColor(rootActivity.appId, it)
        }
    }

    /**
     * カード背景適用
     */
    private fun applyCardBackground(cardTemplate: String?, logoUrl: String?) {
        // For example, template null and logo null saves "card-black". Template null with a logo
        // saves "card-original" plus the logo URL. Any non-null template is saved as given, and
        // the logo setting is left untouched.
        if (cardTemplate == null && logoUrl == null) {
            AppPreferences.getInstance(rootActivity).setCardTemplate(rootActivity.appId, "card-black")
        } else if (cardTemplate == null) {
            AppPreferences.getInstance(rootActivity).setCardTemplate(
                rootActivity.appId,
                "card-original"
            )
            AppPreferences.getInstance(rootActivity).setCardLogo(
                rootActivity.appId, logoUrl
            )
        } else {
            AppPreferences.getInstance(rootActivity).setCardTemplate(rootActivity.appId, cardTemplate)
        }
    }

    /**
     * コルーチンのヘルパーメソッド
     */
    private fun launchInScope(block: suspend () -> Unit) {
        // Work launched here is cancelled when the ViewModel is cleared. The StateFlow writes in
        // the public methods therefore happen on an IO thread.
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * カードテンプレートIDを取得
     */
    private val containerAppId: String
        get() = AppPreferences.getInstance(rootActivity).getCardTemplate(rootActivity.appId)

    /**
     * カードカラー取得
     */
    private fun toCardType(status: String?): CardColor {
        // null and unknown names fall to Default, the same as "card-black"; for example
        // "card-gold" gives CardColor.Default.
        return when (status) {
            "card-original" -> CardColor.Original
            "card-silver" -> CardColor.Silver
            "card-orange" -> CardColor.Orange
            "card-green" -> CardColor.Green
            "card-black" -> CardColor.Default
            else -> CardColor.Default
        }
    }

    /**
     * カード背景画像取得
     */
    private fun loadCardBitmap(): Bitmap {
        // Reads the template last saved by applyCardBackground.
        val type = toCardType(containerAppId)
        var fileName = "home_card_bg.png"
        when (type) {
            // Original keeps "home_card_bg.png", so a logo card whose download fails falls back to
            // the default background.
            CardColor.Original -> {}
            CardColor.Silver -> fileName = "home_card_bg_silver.png"
            CardColor.Orange -> fileName = "home_card_bg_orange.png"
            CardColor.Green -> fileName = "home_card_bg_green.png"
            CardColor.Default -> {
                fileName = "home_card_bg.png"
            }
        }
        // The file name is appended to urlTemplate by plain string concatenation, so urlTemplate
        // must already end with a path separator.
        val path = File( AppPreferences.getInstance(rootActivity.applicationContext).urlTemplate + fileName ).absolutePath
        val src = ResourceUtil.loadBitmap(path)
        val scaleX = rootActivity.scaleFactor

        // Both sides are scaled by the same factor; for example a 600×380 bitmap with scaleFactor
        // 1.5 becomes 900×570.
        return if (scaleX != 1f) {
            BitmapScaler.scaleBitmap(
                src,
                (src.width * scaleX).toDouble(),
                (src.height * scaleX).toDouble()
            )
        } else {
            src
        }
    }

    /**
     * カードリスト解析
     */
    private fun parseCardList(response: String): Boolean {
        try {
            val jsonObject = JSONObject(response)
            if (!jsonObject.has("data")) {
                return false
            }
            // getJSONArray throws when "data" is not an array, which the catch turns into false.
            cardList = jsonObject.getJSONArray("data")
            defaultCard = DefaultCard()
            // An empty list still counts as success, leaving defaultCard blank for matchCardNumber
            // to handle.
            if (cardList!!.length() == 0) {
                return true
            }
            for (i in 0 until cardList!!.length()) {
                val card = cardList!!.getJSONObject(i)
                // With several cards, the first entry whose isDefault is 1 is copied and the
                // method returns at once. An entry without isDefault makes getInt throw, so the
                // parse fails. A single card is used whatever its isDefault value.
                if (cardList!!.length() != 1) {
                    if (card.getInt("isDefault") == 1) {
                        defaultCard?.apply {
                            gmoCardNo = if (!card.isNull("gmoCardNo")) card.getString("gmoCardNo") else ""
                            gmoCardName = if (!card.isNull("gmoCardName")) card.getString("gmoCardName") else ""
                            memberId = if (!card.isNull("memberId")) card.getString("memberId") else ""
                        }
                        return true
                    }
                } else {
                    defaultCard?.apply {
                        gmoCardNo = if (!card.isNull("gmoCardNo")) card.getString("gmoCardNo") else ""
                        gmoCardName = if (!card.isNull("gmoCardName")) card.getString("gmoCardName") else ""
                        memberId = if (!card.isNull("memberId")) card.getString("memberId") else ""
                    }
                }
            }
            return true
        } catch (e: JSONException) {
            e.toString()
            return false
        }
    }

    /**
     * カード番号のマスキング処理
     */
    private fun matchCardNumber(cardNo: String?): String? {
        // If the value is already the "no registered cards" text, it is returned unchanged, so
        // masking twice does not wrap that text.
        val res = rootActivity.getString(R.string.orico_no_registered_cards)
        if (cardNo == res) {
            return cardNo
        }
        // null or an empty number is shown as the "no registered cards" text instead of a mask.
        if (cardNo.isNullOrEmpty()) {
            return rootActivity.getString(R.string.orico_no_registered_cards)
        }
        var maskCardNo = cardNo
        // Short tails are left-padded with '*' to four characters: "12" becomes "**** **** ****
        // **12". A value of four or more characters is appended whole, so "1234" gives "**** ****
        // **** 1234".
        if (cardNo.length == 3) {
            maskCardNo = "*$cardNo"
        } else if (cardNo.length == 2) {
            maskCardNo = "**$cardNo"
        } else if (cardNo.length == 1) {
            maskCardNo = "***$cardNo"
        }
        return "**** **** **** $maskCardNo"
    }

    /**
     * Orico のサービスを確認し、ログイン状態をリクエストする
     */
    fun checkLoginState(appId: String) {
        // Each stage runs only if the one before it parsed. Every failure, exception included,
        // emits ErrorWithTagData carrying a CardLoginState with loginStatus Logout.
        launchInScope {
            _stateFlow.value = UiState.Loading
            try {
                val cardLoginState = CardLoginState()

                val subdomain = rootActivity.getString(R.string.orico_subdomain)
                // The token key is the "webview_auth_token_" prefix plus the appId argument. The
                // removals below build their key from rootActivity.appId.
                val key = "webview_auth_token_$appId"
                val gto = EncryptedPrefs.getInstance(rootActivity).getString(key)
                val token = "Bearer $gto"

                // デザイン情報取得
                var result = cardService.fetchCardDesign(rootActivity, subdomain)
                // デザイン解析が成功したら次の処理へ
                if (parseCardDesign(result)) {
                    // A missing or blank token counts as not a member, and no customer request is
                    // sent.
                    if (gto.isNullOrBlank()) {
                        // 未会員と認定
                        cardLoginState.loginStatus = LoginStatus.Logout
                        _stateFlow.value = UiState.ErrorWithTagData("requestLoginState", "", cardLoginState)
                    } else {
                        // ユーザー情報取得
                        result = cardService.fetchCustomer(
                            rootActivity,
                            subdomain, token
                        )
                        // 解析失敗は未会員とする
                        if (!parseCustomerInfo(result)) {
                            // トークンを破棄
                            EncryptedPrefs.getInstance(rootActivity).remove("webview_auth_token_${rootActivity.appId}")
                            cardLoginState.loginStatus = LoginStatus.Logout
                            _stateFlow.value = UiState.ErrorWithTagData("requestLoginState", "", cardLoginState)
                        } else {
                            // カード情報取得
                            result = cardService.fetchCardList(
                                rootActivity,
                                subdomain, token
                            )
                            if (parseCardList(result)) {
                                cardLoginState.loginStatus = LoginStatus.Login
                                cardLoginState.cardName = defaultCard?.gmoCardName
                                val cardNo = defaultCard?.gmoCardNo
                                cardLoginState.cardNo = matchCardNumber(cardNo)
                                cardLoginState.memberId = defaultCard?.memberId
                                // Uses the same rule as applyCardBackground: no template with a
                                // logo means "card-original"; otherwise the template name, or
                                // null, goes to toCardType.
                                val type = if (cardDesign!!.cardTemplate == null&& cardDesign!!.logo != null ) {
                                    "card-original"
                                } else {
                                    cardDesign!!.cardTemplate
                                }
                                cardLoginState.cardType = toCardType(type)

                                // Success carries the card name, masked number, member ID and card
                                // color, all taken from defaultCard and cardDesign.
                                _stateFlow.value = UiState.SuccessWithTagData("requestLoginState", cardLoginState)
                            } else {
                                // トークンを破棄
                                val key = "webview_auth_token_${rootActivity.appId}"
                                EncryptedPrefs.getInstance(rootActivity).remove(key)
                                cardLoginState.loginStatus = LoginStatus.Logout
                                _stateFlow.value = UiState.ErrorWithTagData("requestLoginState", "", cardLoginState)
                            }
                        }
                    }
                } else {
                    // オリコカードアプリがサービスしていない可能性あり
                    cardLoginState.loginStatus = LoginStatus.Logout
                    _stateFlow.value = UiState.ErrorWithTagData("requestLoginState", "", cardLoginState)
                }
            } catch (ex: java.lang.Exception) {
                // Network errors and the !! dereferences above all end here and report Logout with
                // a fresh, otherwise empty state.
                ex.toString()
                val cardLoginState = CardLoginState()
                cardLoginState.loginStatus = LoginStatus.Logout
                _stateFlow.value = UiState.ErrorWithTagData("requestLoginState", "",  cardLoginState)
            }
        }
    }

    /**
     * Orico のサービスが稼働しているかをリクエストする
     */
    fun checkServiceState() {
        // Counts the service as running only when the design response parses. Parsing it also
        // refreshes the saved template and text color.
        launchInScope {
            _stateFlow.value = UiState.Loading

            try {
                val subdomain = rootActivity.getString(R.string.orico_subdomain)
                val result = cardService.fetchCardDesign(rootActivity, subdomain)
                // デザイン解析が成功したら成功
                if (parseCardDesign(result)) {
                    _stateFlow.value = UiState.SuccessWithTagData("requestServiceState", null)
                } else {
                    _stateFlow.value = UiState.ErrorWithTagData("requestServiceState", "", null)
                }
            } catch (ex: java.lang.Exception) {
                ex.toString()
                _stateFlow.value = UiState.ErrorWithTagData("requestServiceState", "",null)
            }
        }
    }

    fun requestCardImage(
        completedCallback: (Boolean, Bitmap?)-> Unit
        ) {
        // The Boolean passed to the callback is true only when a downloaded logo is used. Every
        // fallback passes false together with a local background bitmap, not null.
        val type = toCardType(containerAppId)

        when (type) {
            CardColor.Original -> {
                // The logo URL was saved when the design had a logo but no template.
                val path = AppPreferences.getInstance(rootActivity).getCardLogo(rootActivity.appId)
                loadCardImage(
                    path,
                    completedCallback = { success, cardImage ->
                        if (success && cardImage != null) {
                            completedCallback(true, cardImage)
                        } else {
                            // This fallback runs inside the download callback, so loadCardBitmap
                            // runs on whatever thread the service invokes it from.
                            completedCallback(
                                false,
                                loadCardBitmap()
                            )
                        }
                    }
                )

            }

            else -> {
                // For non-logo templates the callback runs at once, on the caller's thread.
                completedCallback(
                    false,
                    loadCardBitmap()
                )
            }
        }

    }

    fun getContainerAppKey(): String{
        // Returns the text color saved by applyTextColor for the current appId.
        return AppPreferences.getInstance(rootActivity).getCardTextColor(rootActivity.appId)
    }

    /**
     * ViewModel Provider Factory
     */
    class ViewModelFactory(
        private val rootActivity: RootActivityImpl
        ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * modelClass is ignored; every request gets an OricoCardViewModel bound to the given
         * activity.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return OricoCardViewModel(rootActivity) as T

        }
    }
}
