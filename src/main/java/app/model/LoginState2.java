package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.xml.BaseXmlParser;

/**
 * The app's settings answer from the server (`<settings>`): each setting's text under its tag
 * name, the banner list (`<banners>`), and the layout flags the home screen reads as fields.
 */
public class LoginState2 extends BaseXmlParser {
    private final HashMap<String, String> settings = new HashMap<>();
    private final ArrayList<BannerItem> bannerItems = new ArrayList<>();

    public boolean customLayout;
    public boolean topImageVisible = true;
    public boolean webFirst;
    public boolean buttonsFirst = true;
    public boolean wideMode = true;
    public boolean showTopBar = true;
    public boolean bottomBarEnabled;
    public boolean footerBarEnabled;
    public double contentWidthRatio = 1.0;
    public double contentHeightRatio = 1.0;
    public double contentLeftRatio;
    public double contentTopRatio;
    public double webWidthRatio = 1.0;
    public double webHeightRatio = 1.0;
    public double webLeftRatio;
    public double webTopRatio;
    public String layoutMode = "";
    public JSONObject buttonConfig = new JSONObject();

    /** One banner of the home screen's slider. */
    public static class BannerItem {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }

    @Override
    public void parse(String xml) {
        settings.clear();
        bannerItems.clear();
        super.parse(xml);
        customLayout = flag("custom_layout");
        webFirst = flag("web_first");
        bottomBarEnabled = flag("bottom_bar");
        footerBarEnabled = flag("footer_bar");
        layoutMode = text("layout_mode");
        try {
            buttonConfig = new JSONObject(settings.getOrDefault("button_config", "{}"));
        } catch (JSONException e) {
            buttonConfig = new JSONObject();
        }
    }

    @Override
    protected void onResourceStart(String parent) {
        if (parent.equals("banners")) {
            bannerItems.add(new BannerItem());
        }
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        if (parent.equals("settings") && !tag.isEmpty()) {
            settings.put(tag, value);
        } else if (parent.equals("banners") && tag.equals("image_url") && !bannerItems.isEmpty()) {
            bannerItems.get(bannerItems.size() - 1).imageUrl = value;
        }
    }

    private boolean flag(String key) {
        return "1".equals(settings.get(key));
    }

    private String text(String key) {
        return settings.getOrDefault(key, "");
    }

    public boolean isLoggedIn() {
        return flag("login_flag");
    }

    public List getBannerItems() {
        return bannerItems;
    }

    public String getUserKey() {
        return text("user_key");
    }

    public boolean isGuestLogin() {
        return flag("guest_login");
    }

    public String getMemberHomeUrl() {
        return text("member_home_url");
    }

    public String getLoginType() {
        return text("login_type");
    }

    public boolean isTemporaryLogin() {
        return flag("temporary_login");
    }

    public boolean hasLoginUrl() {
        return settings.containsKey("login_url");
    }

    public String getLoginUrl() {
        return text("login_url");
    }

    public String getClientId() {
        return text("client_id");
    }

    public String getClientSecret() {
        return text("client_secret");
    }

    public boolean isBizLogin() {
        return flag("biz_login");
    }

    /** The page the home screen's web area shows before any other, or null. */
    public String getForcedUrl() {
        return settings.get("forced_url");
    }

    public boolean isReloadRequired() {
        return flag("reload_required");
    }

    public boolean isBackKeyEnabled() {
        return flag("back_key");
    }

    public String getMemberUrlKeyA() {
        return text("member_url_key_a");
    }

    public String getMemberUrlKeyB() {
        return text("member_url_key_b");
    }

    public String getMemberUrlKeyC() {
        return text("member_url_key_c");
    }

    public String getUserType(String userKey) {
        return text("user_type");
    }

    public String getDefaultUrl() {
        return text("default_url");
    }
}
