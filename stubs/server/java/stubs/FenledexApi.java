package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Fenledex point history (xml/fenledex/history): each card's entries (date, kind,
 * points), kept in memory; an unknown card is refused (401).
 */
public class FenledexApi {
    /** The history entries by Fenledex card id. */
    public final Map<String, List<Map<String, String>>> history = Collections.synchronizedMap(new LinkedHashMap<>());

    FenledexApi() {
        entry("2900000000017", "2026/11/03", "1", "15000");
        entry("2900000000017", "2026/12/01", "1", "300");
    }

    public void entry(String card, String date, String kind, String point) {
        history.computeIfAbsent(card, id -> Collections.synchronizedList(new ArrayList<>()))
                .add(Map.of("history_date", date, "history_kind", kind, "history_point", point));
    }

    String history(Map<String, String> query, Map<String, Map<String, String>> cards, List<String> received)
            throws JSONException {
        String id = query.getOrDefault("fenledex_id", "");
        received.add("fenledex history " + id + (cards.containsKey(id) ? " ok" : " refused"));
        if (!cards.containsKey(id)) return new JSONObject().put("result_code", 401).toString();
        JSONArray entries = new JSONArray();
        for (Map<String, String> entry : history.getOrDefault(id, List.of())) {
            entries.put(new JSONObject().put("history_date", entry.get("history_date"))
                    .put("history_kind", Integer.parseInt(entry.get("history_kind")))
                    .put("history_point", Integer.parseInt(entry.get("history_point"))));
        }
        return new JSONObject().put("result_code", 100).put("history", entries).toString();
    }
}
