package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the new-DB JSON API of user accounts (api/auth, api/signup, api/user,
 * api/password_reset, api/config, api/device_token). Accounts live in memory: a signed-up user
 * activates the account with the code it was sent, logs in with its password, changes its e-mail,
 * password and profile answers, and a cancelled account can no longer log in. The codes and
 * temporary passwords that a real server mails are kept here for tests to read.
 */
public class AccountApi {
    /** Accounts by numeric user id. */
    public final Map<Integer, JSONObject> accounts = new LinkedHashMap<>();
    /** The app's configuration (api/config): its profile questions and birthday coupon setting. */
    public JSONObject config;
    private int nextId = 300;

    AccountApi() throws JSONException {
        config = new JSONObject().put("questions", new JSONArray()).put("user_property_columns", new JSONArray());
    }

    /** The account with this e-mail, or null. */
    public synchronized JSONObject account(String email) {
        for (JSONObject account : accounts.values()) {
            if (account.optString("email").equals(email) && !account.optBoolean("canceled")) return account;
        }
        return null;
    }

    synchronized String answer(String path, String method, String userId, String token, Map<String, String> form,
            String body) throws JSONException {
        JSONObject json = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        JSONObject user = userId == null ? null : accounts.get(Integer.parseInt(userId));
        boolean signedIn = user != null && token != null && token.equals(user.optString("token"));
        JSONObject data = new JSONObject();
        switch (path) {
            case "/api/config":
                return ok(config);
            case "/api/device_token":
                if (user != null) user.put("device_token", json.optString("device_token"));
                return ok(data);
            case "/api/signup/new": {
                if (account(json.optString("email")) != null) {
                    return failed(new JSONObject().put("email", new JSONArray().put("already registered")));
                }
                int id = json.has("user_id") ? Integer.parseInt(json.getString("user_id")) : nextId++;
                JSONObject account = new JSONObject().put("id", id).put("email", json.getString("email"))
                        .put("password", json.getString("password")).put("token", "token" + id)
                        .put("code", String.valueOf(1000 + id)).put("active", false)
                        .put("profile", new JSONObject().put("email", json.getString("email"))
                                .put("gender", json.optString("gender")).put("zip_code", json.optString("zip_code"))
                                .put("birthday", json.optString("birthday")))
                        .put("answer", new JSONArray());
                accounts.put(id, account);
                return ok(data.put("id", String.valueOf(id)).put("token", account.getString("token")));
            }
            case "/api/signup/activate":
                if (user == null || !user.getString("code").equals(form.get("verification_code"))) return failed("wrong code");
                user.put("active", true);
                return ok(data);
            case "/api/signup/republish":
            case "/api/user/email/republish":
                if (user == null) return failed("unknown user");
                user.put("code", String.valueOf(Integer.parseInt(user.getString("code")) + 1));
                return ok(data);
            case "/api/auth/login":
                return login(json);
            case "/api/auth/logout":
                if (!signedIn) return denied();
                user.put("token", "");
                return ok(data);
            case "/api/auth/token":
                return ok(data.put("result", signedIn));
            case "/api/password_reset/publish": {
                JSONObject account = account(json.optString("email"));
                if (account == null) return failed("unknown e-mail");
                account.put("temporary_password", "tmp" + account.getInt("id"));
                return ok(data);
            }
            case "/api/password_reset/update":
                for (JSONObject account : accounts.values()) {
                    if (json.optString("onetime_token").equals(account.optString("onetime_token"))) {
                        account.put("password", json.getString("password")).remove("onetime_token");
                        return ok(data);
                    }
                }
                return failed("wrong token");
            default:
                break;
        }
        if (!signedIn) return denied();
        switch (path) {
            case "/api/user/profile":
                if (method.equals("PUT")) {
                    for (String key : new String[]{"gender", "zip_code", "birthday"}) {
                        if (json.has(key)) user.getJSONObject("profile").put(key, json.get(key));
                    }
                }
                return ok(data.put("profile", user.getJSONObject("profile")));
            case "/api/user/free_question":
                if (method.equals("PUT")) {
                    JSONObject given = json.getJSONObject("answer");
                    JSONArray answers = new JSONArray();
                    for (java.util.Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        answers.put(new JSONObject().put("question_id", Integer.parseInt(key)).put("value", given.get(key)));
                    }
                    user.put("answer", answers);
                }
                return ok(data.put("answer", user.getJSONArray("answer")));
            case "/api/user/email/update":
                user.put("new_email", form.get("email")).put("code", String.valueOf(Integer.parseInt(user.getString("code")) + 1));
                return ok(data);
            case "/api/user/email/activate":
                if (!user.getString("code").equals(form.get("verification_code"))) return failed("wrong code");
                user.put("email", user.getString("new_email")).getJSONObject("profile").put("email", user.get("email"));
                return ok(data);
            case "/api/user/password/update":
                if (!user.getString("password").equals(json.optString("current_password"))) return failed("wrong password");
                user.put("password", json.getString("password"));
                return ok(data);
            case "/api/user/cancel":
                user.put("canceled", true).put("note", form.getOrDefault("note", "")).put("token", "");
                return ok(data);
            default:
                return failed("not found");
        }
    }

    /** 100 logs in; 110 when the account waits for its code; 120 with a temporary password. */
    private JSONObject loginUser(JSONObject account) throws JSONException {
        return new JSONObject().put("id", account.getInt("id")).put("apps_id", 7).put("combined_app", 0)
                .put("membership_card_design_changeable", 0).put("oid", 0).put("push_message_badge", 0)
                .put("push_message_on_flag", 1).put("rankup_count", 0).put("sakura_sync_flag", 0)
                .put("stamp_count", 0).put("transfer_id", "TR" + account.getInt("id"));
    }

    private String login(JSONObject json) throws JSONException {
        JSONObject account = account(json.optString("email"));
        String password = json.optString("password");
        if (account == null) return failed("wrong e-mail or password");
        JSONObject data = new JSONObject().put("authentication", account.getBoolean("active") ? 1 : 0);
        String id = String.valueOf(account.getInt("id"));
        if (password.equals(account.optString("temporary_password"))) {
            account.put("onetime_token", "once" + id).remove("temporary_password");
            return ok(data.put("reason", 120).put("onetime_token", "once" + id));
        }
        if (!password.equals(account.getString("password"))) return failed("wrong e-mail or password");
        account.put("token", "token" + id + "-" + System.nanoTime());
        JSONObject user = new JSONObject().put("user_id", id).put("access_token", account.getString("token"));
        if (!account.getBoolean("active")) return ok(data.put("reason", 110).put("user", user));
        return ok(data.put("reason", 100).put("user", user.put("user", loginUser(account))));
    }

    private static String ok(JSONObject data) throws JSONException {
        return new JSONObject().put("success", 1).put("data", data).toString();
    }

    private static String failed(Object message) throws JSONException {
        return new JSONObject().put("success", 0).put("message", message).toString();
    }

    private static String denied() throws JSONException {
        return new JSONObject().put("success", 0).put("code", 403).put("message", "403").toString();
    }
}
