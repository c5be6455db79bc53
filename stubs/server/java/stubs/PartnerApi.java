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
 * Stand-in for the partners' services: CTC (CO-OP deli) members (login, session check, points and
 * monthly store use, card registration, the member page, the area links, the reserved shops) and
 * SolvaRen prepaid cards (balance inquiry with card number and PIN, activation), the Orico card
 * service (card design, customers by their Bearer token, their cards, the logo image). State lives
 * in memory; what the app sends changes it.
 */
public class PartnerApi {
    /** CTC members by member number: password, memberName, point, count, amount, card_no. */
    public final Map<String, Map<String, String>> ctcMembers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** CTC sessions: session id to member number. */
    public final Map<String, String> ctcSessions = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The CTC member's reserved shops by the app's user id: each shop's id. */
    public final Map<String, List<String>> ctcReserved = Collections.synchronizedMap(new LinkedHashMap<>());
    /** SolvaRen cards by card number: pin, balance, activated. */
    public final Map<String, Map<String, String>> solvarenCards = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The Orico card design (data: cardTemplate, logo, cardCustomStyle). */
    public JSONObject oricoDesign;
    /** Orico customers by their token: the customer's data and its cards (gmoCardNo, gmoCardName, memberId, isDefault). */
    public final Map<String, JSONObject> oricoCustomers = Collections.synchronizedMap(new LinkedHashMap<>());

    PartnerApi() throws JSONException {
        oricoDesign = new JSONObject().put("cardTemplate", "card-green").put("logo", JSONObject.NULL)
                .put("cardCustomStyle", "{\"textColor\":\"#222222\"}");
        oricoCustomers.put("orico-token-42", new JSONObject().put("id", 42).put("customerCode", "C0042")
                .put("email", "taro@example.com").put("cards", new JSONArray()
                        .put(new JSONObject().put("gmoCardNo", "4321").put("gmoCardName", "Orico Kobe").put("memberId", "M42").put("isDefault", 1))
                        .put(new JSONObject().put("gmoCardNo", "9876").put("gmoCardName", "Orico Spare").put("memberId", "M42").put("isDefault", 0))));
        ctcMember("10012345", "coop1234", "Hanako Kobe", "1520");
        ctcReserved.put("42", new ArrayList<>(List.of("11", "12")));
        solvarenCard("6000111122223333", "1234", "3000");
    }

    public Map<String, String> ctcMember(String memberNo, String password, String name, String point) {
        Map<String, String> member = new LinkedHashMap<>(Map.of("password", password, "memberName", name,
                "point", point, "count", "3", "amount", "4500"));
        ctcMembers.put(memberNo, member);
        return member;
    }

    public Map<String, String> solvarenCard(String cardNo, String pin, String balance) {
        Map<String, String> card = new LinkedHashMap<>(Map.of("pin", pin, "balance", balance, "activated", "0"));
        solvarenCards.put(cardNo, card);
        return card;
    }

    /** The answer's status, bytes and type for a partner call. */
    synchronized Object[] answer(String path, Map<String, String> form, String body, String auth) throws JSONException, java.io.IOException {
        Object[] answer = path.startsWith("/partner/orico/") ? orico(path.substring(path.indexOf('/', "/partner/orico/".length()) + 1), auth)
                : answer(path, form, body);
        if (answer[1] instanceof String) {
            return new Object[] {answer[0], ((String) answer[1]).getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/plain; charset=utf-8"};
        }
        return new Object[] {answer[0], answer[1], "image/png"};
    }

    private Object[] orico(String call, String auth) throws JSONException, java.io.IOException {
        if (call.equals("card_design")) return new Object[] {200, new JSONObject().put("data", oricoDesign).toString()};
        if (call.equals("logo.png")) return new Object[] {200, StandInServer.image("Orico")};
        JSONObject customer = auth == null ? null : oricoCustomers.get(auth.replace("Bearer ", ""));
        if (customer == null) return new Object[] {401, ""};
        if (call.equals("customer")) return new Object[] {200, customer.toString()};
        if (call.equals("cards")) return new Object[] {200, new JSONObject().put("data", customer.getJSONArray("cards")).toString()};
        return new Object[] {404, ""};
    }

    private Object[] answer(String path, Map<String, String> form, String body) throws JSONException {
        if (path.equals("/xml/ctc_reserve")) {
            StringBuilder xml = new StringBuilder("<root>");
            for (String shop : ctcReserved.getOrDefault(form.getOrDefault("users_id", ""), List.of())) {
                xml.append("<resource><id>").append(shop).append("</id><shops_id>").append(shop)
                        .append("</shops_id></resource>");
            }
            return new Object[] {200, xml.append("</root>").toString()};
        }
        if (path.startsWith("/partner/solvaren/")) {
            return new Object[] {200, "[" + solvaren(path.substring("/partner/solvaren/".length()), new JSONObject(body)) + "]"};
        }
        String call = path.substring("/partner/ctc/".length());
        if (call.equals("login")) {
            Map<String, String> member = ctcMembers.get(form.get("member_no"));
            if (member == null || !member.get("password").equals(form.get("password"))) return new Object[] {401, ""};
            String session = "ctc" + (ctcSessions.size() + 1);
            ctcSessions.put(session, form.get("member_no"));
            return new Object[] {200, session};
        }
        if (call.equals("area_links")) {
            JSONArray links = new JSONArray();
            for (String code : List.of("515", "185", "163", "210", "142", "302", "240")) {
                links.put(new JSONObject().put("code", code).put("url", StandInServer.BASE + "web/ctc/area/" + code));
            }
            return new Object[] {200, links.toString()};
        }
        String memberNo = ctcSessions.get(form.getOrDefault("session", ""));
        if (memberNo == null) return new Object[] {401, ""};
        Map<String, String> member = ctcMembers.get(memberNo);
        switch (call) {
            case "login_check":
                return new Object[] {200, "OK"};
            case "member":
                return new Object[] {200, new JSONObject().put("memberName", member.get("memberName"))
                        .put("point", member.get("point")).put("store", new JSONArray().put(new JSONObject()
                                .put("count", member.get("count")).put("amount", member.get("amount")))).toString()};
            case "card":
                member.put("card_no", form.getOrDefault("card_no", ""));
                return new Object[] {200, "<html><body>registered</body></html>"};
            case "mypage_url":
                return new Object[] {200, StandInServer.BASE + "web/ctc/mypage/" + memberNo};
            default:
                return new Object[] {404, ""};
        }
    }

    private JSONObject solvaren(String call, JSONObject request) throws JSONException {
        Map<String, String> card = solvarenCards.get(request.optString("card_no"));
        if (card == null) return new JSONObject().put("error", "card not found");
        if (call.equals("inquiry_balance")) {
            if (!card.get("pin").equals(request.optString("pin_code"))) return new JSONObject().put("error", "wrong pin");
            return new JSONObject().put("error", JSONObject.NULL).put("balance", card.get("balance"));
        }
        if (call.equals("activation")) {
            card.put("activated", "1");
            return new JSONObject().put("error", JSONObject.NULL).put("card_no", request.optString("card_no"));
        }
        return new JSONObject().put("error", "unknown call");
    }
}
