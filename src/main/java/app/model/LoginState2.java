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
    /**
     * Holds each setting's text under its tag name. A repeated tag keeps the last value.
     */
    private final HashMap<String, String> settings = new HashMap<>();
    private final ArrayList<BannerItem> bannerItems = new ArrayList<>();
    /**
     * Not final, because parse() hands this list to AppConfig and then starts a new one.
     */
    private List<AppConfig.MenuEntry> menuEntries = new ArrayList<>();
    private final ArrayList<QrEntry> qrEntries = new ArrayList<>();

    /**
     * Fields that parse() never assigns keep these defaults: topImageVisible, buttonsFirst,
     * wideMode, showTopBar, the ratios and the web-footer flags' neighbours. Only other code
     * changes them.
     */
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
    public boolean isUserNameInputEnabled;
    public boolean deleteCardEnabled;
    /** The web pages of the FAQ and the how-to; empty shows the app's own tables. */
    public String faqUrl = "";
    public String howtoUrl = "";
    public boolean mailInputEnabled;
    public boolean scanEnabled;
    public boolean timelineEnabled;
    public JSONObject buttonConfig = new JSONObject();
    // The point card's settings: its pages and what its screens show.
    public boolean cartPlusEnabled;
    public boolean stampEnabled;
    public boolean infoButtonEnabled;
    public String newUserUrl = "";
    public String loginHelpUrl = "";
    public String leftAboutUrl = "";
    public String rightAboutUrl = "";
    public String ownerPageUrl = "";
    public String usePageUrl = "";
    public String aboutPageUrl = "";
    public String lscPageUrl = "";
    public String maintenancePageUrl = "";
    /** Web screen settings: URLs that show the tab bar, that get the Univa token, cookie values carried into URLs. */
    public org.json.JSONArray footerVisibleUrls = new org.json.JSONArray();
    public org.json.JSONArray univaUrls = new org.json.JSONArray();
    public java.util.Map<String, String> cookieParamKeys = new java.util.HashMap<>();
    public boolean webFooterOffset;
    public boolean webFooterTall;
    public boolean webLargeFooter;
    public boolean webMarginFooter;

    /** One banner of the home screen's slider. */
    /** A QR code of the stamp card and the stamp it gives. */
    public static class QrEntry {
        private int qrId;
        private int stampId;

        public int getQrId() {
            return qrId;
        }

        public int getStampId() {
            return stampId;
        }
    }

    public static class BannerItem {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }

    @Override
    public void parse(String xml) {
        // Clears the previous answer so a second parse does not mix old settings, banners or QR
        // entries with new ones.
        settings.clear();
        bannerItems.clear();
        // Replaced, not cleared, because AppConfig still holds the previous list; clearing it
        // would empty the menus AppConfig shows.
        menuEntries = new ArrayList<>();
        qrEntries.clear();
        super.parse(xml);
        // Handed over only after the whole document is read, so AppConfig never sees a half-filled
        // list.
        AppConfig.getInstance().menuEntries = menuEntries;
        // A setting missing from this answer resets its field: flags become false and texts become
        // "".
        customLayout = flag("custom_layout");
        webFirst = flag("web_first");
        bottomBarEnabled = flag("bottom_bar");
        footerBarEnabled = flag("footer_bar");
        layoutMode = text("layout_mode");
        isUserNameInputEnabled = flag("user_name_input");
        deleteCardEnabled = flag("delete_card");
        scanEnabled = flag("scan");
        timelineEnabled = flag("timeline");
        faqUrl = text("faq_url");
        howtoUrl = text("howto_url");
        mailInputEnabled = flag("mail_input");
        cartPlusEnabled = flag("cart_plus");
        stampEnabled = flag("point_stamp");
        infoButtonEnabled = flag("point_info_button");
        newUserUrl = text("point_new_user_url");
        loginHelpUrl = text("point_login_help_url");
        leftAboutUrl = text("point_left_about_url");
        rightAboutUrl = text("point_right_about_url");
        ownerPageUrl = text("point_owner_url");
        usePageUrl = text("point_use_url");
        aboutPageUrl = text("point_about_url");
        lscPageUrl = text("point_lsc_url");
        maintenancePageUrl = text("point_maintenance_url");
        // A new array each parse, so a reference taken before the parse keeps the old URLs.
        footerVisibleUrls = new org.json.JSONArray(list("footer_visible_urls"));
        univaUrls = new org.json.JSONArray(list("univa_urls"));
        cookieParamKeys = new java.util.HashMap<>();
        // Splits on the first colon only, so "a:b:c" maps "a" to "b:c". An item with no colon is
        // skipped, and a repeated key keeps the last value.
        for (String pair : list("cookie_param_keys")) {
            String[] keyParam = pair.split(":", 2);
            if (keyParam.length == 2) cookieParamKeys.put(keyParam[0], keyParam[1]);
        }
        webFooterOffset = flag("web_footer_offset");
        webFooterTall = flag("web_footer_tall");
        webLargeFooter = flag("web_large_footer");
        webMarginFooter = flag("web_margin_footer");
        // If button_config is missing, "{}" is used. If it is not a valid JSON object, the config
        // falls back to an empty object, so a bad value never stops the parse.
        try {
            buttonConfig = new JSONObject(settings.getOrDefault("button_config", "{}"));
        } catch (JSONException e) {
            buttonConfig = new JSONObject();
        }
    }

    @Override
    protected void onResourceStart(String parent) {
        // Each resource starts a new item, and later element texts fill the last one started.
        if (parent.equals("banners")) {
            bannerItems.add(new BannerItem());
        } else if (parent.equals("menus")) {
            menuEntries.add(new AppConfig.MenuEntry());
        } else if (parent.equals("qr_entries")) {
            qrEntries.add(new QrEntry());
        }
    }

    @Override
    protected void onElementText(String parent, String tag, String value) {
        // Text with an empty tag name is not stored.
        if (parent.equals("settings") && !tag.isEmpty()) {
            settings.put(tag, value);
        } else if (parent.equals("banners") && tag.equals("image_url") && !bannerItems.isEmpty()) {
            bannerItems.get(bannerItems.size() - 1).imageUrl = value;
        } else if (parent.equals("menus") && !menuEntries.isEmpty()) {
            AppConfig.MenuEntry menu = menuEntries.get(menuEntries.size() - 1);
            // Only the exact text "1" makes a menu visible.
            if (tag.equals("visible")) menu.visible = value.equals("1");
            else if (tag.equals("position")) menu.position = Integer.parseInt(value);
            else if (tag.equals("icon")) menu.iconName = value;
            else if (tag.equals("title")) menu.title = value;
            else if (tag.equals("url")) menu.url = value;
        } else if (parent.equals("qr_entries") && !qrEntries.isEmpty()) {
            QrEntry entry = qrEntries.get(qrEntries.size() - 1);
            // The ids must be whole numbers; otherwise NumberFormatException is thrown.
            if (tag.equals("qr_id")) entry.qrId = Integer.parseInt(value);
            else if (tag.equals("stamp_id")) entry.stampId = Integer.parseInt(value);
        }
    }

    /**
     * Only the exact text "1" is true; a missing setting, "0" or "true" are all false.
     */
    public boolean flag(String key) {
        return "1".equals(settings.get(key));
    }

    /**
     * A missing setting gives "", so callers cannot tell missing from empty.
     */
    private String text(String key) {
        return settings.getOrDefault(key, "");
    }

    /** A setting that lists options, comma-separated. */
    private ArrayList<String> list(String key) {
        ArrayList<String> items = new ArrayList<>();
        for (String item : text(key).split(",")) {
            if (!item.isEmpty()) items.add(item);
        }
        return items;
    }

    /** The app was started before (the first-launch steps are done). */
    public boolean isSecondLaunch() {
        return flag("second_launch");
    }

    /** Menu items list phone numbers that can be called. */
    public boolean isTelEnabled() {
        return flag("tel");
    }

    /** The news list has the New and Favourite tabs. */
    public boolean isTabEnabled() {
        return flag("news_tab");
    }

    /** The screen is wide enough for the zoomed image view of the news. */
    public boolean isWide() {
        // Reads the field, not a setting, so the server's answer never changes it. It stays true
        // unless other code sets it.
        return wideMode;
    }

    public boolean isWebFooterEnabled() {
        return flag("web_footer");
    }

    public boolean isOpenInBrowserEnabled() {
        return flag("open_in_browser");
    }

    public boolean isWebReloadEnabled() {
        return flag("web_reload");
    }

    public boolean isBiometricEnabled() {
        return flag("biometric");
    }

    public boolean isExternalLinkEnabled() {
        return flag("external_link");
    }

    public boolean isFooterUrlFilterEnabled() {
        return flag("footer_url_filter");
    }

    public boolean isLeftMenuEnabled() {
        return flag("left_menu");
    }

    public boolean isRightButtonEnabled() {
        return flag("right_button");
    }

    public boolean isMenuButtonEnabled() {
        // Unlike flag(), this defaults to on: only the exact text "0" turns the button off, and a
        // missing setting keeps it.
        return !text("menu_button").equals("0");
    }

    /** The domains whose pages get the app's auth parameters. */
    public String getPrimaryAuthDomain() {
        return text("auth_domain1");
    }

    public String getSecondaryAuthDomain() {
        return text("auth_domain2");
    }

    public String getTertiaryAuthDomain() {
        return text("auth_domain3");
    }

    /** The store page, loaded with the store token when store auth is on. */
    public String getStoreUrl() {
        return text("store_url");
    }

    /** A setting that lists URLs, comma-separated. */
    public ArrayList<String> getUrls(String key) {
        return list(key);
    }

    public ArrayList getStoreUrls(android.content.Context context) {
        return list("store_urls");
    }

    public boolean isStoreAuthEnabled() {
        return flag("store_auth");
    }

    public ArrayList getPrefectures() {
        return list("prefectures");
    }

    public ArrayList getRegions() {
        return list("regions");
    }

    public String getPrefectureLabel() {
        return text("prefecture_label");
    }

    public String getRegionLabel() {
        return text("region_label");
    }

    public ArrayList getProperty1Items() {
        return list("property1_items");
    }

    public ArrayList getProperty2Items() {
        return list("property2_items");
    }

    public String getProperty1Title() {
        return text("property1_title");
    }

    public String getProperty2Title() {
        return text("property2_title");
    }

    public boolean hasFavoriteFeature() {
        return flag("favorite_feature");
    }

    public boolean isFavoriteEnabled() {
        return flag("favorite_enabled");
    }

    /** Favourites are limited to one shop. */
    public boolean isMaxShopEnabled() {
        return flag("max_shop");
    }

    /** The member chooses one shop of their own, rather than favourites. */
    public boolean isShopSelectEnabled() {
        return flag("shop_select");
    }

    public boolean isFavoriteListMode() {
        return flag("favorite_list_mode");
    }

    public boolean isAttrMode() {
        return flag("attr_mode");
    }

    public boolean isAttributesRequired() {
        return flag("attributes_required");
    }

    public boolean isGuest() {
        return flag("guest");
    }

    public boolean isLightTheme() {
        return flag("light_theme");
    }

    public boolean isMember() {
        return flag("member");
    }

    public boolean isSolvaRenEnabled() {
        return flag("solvaren");
    }

    public boolean needsFavoriteRegistration() {
        return flag("favorite_registration");
    }

    public boolean needsIntroductionGuide() {
        return flag("introduction_guide");
    }

    public String getPrivacyUrl() {
        return text("privacy_url");
    }

    /** The URL of a page the settings name (contact, guide...): its "<page>_url" setting. */
    public String getPageUrl(String page) {
        return text(page + "_url");
    }

    public String getTermsUrl() {
        return text("terms_url");
    }

    public String getMailLabel() {
        return text("mail_label");
    }

    /** The image id of the settings screen's banner. */
    public String getBannerImageId() {
        return text("banner_image_id");
    }

    public boolean isGuideEnabled() {
        return flag("guide");
    }

    public String getUserNameLabel() {
        return text("user_name_label");
    }

    public String getInviteTitle() {
        return text("invite_title");
    }

    public String getInviteSubtitle() {
        return text("invite_subtitle");
    }

    public boolean isIntroduceAvailable() {
        return flag("introduce");
    }

    public boolean isMemberNumberAvailable() {
        return flag("member_number");
    }

    public boolean isTransferAvailable() {
        return flag("transfer");
    }

    /** The barcode of member numbers: 0 CODE_128, 1 EAN_13, 2 CODABAR, 3 CODE_39. */
    public String getBarcodeType() {
        // A missing setting gives "0", CODE_128.
        return settings.getOrDefault("barcode_type", "0");
    }

    /** Whether a scanned code is taken whatever its format. */
    public boolean isFormatCheckSkipped() {
        return flag("skip_format_check");
    }

    /** Whether a scanned CODABAR number keeps its start and stop characters. */
    public boolean isBarcodeTrimDisabled() {
        return flag("keep_codabar_ends");
    }

    /** Whether the member keeps several membership cards. */
    public boolean isMultiCard() {
        return flag("multi_card");
    }

    public boolean isBarcodeBackgroundWhite() {
        return flag("barcode_white");
    }

    public boolean isFixedLayout() {
        return flag("fixed_layout");
    }

    /** What comes before the member number in the member's barcode. */
    public String getBarcodePrefix() {
        return text("barcode_prefix");
    }

    public String getShopName() {
        return text("shop_name");
    }

    public String getIconUrl() {
        return text("icon_url");
    }

    public String getBarcodeUrl() {
        return text("barcode_url");
    }

    /** Whether the registration form asks for the member's name. */
    public boolean isRegisterNameEnabled() {
        return flag("register_name");
    }

    /** Whether the user who asked is a registered member. */
    public boolean isRegistered() {
        return flag("registered");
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

    /**
     * True even when login_url is present but empty, while getLoginUrl() gives "" either way.
     */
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
        // Unlike the other texts, this gives null, not "", when the setting is missing.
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

    /** The point card of the app: "2" Members, "3" Cart+. */
    public String getSessionType() {
        return text("point_card_type");
    }

    public String getForgotPasswordUrl() {
        return text("point_forgot_password_url");
    }

    public String getSignupUrl() {
        return text("point_signup_url");
    }

    public String getInfoUrl() {
        return text("point_info_url");
    }

    /** Whether the Members card shows its three info lines. */
    public boolean isMemberInfoEnabled() {
        return flag("point_member_info");
    }

    /** The app's point card service: point (the point system), univa, cart_plus or fenledex. */
    public String getPointService() {
        // A missing setting gives "point".
        return settings.getOrDefault("point_service", "point");
    }

    // The stamp card's settings.
    public List getQrEntries() {
        return qrEntries;
    }

    public String getEchossKey() {
        return text("echoss_key");
    }

    /** The image id of the StampPlus stamp; 0 when there is none. */
    public int getStampPlusId() {
        // A value that is present but not a whole number throws NumberFormatException.
        return text("stamp_plus_id").isEmpty() ? 0 : Integer.parseInt(text("stamp_plus_id"));
    }

    public boolean isQrStampEnabled() {
        return flag("qr_stamp");
    }

    public boolean isQrReaderEnabled() {
        return flag("qr_reader");
    }

    public boolean isNfcStampEnabled() {
        return flag("nfc_stamp");
    }

    public boolean isNecStampEnabled() {
        return flag("nec_stamp");
    }

    public boolean isRankUpEnabled() {
        return flag("rank_up");
    }

    public boolean isCommentUpdateEnabled() {
        return flag("comment_update");
    }

    // The settings list's members page, share texts and Solvilix contact flags.
    public String getMembersUrl() {
        return text("members_url");
    }

    public String getShareTextHead() {
        return text("share_text_head");
    }

    public String getShareTextTail() {
        return text("share_text_tail");
    }

    public boolean isSolvilixSearchEnabled() {
        return flag("solvilix_search");
    }

    public boolean isGnoteEnabled() {
        return flag("gnote");
    }
}
