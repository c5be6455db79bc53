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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
            } else if (path.equals("/xml/shop_list")) {
                sendText(exchange, "text/xml", "<shop_list>" + resources("shop_categories", categories)
                        + resources("shop", shops) + "</shop_list>");
            } else if (path.equals("/xml/favorite")) {
                sendText(exchange, "text/xml", favorite(query));
            } else if (path.equals("/images/info")) {
                sendText(exchange, "text/xml", "<root><path>" + BASE + "images/" + query.get("image_id")
                        + ".png</path></root>");
            } else if (path.startsWith("/images/")) {
                String imageId = path.substring("/images/".length()).replace(".png", "");
                send(exchange, 200, "image/png", uploads.containsKey(imageId) ? uploads.get(imageId) : image(imageId));
            } else if (path.startsWith("/api/message/")) {
                sendText(exchange, "application/json", message(path.substring("/api/message/".length()), query));
            } else if (path.equals("/api/retention/webview")) {
                received.add("webview " + query.get("url") + " user " + exchange.getRequestHeaders().getFirst("x-solvilix-app-user-id"));
                sendText(exchange, "application/json", "{}");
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
