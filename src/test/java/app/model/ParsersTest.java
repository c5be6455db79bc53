/*
 * Feeds hand-built XML and JSON to the app's model parsers and checks the fields, lists, page
 * numbers and coupon filters they produce, under Robolectric so activities and SharedPreferences
 * are available. The XML comes from small builders: tag wraps children in one element, res makes a
 * resource of key and value pairs, and coupon and use build coupon and coupon-use resources on top
 * of res. Expected dates come from date(), and the default locale is pinned to Japan around each
 * test. A test that changes static state, such as RootActivityImpl.sessionHolder, puts it back
 * before it ends.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gartador.kobeshoes.RootActivityImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * The JVM default locale seen before the test, put back in tearDown so the change does not
     * leak into other tests.
     */
    private Locale savedLocale;

    @Before
    public void setUp() {
        savedLocale = Locale.getDefault();
        // Pins the locale for every test, so any locale-dependent parsing or formatting gives the
        // same results on every machine.
        Locale.setDefault(Locale.JAPAN);
    }

    @After
    public void tearDown() {
        Locale.setDefault(savedLocale);
    }

    // ---- XML builders ----

    /** {@code <name>children</name>} */
    private static String tag(String name, String... children) {
        // Children are joined with no separator, so tag("id", "3") gives <id>3</id>, and
        // tag("list") with no children gives an empty list element.
        return "<" + name + ">" + String.join("", children) + "</" + name + ">";
    }

    /** A {@code <resource>} of key/value pairs. */
    private static String res(String... kv) {
        StringBuilder sb = new StringBuilder("<resource>");
        // kv holds keys at even indexes and their values at the next odd index, so res("id", "3",
        // "name", "Bags") gives <resource><id>3</id><name>Bags</name></resource>; the count must
        // be even.
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(tag(kv[i], kv[i + 1]));
        }
        return sb.append("</resource>").toString();
    }

    private static Date date(String text) throws Exception {
        // Parses in the default time zone, so these values equal the parser's dates only when both
        // read the same wall-clock text the same way.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    // ---- shops ----

    @Test
    public void shopCategoryParserReadsEachCategory() {
        // Two resource elements give two categories in document order, each with an int id and a
        // name.
        ShopCategoryParser parser = new ShopCategoryParser();
        parser.parse("<shop_categories><resource><id>3</id><name>Shoes</name></resource>"
                + "<resource><id>5</id><name>Bags</name></resource></shop_categories>");
        assertEquals(2, parser.getCategoryList().size());
        assertEquals("Bags", ((ShopCategoryParser) parser.getCategoryList().get(1)).getName());
        assertEquals(3, ((ShopCategoryParser) parser.getCategoryList().get(0)).getId());
    }

    @Test
    public void shopCategoryReadsEachShop() {
        ShopCategory parser = new ShopCategory();
        // The first shop sets every field, including a JSON shop_extension; the second sets only a
        // name, a link that already has a scheme and first_shop_flag 0.
        parser.parse(tag("shop",
                res("id", "3", "shop_name", "Kobe Main", "category_id", "8",
                        "shop_address", "1-1 Sannomiya", "shop_tel", "078-000-0000",
                        "latitude", "34.69", "longitude", "135.19",
                        "top_image_link", "img.example.com/top.png", "first_shop_flag", "1",
                        "shop_reservation_flag", "1",
                        "shop_extension", "{\"parking\":\"yes\"}"),
                res("id", "4", "shop_name", "Motomachi",
                        "top_image_link", "http://img.example.com/m.png",
                        "first_shop_flag", "0")));

        assertEquals(2, parser.getShopList().size());
        ShopCategory first = (ShopCategory) parser.getShopList().get(0);
        assertEquals(3, first.getId());
        assertEquals("Kobe Main", first.getShopName());
        assertEquals(8, first.getCategoryId());
        assertEquals("1-1 Sannomiya", first.getAddress());
        assertEquals("078-000-0000", first.getTel());
        assertEquals(34.69f, first.getLatitude(), 0.0001f);
        assertEquals(135.19f, first.getLongitude(), 0.0001f);
        assertEquals("https://img.example.com/top.png", first.getTopImageLink());
        assertTrue(first.isFirstShop());
        assertTrue(first.isReservationFlag());
        // getExtensionString finds the shop by id and reads a key from its shop_extension JSON;
        // the second shop has no extension, so the lookup gives null.
        assertEquals("yes", parser.getExtensionString(3, "parking"));

        ShopCategory second = (ShopCategory) parser.getShopList().get(1);
        assertEquals("Motomachi", second.getShopName());
        assertEquals("http://img.example.com/m.png", second.getTopImageLink());
        assertFalse(second.isFirstShop());
        assertNull(parser.getExtensionString(4, "parking"));
    }

    /**
     * Checks the order sortShops gives, including ties in distance.
     */
    @Test
    public void sortShopsOrdersByDistanceThenByIdDescending() {
        ShopCategory parser = new ShopCategory();
        // Only ids are parsed; distances are then set by list position, so shop 3 gets 2.0, shop 7
        // gets 1.0, shop 5 gets 2.0 and shop 9 gets 0.5.
        parser.parse(tag("shop", res("id", "3"), res("id", "7"), res("id", "5"), res("id", "9")));
        double[] distances = {2.0, 1.0, 2.0, 0.5};
        for (int i = 0; i < distances.length; i++) {
            ((ShopCategory) parser.getShopList().get(i)).setDistance(distances[i]);
        }

        // Nearest first, and equal distances put the larger id first: 9 at 0.5, 7 at 1.0, then 5
        // before 3, both at 2.0.
        parser.sortShops();

        List<Integer> ids = new ArrayList<>();
        for (Object shop : parser.getShopList()) {
            ids.add(((ShopCategory) shop).getId());
        }
        assertEquals(Arrays.asList(9, 7, 5, 3), ids);
    }

    /**
     * ShopInfo keeps a shop list and can also take on the fields of the last shop it parsed.
     */
    @Test
    public void shopInfoReadsEachShopAndCopiesTheLast() {
        ShopInfo parser = new ShopInfo();
        parser.parse(tag("shops",
                res("id", "11", "shop_name", "Sannomiya", "category_id", "2",
                        "top_image_link", "img.example.com/a.png"),
                res("id", "12", "shop_name", "Harborland", "shop_zip", "650-0044",
                        "shop_open_hours", "10:00-20:00", "latitude", "34.68",
                        "category_id", "5")));

        assertEquals(2, parser.getShops().size());
        ShopInfo first = (ShopInfo) parser.getShops().get(0);
        assertEquals(11, first.getId());
        // Unlike ShopCategory, ShopInfo gives the category id as a string and leaves a link
        // without a scheme as it was.
        assertEquals("2", first.getCategoryId());
        assertEquals("img.example.com/a.png", first.getTopImageLink());

        // copyFromLast copies the last parsed shop, here id 12, onto the parser object itself, so
        // its own getters answer for that shop.
        parser.copyFromLast();
        assertEquals(12, parser.getId());
        assertEquals("Harborland", parser.getShopName());
        assertEquals("650-0044", parser.getZip());
        assertEquals("10:00-20:00", parser.getOpenHours());
        assertEquals(34.68f, parser.getLatitude(), 0.0001f);
        assertEquals("5", parser.getCategoryId());
    }

    @Test
    public void shopMenuDataReadsShopsWithTheirMenus() {
        ShopMenuData parser = new ShopMenuData();
        // Each shop resource holds its own menu of item resources; only the first shop has an
        // image_id.
        parser.parse(tag("root",
                "<resource>" + tag("id", "1") + tag("name", "Kobe Main") + tag("sort_order", "2")
                        + tag("image_id", "100")
                        + tag("menu",
                        res("id", "10", "content", "Repair", "sub_comment", "30 min",
                                "detail_title", "About repair", "delete_flag", "0"),
                        res("id", "11", "content", "Cleaning", "target", "web",
                                "target_url", "https://example.com/c"))
                        + "</resource>",
                "<resource>" + tag("id", "2") + tag("name", "Motomachi") + tag("sort_order", "1")
                        + tag("menu", res("id", "20", "content", "Fitting"))
                        + "</resource>"));

        // Shops keep document order even though their sort_order values are 2 then 1.
        assertEquals(Arrays.asList(1, 2), parser.getShopIds());
        // Image ids come only from shops that give one, so two shops yield a single id.
        assertEquals(Arrays.asList(100), parser.getImageIds());
        assertEquals("Kobe Main", parser.getShopName(0));
        assertEquals("Motomachi", parser.getShopName(1));

        ArrayList menus = parser.getMenus(0);
        assertEquals(2, menus.size());
        ShopMenuData.MenuItem2 repair = (ShopMenuData.MenuItem2) menus.get(0);
        assertEquals(10, repair.getId());
        assertEquals("Repair", repair.getContent());
        assertEquals("30 min", repair.getSubComment());
        // The repair item has a detail_title and gives true; the cleaning item has none, only a
        // web target and url, and gives false.
        assertTrue(repair.hasDetail());
        ShopMenuData.MenuItem2 cleaning = (ShopMenuData.MenuItem2) menus.get(1);
        assertFalse(cleaning.hasDetail());
        assertEquals("https://example.com/c", cleaning.getTargetUrl());

        // getMenus takes the shop's position in the list, not its id.
        assertEquals(1, parser.getMenus(1).size());
        assertEquals("Fitting", ((ShopMenuData.MenuItem2) parser.getMenus(1).get(0)).getContent());
    }

    /**
     * Builds one page of the app list: shop resources under list and a paginator with the current
     * and next page numbers.
     */
    private static String appPage(int current, int next, String... shops) {
        return tag("response", tag("list", shops),
                tag("paginator", tag("current", "" + current), tag("next", "" + next)));
    }

    @Test
    public void shopAppInfoParserReadsPagesAndAppendsThem() {
        ShopAppInfoParser parser = new ShopAppInfoParser();
        // Page one holds two apps; the second sets only an id, a name and a shop code.
        parser.parse(appPage(1, 2,
                res("id", "1", "app_name", "Kobe Shoes", "industry_type", "retail",
                        "icon_files_id", "55", "shop_code", "KS001", "shops_id", "301",
                        "latitude", "34.69", "distance", "1.2km"),
                res("id", "2", "app_name", "Kobe Bags", "shop_code", "KB002")));

        assertEquals(1, parser.getCurrentPage());
        assertEquals(2, parser.getNextPage());
        assertEquals(2, parser.getShopList().size());
        ShopAppInfoParser first = (ShopAppInfoParser) parser.getShopList().get(0);
        assertEquals(1, first.getId());
        assertEquals("Kobe Shoes", first.getAppName());
        assertEquals("retail", first.getIndustryType());
        assertEquals(55, first.getIconFilesId());
        assertEquals("KS001", first.getShopCode());
        // distance is kept as text with its unit, not as a number.
        assertEquals("1.2km", first.getDistance());

        // Parsing a second page adds its apps after those already held and replaces both page
        // numbers: 3 apps in all, pages 2 and 3.
        parser.parse(appPage(2, 3, res("id", "3", "app_name", "Kobe Hats", "shop_code", "KH003")));

        assertEquals(2, parser.getCurrentPage());
        assertEquals(3, parser.getNextPage());
        assertEquals(3, parser.getShopList().size());
        assertEquals("KH003", ((ShopAppInfoParser) parser.getShopList().get(2)).getShopCode());
    }

    @Test
    public void reserveDataReadsEachReservation() {
        ReserveData2 parser = new ReserveData2();
        parser.parse(tag("root",
                res("id", "1", "shops_id", "12", "shop_name", "Kobe Main"),
                res("id", "2", "shops_id", "15", "shop_name", "Motomachi")));

        assertEquals(2, parser.getItems().size());
        // getShopIds gathers shops_id from each reservation in document order, 12 then 15.
        assertEquals(15, ((ReserveData2.ReserveItem) parser.getItems().get(1)).getShopsId());
        assertEquals(Arrays.asList(12, 15), parser.getShopIds());
    }

    // ---- coupons ----

    private static String coupon(int id, String category, String... more) {
        // Copies the fixed id and category pairs into an array with room for the extra pairs, then
        // appends the extras from index 4.
        String[] kv = Arrays.copyOf(new String[] {"id", "" + id, "category", category},
                4 + more.length);
        System.arraycopy(more, 0, kv, 4, more.length);
        return res(kv);
    }

    private static String use(int id, int couponId, String created, String now, String... more) {
        // Every use starts with used_flag 0; extra pairs start at index 10, and an extra used_flag
        // comes after the default one, so the later value must be the one the parser keeps.
        String[] kv = Arrays.copyOf(new String[] {"id", "" + id, "coupons_id", "" + couponId,
                "created", created, "used_flag", "0", "current_time", now}, 10 + more.length);
        System.arraycopy(more, 0, kv, 10, more.length);
        return res(kv);
    }

    private static CouponListParser parseCoupons(String coupons, String uses) {
        CouponListParser parser = new CouponListParser();
        // Coupons sit in one element and their uses in another, both inside one response.
        parser.parse(tag("response", tag("coupons", coupons), tag("root", uses)));
        return parser;
    }

    private static List<Integer> useIds(CouponListParser parser) {
        List<Integer> ids = new ArrayList<>();
        for (Object use : parser.getCouponUses()) {
            ids.add(((CouponListParser.CouponUse) use).getId());
        }
        return ids;
    }

    private static List<Integer> couponIds(CouponListParser parser) {
        List<Integer> ids = new ArrayList<>();
        for (Object coupon : parser.getCoupons()) {
            ids.add(((CouponListParser.Coupon) coupon).getId());
        }
        return ids;
    }

    @Test
    public void couponListParserJoinsUsesToCouponsAndComputesTermExpiry() throws Exception {
        // Coupon 1 has a fixed start and end date, coupon 2 a one-month term; use 102 names coupon
        // 99, which the response does not hold.
        CouponListParser parser = parseCoupons(
                coupon(1, "normal", "title", "10% off", "content", "All shoes",
                        "image_id", "77", "requirement", "Show this screen",
                        "expiration_date_start", "2024-01-01 00:00:00",
                        "expiration_date_end", "2024-12-31 23:59:59",
                        "created", "2023-12-20 09:00:00")
                        + coupon(2, "birthday", "title", "Happy birthday", "expiration_term", "1"),
                use(100, 1, "2024-01-05 12:00:00", "2024-01-06 00:00:00",
                        "coupon_barcode1", "4900000000001", "scratched_flag", "1")
                        + use(101, 2, "2024-01-31 10:00:00", "2024-02-01 00:00:00")
                        + use(102, 99, "2024-01-31 10:00:00", "2024-02-01 00:00:00"));

        assertEquals(2, parser.getCoupons().size());
        assertEquals(3, parser.getCouponUses().size());

        // Uses stay in document order, each joined to the coupon whose id equals its coupons_id.
        CouponListParser.CouponUse normal = (CouponListParser.CouponUse) parser.getCouponUses().get(0);
        assertEquals(100, normal.getId());
        assertEquals(1, normal.getCouponsId());
        assertEquals("4900000000001", normal.getBarcode1());
        // scratched_flag "1" reads as true.
        assertTrue(normal.getScratched());
        assertEquals(date("2024-01-05 12:00:00"), normal.getCreatedDate());
        assertEquals(date("2024-01-06 00:00:00"), normal.getCurrentTime());
        CouponListParser.Coupon joined = normal.getCoupon();
        assertEquals(CouponListParser.CouponCategory.COUPON_NORMAL, joined.getCategory());
        assertEquals("10% off", joined.getTitle());
        assertEquals("All shoes", joined.getContent());
        assertEquals(77, joined.getImageId());
        assertEquals("Show this screen", joined.getRequirement());
        assertEquals(date("2024-01-01 00:00:00"), joined.getExpirationDateStart());
        assertEquals(date("2024-12-31 23:59:59"), joined.getExpirationDateEnd());
        // A coupon with dates but no term gives the use no expiration date.
        assertNull(normal.getExpirationDate());

        // A term in months is added to the use's created date; Jan 31 + 1 month clamps to Feb 29.
        CouponListParser.CouponUse birthday = (CouponListParser.CouponUse) parser.getCouponUses().get(1);
        assertEquals(CouponListParser.CouponCategory.COUPON_BIRTH, birthday.getCoupon().getCategory());
        assertEquals(date("2024-02-29 10:00:00"), birthday.getExpirationDate());

        // A use whose coupon is missing is still listed, with a null coupon.
        assertNull(((CouponListParser.CouponUse) parser.getCouponUses().get(2)).getCoupon());
    }

    @Test
    public void removeInvalidUsesDropsExpiredUsedAndUnmatchedUses() {
        CouponListParser parser = parseCoupons(
                coupon(1, "birthday", "expiration_term", "1")
                        + coupon(2, "expiry", "stamp_rank", "bronze", "expiration_term", "0")
                        + coupon(3, "normal", "created", "2024-01-01 00:00:00",
                        "expiration_date_end", "2024-02-01 00:00:00")
                        + coupon(4, "sales"),
                // term passed (expires Feb 29 10:00) / term not yet passed
                use(10, 1, "2024-01-31 10:00:00", "2024-03-01 00:00:00")
                        + use(11, 1, "2024-01-31 10:00:00", "2024-02-29 09:00:00")
                        // term "0" never expires
                        + use(12, 2, "2020-01-01 00:00:00", "2024-01-01 00:00:00")
                        // end date passed / not yet passed
                        + use(13, 3, "2024-01-10 00:00:00", "2024-02-02 00:00:00")
                        + use(14, 3, "2024-01-10 00:00:00", "2024-01-31 00:00:00")
                        // no end, start or created date: expired
                        + use(15, 4, "2024-01-10 00:00:00", "2024-01-11 00:00:00")
                        // used
                        + use(16, 3, "2024-01-10 00:00:00", "2024-01-31 00:00:00",
                        "used_flag", "1")
                        // no such coupon
                        + use(17, 99, "2024-01-10 00:00:00", "2024-01-11 00:00:00"));

        parser.removeInvalidUses();

        // Kept: 11, checked an hour before its term ends; 12, whose zero term never ends; and 14,
        // checked a day before its end date. The others are expired, used or without a coupon.
        assertEquals(Arrays.asList(11, 12, 14), useIds(parser));
    }

    @Test
    public void removeDuplicateUsesDropsRepeatedTermCouponUsesOnly() {
        // Uses 20 and 21 repeat birthday coupon 1 with identical dates, 22 and 23 repeat normal
        // coupon 2 the same way, and 24 is coupon 1 again with later dates.
        CouponListParser parser = parseCoupons(
                coupon(1, "birthday") + coupon(2, "normal", "created", "2024-01-01 00:00:00"),
                use(20, 1, "2024-01-10 10:00:00", "2024-01-11 00:00:00")
                        + use(21, 1, "2024-01-10 10:00:00", "2024-01-11 00:00:00")
                        + use(22, 2, "2024-01-10 10:00:00", "2024-01-11 00:00:00")
                        + use(23, 2, "2024-01-10 10:00:00", "2024-01-11 00:00:00")
                        + use(24, 1, "2024-01-12 10:00:00", "2024-01-13 00:00:00"));

        parser.removeDuplicateUses();

        // Only 21 goes: the later twin of a term coupon's use is dropped, while the normal
        // coupon's twins both stay, and 24 stays because its dates differ.
        assertEquals(Arrays.asList(20, 22, 23, 24), useIds(parser));
    }

    @Test
    public void removeUnavailableUsesNeedsAStartOrCreatedDateForDatedCoupons() {
        // Coupon 1 has no dates at all, 2 only a start, 3 only a created date and 4 only an end.
        CouponListParser parser = parseCoupons(
                coupon(1, "birthday")
                        + coupon(2, "normal", "expiration_date_start", "2024-01-01 00:00:00")
                        + coupon(3, "campaign", "created", "2024-01-01 00:00:00")
                        + coupon(4, "normal", "expiration_date_end", "2099-01-01 00:00:00"),
                use(30, 1, "2024-01-10 10:00:00", "2024-01-11 00:00:00")
                        + use(31, 2, "2024-01-10 10:00:00", "2024-01-11 00:00:00")
                        + use(32, 3, "2024-01-10 10:00:00", "2024-01-11 00:00:00")
                        + use(33, 4, "2024-01-10 10:00:00", "2024-01-11 00:00:00"));

        parser.removeUnavailableUses();

        // Only 33 goes, since its coupon has an end but no start or created date; the birthday use
        // stays without any date.
        assertEquals(Arrays.asList(30, 31, 32), useIds(parser));
    }

    @Test
    public void removeDuplicateCouponsKeepsNewestStampPerRankUnlessLoggedIn() {
        // Coupons 1 and 2 are bronze stamp coupons, 1 the older; 3 is the only silver one; 4 and 5
        // are normal coupons.
        String coupons = coupon(1, "expiry", "stamp_rank", "bronze", "created", "2024-01-01 00:00:00")
                + coupon(2, "expiry", "stamp_rank", "bronze", "created", "2024-03-01 00:00:00")
                + coupon(3, "expiry", "stamp_rank", "silver", "created", "2024-02-01 00:00:00")
                + coupon(4, "normal", "created", "2024-01-15 00:00:00")
                + coupon(5, "normal", "created", "2023-12-01 00:00:00");
        // sessionHolder is static; the finally block puts the original back so later tests are
        // unaffected.
        LoginState2 saved = RootActivityImpl.sessionHolder;
        try {
            RootActivityImpl.sessionHolder = session("0");
            CouponListParser guest = parseCoupons(coupons, "");
            guest.removeDuplicateCoupons();
            // As a guest, the older bronze coupon 1 is dropped.
            assertEquals(Arrays.asList(2, 3, 4, 5), couponIds(guest));

            RootActivityImpl.sessionHolder = session("1");
            CouponListParser member = parseCoupons(coupons, "");
            member.removeDuplicateCoupons();
            // As a member nothing is dropped, and the list comes out newest created first, so
            // coupon 1 moves after 4 and before 5.
            assertEquals(Arrays.asList(2, 3, 4, 1, 5), couponIds(member));
        } finally {
            RootActivityImpl.sessionHolder = saved;
        }
    }

    private static LoginState2 session(String loginFlag) {
        LoginState2 holder = new LoginState2();
        // Builds the login state from a settings resource; login_flag "0" gives the guest case
        // above and "1" the member case.
        holder.parse(tag("settings", res("app_name", "Kobe Shoes", "login_flag", loginFlag)));
        return holder;
    }

    // ---- dialog ads ----

    @Test
    public void dialogAdParserReadsEachAd() {
        // The second ad sets only an id and a title.
        DialogAdParser parser = new DialogAdParser();
        parser.parse(tag("root",
                res("id", "1", "ad_name", "spring", "title", "Spring sale", "content", "Up to 30%",
                        "link_title", "See more", "link_url", "https://example.com/sale",
                        "image_files_id", "900", "always_display_flag", "0",
                        "message_flag", "1", "message", "Thanks"),
                res("id", "2", "title", "New shop")));

        assertEquals(2, parser.getAds().size());
        DialogAd first = (DialogAd) parser.getAds().get(0);
        // The id and the image file id come back as strings, not numbers.
        assertEquals("1", first.getId());
        assertEquals("Spring sale", first.getTitle());
        assertEquals("https://example.com/sale", first.getLinkUrl());
        assertEquals("900", first.getImageFilesId());
        assertEquals("Thanks", first.getMessage());
        assertEquals("New shop", ((DialogAd) parser.getAds().get(1)).getTitle());
    }

    @Test
    public void dialogAdIsDueOncePerResetAndNotBeforeTheStoredDate() {
        // The activity is built but not started; appId 7 makes the preferences file the config's
        // prefix followed by "_7".
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        activity.appId = "7";
        SharedPreferences prefs = activity.getSharedPreferences(
                AppConfig.getInstance().getPrefsPrefix() + "_7", Context.MODE_PRIVATE);
        DialogAdParser parser = new DialogAdParser();

        // A fresh parser with no stored date says due once; asking again without reset says not
        // due.
        assertTrue(parser.isAdDue(activity));
        assertFalse(parser.isAdDue(activity));

        // A stored date far in the future keeps the ad from being due even after reset.
        prefs.edit().putString("DIALOG_AD_DATE", "2999/01/01").commit();
        parser.reset();
        assertFalse(parser.isAdDue(activity));

        // A stored date in the past lets reset make the ad due again.
        prefs.edit().putString("DIALOG_AD_DATE", "2000/01/01").commit();
        parser.reset();
        assertTrue(parser.isAdDue(activity));
    }

    // ---- Fenledex (JSON) ----

    @Test
    public void fenledexPointReadsSuccessInEitherCodeSpellingOnly() {
        // A result_code of 100 counts as success, so the points are read.
        FenledexPoint point = new FenledexPoint();
        point.parseJson("{\"result_code\":100,\"kind\":\"1\",\"total_point\":\"1200\","
                + "\"fenledex_id\":\"F0001\"}");
        assertEquals(100, point.getResultCode());
        assertEquals("1", point.getKind());
        assertEquals("1200", point.getTotalPoint());

        FenledexPoint legacy = new FenledexPoint();
        // The older key spelling result_cd is read the same way.
        legacy.parseJson("{\"result_cd\":100,\"kind\":\"2\",\"total_point\":\"50\","
                + "\"fenledex_id\":\"F0002\"}");
        assertEquals("50", legacy.getTotalPoint());

        FenledexPoint failed = new FenledexPoint();
        // Any other code is kept as the result, but the points are then left unread, so
        // total_point is null though the JSON gives it.
        failed.parseJson("{\"result_code\":201,\"kind\":\"1\",\"total_point\":\"9\"}");
        assertEquals(201, failed.getResultCode());
        assertNull(failed.getTotalPoint());
    }

    @Test
    public void fenledexHistoryReadsItemsOnlyOnSuccess() {
        FenledexHistory history = new FenledexHistory();
        // On success each history object becomes an item with its date text, kind and point;
        // points can be negative, as in -50.
        history.parseJson("{\"result_code\":100,\"history\":["
                + "{\"history_date\":\"2024/01/05\",\"history_kind\":1,\"history_point\":120},"
                + "{\"history_date\":\"2024/01/20\",\"history_kind\":2,\"history_point\":-50}]}");
        assertEquals(2, history.getHistories().size());
        FenledexHistory.HistoryItem second = (FenledexHistory.HistoryItem) history.getHistories().get(1);
        assertEquals("2024/01/20", second.getDate());
        assertEquals(2, second.getKind());
        assertEquals(-50, second.getPoint());

        FenledexHistory failed = new FenledexHistory();
        // A failing code leaves the list empty, not null, though the JSON holds an item.
        failed.parseJson("{\"result_code\":300,\"history\":["
                + "{\"history_date\":\"2024/01/05\",\"history_kind\":1,\"history_point\":120}]}");
        assertEquals(300, failed.getResultCode());
        assertEquals(0, failed.getHistories().size());
    }
}
