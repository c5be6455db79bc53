package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the XML API's app search (xml/app_search): the partner apps that members can add
 * to their list, searched by keyword (name or detail), by industry category, or near a position
 * (within 5 km, nearest first), ten a page. Each answer gives the apps' distance in metres from
 * the position the app sent. The shop search's app call answers an app, of a search or of a partner's
 * shop, as a search lists it.
 */
public class AppSearchApi {
    static final String[] CATEGORIES = {"リラク・ボディケア", "ビューティ", "医療", "趣味・教育", "暮らし・生活",
            "グルメ", "お出かけ・レジャー", "ショッピング", "ビジネス"};
    private static final String[] NAMES = {"Kobe Relax", "Beauty Salon", "Clinic", "Piano School", "Cleaning",
            "Kobe Bakery", "Harbor Cruise", "Shoe Store", "Office Support"};
    private static final int PAGE_SIZE = 10;
    /** The apps, each with id, app_name, industry_type, icon_files_id, app_detail, shop_code, latitude, longitude... */
    public final List<Map<String, String>> apps = Collections.synchronizedList(new ArrayList<>());
    /** The searches asked for, as "type value page". */
    public final List<String> searches = Collections.synchronizedList(new ArrayList<>());

    AppSearchApi() {
        for (int i = 1; i <= 25; i++) {
            Map<String, String> app = new LinkedHashMap<>();
            app.put("id", String.valueOf(100 + i));
            app.put("app_name", NAMES[(i - 1) % 9] + " " + i);
            app.put("industry_type", CATEGORIES[(i - 1) % 9]);
            app.put("icon_files_id", "0");
            app.put("app_detail", NAMES[(i - 1) % 9] + " " + i + " in Kobe");
            app.put("introduction_url", StandInServer.BASE + "web/app_" + (100 + i));
            app.put("shops_id", String.valueOf(i));
            app.put("shop_name", NAMES[(i - 1) % 9] + " " + i);
            app.put("shop_code", String.format("S%04d", i));
            app.put("latitude", String.valueOf(34.69 + i * 0.001));
            app.put("longitude", String.valueOf(135.19 + i * 0.001));
            apps.add(app);
        }
    }

    synchronized String answer(Map<String, String> query) {
        String type = query.getOrDefault("type", "");
        String value = query.getOrDefault("value", "");
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        searches.add(type + " " + value + " " + page);
        boolean located = query.containsKey("latitude") && query.containsKey("longitude");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> app : apps) {
            Map<String, String> row = located(app, query);
            boolean match = type.equals("keyword") ? app.get("app_name").contains(value) || app.get("app_detail").contains(value)
                    : type.equals("industry_category") ? app.get("industry_type").equals(value)
                    : type.equals("nearby") && located && Double.parseDouble(row.get("distance")) <= 5000;
            if (match) found.add(row);
        }
        if (type.equals("nearby")) found.sort(Comparator.comparingDouble(row -> Double.parseDouble(row.get("distance"))));
        int from = Math.min((page - 1) * PAGE_SIZE, found.size());
        int to = Math.min(from + PAGE_SIZE, found.size());
        return xml(found.subList(from, to), page, to < found.size() ? page + 1 : 0);
    }

    /** The app of the id as a list of one, or "" for none (the shop search's app call). */
    String app(String id, Map<String, String> query) {
        for (Map<String, String> app : apps) {
            if (app.get("id").equals(id)) return answer(app, query);
        }
        return "";
    }

    /** The answer of one app, with its distance from the position the app sent. */
    static String answer(Map<String, String> app, Map<String, String> query) {
        return xml(List.of(located(app, query)), 1, 0);
    }

    /** An app's row: with its distance in metres from the position the app sent (0 without one). */
    private static Map<String, String> located(Map<String, String> app, Map<String, String> query) {
        Map<String, String> row = new LinkedHashMap<>(app);
        double meters = query.containsKey("latitude") && query.containsKey("longitude") ? meters(Double.parseDouble(query.get("latitude")),
                Double.parseDouble(query.get("longitude")), Double.parseDouble(app.get("latitude")), Double.parseDouble(app.get("longitude"))) : 0;
        row.put("distance", String.valueOf(Math.round(meters)));
        return row;
    }

    /** The answer: the rows, this page and the next one (0: none). */
    private static String xml(List<Map<String, String>> rows, int page, int next) {
        StringBuilder xml = new StringBuilder("<app_list><list>");
        for (Map<String, String> row : rows) {
            xml.append("<resource>");
            row.forEach((key, text) -> xml.append('<').append(key).append('>').append(text.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(key).append('>'));
            xml.append("</resource>");
        }
        return xml.append("</list><paginator><current>").append(page).append("</current><next>")
                .append(next).append("</next></paginator></app_list>").toString();
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
