package app.model;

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
    private static AppConfig instance;
    private final Properties properties = new Properties();

    private AppConfig(Context context) {
        try (InputStream in = context.getAssets().open("app_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("app_config.properties is missing", e);
        }
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig(SolvilixAppApplication.instance);
        }
        return instance;
    }

    /** The app's id on the server. */
    public String getAppId() {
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

    /** The XML API's member registration, under getBaseUrl(). */
    public String getMemberRegistPath() {
        return properties.getProperty("member_regist_path");
    }

    /** The server of the images named in the settings, and the path under it. */
    public String getApiHost() {
        return properties.getProperty("api_host");
    }

    public String getApiPath() {
        return properties.getProperty("api_path");
    }

    public String getPrefsPrefix() {
        return properties.getProperty("prefs_prefix");
    }

    /** The base of the XML API and of the image API. */
    public String getBaseUrl() {
        return properties.getProperty("base_url");
    }

    /** The base of the JSON API (api/...). */
    public String getRequestUrl() {
        return properties.getProperty("request_url");
    }

    public String getBasicAuthUser() {
        return properties.getProperty("basic_auth_user");
    }

    public String getBasicAuthPassword() {
        return properties.getProperty("basic_auth_password");
    }

    /** The XML API's path of the given name (news, timeline, reserve...), under getBaseUrl(). */
    public String getXmlPath(String name) {
        return properties.getProperty(name + "_path");
    }

    /** The base of the tracking reports (api/retention/..., api/activation/...). */
    public String getTrackingUrl() {
        return properties.getProperty("tracking_url");
    }

    public String getImageApiPath() {
        return properties.getProperty("image_api_path");
    }
}
