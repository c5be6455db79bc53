package jp.gartador.kobeshoes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.xml.BaseXmlParser;

/**
 * The member's own data, as the server's registration answer (`<member>`) gives it: the member's
 * user id and token, membership number and rank, attributes, birthday, card number and favourite
 * shops. The screens read it through these getters.
 */
public class MemberTracker extends BaseXmlParser {
    private final HashMap<String, String> member = new HashMap<>();

    @Override
    public void parse(String xml) {
        member.clear();
        super.parse(xml);
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        if (parent.equals("member") && !tag.isEmpty()) {
            member.put(tag, value);
        }
    }

    private String text(String key) {
        return member.getOrDefault(key, "");
    }

    public String getUserId() {
        return text("users_id");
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
        return getCardNumber().length() < 16 ? getCardNumber() : "";
    }

    /** The ids of the member's favourite shops. */
    public List<Integer> getFavoriteIds() {
        List<Integer> ids = new ArrayList<>();
        for (String id : text("favorite_shops").split(",")) {
            if (!id.isEmpty()) ids.add(Integer.valueOf(id));
        }
        return ids;
    }

    /** Forgets the member's data, as when a guest session ends. */
    public void clearStoredData() {
        member.clear();
    }
}
