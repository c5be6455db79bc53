/*
 * Acts both as a parser that collects shop records and as the record type itself. Each shop start
 * element adds a new ShopCategory to the shops list, and onElementText fills the newest one from
 * element text. After parsing, callers can set each shop's distance and call sortShops to order
 * the list nearest first, find shops by id with findShopById, and read per-shop JSON extension
 * values with getExtensionString. resetShops and releaseShops empty or drop the list between
 * parses.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import app.xml.BaseXmlParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopCategory extends BaseXmlParser {

    private String tag = "ShopCategoryData";
    private boolean hasData = false;
    private int id = 0;
    private String shopName = "";
    private int categoryId = 0;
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
     * Not filled by parsing; setDistance supplies it before sortShops uses it as the sort key.
     */
    private double distance = 0.0;

    private boolean firstShop = false;
    private String reservationUrl = "";

    /**
     * Parsed from shop_extension text; stays null when that element is absent, empty or not valid
     * JSON.
     */
    private JSONObject extension = null;

    private boolean reservationFlag;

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

    public boolean isReservationFlag() {
        return reservationFlag;
    }

    public String getReservationUrl() { return reservationUrl; }

    class ShopDistanceComparator implements Comparator {
        ArrayList shops;

        public ShopDistanceComparator(ArrayList shops) {
            this.shops = shops;
        }

        /**
         * Returns 1 when first is farther away and -1 when it is nearer; equal distances fall back
         * to id with the larger id first. For distances 2.0 and 2.0 with ids 5 and 9, it returns 9
         * - 5 = 4, so id 9 sorts ahead.
         */
        public int compareShops(ShopCategory first, ShopCategory second) {
            if (first.distance == second.distance) {
                return second.id - first.id;
            } else if (first.distance - second.distance > 0.0D) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareShops((ShopCategory) first, (ShopCategory) second);
        }
    }

    private ArrayList shops = new ArrayList();

    @Override
    protected void onResourceStart(String name) {
        if (name.equals("shop")) {
            // Each new shop is itself a ShopCategory with its own empty shops list; only this
            // outer object's list collects the parsed shops.
            this.shops.add(new ShopCategory());
        }
    }

    @Override
    protected void onElementText(String name) {

    }

    public void resetShops() {
        if (this.shops != null && this.shops.size() != 0) {
            this.shops.clear();
        }

        // The old list is cleared before a new one is swapped in, so any reference taken earlier
        // from getShopList ends up empty and no longer follows this object.
        this.shops = new ArrayList();
    }

    public void releaseShops() {
        // After this the list is null, so resetShops must run before the next parse or sort.
        if (this.shops != null) {
            this.shops.clear();
            this.shops = null;
        }
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void sortShops() {
        // A list of zero or one shop is left untouched; a larger one is sorted in place with the
        // distance comparator.
        if (this.shops.size() > 1) {
            ShopCategory.ShopDistanceComparator comparator =
                    new ShopCategory.ShopDistanceComparator(this.shops);
            Collections.sort(this.shops, comparator);
        }

    }

    public int getCategoryId() {
        return this.categoryId;
    }

    /**
     * Finds the shop by id and returns the extension value as a string; returns null when that
     * shop has no extension, when the key is missing or JSON null, or when getString fails.
     */
    public String getExtensionString(int shopId, String key) {
        JSONObject extension = this.findShopById(shopId).getExtension();
        if (extension != null && !extension.isNull(key)) {
            try {
                String value = extension.getString(key);
                return value;
            } catch (JSONException e) {
            }
        }

        return null;
    }

    public double getDistance() {
        return this.distance;
    }

    public String getAddress() {
        return this.address;
    }

    public String getBlogUrl() {
        return this.blogUrl;
    }

    public ArrayList<ShopCategory> getShopList() {
        return this.shops;
    }

    public String getExplain() {
        return this.explain;
    }

    public JSONObject getExtension() {
        return this.extension;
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

    @Override
    protected void onElementText(String parent, String name, String value) {
        boolean flagSet = true;
        if (parent.equals("shop")) {
            // Text that arrives before the first shop start has no record to fill and is dropped.
            if (this.shops.size() <= 0) {
                return;
            }

            ArrayList list = this.shops;
            ShopCategory shop =
                    (ShopCategory) list.get(list.size() - 1);
            if (name.equals("id")) {
                // Integer.valueOf throws NumberFormatException on non-numeric id text, and so does
                // the category_id branch; the exception leaves the parser callback.
                shop.id = Integer.valueOf(value);
            } else if (name.equals("shop_name")) {
                shop.shopName = value;
            } else if (name.equals("category_id")) {
                shop.categoryId = Integer.valueOf(value);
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
                // Float.valueOf also throws NumberFormatException on text that is not a number.
                shop.latitude = Float.valueOf(value);
            } else if (name.equals("longitude")) {
                shop.longitude = Float.valueOf(value);
            } else if (name.equals("shop_image_id")) {
                shop.imageId = value;
            } else if (name.equals("top_image_link")) {
                shop.topImageLink = value;
                if (value.contains("http")) {
                    shop.topImageLink = value;
                } else {
                    shop.topImageLink = "https://" + value;
                }
            } else if (name.equals("first_shop_flag")) {
                // Only the exact text 1 sets the flag; 0, empty or any other value clears it.
                shop.firstShop = value.equals("1") ? flagSet : false;
            } else if (name.equals("shop_reservation_url")) {
                shop.reservationUrl = value;
            } else if (name.equals("shop_reservation_flag")) {
                shop.reservationFlag = value.equals("1") ? flagSet : false;
            } else if (name.equals("shop_extension") && value != null && value.length() > 0) {
                try {
                    shop.extension = new JSONObject(value);
                } catch (JSONException e) {
                }
            }
        }

    }

    public ShopCategory findShopById(int shopId) {
        // Checks this object first, then scans the list in order and returns the first shop with a
        // matching id, or null when none matches; with duplicate ids the earliest one wins.
        if (this.id == shopId) {
            return this;
        } else {
            Iterator iterator = this.shops.iterator();

            ShopCategory shop;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                shop = (ShopCategory) iterator.next();
            } while (shop.getId() != shopId);

            return shop;
        }
    }

    public boolean isFirstShop() {
        return this.firstShop;
    }
}
