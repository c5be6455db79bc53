package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Solvilix shop search (xml/solvilix/...): the partner shops and their apps, the
 * Apple-car shops, searched by category ("1-3" finds shops of category 1 or 3; a shop lists its own
 * categories as "1+5") ten to a page; the shops members register at, and an app by its id (a shop's
 * app, or one of the app search's), as the app search lists it.
 */
public class ShopSearchApi {
    static final int PAGE_SIZE = 10;
    /** The Solvilix shops and the Apple-car shops, in the fields the app's shop records use. */
    public final List<JSONObject> shops = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> appleCarShops = Collections.synchronizedList(new ArrayList<>());
    /** What members registered: "user shop_id shop_code". */
    public final List<String> registrations = Collections.synchronizedList(new ArrayList<>());
    private final AppSearchApi appSearch;

    ShopSearchApi(AppSearchApi appSearch) throws JSONException {
        this.appSearch = appSearch;
        for (int i = 1; i <= 25; i++) {
            shops.add(shop(i, "Shop " + i, (i % 9 + 1) + "+" + ((i + 4) % 9 + 1), i % 5 == 0 ? "" : "S" + (1000 + i), 35.0 + i / 100.0, 135.0));
        }
        for (int i = 1; i <= 12; i++) {
            appleCarShops.add(shop(100 + i, "Apple Car " + i, String.valueOf(i % 9 + 1), i == 3 ? "" : "A" + (100 + i), i / 1000.0, i / 1000.0));
        }
    }

    private static JSONObject shop(int id, String name, String categories, String code, double latitude, double longitude) throws JSONException {
        return new JSONObject().put("ID", id).put("APP_ID", 500 + id).put("SHOP_NAME", name).put("ADDRESS", "Kobe " + id)
                .put("COMPANY_NAME", name + " Co.").put("ID_CATEGORY", categories).put("SHOP_CODE", code)
                .put("LATITUDE", latitude).put("LONGITUDE", longitude).put("TEXT_EXPLAIN", "About " + name)
                .put("PHONE_NUMBER", "078-000-" + id).put("WORK_TIME", "10:00-19:00").put("DAY_OFF", "Wed")
                .put("URL", "https://localhost/web/reserve_" + id).put("APP_ICON", "");
    }

    synchronized String answer(String call, String user, Map<String, String> query) throws JSONException {
        switch (call) {
            case "search":
            case "apple_car":
                return page(call.equals("search") ? shops : appleCarShops, query.getOrDefault("industry_category", ""),
                        Integer.parseInt(query.getOrDefault("page", "0")));
            case "shop_regist":
                registrations.add(user + " " + query.get("shop_id") + " " + query.get("shop_code"));
                return "{\"result\":\"OK\"}";
            case "app":
                for (JSONObject shop : shops) {
                    if (String.valueOf(shop.getInt("APP_ID")).equals(query.get("shop_app_id"))) return AppSearchApi.answer(app(shop), query);
                }
                for (JSONObject shop : appleCarShops) {
                    if (String.valueOf(shop.getInt("APP_ID")).equals(query.get("shop_app_id"))) return AppSearchApi.answer(app(shop), query);
                }
                return appSearch.app(query.get("shop_app_id"), query);
            default:
                return null;
        }
    }

    /** A shop's app, in the app search's fields: its industry type is the shop's first category. */
    private static Map<String, String> app(JSONObject shop) throws JSONException {
        Map<String, String> app = new LinkedHashMap<>();
        app.put("id", String.valueOf(shop.getInt("APP_ID")));
        app.put("app_name", shop.getString("SHOP_NAME"));
        app.put("industry_type", AppSearchApi.CATEGORIES[Integer.parseInt(shop.getString("ID_CATEGORY").split("\\+")[0]) - 1]);
        app.put("icon_files_id", "0");
        app.put("app_detail", shop.getString("TEXT_EXPLAIN"));
        app.put("introduction_url", shop.getString("URL"));
        app.put("shops_id", String.valueOf(shop.getInt("ID")));
        app.put("shop_name", shop.getString("SHOP_NAME"));
        app.put("shop_code", shop.getString("SHOP_CODE"));
        app.put("latitude", String.valueOf(shop.getDouble("LATITUDE")));
        app.put("longitude", String.valueOf(shop.getDouble("LONGITUDE")));
        return app;
    }

    /** The page (from 0) of the shops of any of the categories; all shops for no category. */
    private static String page(List<JSONObject> all, String categories, int page) throws JSONException {
        List<String> wanted = categories.isEmpty() ? List.of() : Arrays.asList(categories.split("-"));
        JSONArray found = new JSONArray();
        int index = 0;
        for (JSONObject shop : all) {
            boolean match = wanted.isEmpty();
            for (String category : shop.getString("ID_CATEGORY").split("\\+")) match |= wanted.contains(category);
            if (match && index++ / PAGE_SIZE == page) found.put(shop);
        }
        return found.toString();
    }
}
