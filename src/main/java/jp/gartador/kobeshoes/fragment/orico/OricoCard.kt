package jp.gartador.kobeshoes.fragment.orico

/** The Orico card's colour, from its design's template. */
enum class CardColor { Original, Silver, Orange, Green, Default }

/** Whether the member is logged in to the Orico card service. */
enum class LoginStatus { Login, Logout }

/** The card's design: its template, a logo (an original design), custom style JSON. */
class CardDesign {
    var cardTemplate: String? = null
    var logo: String? = null
    var cardCustomStyle: String? = null
}

/** The Orico customer. */
class CustomerInfo {
    /**
     * 0 means the service does not know the customer; see isRegistered.
     */
    var id = 0
    /**
     * The text fields start empty, never null.
     */
    var customerCode = ""
    var email = ""
    var mobilePhone = ""
    var hasPasscode = false
    var affiliateId = ""
    var hasTopicUnread = false
    var receiveSms = ""
    var passwordExpiredAt = ""

    /** A customer the service knows (it has an id). */
    val isRegistered: Boolean
        get() = id != 0
}

/** The customer's default card. */
class DefaultCard {
    var gmoCardNo = ""
    var gmoCardName = ""
    var memberId = ""
}

/** What the card screen shows: the login state and the default card. */
class CardLoginState {
    /**
     * Starts logged out, with the default colour and no card data.
     */
    var loginStatus = LoginStatus.Logout
    var cardName: String? = null
    var cardNo: String? = null
    var memberId: String? = null
    var cardType = CardColor.Default
}
