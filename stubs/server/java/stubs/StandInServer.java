package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers, on https://localhost (port 443) only: the XML API behind Basic auth
 * (settings, image info, shop categories and shops, members and their favourite shops), image bytes by id, the JSON API of in-app messages, and web pages. It
 * keeps its state in memory: what it answers is what tests and the start put in, and what the app
 * sends (messages shown and clicked) is recorded.
 */
public class StandInServer {
    public static final int PORT = 443;
    public static final String BASE = "https://localhost/";
    private static final String AUTH = "Basic " + Base64.getEncoder()
            .encodeToString("kobeshoes:kobeshoes-pass".getBytes(StandardCharsets.UTF_8));

    /** The settings answer: each setting's text by its tag. */
    public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The banner image URLs of the settings answer. */
    public final List<String> banners = Collections.synchronizedList(new ArrayList<>());
    /** The in-app messages, as the JSON API sends them. */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
    /** The members, by user id: each member's data as the registration answer gives it. */
    public final Map<String, Map<String, String>> members = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The members' other membership cards, by user id: each card's id, number and name. */
    public final Map<String, List<Map<String, String>>> cards = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The images the app uploaded, by the image id they were given. */
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The shop categories: each one's id and name. */
    public final List<Map<String, String>> categories = Collections.synchronizedList(new ArrayList<>());
    /** The shops: each one's fields as the shop list sends them (id, category_id, shop_name...). */
    public final List<Map<String, String>> shops = Collections.synchronizedList(new ArrayList<>());
    /** The point cards' accounts, by service and login ("point:mail", "univa:number", "cart_plus:mail"). */
    public final Map<String, Map<String, String>> pointAccounts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The Fenledex cards, by id: password (phone digits), kind (rank) and total_point. */
    public final Map<String, Map<String, String>> fenledexCards = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The stamps on each member's card, by user id: each stamp's tag, qr_id and label. */
    public final Map<String, List<Map<String, String>>> stamps = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The stamp card types: layout, background and comment by type. */
    public final Map<String, Map<String, String>> stampTypes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The QR codes of stamps (QR id to stamp image id), sent with the settings. */
    public final Map<String, String> qrCodes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each member's coupons, by user id: each coupon's fields. */
    public final Map<String, List<Map<String, String>>> coupons = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The news items (id, title, body, date "yyyy/MM/dd", image ids...); "favorite" 1 marks a favourite. */
    public final List<Map<String, String>> news = Collections.synchronizedList(new ArrayList<>());
    /** The news each member has read, as "userId:newsId". */
    public final Set<String> readNews = Collections.synchronizedSet(new HashSet<>());
    /** The menu categories (id, name, sort_order, image_id) and, under "items", their menu items. */
    public final List<Map<String, Object>> menus = Collections.synchronizedList(new ArrayList<>());
    /** The members' timelines, by user id, oldest entry first. */
    public final Map<String, List<Map<String, String>>> timelines = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The members' reservations, by user id. */
    public final Map<String, List<Map<String, String>>> reserves = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The beacons: uuid, uuid_suffix, beacon_id and the notice they show. */
    public final List<Map<String, String>> beacons = Collections.synchronizedList(new ArrayList<>());
    /** The coupons the members hold (coupon uses), by user id: each use's id and coupons_id. */
    public final Map<String, List<Map<String, String>>> couponUses = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The news of the app info answer: each item's id, date and title. */
    public final List<Map<String, String>> pushNews = Collections.synchronizedList(new ArrayList<>());
    /** The push tokens the devices registered, by user id. */
    public final Map<String, String> deviceTokens = Collections.synchronizedMap(new LinkedHashMap<>());
    /** What the app sent: one line per request that changes something ("show 3", "click 103"). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The user accounts of the JSON API. */
    public final AccountApi accounts = new AccountApi();
    /** The partner apps of the app search. */
    public final AppSearchApi appSearch = new AppSearchApi();
    /** The Fenledex cards' point histories. */
    public final FenledexApi fenledexApi = new FenledexApi();
    /** The partners' services (CTC, SolvaRen, Orico). */
    public final PartnerApi partners = new PartnerApi();
    public final MyCarApi myCars = new MyCarApi();
    public final ShopSearchApi shopSearch = new ShopSearchApi(appSearch);
    /** The birthday coupon's text (empty: the app has none), and the birthdays users registered. */
    public String birthdayCoupon = "Birthday coupon: 10% off";
    public final Map<String, String> birthdays = Collections.synchronizedMap(new LinkedHashMap<>());
    private final HttpsServer server;

    public StandInServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath().toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        defaults();
    }

    private static Path keyStorePath() {
        Path path = Path.of("stubs/server/localhost.p12");
        return Files.exists(path) ? path : Path.of("../stubs/server/localhost.p12");
    }

    /** The answers of a freshly set-up app: a home screen with banners, buttons and a web area. */
    private void defaults() throws JSONException {
        settings.put("login_flag", "0");
        settings.put("custom_layout", "1");
        settings.put("web_first", "1");
        settings.put("bottom_bar", "1");
        settings.put("layout_mode", "free");
        settings.put("forced_url", BASE + "web/home");
        settings.put("default_url", BASE + "web/home");
        settings.put("user_type", "Member");
        settings.put("tel", "1");
        settings.put("news_tab", "1");
        settings.put("second_launch", "1");
        settings.put("web_footer", "1");
        settings.put("open_in_browser", "1");
        for (String page : new String[]{"privacy", "terms", "contact", "guide", "contact_gnote", "contact_fenledex", "timeline_howto"}) {
            settings.put(page + "_url", BASE + "web/" + page);
        }
        settings.put("button_config", new JSONObject()
                .put("button1", button("news", 0.05, 0.2))
                .put("button2", button("coupon", 0.55, 0.2))
                .put("button3", button("stamp", 0.05, 0.35))
                .put("button4", button("setting", 0.55, 0.35)).toString());
        category("1", "Sneakers");
        category("2", "Boots");
        shop("11", "1", "Sannomiya", "301").put("shop_extension", "{\"parking\":\"10 cars\"}");
        shop("12", "1", "Motomachi", "302");
        shop("21", "2", "Harborland", "");
        member("42", "gold");
        member("77", "silver");
        members.get("42").put("mobile_number", "4242");
        members.get("42").put("stamp_type", "regular");
        members.get("42").put("read_stamp_count", "1");
        stampType("regular", "3×2", "Six stamps give a coupon.");
        stampType("silver", "3×1", "Three stamps give a coupon.");
        stamp("42", "install", "");
        stamp("42", "qr,5", "5");
        settings.put("qr_stamp", "1");
        settings.put("qr_reader", "1");
        settings.put("nfc_stamp", "1");
        settings.put("echoss_key", "echoss-kobeshoes");
        qrCodes.put("5", "31");
        qrCodes.put("12", "32");
        pointAccount("point", "taro@example.com", "ヤマダタロウ").putAll(Map.of("point", "1200", "rank", "gold",
                "year", "2027", "month", "3", "day", "31"));
        pointAccount("univa", "12345678", "pass1").putAll(Map.of("member_id", "U42", "card_number", "9100000012345",
                "point", "350", "year", "2027", "month", "6", "day", "30"));
        pointAccount("cart_plus", "hanako@example.com", "secret123456789").putAll(Map.of("name", "Hanako",
                "point", "8800", "card_number", "1", "barcode_number", "2000000000046",
                "info_line1", "Members since 2020", "info_line2", "Next rank at 10,000", "info_line3", "Thank you"));
        Map<String, String> fenledex = new LinkedHashMap<>(Map.of("password", "1234", "kind", "3", "total_point", "15300"));
        fenledexCards.put("2900000000017", fenledex);
        coupon("42", "1", "Welcome coupon", "10% off your next purchase", "One per visit", "C0001");
        for (int id = 1; id <= 10; id++) {
            news.add(record("id", String.valueOf(id), "title", "News " + id, "date", "2026/12/" + (20 - id),
                    "body", "Body of news " + id + " https://localhost/web/news" + id, "subtitle", "", "link_url", "",
                    "news_image_id", String.valueOf(200 + id), "image_id1", String.valueOf(300 + id),
                    "image_id2", id == 1 ? "400" : "0", "favorite", id <= 2 ? "1" : "0", "updated_date", "2026/12/20"));
        }
        menus.add(menuCategory("1", "Drinks", "601", List.of(
                record("id", "11", "content", "Coffee", "sub_comment", "Hot or iced", "image_id", "611",
                        "detail_title", "Coffee", "detail_content", "Beans from our roaster", "detail_image_id", "612"),
                record("id", "12", "content", "Delivery", "sub_comment", "Call us", "phone_numbers", "0312345678"))));
        menus.add(menuCategory("2", "Shoes", "602", List.of(record("id", "21", "content", "Sneakers", "image_id", "621"))));
        timeline("42", "", "2026-12-01 10:00:00", "install", "0", "0");
        timeline("42", "", "2026-12-05 12:00:00", "user", "701", "702");
        members.get("42").put("unread_timeline", "1");
        reserves.computeIfAbsent("42", id -> Collections.synchronizedList(new ArrayList<>()))
                .add(record("id", "1", "content", "Fitting", "start", "2026/12/24 10:00", "end", "2026/12/24 11:00"));
        beacons.add(record("uuid", "B9407F30-F5F8-466E-AFF9-25556B57FE6D", "uuid_suffix", "-1", "beacon_id", "5",
                "news_id", "1", "image_id", "801", "title", "Welcome to the shop", "body", "Show this notice at the counter",
                "detail", "Open until 20:00", "note", "See https://localhost/web/shop"));
        banners.add(BASE + "images/banner1.png");
        banners.add(BASE + "images/banner2.png");
        banners.add(BASE + "images/banner3.png");
    }

    /** A registered member: its token, transfer code and member number follow from its id. */
    public Map<String, String> member(String id, String rank) {
        Map<String, String> member = new LinkedHashMap<>();
        member.put("users_id", id);
        member.put("token", "token" + id);
        member.put("code", "TR" + id);
        member.put("member_number", String.valueOf(1000 + Integer.parseInt(id)));
        member.put("member_rank", rank);
        members.put(id, member);
        return member;
    }

    /** Adds a membership card to a member's cards: its id follows from how many cards there are. */
    public synchronized Map<String, String> card(String userId, String number, String name) {
        Map<String, String> card = new LinkedHashMap<>();
        card.put("id", String.valueOf(500 + cards.values().stream().mapToInt(List::size).sum()));
        card.put("number", number);
        card.put("name", name);
        cards.computeIfAbsent(userId, id -> Collections.synchronizedList(new ArrayList<>())).add(card);
        return card;
    }

    public Map<String, String> category(String id, String name) {
        Map<String, String> category = new LinkedHashMap<>();
        category.put("id", id);
        category.put("name", name);
        categories.add(category);
        return category;
    }

    /** A shop of a category: its address, phone, hours and position follow from its id. */
    public Map<String, String> shop(String id, String categoryId, String name, String imageId) {
        Map<String, String> shop = new LinkedHashMap<>();
        shop.put("id", id);
        shop.put("category_id", categoryId);
        shop.put("shop_name", name);
        shop.put("shop_explain", name + " shoe shop");
        shop.put("shop_address", id + " Sannomiya-cho, Kobe");
        shop.put("shop_tel", "078-000-00" + id);
        shop.put("shop_open_hours", "10:00-20:00");
        shop.put("shop_holiday", "Wednesdays");
        shop.put("latitude", "34.69" + id);
        shop.put("longitude", "135.19" + id);
        shop.put("shop_image_id", imageId);
        shops.add(shop);
        return shop;
    }

    /** A point card account of a service, logged in with login and password; its data go in the map. */
    public Map<String, String> pointAccount(String service, String login, String password) {
        Map<String, String> account = new LinkedHashMap<>();
        account.put("password", password);
        pointAccounts.put(service + ":" + login, account);
        return account;
    }

    public void stampType(String type, String layout, String comment) {
        stampTypes.put(type, new LinkedHashMap<>(Map.of("type", type, "layout", layout,
                "background", "stamp/stamp_bg_" + type + ".png", "comment", comment)));
    }

    /** Puts a stamp on a member's card: its tag, QR id and the date written on it. */
    public synchronized void stamp(String userId, String tag, String qrId) {
        Map<String, String> stamp = new LinkedHashMap<>();
        stamp.put("tag", tag);
        stamp.put("qr_id", qrId.isEmpty() ? "0" : qrId);
        stamp.put("label", String.format("%02d/%02d", 12, 1 + stamps.getOrDefault(userId, List.of()).size()));
        stamps.computeIfAbsent(userId, id -> Collections.synchronizedList(new ArrayList<>())).add(stamp);
    }

    /** Gives a member a coupon: its id, title, content, requirement and barcode. */
    public synchronized void coupon(String userId, String id, String title, String content, String requirement,
                                    String barcode) {
        Map<String, String> coupon = new LinkedHashMap<>();
        coupon.put("id", id);
        coupon.put("category", "normal");
        coupon.put("title", title);
        coupon.put("content", content);
        coupon.put("requirement", requirement);
        coupon.put("attention", "Show this screen at the register.");
        coupon.put("barcode", barcode);
        coupons.computeIfAbsent(userId, user -> Collections.synchronizedList(new ArrayList<>())).add(coupon);
    }

    private static Map<String, String> record(String... keysAndValues) {
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) record.put(keysAndValues[i], keysAndValues[i + 1]);
        return record;
    }

    private static Map<String, Object> menuCategory(String id, String name, String imageId, List<Map<String, String>> items) {
        Map<String, Object> category = new LinkedHashMap<>(record("id", id, "name", name, "sort_order", id, "image_id", imageId));
        category.put("items", items);
        return category;
    }

    /** Adds (id "") or replaces a timeline entry of a member, oldest first; returns it. */
    public synchronized Map<String, String> timeline(String userId, String id, String date, String type, String... photos) {
        List<Map<String, String>> entries = timelines.computeIfAbsent(userId, user -> Collections.synchronizedList(new ArrayList<>()));
        Map<String, String> entry = null;
        for (Map<String, String> candidate : entries) if (candidate.get("id").equals(id)) entry = candidate;
        if (entry == null) {
            entry = record("id", String.valueOf(900 + entries.size()), "type", type, "content", " ");
            entries.add(entry);
        }
        entry.put("date", date);
        for (int i = 0; i < 4; i++) entry.put("image" + (i + 1) + "_id", i < photos.length ? photos[i] : "0");
        entries.sort((a, b) -> a.get("date").compareTo(b.get("date")));
        return entry;
    }

    private static JSONObject button(String type, double x, double y) throws JSONException {
        return new JSONObject().put("type", type).put("x_position", x).put("y_position", y);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.startsWith("{")) query.putAll(form(body));
            if (path.startsWith("/xml/") || path.equals("/images/info")) {
                if (!AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (path.startsWith("/xml/mycar_") || path.startsWith("/xml/zuttoride_")) {
                sendText(exchange, "text/xml", myCars.answer(path, query));
            } else if (path.equals("/xml/settings")) {
                String user = exchange.getRequestHeaders().getFirst("x-solvilix-app-users-id");
                sendText(exchange, "text/xml", settingsXml(user == null ? null : members.get(user)));
            } else if (path.equals("/xml/app_search")) {
                sendText(exchange, "text/xml", appSearch.answer(query));
            } else if (path.startsWith("/partner/") || path.equals("/xml/ctc_reserve")) {
                Object[] answer = partners.answer(path, query, body, exchange.getRequestHeaders().getFirst("Authorization"));
                send(exchange, (Integer) answer[0], (String) answer[2], (byte[]) answer[1]);
            } else if (path.startsWith("/xml/solvilix/")) {
                String answer = shopSearch.answer(path.substring("/xml/solvilix/".length()), query.get("users_id"), query);
                if (answer == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else sendText(exchange, "application/json", answer);
            } else if (path.equals("/xml/member_regist")) {
                sendText(exchange, "text/xml", register(query));
            } else if (path.equals("/xml/shop_list")) {
                sendText(exchange, "text/xml", "<shop_list>" + resources("shop_categories", categories)
                        + resources("shop", shops) + "</shop_list>");
            } else if (path.equals("/xml/favorite")) {
                sendText(exchange, "text/xml", favorite(query));
            } else if (path.startsWith("/xml/app_regist/apps_id/")) {
                // The account sign-up's app registration: a new member, with the shops ticked (shops_id[n]) as favourites.
                query.put("favorite_shops", query.entrySet().stream().filter(value -> value.getKey().startsWith("shops_id["))
                        .map(Map.Entry::getValue).collect(java.util.stream.Collectors.joining(",")));
                sendText(exchange, "text/xml", register(query));
            } else if (path.equals("/xml/point")) {
                sendText(exchange, "text/xml", point(query));
            } else if (path.equals("/xml/fenledex/history")) {
                sendText(exchange, "application/json", fenledexApi.history(query, fenledexCards, received));
            } else if (path.startsWith("/xml/fenledex/")) {
                sendText(exchange, "application/json", fenledex(path.substring("/xml/fenledex/".length()), query));
            } else if (path.equals("/xml/stamp")) {
                sendText(exchange, "text/xml", stampCard(query));
            } else if (path.equals("/xml/coupon")) {
                sendText(exchange, "text/xml", couponList(query.get("users_id")));
            } else if (path.startsWith("/api/retention/news") || path.startsWith("/api/retention/push_notification")
                    || path.startsWith("/api/activation/") || path.startsWith("/api/revenue/")) {
                received.add("tracking " + path.substring("/api/".length()) + " " + new TreeMap<>(query));
                sendText(exchange, "application/json", "{}");
            } else if (path.equals("/images/info")) {
                sendText(exchange, "text/xml", "<root><path>" + BASE + "images/" + query.get("image_id")
                        + ".png</path></root>");
            } else if (path.startsWith("/images/")) {
                String imageId = path.substring("/images/".length()).replace(".png", "");
                send(exchange, 200, "image/png", uploads.containsKey(imageId) ? uploads.get(imageId) : image(imageId));
            } else if (path.equals("/xml/birthday_coupon")) {
                sendText(exchange, "text/xml", "<resource><category>" + (birthdayCoupon.isEmpty() ? "" : "birthday")
                        + "</category><content>" + escape(birthdayCoupon) + "</content><attention>Once a year</attention></resource>");
            } else if (path.equals("/xml/user_update")) {
                String user = exchange.getRequestHeaders().getFirst("x-solvilix-app-users-id");
                if (user != null && query.containsKey("USER_BIRTHDAY")) birthdays.put(user, query.get("USER_BIRTHDAY"));
                sendText(exchange, "text/xml", "<result>" + (user != null ? "OK" : "NG") + "</result>");
            } else if (path.equals("/xml/push_regist")) {
                // The device's push registration answers with the member's coupon uses.
                String user = exchange.getRequestHeaders().getFirst("x-solvilix-app-users-id");
                sendText(exchange, "text/xml", "<coupon_list>" + resources("root", couponUses.getOrDefault(user, List.of())) + "</coupon_list>");
            } else if (path.startsWith("/xml/app_info/apps_id/")) {
                sendText(exchange, "text/xml", "<app_info>" + resources("news", pushNews) + "</app_info>");
            } else if (path.startsWith("/api/push_notification/")) {
                received.add("push " + path.substring("/api/push_notification/".length()) + " " + query.get("user_notification_id")
                        + " by " + query.get("user_id"));
                sendText(exchange, "application/json", "{\"success\":1}");
            } else if (path.equals("/api/device_token")) {
                JSONObject token = new JSONObject(body);
                deviceTokens.put(token.getString("user_id"), token.getString("device_token"));
                sendText(exchange, "application/json", "{\"success\":1}");
            } else if (path.equals("/api/retention/webview")) {
                received.add("webview " + query.get("url") + " user " + exchange.getRequestHeaders().getFirst("x-solvilix-app-user-id"));
                sendText(exchange, "application/json", "{}");
            } else if (path.startsWith("/api/") && !path.startsWith("/api/message/")) {
                sendText(exchange, "application/json", accounts.answer(path, exchange.getRequestMethod(),
                        exchange.getRequestHeaders().getFirst("x-solvilix-app-user-id"),
                        exchange.getRequestHeaders().getFirst("x-solvilix-app-access-token"), query, body));
            } else if (path.startsWith("/api/message/")) {
                sendText(exchange, "application/json", message(path.substring("/api/message/".length()), query));
            } else if (path.startsWith("/xml/")) {
                String user = exchange.getRequestHeaders().getFirst("x-solvilix-app-users-id");
                String answer = xml(path.substring("/xml/".length()), user == null ? "" : user, query);
                if (answer == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else sendText(exchange, "text/xml", answer);
            } else if (path.startsWith("/web/") || path.startsWith("/teltalor/")) {
                sendText(exchange, "text/html", "<html><body><h1>" + path.substring(path.indexOf('/', 1) + 1) + "</h1></body></html>");
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Registers a member: a transfer code moves the member it was issued for to this device; a
     * known user id updates that member; otherwise a new member is made. The entered values are
     * kept with the member.
     */
    private String register(Map<String, String> query) {
        String transfer = query.getOrDefault("transfer", " ").trim();
        Map<String, String> member = null;
        if (!transfer.isEmpty()) {
            synchronized (members) {
                for (Map<String, String> candidate : members.values()) {
                    if (candidate.get("code").equals(transfer)) member = candidate;
                }
            }
            if (member == null) return "<error>unknown transfer code</error>";
        } else if (members.containsKey(query.get("users_id"))) {
            member = members.get(query.get("users_id"));
        } else {
            member = member(String.valueOf(100 + members.size()), "bronze");
        }
        for (String key : new String[]{"gender", "age", "work", "prefecture", "region", "card_number", "birthday",
                "favorite_shops", "name", "jobs", "membership_number", "property_param1", "property_param2",
                "custom_name", "user_name", "mail_address", "property1", "property2", "news_publish"}) {
            String value = query.getOrDefault(key, "");
            if (!value.isEmpty()) member.put(key, value);
        }
        String userId = member.get("users_id");
        if (query.containsKey("profile_image")) {
            String imageId = String.valueOf(900 + uploads.size());
            uploads.put(imageId, Base64.getDecoder().decode(query.get("profile_image")));
            member.put("profile_image_id", imageId);
        }
        if (!query.getOrDefault("insert_membership_number", "").isEmpty()) {
            card(userId, query.get("insert_membership_number"), "");
        }
        List<Map<String, String>> memberCards = cards.getOrDefault(userId, new ArrayList<>());
        memberCards.removeIf(card -> card.get("number").equals(query.get("delete_membership_number")));
        for (Map<String, String> card : memberCards) {
            if (card.get("id").equals(query.get("member_id")) && query.containsKey("update_membership_name")) {
                card.put("name", query.get("update_membership_name"));
            }
        }
        received.add("regist " + member.get("users_id") + " transfer=" + query.get("transfer")
                + " invite=" + query.get("invite"));
        return memberXml(member);
    }

    /** Adds a shop to a member's favourite shops (regist=1) or removes it. */
    private String favorite(Map<String, String> query) {
        Map<String, String> member = members.get(query.get("users_id"));
        if (member == null) return "<error>unknown member</error>";
        List<String> ids = new ArrayList<>(List.of(member.getOrDefault("favorite_shops", "").split(",")));
        ids.removeIf(id -> id.isEmpty() || id.equals(query.get("shop_id")));
        if ("1".equals(query.get("regist"))) ids.add(query.get("shop_id"));
        member.put("favorite_shops", String.join(",", ids));
        received.add("favorite " + query.get("shop_id") + " regist=" + query.get("regist"));
        return memberXml(member);
    }

    /** The records as the XML API lists them: one resource each, under the given tag. */
    private static String resources(String tag, List<Map<String, String>> records) {
        StringBuilder xml = new StringBuilder("<" + tag + ">");
        synchronized (records) {
            for (Map<String, String> record : records) {
                xml.append("<resource>");
                record.forEach((key, value) -> xml.append('<').append(key).append('>').append(escape(value))
                        .append("</").append(key).append('>'));
                xml.append("</resource>");
            }
        }
        return xml.append("</").append(tag).append('>').toString();
    }

    /**
     * The XML API's news, menu, timeline, reservation and beacon calls of a member: lists from the
     * state above, and the changes the app sends (read marks, timeline entries and pictures,
     * reservations), recorded in "received".
     */
    private synchronized String xml(String call, String user, Map<String, String> query) {
        switch (call) {
            case "news":
                List<Map<String, String>> items = new ArrayList<>();
                for (Map<String, String> item : news) {
                    Map<String, String> copy = new LinkedHashMap<>(item);
                    copy.put("unread", readNews.contains(user + ":" + item.get("id")) ? "0" : "1");
                    items.add(copy);
                }
                return resources("news", items);
            case "item_setting":
                received.add("read " + query.get("type") + " " + query.get("id"));
                if ("news".equals(query.get("type"))) readNews.add(user + ":" + query.get("id"));
                return "<result>1</result>";
            case "notice_setting":
                received.add("read all " + query.get("type"));
                if ("news".equals(query.get("type"))) news.forEach(item -> readNews.add(user + ":" + item.get("id")));
                if ("timeline".equals(query.get("type")) && members.containsKey(user)) members.get(user).put("unread_timeline", "0");
                return "<result>1</result>";
            case "menu":
                StringBuilder xml = new StringBuilder("<menus>");
                for (Map<String, Object> category : menus) {
                    xml.append("<root>");
                    for (String key : new String[]{"id", "name", "sort_order", "image_id"}) {
                        xml.append('<').append(key).append('>').append(escape((String) category.get(key))).append("</").append(key).append('>');
                    }
                    @SuppressWarnings("unchecked") List<Map<String, String>> menuItems = (List<Map<String, String>>) category.get("items");
                    xml.append(resources("menu", menuItems)).append("</root>");
                }
                return xml.append("</menus>").toString();
            case "timeline":
                return resources("timeline", timelines.getOrDefault(user, List.of()));
            case "image_upload":
                String imageId = String.valueOf(1000 + uploads.size());
                uploads.put(imageId, Base64.getUrlDecoder().decode(query.get("image")));
                received.add("upload " + imageId);
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><image_id>" + imageId + "</image_id>";
            case "timeline_edit":
                String date = query.get("year") + "-" + query.get("month") + "-" + query.get("date") + " 12:00:00";
                String content = query.getOrDefault("content", " ");
                if (content.isBlank()) {
                    timelines.getOrDefault(user, new ArrayList<>()).removeIf(entry -> entry.get("id").equals(query.get("id")));
                    received.add("timeline remove " + query.get("id"));
                } else {
                    Map<String, String> entry = timeline(user, query.getOrDefault("id", ""), date, "user",
                            query.getOrDefault("image1_id", "0"), query.getOrDefault("image2_id", "0"),
                            query.getOrDefault("image3_id", "0"), query.getOrDefault("image4_id", "0"));
                    entry.put("content", content);
                    received.add("timeline save " + entry);
                }
                return "<result>1</result>";
            case "reserve":
                return resources("reserves", reserves.getOrDefault(user, List.of()));
            case "reserve_add":
                List<Map<String, String>> list = reserves.computeIfAbsent(user, id -> Collections.synchronizedList(new ArrayList<>()));
                list.removeIf(entry -> entry.get("id").equals(query.get("id")));
                if (!query.getOrDefault("content", "").isEmpty()) {
                    String id = "-1".equals(query.get("id")) ? String.valueOf(list.size() + 100) : query.get("id");
                    list.add(record("id", id, "content", query.get("content"), "start", query.get("date") + " " + query.get("start")));
                    if (!query.getOrDefault("end", "").isEmpty()) list.get(list.size() - 1).put("end", query.get("date") + " " + query.get("end"));
                }
                received.add("reserve " + query.get("id") + " " + query.get("content"));
                return "<result>1</result>";
            case "beacons":
                return resources("beacons", beacons);
            case "beacon_notice":
                received.add("beacon " + query.get("beacon_id"));
                return "<result>1</result>";
            default:
                return null;
        }
    }

    private String memberXml(Map<String, String> member) {
        StringBuilder xml = new StringBuilder("<member>");
        member.forEach((key, value) -> xml.append('<').append(key).append('>').append(escape(value))
                .append("</").append(key).append('>'));
        xml.append("<cards>");
        for (Map<String, String> card : cards.getOrDefault(member.get("users_id"), List.of())) {
            xml.append("<resource>");
            card.forEach((key, value) -> xml.append('<').append(key).append('>').append(escape(value))
                    .append("</").append(key).append('>'));
            xml.append("</resource>");
        }
        return xml.append("</cards></member>").toString();
    }

    /**
     * A point card service's answer to a login (mail_address or member number, and name_kana, which
     * is the password for Univa and Cart+): the account's data with status 100 (point system) or
     * 200 (Univa, Cart+), or 111 / 401 when the login is wrong.
     */
    private String point(Map<String, String> query) {
        String service = query.getOrDefault("service", "");
        Map<String, String> account = pointAccounts.get(service + ":" + query.getOrDefault("mail_address", ""));
        boolean ok = account != null && account.get("password").equals(query.get("name_kana"));
        received.add("point " + service + " " + query.get("mail_address") + (ok ? " ok" : " refused"));
        StringBuilder xml = new StringBuilder("<point_data><status>")
                .append(ok ? (service.equals("point") ? "100" : "200") : (service.equals("point") ? "111" : "401"))
                .append("</status>");
        if (ok) {
            account.forEach((key, value) -> {
                if (!key.equals("password")) xml.append('<').append(key).append('>').append(escape(value))
                        .append("</").append(key).append('>');
            });
        }
        return xml.append("</point_data>").toString();
    }

    /**
     * Fenledex: login (fenledex_id and password), register (a new card with no points), point (the
     * card's points again). Answers result_code 100 with the card's kind, total_point and id, or 401.
     */
    private String fenledex(String call, Map<String, String> query) throws JSONException {
        String id = query.getOrDefault("fenledex_id", "");
        Map<String, String> card;
        synchronized (fenledexCards) {
            if (call.equals("register")) {
                id = String.valueOf(2900000000000L + 17 * (fenledexCards.size() + 1));
                card = new LinkedHashMap<>(Map.of("password", "", "kind", "1", "total_point", "0"));
                fenledexCards.put(id, card);
            } else {
                card = fenledexCards.get(id);
                if (card != null && call.equals("login") && !card.get("password").equals(query.get("password"))) {
                    card = null;
                }
            }
        }
        received.add("fenledex " + call + " " + id + (card != null ? " ok" : " refused"));
        if (card == null) return new JSONObject().put("result_code", 401).toString();
        return new JSONObject().put("result_code", 100).put("kind", card.get("kind"))
                .put("total_point", card.get("total_point")).put("fenledex_id", id).toString();
    }

    /**
     * The member's stamp card, after the change the app asks for: qr_id (a stamp for a known QR
     * code), nec=1 (an Echoss stamp), read=1 (all stamps seen), complete=1 (a full card becomes a
     * coupon and the card starts empty).
     */
    private synchronized String stampCard(Map<String, String> query) {
        String userId = query.getOrDefault("users_id", "");
        Map<String, String> member = members.get(userId);
        if (member == null) return "<error>unknown member</error>";
        List<Map<String, String>> card = stamps.computeIfAbsent(userId, id -> Collections.synchronizedList(new ArrayList<>()));
        if (query.containsKey("qr_id")) {
            if (!qrCodes.containsKey(query.get("qr_id"))) return "<error>unknown QR code</error>";
            stamp(userId, "qr," + query.get("qr_id"), query.get("qr_id"));
            received.add("stamp " + userId + " qr " + query.get("qr_id"));
        }
        if (query.containsKey("nec")) {
            stamp(userId, "nec", "");
            received.add("stamp " + userId + " nec");
        }
        if (query.containsKey("read")) member.put("read_stamp_count", String.valueOf(card.size()));
        if (query.containsKey("complete")) {
            String layout = stampTypes.get(member.get("stamp_type")).get("layout");
            int slots = layout.contains("＋") ? 5 : Integer.parseInt(layout.split("×")[0]) * Integer.parseInt(layout.split("×")[1]);
            if (card.size() >= slots) {
                card.clear();
                member.put("read_stamp_count", "0");
                coupon(userId, String.valueOf(100 + coupons.getOrDefault(userId, List.of()).size()),
                        "Stamp card coupon", "A gift for your full stamp card", "One per card", "S" + userId);
                received.add("complete " + userId);
            }
        }
        StringBuilder xml = new StringBuilder("<stamp_card>").append(memberXml(member)).append("<stamps>");
        for (Map<String, String> stamp : card) xml.append(resource(stamp));
        xml.append("</stamps><types>");
        stampTypes.values().forEach(type -> xml.append(resource(type)));
        return xml.append("</types></stamp_card>").toString();
    }

    /** The member's coupons and the member's uses of them, as the coupon list answer gives them. */
    private String couponList(String userId) {
        StringBuilder xml = new StringBuilder("<coupon_list><coupons>");
        List<Map<String, String>> list = coupons.getOrDefault(userId, List.of());
        synchronized (list) {
            for (Map<String, String> coupon : list) {
                Map<String, String> fields = new LinkedHashMap<>(coupon);
                fields.remove("barcode");
                fields.put("created", "2026-12-01 10:00:00");
                xml.append(resource(fields));
            }
            xml.append("</coupons><root>");
            for (Map<String, String> coupon : list) {
                xml.append(resource(Map.of("id", coupon.get("id"), "coupons_id", coupon.get("id"),
                        "created", "2026-12-01 10:00:00", "coupon_barcode1", coupon.get("barcode"), "used_flag", "0")));
            }
        }
        return xml.append("</root></coupon_list>").toString();
    }

    private static String resource(Map<String, String> fields) {
        StringBuilder xml = new StringBuilder("<resource>");
        fields.forEach((key, value) -> xml.append('<').append(key).append('>').append(escape(value))
                .append("</").append(key).append('>'));
        return xml.append("</resource>").toString();
    }

    /** The settings, with the data of the member who asks when the member is registered. */
    private String settingsXml(Map<String, String> member) {
        StringBuilder xml = new StringBuilder("<settings><registered>" + (member != null ? 1 : 0) + "</registered>");
        if (member != null) xml.append(memberXml(member));
        synchronized (settings) {
            settings.forEach((key, value) -> xml.append('<').append(key).append('>').append(escape(value))
                    .append("</").append(key).append('>'));
        }
        xml.append("<qr_entries>");
        synchronized (qrCodes) {
            qrCodes.forEach((qr, stamp) -> xml.append(resource(Map.of("qr_id", qr, "stamp_id", stamp))));
        }
        xml.append("</qr_entries><banners>");
        synchronized (banners) {
            for (String url : banners) {
                xml.append("<resource><image_url>").append(escape(url)).append("</image_url></resource>");
            }
        }
        return xml.append("</banners></settings>").toString();
    }

    private String message(String call, Map<String, String> query) throws JSONException {
        JSONObject data = new JSONObject();
        switch (call) {
            case "list":
                data.put("messages", new JSONArray(messages));
                break;
            case "show":
                received.add("show " + query.get("message_id"));
                // The user's copy of a message gets an id of its own: the message id plus 100.
                data.put("user_message_id", Integer.parseInt(query.get("message_id")) + 100);
                break;
            case "click":
                received.add("click " + query.get("user_message_id"));
                break;
            case "with_notification":
                synchronized (messages) {
                    for (JSONObject message : messages) {
                        if (String.valueOf(message.get("id")).equals(query.get("notification_id"))) {
                            data = new JSONObject(message.toString()).put("message_title", message.get("title"));
                        }
                    }
                }
                break;
            default:
                return new JSONObject().put("data", JSONObject.NULL).toString();
        }
        return new JSONObject().put("data", data).toString();
    }

    /** A placeholder picture for an image id: a solid colour of its own, with the id written on it. */
    static byte[] image(String id) throws IOException {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.5f, 0.6f));
        g.fillRect(0, 0, 320, 200);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        g.drawString(id, 20, 110);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sendText(HttpExchange exchange, String type, String text) throws IOException {
        send(exchange, 200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
