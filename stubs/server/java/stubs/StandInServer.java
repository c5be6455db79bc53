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
 * (settings, image info), image bytes by id, the JSON API of in-app messages, and web pages. It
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
    /** The pictures the app uploaded, by their new image id. */
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    /** What the app sent: one line per request that changes something ("show 3", "click 103"). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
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
        settings.put("button_config", new JSONObject()
                .put("button1", button("news", 0.05, 0.2))
                .put("button2", button("coupon", 0.55, 0.2))
                .put("button3", button("stamp", 0.05, 0.35))
                .put("button4", button("setting", 0.55, 0.35)).toString());
        member("42", "gold");
        member("77", "silver");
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
            query.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/xml/") || path.equals("/images/info")) {
                if (!AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (path.equals("/xml/settings")) {
                String user = exchange.getRequestHeaders().getFirst("x-solvilix-app-users-id");
                sendText(exchange, "text/xml", settingsXml(user == null ? null : members.get(user)));
            } else if (path.equals("/xml/member_regist")) {
                sendText(exchange, "text/xml", register(query));
            } else if (path.startsWith("/xml/")) {
                String user = exchange.getRequestHeaders().getFirst("x-solvilix-app-users-id");
                String answer = xml(path.substring("/xml/".length()), user == null ? "" : user, query);
                if (answer == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else sendText(exchange, "text/xml", answer);
            } else if (path.startsWith("/tracking/api/")) {
                received.add("tracking " + path.substring("/tracking/api/".length()) + " " + new TreeMap<>(query));
                sendText(exchange, "application/json", "{}");
            } else if (path.equals("/images/info")) {
                sendText(exchange, "text/xml", "<root><path>" + BASE + "images/" + query.get("image_id")
                        + ".png</path></root>");
            } else if (path.startsWith("/images/")) {
                String imageId = path.substring("/images/".length()).replace(".png", "");
                byte[] upload = uploads.get(imageId);
                send(exchange, 200, "image/png", upload != null ? upload : image(imageId));
            } else if (path.startsWith("/api/message/")) {
                sendText(exchange, "application/json", message(path.substring("/api/message/".length()), query));
            } else if (path.startsWith("/web/")) {
                sendText(exchange, "text/html", "<html><body><h1>" + path.substring(5) + "</h1></body></html>");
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
                "custom_name"}) {
            String value = query.getOrDefault(key, "");
            if (!value.isEmpty()) member.put(key, value);
        }
        String userId = member.get("users_id");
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
                return "<image_id>" + imageId + "</image_id>";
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

    /** A list answer: one resource a record, each value under its key. */
    private static String resources(String tag, List<Map<String, String>> records) {
        StringBuilder xml = new StringBuilder("<").append(tag).append('>');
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

    /** The settings, with the data of the member who asks when the member is registered. */
    private String settingsXml(Map<String, String> member) {
        StringBuilder xml = new StringBuilder("<settings><registered>" + (member != null ? 1 : 0) + "</registered>");
        if (member != null) xml.append(memberXml(member));
        synchronized (settings) {
            settings.forEach((key, value) -> xml.append('<').append(key).append('>').append(escape(value))
                    .append("</").append(key).append('>'));
        }
        xml.append("<banners>");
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
    private static byte[] image(String id) throws IOException {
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
