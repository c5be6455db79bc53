package jp.gartador.kobeshoes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.MemberCard;
import app.xml.BaseXmlParser;

/**
 * The member's own data, as the server's registration answer (`<member>`) gives it: the member's
 * user id and token, membership number and rank, attributes, birthday, card number and favourite
 * shops. The screens read it through these getters.
 */
public class MemberTracker extends BaseXmlParser {
    /**
     * Keeps each <member> child's text by tag name; the getters give "" for a missing tag.
     */
    private final HashMap<String, String> member = new HashMap<>();
    private final ArrayList<MemberCard> cards = new ArrayList<>();
    /**
     * Neither parse nor clearStoredData empties this, so it lasts for the object's life.
     */
    private final java.util.HashSet<Integer> openedNews = new java.util.HashSet<>();

    @Override
    public void parse(String xml) {
        // Cleared first so that tags absent from the new answer don't keep old values.
        member.clear();
        cards.clear();
        super.parse(xml);
    }

    @Override
    protected void onResourceStart(String parent) {
        // Each resource starting under <cards> opens a new card, and the texts that follow fill
        // the last one.
        if (parent.equals("cards")) cards.add(new MemberCard());
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        // Elements with an empty tag name are skipped, and a repeated tag keeps its last value.
        if (parent.equals("member") && !tag.isEmpty()) {
            member.put(tag, value);
        } else if (parent.equals("cards") && !cards.isEmpty()) {
            MemberCard card = cards.get(cards.size() - 1);
            if (tag.equals("id")) card.setMemberId(value);
            else if (tag.equals("number")) card.setCardNumber(value);
            else if (tag.equals("name")) card.setCardName(value);
            else if (tag.equals("shop_id")) card.setShopId(value);
            else if (tag.equals("app_name")) card.setAppName(value);
        }
    }

    /** The member's other membership cards. */
    public List<MemberCard> getCards() {
        // This returns the live list, which the next parse empties and refills.
        return cards;
    }

    /** The ids of the member's other cards. */
    public List<Integer> getMemberIds() {
        List<Integer> ids = new ArrayList<>();
        for (MemberCard card : cards) {
            // Empty ids are skipped, while a non-numeric id throws NumberFormatException.
            if (!card.getMemberId().isEmpty()) ids.add(Integer.valueOf(card.getMemberId()));
        }
        return ids;
    }

    public String getMembershipNumber() {
        return text("membership_number");
    }

    /** The name the member gave the app's own card. */
    public String getCustomName() {
        return text("custom_name");
    }

    public void setCustomName(String name) {
        member.put("custom_name", name);
    }

    public String getMemberName() {
        return text("name");
    }

    public void setMemberName(String name) {
        member.put("name", name);
    }

    public int getCustomerId() {
        // An empty user id gives 0, while a non-numeric one throws.
        return getUserId().isEmpty() ? 0 : Integer.parseInt(getUserId());
    }

    /** The id of the member's rank, 0 when the member has none. */
    public int getRankingId() {
        return text("ranking_id").isEmpty() ? 0 : Integer.parseInt(text("ranking_id"));
    }

    public boolean isDesignCard() {
        return "1".equals(text("design_card"));
    }

    private String text(String key) {
        // A key stored with a null value returns null here, not "".
        return member.getOrDefault(key, "");
    }

    /** True the first time a news item is opened in this run. */
    public boolean isFirstOpen(int newsId) {
        // HashSet.add is false for an id already added, so only the first call per id is true.
        return openedNews.add(newsId);
    }

    /** The number of timeline entries the member has not seen, null when there are none. */
    public String getUnreadTimeline() {
        String unread = member.get("unread_timeline");
        // Both a missing entry and "0" give null, so a count is only given when there is one.
        return unread == null || unread.equals("0") ? null : unread;
    }

    public String getUserId() {
        return text("users_id");
    }

    public void setUserId(String userId) {
        member.put("users_id", userId);
    }

    public void setTransferId(String transferId) {
        member.put("transfer_id", transferId);
    }

    public void setMemberNumber(String memberNumber) {
        member.put("member_number", memberNumber);
    }

    public String getToken() {
        return text("token");
    }

    public String getCode() {
        return text("code");
    }

    public String getMemberNumber() {
        return text("member_number");
    }

    /** The member's 7-digit mobile member number (0 when the member has none). */
    public int getMobileNumber() {
        String number = text("mobile_number");
        return number.isEmpty() ? 0 : Integer.parseInt(number);
    }

    /** The member's stamp card type (regular, silver...); "" before the first stamp answer. */
    public String getStampType() {
        return text("stamp_type");
    }

    /** How many of the card's stamps the member has seen. */
    public int getReadStampCount() {
        String count = text("read_stamp_count");
        return count.isEmpty() ? 0 : Integer.parseInt(count);
    }

    public String getMemberRank() {
        return text("member_rank");
    }

    public String getGender() {
        return text("gender");
    }

    public void setGender(String gender) {
        member.put("gender", gender);
    }

    public String getAge() {
        return text("age");
    }

    public void setAge(String age) {
        member.put("age", age);
    }

    public String getWork() {
        return text("work");
    }

    public String getPrefecture() {
        return text("prefecture");
    }

    public String getRegion() {
        return text("region");
    }

    public String getBirthday() {
        return text("birthday");
    }

    public void setBirthday(String birthday) {
        member.put("birthday", birthday);
    }

    public void setName(String name) {
        member.put("name", name);
    }

    public void setUserName(String userName) {
        member.put("user_name", userName);
    }

    public String getProperty1() {
        return text("property1");
    }

    public String getProperty2() {
        return text("property2");
    }

    public String getUserName() {
        return text("user_name");
    }

    public String getMailAddress() {
        return text("mail_address");
    }

    public void setMailAddress(String mailAddress) {
        member.put("mail_address", mailAddress);
    }

    public void setWork(String work) {
        member.put("work", work);
    }

    /** The id of the member's profile image on the image API; 0 when there is none. */
    public int getProfileImageId() {
        return text("profile_image_id").isEmpty() ? 0 : Integer.parseInt(text("profile_image_id"));
    }

    public void setImageIndex(int index) {
        member.put("image_index", String.valueOf(index));
    }

    /** Whether the member receives news. */
    public boolean isNewsPublish() {
        // Anything but "0", even a missing value, counts as receiving news.
        return !text("news_publish").equals("0");
    }

    public void setNewsPublish(boolean publish) {
        member.put("news_publish", publish ? "1" : "0");
    }

    public void setProperty1(String value) {
        member.put("property1", value);
    }

    public void setProperty2(String value) {
        member.put("property2", value);
    }

    public String getCardNumber() {
        return text("card_number");
    }

    public void setCardNumber(String cardNumber) {
        member.put("card_number", cardNumber);
    }

    /** The card number's four parts of four digits each (card_number, with no separators). */
    private String cardPart(int index) {
        String number = getCardNumber();
        // A part past the number's end is "". Example: for "1234567890123456", part 2 is "9012"; a
        // 12-digit number gives an empty tail.
        return number.length() >= (index + 1) * 4 ? number.substring(index * 4, (index + 1) * 4) : "";
    }

    public String getCardNumberLeft() {
        return cardPart(0);
    }

    public String getCardNumberMid() {
        return cardPart(1);
    }

    public String getCardNumberRight() {
        return cardPart(2);
    }

    public String getCardNumberTail() {
        return cardPart(3);
    }

    /** A short card number: the whole number when it has no four parts. */
    public String getCardNumberShort() {
        // 16 or more digits give "", since the four parts show the number then.
        return getCardNumber().length() < 16 ? getCardNumber() : "";
    }

    /** The ids of the member's favourite shops. */
    public List<Integer> getFavoriteIds() {
        List<Integer> ids = new ArrayList<>();
        // The ids are comma-separated, and empty pieces are skipped. Example: "3,,7" gives [3, 7],
        // and "" gives an empty list.
        for (String id : text("favorite_shops").split(",")) {
            if (!id.isEmpty()) ids.add(Integer.valueOf(id));
        }
        return ids;
    }

    /** Forgets the member's data, as when a guest session ends. */
    public void clearStoredData() {
        // Only the member map is cleared; cards and opened news are kept.
        member.clear();
    }
}
