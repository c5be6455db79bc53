/*
 * Holds one membership card's values as strings, each starting as the empty string so a getter
 * returns null only after its setter was passed null.
 */
package app.model;

/**
 * One membership card of the member: its number, the name the member gave it, the shop and app
 * it belongs to.
 */
public class MemberCard {
    private String cardNumber = "";
    private String cardName = "";
    private String displayNumber = "";
    private String memberId = "";
    private String shopId = "";
    private String shopName = "";
    private String appName = "";
    /**
     * The card data is kept as an opaque string that nothing in this class parses or checks.
     */
    private String cardData = "";

    /**
     * Setters store the given value as is, with no trimming or validation, so null or empty input
     * replaces the empty default.
     */
    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
    public String getCardName() { return cardName; }
    public void setCardName(String cardName) { this.cardName = cardName; }
    public void setDisplayNumber(String displayNumber) { this.displayNumber = displayNumber; }
    public String getMemberId() { return memberId; }
    public void setMemberId(String memberId) { this.memberId = memberId; }
    public String getShopId() { return shopId; }
    public void setShopId(String shopId) { this.shopId = shopId; }
    public void setShopName(String shopName) { this.shopName = shopName; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getCardData() { return cardData; }
    public void setCardData(String cardData) { this.cardData = cardData; }
}
