package app.model;

import java.util.HashMap;

import app.xml.BaseXmlParser;

/**
 * A point card service's answer (point system, Univa, Cart+/Members): the status code, the
 * member's points, rank, expiry and card, as the stand-in's and the real services' XML
 * {@code <point_data>} answer gives them. statusCode stays null until an answer is parsed.
 */
public class PointData extends BaseXmlParser {
    private final HashMap<String, String> values = new HashMap<>();
    public String statusCode;

    @Override
    public void parse(String xml) {
        // Cleared first so that no value of an earlier answer survives into this one.
        values.clear();
        statusCode = null;
        super.parse(xml);
        // Set only after parsing, so null means no answer yet, and "" means an answer without a
        // status tag.
        statusCode = values.getOrDefault("status", "");
    }

    /** Forgets the last answer, so a new request can be waited for. */
    public void reset() {
        values.clear();
        statusCode = null;
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        // Only direct children of point_data are kept. A repeated tag keeps the last text passed,
        // unlike XmlRecords, which joins them.
        if (parent.equals("point_data") && !tag.isEmpty()) values.put(tag, value);
    }

    private String text(String key) {
        return values.getOrDefault(key, "");
    }

    public String getPoint() {
        return text("point");
    }

    /** regular, silver, gold or premium; null when the answer has none. */
    public String getRank() {
        return values.get("rank");
    }

    /** The date the points expire; each part null when the answer has none. */
    public String getYear() {
        return values.get("year");
    }

    public String getMonth() {
        return values.get("month");
    }

    public String getDay() {
        return values.get("day");
    }

    /**
     * The Expire getters return the same values as getYear, getMonth and getDay.
     */
    public String getExpireYear() {
        return getYear();
    }

    public String getExpireMonth() {
        return getMonth();
    }

    public String getExpireDay() {
        return getDay();
    }

    public String getMemberId() {
        return text("member_id");
    }

    public String getCardNumber() {
        return text("card_number");
    }

    public String getName() {
        return text("name");
    }

    public String getBarcodeNumber() {
        return text("barcode_number");
    }

    public String getInfoLine1() {
        return text("info_line1");
    }

    public String getInfoLine2() {
        return text("info_line2");
    }

    public String getInfoLine3() {
        return text("info_line3");
    }
}
