package app.model;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication;

/**
 * The app's build settings (server addresses, credentials, names), read from the shipped
 * assets file app_config.properties.
 */
public class AppConfig {
    /**
     * Built lazily on the first getInstance() and kept for the life of the process.
     */
    private static AppConfig instance;
    private final Properties properties = new Properties();
    /** The settings screen's optional parts that the app is built with. */
    public final boolean contactEnabled;
    /**
     * These flags are read once. Only the value "1" turns one on; any other value, or a missing
     * key, leaves it off.
     */
    public final boolean myCarMailEnabled;
    public final boolean firstOption;
    public final boolean secondOption;

    private AppConfig(Context context) {
        // A missing assets file makes the first getInstance() throw IllegalStateException.
        try (InputStream in = context.getAssets().open("app_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("app_config.properties is missing", e);
        }
        contactEnabled = "1".equals(properties.getProperty("contact_enabled"));
        myCarMailEnabled = "1".equals(properties.getProperty("mycar_mail_enabled"));
        firstOption = "1".equals(properties.getProperty("first_option"));
        secondOption = "1".equals(properties.getProperty("second_option"));
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            // Reads the application's static instance, so the first call must come after it is
            // set.
            instance = new AppConfig(SolvilixAppApplication.instance);
        }
        return instance;
    }

    /** The app's id on the server. */
    public String getAppId() {
        // Like every getter here, it returns null when the key is not in the file.
        return properties.getProperty("app_id");
    }

    /** The language the app starts in. */
    public String getLanguage() {
        return properties.getProperty("language");
    }

    /** The name of the app's storage folder. */
    public String getAppFolder() {
        return properties.getProperty("app_folder");
    }

    /** The XML API's settings answer, under getBaseUrl(). */
    public String getSettingsPath() {
        return properties.getProperty("settings_path");
    }

    /** The XML API's push device registration, under getBaseUrl(). */
    public String getPushPath() {
        return properties.getProperty("push_path");
    }

    /** The XML API's app info answer (followed by "apps_id/<id>"), under getBaseUrl(). */
    public String getAppInfoPath() {
        return properties.getProperty("app_info_path");
    }

    /** The XML API's member registration, under getBaseUrl(). */
    public String getMemberRegistPath() {
        return properties.getProperty("member_regist_path");
    }

    /** The XML API's shop categories and shops, under getBaseUrl(). */
    public String getShopListPath() {
        return properties.getProperty("shop_list_path");
    }

    /** The XML API's adding and removing of the member's favourite shops, under getBaseUrl(). */
    public String getFavoritePath() {
        return properties.getProperty("favorite_path");
    }

    /** The server of the images named in the settings, and the path under it. */
    public String getApiHost() {
        return properties.getProperty("api_host");
    }

    public String getApiPath() {
        return properties.getProperty("api_path");
    }

    /**
     * CtcPresenter appends "_ctc" to this to name its preferences file.
     */
    public String getPrefsPrefix() {
        return properties.getProperty("prefs_prefix");
    }

    /** The base of the XML API and of the image API. */
    public String getBaseUrl() {
        // ApiClient joins this with getXmlPath(name) to build XML requests.
        return properties.getProperty("base_url");
    }

    /** The base of the JSON API (api/...). */
    public String getRequestUrl() {
        // CtcPresenter joins this with the "ctc_path" setting and a call name.
        return properties.getProperty("request_url");
    }

    /**
     * The Basic auth user and password that ApiClient hands to each XML request.
     */
    public String getBasicAuthUser() {
        return properties.getProperty("basic_auth_user");
    }

    public String getBasicAuthPassword() {
        return properties.getProperty("basic_auth_password");
    }

    /** The XML API's path of the given name (news, timeline, reserve...), under getBaseUrl(). */
    public String getXmlPath(String name) {
        // getXmlPath("news") reads "news_path". A missing key gives null, which string
        // concatenation turns into "null".
        return properties.getProperty(name + "_path");
    }

    /** The base of the tracking reports (api/retention/..., api/activation/...). */
    public String getTrackingUrl() {
        return properties.getProperty("tracking_url");
    }

    public String getImageApiPath() {
        return properties.getProperty("image_api_path");
    }

    public boolean isAccountDeleteEnabled() {
        // Enabled only when the value is "1".
        return "1".equals(properties.getProperty("account_delete_enabled"));
    }

    /** Whether the member's data can be moved to another device with a code. */
    public boolean isTranscodeEnabled() {
        return "1".equals(properties.getProperty("transcode_enabled"));
    }

    /** A link of the settings screen's menu, from the settings answer. */
    public static class MenuEntry {
        /**
         * Set from the settings answer; this class never reads it from the properties file.
         */
        public boolean visible;
        /** Where the link goes among the fixed rows: negative counts up from their end. */
        public int position;
        public String iconName = "";
        public String title = "";
        public String url = "";
    }

    /** The settings screen's menu links. */
    public List<MenuEntry> menuEntries = new ArrayList<>();
    /** The base of the new-DB JSON API (api/auth, api/signup, api/user...). */
    public String getNewDbUrl() {
        return properties.getProperty("new_db_url");
    }

    /** The XML API path that registers the app's user, under the base URL. */
    public String getAppRegistrationPath() {
        return properties.getProperty("app_registration_path");
    }

    /** The XML API path that takes a user's change as a query ("?USER_BIRTHDAY=..."). */
    public String getPostPathPrefix() {
        return properties.getProperty("post_path_prefix");
    }

    /** The XML API path of the birthday coupon, and its Basic auth credentials. */
    public String getLoginUrl() {
        return properties.getProperty("login_url");
    }

    public String getLoginId() {
        return properties.getProperty("login_id");
    }

    public String getLoginPassword() {
        return properties.getProperty("login_password");
    }

    /** The apps sharing this app's user ("combined_app" of the registration). */
    public String getCombinedApp() {
        return properties.getProperty("combined_app");
    }

    /** The name the member's own preferences file starts with. */
    public String getMemberId() {
        return properties.getProperty("member_id");
    }

    /** The page where Univa points are exchanged. */
    public String getPointExchangeUrl() {
        return properties.getProperty("point_exchange_url");
    }

    /** The XML API's point cards (point system, Univa, Cart+), under getBaseUrl(). */
    public String getPointPath() {
        return properties.getProperty("point_path");
    }

    /** The Fenledex service's calls (login, register, point), under getBaseUrl(). */
    public String getFenledexPath() {
        return properties.getProperty("fenledex_path");
    }

    /** The XML API's stamp card, under getBaseUrl(). */
    public String getStampPath() {
        return properties.getProperty("stamp_path");
    }

    /** The XML API's coupons of the member, under getBaseUrl(). */
    public String getCouponPath() {
        return properties.getProperty("coupon_path");
    }

    /** The CTC member registration page. */
    public String getRegistrationUrl() {
        return properties.getProperty("ctc_registration_url");
    }

    /** The CTC password reminder page. */
    public String getPasswordReminderUrl() {
        return properties.getProperty("ctc_password_reminder_url");
    }
}
