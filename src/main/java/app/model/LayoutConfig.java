/*
 * Loads a layout configuration once from the app assets and keeps it in a process-wide singleton.
 * getInstance creates the instance and runs loadConfig, which reads layout_set/cnbFile.json,
 * parses it into a JSONObject and derives the layout style from its style key. Any failure during
 * that first load is swallowed by getInstance, so the returned instance can have a null config and
 * a null style.
 */
package app.model;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfig {


    public enum LayoutStyle {
        LAYOUT_STYLE_DEFAULT,       // 通常型
        LAYOUT_STYLE_FREE           // フリー型
    }

    private static LayoutConfig instance = null;

    private boolean loaded = false;
    private JSONObject config;
    /**
     * Stays null when the config has no style key or was never loaded.
     */
    private LayoutStyle layoutStyle;

    public static LayoutConfig getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new LayoutConfig();
                instance.loadConfig(context);
            }
        }
        catch (Exception e) {
            // nothing to do
        }

        return instance;
    }

    public JSONObject
    getConfig() {
        return config;
    }

    public LayoutStyle
    getLayoutStyle() { return layoutStyle; }

    public boolean
    loadConfig(Context context) throws IOException {

        AssetManager asset = context.getAssets();
        List<String> list = Arrays.asList(asset.list("layout_set"));
        // A missing asset returns false and leaves config null without throwing.
        if (!list.contains("cnbFile.json")) {
            return false;
        }

        StringBuilder ret = new StringBuilder();
        InputStream is = null;
        InputStreamReader isReader = null;
        try {
            is = context.getAssets()
                        .open("layout_set/cnbFile.json");
            isReader = new InputStreamReader(is);
            char[] buf = new char[1024];
            int len;
            // Reads up to 1024 chars at a time until read signals end of stream with -1.
            while ((len = isReader.read(buf)) >= 0) {
                ret.append(buf, 0, len);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (isReader != null) {
                isReader.close();
            }
        }

        try {
            config = new JSONObject(ret.toString());
            loaded = true;

            // When called through getInstance, the singleton is already assigned before loadConfig
            // runs, so this returns it without loading again.
            LayoutConfig lc = instance.getInstance(context);
            JSONObject jo = lc.getConfig();
            if (jo.has("style")) {
                String style = jo.getString("style");
                // The comparison ignores case: FREE or Free selects LAYOUT_STYLE_FREE, and any
                // other value selects the default style.
                if (style.toLowerCase().equals("free"))
                    layoutStyle = LayoutStyle.LAYOUT_STYLE_FREE;
                else
                    layoutStyle = LayoutStyle.LAYOUT_STYLE_DEFAULT;
            }
        } catch (JSONException e) {
            // passed on to the caller without being declared
            throw sneakyThrow(e);
        }

        return loaded;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
