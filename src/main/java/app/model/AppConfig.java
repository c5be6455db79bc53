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

    public String getPrefsPrefix() {
        return properties.getProperty("prefs_prefix");
    }
}
