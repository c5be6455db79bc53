/*
 * Collects shop records from parsed XML and can expose one of them through its own fields. Each
 * shops start element adds a new ShopInfo to the list, and onElementText fills the newest one from
 * element text under the same shops parent. Callers may then reverse the list with reverseShops
 * and use copyFromLast to load the last record's values into this object's getters. clearShops
 * swaps in an empty list between parses, and release drops the list and the extension.
 */
package app.model;

import java.util.ArrayList;
import java.util.ListIterator;

import app.xml.BaseXmlParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfo extends BaseXmlParser {

    private String tag = "ShopInfoData";
    private boolean loaded = false;
    private int id = 0;
    private String shopName = "";
    private String explain = "";
    private String zip = "";
    private String address = "";
    private String tel = "";
    private String openHours = "";
    private String holiday = "";
    private String url = "";
    private String email = "";
    private String lineId = "";
    private String twitterUrl = "";
    private String facebookUrl = "";
    private String blogUrl = "";
    private String imageId = "";
    private String topImageLink = "";
    private float latitude = 0.0F;
    private float longitude = 0.0F;
    /**
     * Kept as text; the parser stores category_id without converting it to a number.
     */
    private String categoryId = "";
    private String currentSection;

    private JSONObject extension = null;

    public String getZip() {
        return this.zip;
    }

    public String getTel() {
        return this.tel;
    }

    public String getTwitterUrl() {
        return this.twitterUrl;
    }

    public String getUrl() {
        return this.url;
    }

    private ArrayList shops = new ArrayList();

    /**
     * Copies the last parsed shop's fields onto this object, so its getters then describe that
     * shop. The list must hold at least one shop, or get throws IndexOutOfBoundsException. After
     * reverseShops, the last entry is the first shop that was parsed.
     */
    public void copyFromLast() {
        ArrayList list = this.shops;
        ShopInfo last =
                (ShopInfo) list.get(list.size() - 1);
        this.id = last.id;
        this.shopName = last.shopName;
        this.explain = last.explain;
        this.zip = last.zip;
        this.address = last.address;
        this.tel = last.tel;
        this.openHours = last.openHours;
        this.holiday = last.holiday;
        this.url = last.url;
        this.email = last.email;
        this.lineId = last.lineId;
        this.twitterUrl = last.twitterUrl;
        this.facebookUrl = last.facebookUrl;
        this.blogUrl = last.blogUrl;
        this.imageId = last.imageId;
        this.topImageLink = last.topImageLink;
        this.latitude = last.latitude;
        this.categoryId = last.categoryId;
        // extension is not copied and keeps its earlier value.
        this.longitude = last.longitude;
    }

    /**
     * A list of fewer than two shops is left as it is.
     */
    public void reverseShops() {
        if (this.shops.size() < 2) {
            return;
        }

        ArrayList reversed = new ArrayList();
        int size = this.shops.size();

        ShopInfo shop;
        // Walks from the end backwards, so a list A, B, C becomes C, B, A in the new list.
        for (ListIterator iterator = this.shops.listIterator(size);
             iterator.hasPrevious();
             reversed.add(shop)) {
            shop = (ShopInfo) iterator.previous();
        }

        // The old list is cleared before the swap, so any reference taken earlier from getShops
        // ends up empty.
        this.shops.clear();
        this.shops = reversed;
    }

    @Override
    protected void onResourceStart(String name) {
        if (name.equals("shops")) {
            this.shops.add(new ShopInfo());
        }
    }

    @Override
    protected void onElementText(String name) {

    }

    @Override
    protected void onElementText(String parent, String name, String value) {
        this.currentSection = parent;
        if (parent.equals("shops")) {
            // Text that arrives before the first shops start has no record to fill and is dropped.
            if (this.shops.size() <= 0) {
                return;
            }

            ArrayList list = this.shops;
            ShopInfo shop =
                    (ShopInfo) list.get(list.size() - 1);
            if (name.equals("id")) {
                // Integer.valueOf here and the Float.valueOf calls below throw
                // NumberFormatException on non-numeric text, and the exception leaves the parser
                // callback.
                shop.id = Integer.valueOf(value);
            } else if (name.equals("shop_name")) {
                shop.shopName = value;
            } else if (name.equals("shop_url")) {
                shop.url = value;
            } else if (name.equals("shop_zip")) {
                shop.zip = value;
            } else if (name.equals("shop_email")) {
                shop.email = value;
            } else if (name.equals("shop_address")) {
                shop.address = value;
            } else if (name.equals("shop_tel")) {
                shop.tel = value;
            } else if (name.equals("shop_open_hours")) {
                shop.openHours = value;
            } else if (name.equals("shop_holiday")) {
                shop.holiday = value;
            } else if (name.equals("shop_blog_url")) {
                shop.blogUrl = value;
            } else if (name.equals("shop_line_id")) {
                shop.lineId = value;
            } else if (name.equals("shop_twitter_url")) {
                shop.twitterUrl = value;
            } else if (name.equals("shop_facebook_url")) {
                shop.facebookUrl = value;
            } else if (name.equals("shop_explain")) {
                shop.explain = value;
            } else if (name.equals("latitude")) {
                shop.latitude = Float.valueOf(value);
            } else if (name.equals("longitude")) {
                shop.longitude = Float.valueOf(value);
            } else if (name.equals("image_id")) {
                shop.imageId = value;
            } else if (name.equals("top_image_link")) {
                shop.topImageLink = value;
            } else if (name.equals("category_id")) {
                shop.categoryId = value;
            } else if (name.equals("shop_extension") && value != null && value.length() > 0) {
                try {
                    shop.extension = new JSONObject(value);
                } catch (JSONException e) {
                }
            }
        }

    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public String getAddress() {
        return this.address;
    }

    public String getBlogUrl() {
        return this.blogUrl;
    }

    public ArrayList getShops() {
        return this.shops;
    }

    public String getExplain() {
        return this.explain;
    }

    public String getFacebookUrl() {
        return this.facebookUrl;
    }

    public String getHoliday() {
        return this.holiday;
    }

    public int getId() {
        return this.id;
    }

    public String getImageId() {
        return this.imageId;
    }

    public String getTopImageLink() {
        return this.topImageLink;
    }

    public float getLatitude() {
        return this.latitude;
    }

    public String getLineId() {
        return this.lineId;
    }

    public float getLongitude() {
        return this.longitude;
    }

    public String getEmail() {
        return this.email;
    }

    public String getShopName() {
        return this.shopName;
    }

    public String getOpenHours() {
        return this.openHours;
    }

    public void clearShops() {
        if (this.shops != null && this.shops.size() != 0) {
            this.shops.clear();
        }

        // A new list replaces the old one each time, even when the old one was already empty.
        this.shops = new ArrayList();
    }

    public void release() {
        this.extension = null;
        // After this getShops returns null and onResourceStart would hit a null list, so
        // clearShops must run before parsing again.
        if (this.shops != null) {
            this.shops.clear();
            this.shops = null;
        }
    }
}
