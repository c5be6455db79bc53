package app.ctc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.model.AppConfig;

/**
 * Talks to the CTC (CO-OP deli) member service: login with member number and password, the login
 * check, the member's info (name, points, monthly store use), card registration, and the URL of
 * the member's web page. The session the login answers is kept, so a member stays logged in.
 * Answers come back on the main thread; a failed call answers "STATUS_CODE:<http status>".
 */
public class CtcPresenter {
    /** The web screen's callback: the member page's URL, or an error. */
    public interface Callback {
        void onConnected(String s);
        void onDisconnected(String s);
        void onUrlReceived(String s);
        void onError(String s);
        void onCanceled(String s);
        void onTimeout(String s);
    }

    /** The my page's callback. */
    public interface CtcCallback {
        void onCardRegistered(String html);
        void onMemberInfo(String json);
        void onCardInfo(String html);
        void onLogin(String html);
        void onLoginCheck(String html);
        void onOpenUrl(String url);
    }

    private interface Answer {
        void deliver(String text);
    }

    /**
     * Only one of the two callbacks is set. start() needs the Callback constructor; login,
     * checkLogin, requestMemberInfo and registerCard need the CtcCallback one.
     */
    private final Activity activity;
    private Callback callback;
    private CtcCallback ctcCallback;

    public CtcPresenter(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public CtcPresenter(Activity activity, CtcCallback callback) {
        this.activity = activity;
        this.ctcCallback = callback;
    }

    /**
     * The file name is the prefs prefix plus "_ctc"; for example, prefix "shop" gives "shop_ctc".
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences(AppConfig.getInstance().getPrefsPrefix() + "_ctc", Context.MODE_PRIVATE);
    }

    private String session() {
        return prefs().getString("SESSION", "");
    }

    /**
     * Only checks that a session is stored; the server is not asked.
     */
    public boolean isLoggedIn() {
        return !session().isEmpty();
    }

    /** Fetches the member page's URL for the web screen. */
    public void start() {
        // With no stored session this sends an empty "session=" value.
        call("mypage_url", "session=" + enc(session()), text -> {
            if (text.startsWith("STATUS_CODE:")) callback.onError(text);
            else callback.onUrlReceived(text);
        });
    }

    public void login(String memberNo, String password) {
        call("login", "member_no=" + enc(memberNo) + "&password=" + enc(password), text -> {
            // A successful answer's trimmed body becomes the session. A failed login leaves any
            // earlier session in place.
            if (!text.startsWith("STATUS_CODE:")) prefs().edit().putString("SESSION", text.trim()).apply();
            ctcCallback.onLogin(text);
        });
    }

    public void checkLogin() {
        call("login_check", "session=" + enc(session()), text -> {
            // Only an HTTP error status clears the session. "STATUS_CODE:0" (an I/O failure such
            // as no connection) keeps it, so an offline check does not log the member out.
            if (text.startsWith("STATUS_CODE:") && !text.equals("STATUS_CODE:0")) prefs().edit().remove("SESSION").apply();
            ctcCallback.onLoginCheck(text);
        });
    }

    public void requestMemberInfo() {
        call("member", "session=" + enc(session()), ctcCallback::onMemberInfo);
    }

    public void registerCard(String cardNo) {
        call("card", "session=" + enc(session()) + "&card_no=" + enc(cardNo), ctcCallback::onCardRegistered);
    }

    /**
     * Null is sent as an empty value. Every Java platform supports UTF-8, so the catch is not
     * expected to run.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts the form to the CTC service off the main thread and hands the answer back on it. */
    private void call(String name, String form, Answer answer) {
        // Answers are posted to the main looper whatever thread called. Each call gets its own
        // thread named "ctc-<name>" (e.g. "ctc-login"), so concurrent calls may answer in any
        // order.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text = requestText(name, form);
            main.post(() -> answer.deliver(text));
        }, "ctc-" + name).start();
    }

    /** Posts the form to the named call of the CTC service: its answer, or "STATUS_CODE:<status>". */
    public static String requestText(String name, String form) {
        try {
            AppConfig config = AppConfig.getInstance();
            // The request URL, the ctc path and the call name are joined with no separator.
            HttpURLConnection connection = (HttpURLConnection) new URL(config.getRequestUrl()
                    + config.getXmlPath("ctc") + name).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Any status other than 200, other 2xx codes included, is reported as
            // "STATUS_CODE:<status>" and its body is not read.
            if (status != 200) return "STATUS_CODE:" + status;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read() returns -1 at the end. With a non-empty buffer it never returns 0, so the
                // loop ends only at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        } catch (java.io.IOException e) {
            // Every I/O failure, including a timeout or no connection, is reported as status 0.
            return "STATUS_CODE:0";
        }
    }
}
