/*
 * Wraps one private SharedPreferences file in a process-wide singleton of typed getters and
 * setters. Every accessor builds a key, usually a fixed prefix joined directly to a
 * caller-supplied postfix, and reads or writes it in the file named by secondaryPrefName. A
 * missing key yields that method's default rather than null. Writes use either commit(), which
 * blocks until the disk write ends, or apply(), which updates memory at once and writes in the
 * background; either way a following getter sees the new value. The FCM token is also mirrored in
 * a field, so it stays readable after the stored entry is cleared.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * Backs every getter and setter in the class; it is opened on the file named by
     * secondaryPrefName.
     */
    private SharedPreferences prefs;
    private SharedPreferences primaryPrefs;
    /**
     * Holds the one object created by the first getInstance call; being static, it lasts as long
     * as the process.
     */
    private static AppPreferences instance;
    private String prefName = "screenmanager_play";
    private String secondaryPrefName = "screenmanager_play1";
    private Context context;
    /**
     * Last token passed to setDeviceFcm in this process; it starts empty and getDeviceFcm reads it
     * only when the stored copy is empty.
     */
    private String fcmToken;
    /**
     * Shared by getGeoPermission and setGeoPermission, so both build the same key.
     */
    final String geoPermissionPrefix = "geo_permission_";

    /**
     * Private, so instances come only from getInstance; both files are opened with MODE_PRIVATE,
     * which limits them to this app's uid.
     */
    private AppPreferences(Context context) {
        fcmToken = "";
        primaryPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefs = context.getSharedPreferences(secondaryPrefName, Context.MODE_PRIVATE);
        this.context = context;
    }

    /**
     * Creates the object on the first call and returns that same object afterwards; the context
     * passed on later calls is ignored, because the object keeps the one it was built with.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * Keys are per postfix: postfix "A" reads "DrawerA", and an absent entry returns an empty
     * string.
     */
    public String getDrawer(String postfix) {
        return prefs.getString("Drawer" + postfix, "");
    }

    /**
     * commit() writes synchronously on the calling thread and returns a success flag, which is
     * discarded here.
     */
    public void setDrawer(String postfix, String value) {
        prefs.edit().putString("Drawer" + postfix, value).commit();
    }

    /**
     * Reads any string entry by its full key. SharedPreferences throws ClassCastException if that
     * key holds a boolean, int or long written by a typed setter, such as "OncePopup".
     */
    public String getPlainValue(String key) {
        return prefs.getString(key, "");
    }

    /**
     * apply() updates the in-memory map at once and writes to disk later, so a read right after it
     * returns the new value before the file is written.
     */
    public void applyStoredValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Has the same effect as applyStoredValue, but blocks until the write is on disk.
     */
    public void saveRawValue(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Returns "" for a missing key, so callers cannot tell an absent entry from one saved as an
     * empty string.
     */
    public String getStoredValue(String key) {
        return prefs.getString(key, "");
    }

    /**
     * The outcome of the background disk write is never reported to the caller.
     */
    public void storeRawValueAsync(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Defaults to "1.0" rather than empty, while getVersionServer defaults to "", so the two
     * values differ until both have been saved for a postfix.
     */
    public String getVersionApp(String postfix) {
        return prefs.getString("version_app" + postfix, "1.0");
    }

    public void setVersionApp(String postfix, String value) {
        prefs.edit().putString("version_app" + postfix, value).commit();
    }

    /**
     * Uses the same "1.0" default as getVersionApp, under a separate key per postfix.
     */
    public String getVersionThemeApp(String postfix) {
        return prefs.getString("version_theme_app" + postfix, "1.0");
    }

    public void setVersionThemeApp(String postfix, String value) {
        prefs.edit().putString("version_theme_app" + postfix, value).commit();
    }

    /**
     * Stays empty until setVersionServer stores a value for this postfix.
     */
    public String getVersionServer(String postfix) {
        return prefs.getString("version_server" + postfix, "");
    }

    public void setVersionServer(String postfix, String value) {
        prefs.edit().putString("version_server" + postfix, value).commit();
    }

    public String getVersionThemeServer(String postfix) {
        return prefs.getString("version_theme_server" + postfix, "");
    }

    public void setVersionThemeServer(String postfix, String value) {
        prefs.edit().putString("version_theme_server" + postfix, value).commit();
    }

    public String getStoredString(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Blocking write under the caller's key exactly as given, with no prefix added.
     */
    public void commitRawValue(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public String getRawStringValue(String key) {
        return prefs.getString(key, "");
    }

    public String getRawString(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Asynchronous write under the caller's key; it behaves the same as applyStoredValue and
     * applyRawValue.
     */
    public void applyNamedValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * A single global entry, not keyed by postfix, so every caller shares it.
     */
    public void setUrlCommon(String value) {
        prefs.edit().putString("urlCommon", value).commit();
    }

    public String getUrlCommon() {
        return prefs.getString("urlCommon", "");
    }

    public void setUrlTemplate(String value) {
        prefs.edit().putString("urlTemplate", value).commit();
    }

    public String getUrlTemplate() {
        return prefs.getString("urlTemplate", "");
    }

    /**
     * Stored under "urlFolder"; the generic string getters read it back by that key.
     */
    public void setUrlFolder(String value) {
        prefs.edit().putString("urlFolder", value).commit();
    }

    /**
     * Defaults to 1 when unset, so a stored id of 1 cannot be told apart from no id.
     */
    public int getId() {
        return prefs.getInt("id", 1);
    }

    public void setId(int id) {
        prefs.edit().putInt("id", id).commit();
    }

    public String getEncodeHeaderImg(String postfix) {
        return prefs.getString("encode_header_img" + postfix, "");
    }

    public void setEncodeHeaderImg(String postfix, String value) {
        prefs.edit().putString("encode_header_img" + postfix, value).commit();
    }

    /**
     * The stored text is kept exactly as given; nothing here parses it as a time.
     */
    public String getEndTimeCoupon(String postfix) {
        return prefs.getString("EndTimeCoupon" + postfix, "");
    }

    public void setEndTimeCoupon(String postfix, String value) {
        prefs.edit().putString("EndTimeCoupon" + postfix, value).commit();
    }

    /**
     * Keys are joined without a separator, so getEndTime with postfix "Coupon5" reads the same
     * entry as getEndTimeCoupon with "5".
     */
    public String getEndTime(String postfix) {
        return prefs.getString("EndTime" + postfix, "");
    }

    public void setEndTime(String postfix, String value) {
        prefs.edit().putString("EndTime" + postfix, value).commit();
    }

    /**
     * Defaults to "1", as Prefecture, Age, Work and Gender do, so unset profile fields come back
     * as "1" rather than empty.
     */
    public String getAddress(String postfix) {
        return prefs.getString("Address" + postfix, "1");
    }

    /** The ids of the member's cards, comma-separated. */
    public String getMemberIds() {
        return prefs.getString("MemberIds", "");
    }

    /**
     * A single global key, so the value is not split by postfix.
     */
    public void setMemberIds(String value) {
        prefs.edit().putString("MemberIds", value).commit();
    }

    /** The member's favourite shops: their ids, comma-separated. */
    public String getFavoriteShopIds(String postfix) {
        return prefs.getString("FavoriteShopIds" + postfix, "");
    }

    public void setFavoriteShopIds(String postfix, String value) {
        prefs.edit().putString("FavoriteShopIds" + postfix, value).commit();
    }

    public String getPrefecture(String postfix) {
        return prefs.getString("Prefecture" + postfix, "1");
    }

    public void setPrefecture(String postfix, String value) {
        prefs.edit().putString("Prefecture" + postfix, value).commit();
    }

    /**
     * Writes the key that getAddress reads, including its postfix.
     */
    public void setAddress(String postfix, String value) {
        prefs.edit().putString("Address" + postfix, value).commit();
    }

    public String getAge(String postfix) {
        return prefs.getString("Age" + postfix, "1");
    }

    public void setAge(String postfix, String value) {
        prefs.edit().putString("Age" + postfix, value).commit();
    }

    public String getWork(String postfix) {
        return prefs.getString("Work" + postfix, "1");
    }

    public void setWork(String postfix, String value) {
        prefs.edit().putString("Work" + postfix, value).commit();
    }

    public String getGender(String postfix) {
        return prefs.getString("Gender" + postfix, "1");
    }

    public void setGender(String postfix, String value) {
        prefs.edit().putString("Gender" + postfix, value).commit();
    }

    /**
     * Keys are case-sensitive, so only the exact "UserID" prefix matches the setter below.
     */
    public String getUserId(String postfix) {
        return prefs.getString("UserID" + postfix, "");
    }

    public void setUserId(String postfix, String value) {
        prefs.edit().putString("UserID" + postfix, value).commit();
    }

    public void setMemberIdCartJoy(String postfix, String value) {
        prefs.edit().putString("MemberIDCartJoy" + postfix, value).commit();
    }

    public String getMemberIdCartJoy(String postfix) {
        return prefs.getString("MemberIDCartJoy" + postfix, "");
    }

    public void setMemberIdCartPlus(String postfix, String value) {
        prefs.edit().putString("MemberIDCartPlus" + postfix, value).commit();
    }

    public String getMemberIdCartPlus(String postfix) {
        return prefs.getString("MemberIDCartPlus" + postfix, "");
    }

    /**
     * Stored under "IDPointUniva" + postfix; getPointMemberId must build the key the same way.
     */
    public void setPointMemberId(String postfix, String value) {
        prefs.edit().putString("IDPointUniva" + postfix, value).commit();
    }

    public String getPointMemberId(String postfix) {
        return prefs.getString("IDPointUniva" + postfix, "");
    }

    public void setFavouriteMemberShop(String value) {
        prefs.edit().putString("FavouriteMemberShop", value).commit();
    }

    public String getFavouriteMemberShop() {
        return prefs.getString("FavouriteMemberShop", "");
    }

    /**
     * Stores the caller's text as is; nothing here parses or checks it.
     */
    public void setArrayShop(String value) {
        prefs.edit().putString("Array_Shop", value).commit();
    }

    public String getArrayShop() {
        return prefs.getString("Array_Shop", "");
    }

    public void setArrayUser(String value) {
        prefs.edit().putString("Array_User", value).commit();
    }

    public String getArrayUser() {
        return prefs.getString("Array_User", "");
    }

    public void setImageUpload(String value) {
        prefs.edit().putString("ImageUpload", value).commit();
    }

    public String getImageUpload() {
        return prefs.getString("ImageUpload", "");
    }

    /**
     * No typed getter reads this key; getStringByName("Image_Setting" + postfix) returns it.
     */
    public void setImageSetting(String postfix, String value) {
        prefs.edit().putString("Image_Setting" + postfix, value).commit();
    }

    /**
     * A generic reader that works for any string key, including ones written by setters with no
     * matching getter.
     */
    public String getStringByName(String key) {
        return prefs.getString(key, "");
    }

    public void setImageSolvilix(String value) {
        prefs.edit().putString("Image_Solvilix", value).commit();
    }

    public String getImageSolvilix() {
        return prefs.getString("Image_Solvilix", "");
    }

    /**
     * One global flag, not per postfix; it reads false until set.
     */
    public void setOncePopup(boolean oncePopup) {
        prefs.edit().putBoolean("OncePopup", oncePopup).commit();
    }

    public boolean isOncePopup() {
        return prefs.getBoolean("OncePopup", false);
    }

    public boolean isStartActivitySuccess() {
        return prefs.getBoolean("StartActivitySuccess", false);
    }

    public void setStartActivitySuccess(boolean startActivitySuccess) {
        prefs.edit().putBoolean("StartActivitySuccess", startActivitySuccess).commit();
    }

    /**
     * The key is spelled "lanugage" in both getter and setter; changing that spelling in one place
     * would stop saved values from being read.
     */
    public String getLanguage(String postfix) {
        return prefs.getString("lanugage" + postfix, "");
    }

    public void setLanguage(String postfix, String value) {
        prefs.edit().putString("lanugage" + postfix, value).commit();
    }

    public void setPointSystem(String postfix, boolean isPointSystem) {
        prefs.edit().putBoolean("Point_System" + postfix, isPointSystem).commit();
    }

    public boolean isPointSystem(String postfix) {
        return prefs.getBoolean("Point_System" + postfix, false);
    }

    /**
     * Defaults to the four-character string "null", not a Java null, so an unset entry compares
     * equal to "null".
     */
    public String getTimelineId(String postfix) {
        return prefs.getString("TimelineID" + postfix, "null");
    }

    public void setTimelineId(String postfix, String value) {
        prefs.edit().putString("TimelineID" + postfix, value).commit();
    }

    /**
     * Has the same "null" string default as getTimelineId.
     */
    public String getNewsId(String postfix) {
        return prefs.getString("NewsID" + postfix, "null");
    }

    public void setNewsId(String postfix, String value) {
        prefs.edit().putString("NewsID" + postfix, value).commit();
    }

    public String getCouponId(String postfix) {
        return prefs.getString("CouponID" + postfix, "null");
    }

    public void setCouponId(String postfix, String value) {
        prefs.edit().putString("CouponID" + postfix, value).commit();
    }

    public String getNotificationId(String postfix) {
        return prefs.getString("NotificationID" + postfix, "null");
    }

    public void setNotificationId(String postfix, String value) {
        prefs.edit().putString("NotificationID" + postfix, value).commit();
    }

    public String getTicketId(String postfix) {
        return prefs.getString("TicketID" + postfix, "null");
    }

    public void setTicketId(String postfix, String value) {
        prefs.edit().putString("TicketID" + postfix, value).commit();
    }

    /**
     * Boolean entry "Ticket" + postfix. With postfix "ID5" it names the string key "TicketID5",
     * and getBoolean throws ClassCastException if a string is stored there.
     */
    public boolean isTicket(String postfix) {
        return prefs.getBoolean("Ticket" + postfix, false);
    }

    public void setTicket(String postfix, boolean isTicket) {
        prefs.edit().putBoolean("Ticket" + postfix, isTicket).commit();
    }

    public String getThemeId(String postfix) {
        return prefs.getString("ThemeID" + postfix, "");
    }

    public void setThemeId(String postfix, String value) {
        prefs.edit().putString("ThemeID" + postfix, value).commit();
    }

    public String getThemeName(String postfix) {
        return prefs.getString("ThemeName" + postfix, "");
    }

    public void setThemeName(String postfix, String value) {
        prefs.edit().putString("ThemeName" + postfix, value).commit();
    }

    /**
     * Kept as whatever text the caller passes; no colour parsing happens here.
     */
    public String getThemeColor(String postfix) {
        return prefs.getString("ThemeColor" + postfix, "");
    }

    public void setThemeColor(String postfix, String value) {
        prefs.edit().putString("ThemeColor" + postfix, value).commit();
    }

    /**
     * CardNumber, CardNumber2, 3 and 4 share a stem, so postfix "2A" here reads the same entry as
     * getCardNumber2 with "A".
     */
    public String getCardNumber(String postfix) {
        return prefs.getString("CardNumber" + postfix, "");
    }

    public void setCardNumber(String postfix, String value) {
        prefs.edit().putString("CardNumber" + postfix, value).commit();
    }

    public String getCardNumber2(String postfix) {
        return prefs.getString("CardNumber2" + postfix, "");
    }

    public void setCardNumber2(String postfix, String value) {
        prefs.edit().putString("CardNumber2" + postfix, value).commit();
    }

    public String getCardNumber3(String postfix) {
        return prefs.getString("CardNumber3" + postfix, "");
    }

    public void setCardNumber3(String postfix, String value) {
        prefs.edit().putString("CardNumber3" + postfix, value).commit();
    }

    public String getCardNumber4(String postfix) {
        return prefs.getString("CardNumber4" + postfix, "");
    }

    public void setCardNumber4(String postfix, String value) {
        prefs.edit().putString("CardNumber4" + postfix, value).commit();
    }

    public String getTopCenterButton(String postfix) {
        return prefs.getString("TopCenterButton" + postfix, "");
    }

    public void setTopCenterButton(String postfix, String value) {
        prefs.edit().putString("TopCenterButton" + postfix, value).commit();
    }

    public String getTopRightButton(String postfix) {
        return prefs.getString("TopRightButton" + postfix, "");
    }

    public void setTopRightButton(String postfix, String value) {
        prefs.edit().putString("TopRightButton" + postfix, value).commit();
    }


    /**
     * Writes the token to disk first and then mirrors it in fcmToken, so getDeviceFcm still has it
     * if the stored entry is later cleared.
     */
    public void setDeviceFcm(String deviceFcm) {
        prefs.edit().putString("Device_FCM", deviceFcm).commit();
        fcmToken = deviceFcm;
    }

    // Falls back to the in-memory token when nothing has been stored yet.
    public String getDeviceFcm() {
        // Reads the stored entry twice. Example: after setDeviceFcm("t1") and then clearAll(),
        // this returns "t1" until the process ends.
        if (prefs.getString("Device_FCM", "").equals(""))
            return fcmToken;
        return prefs.getString("Device_FCM", "");
    }

    /**
     * The prefix "APP_ID_" ends in an underscore, so postfix "3" gives the key "APP_ID_3".
     */
    public String getAppId(String postfix) {
        return prefs.getString("APP_ID_" + postfix, "");
    }

    /**
     * Uses apply() where most setters here use commit(), so the disk write happens in the
     * background.
     */
    public void setAppId(String postfix, String value) {
        prefs.edit().putString("APP_ID_" + postfix, value).apply();
    }

    public String getAppToken(String postfix) {
        return prefs.getString("APP_TOKEN_" + postfix, "");
    }

    public void setAppToken(String postfix, String value) {
        prefs.edit().putString("APP_TOKEN_" + postfix, value).apply();
    }

    /**
     * Stored with putBoolean, so any string getter pointed at "DownloadSuccess" + postfix throws
     * ClassCastException.
     */
    public void setDownloadSuccess(String postfix, boolean success) {
        prefs.edit().putBoolean("DownloadSuccess" + postfix, success).commit();
    }

    public String getPartnerId(String postfix) {
        // This is stored under "FenledexID" + postfix. The getter and setter must keep the same
        // prefix.
        return prefs.getString("FenledexID" + postfix, "");
    }

    public void setPartnerId(String postfix, String value) {
        prefs.edit().putString("FenledexID" + postfix, value).commit();
    }

    public String getPartnerToken(String postfix) {
        return prefs.getString("FenledexToken" + postfix, "");
    }

    /**
     * Reads and writes share the "FenledexToken" prefix; both must change together.
     */
    public void setPartnerToken(String postfix, String value) {
        prefs.edit().putString("FenledexToken" + postfix, value).commit();
    }

    /**
     * A single global entry holding the caller's text; it is empty when unset.
     */
    public String getRideData() {
        return prefs.getString("DataZuttoride", "");
    }

    public void setRideData(String value) {
        prefs.edit().putString("DataZuttoride", value).commit();
    }

    /**
     * The key is spelled "ZuttorideTtitle" in both getter and setter, so the two must change
     * together.
     */
    public String getRideTitle() {
        return prefs.getString("ZuttorideTtitle", "");
    }

    public void setRideTitle(String value) {
        prefs.edit().putString("ZuttorideTtitle", value).commit();
    }

    public String getAppNameOfuro() {
        return prefs.getString("AppNameOfuro", "");
    }

    public void setAppNameOfuro(String value) {
        prefs.edit().putString("AppNameOfuro", value).commit();
    }

    /**
     * The int id is joined in decimal: newsId 42 gives "OnPush42", and -1 gives "OnPush-1".
     */
    public boolean isOnPush(int newsId) {
        return prefs.getBoolean("OnPush" + newsId, false);
    }

    public void setOnPush(int newsId, boolean isPush) {
        prefs.edit().putBoolean("OnPush" + newsId, isPush).commit();
    }

    /**
     * A long value that defaults to 1, not 0, when nothing is stored for the postfix.
     */
    public long getTimeApp(String postfix) {
        return prefs.getLong("TimeApp" + postfix, 1);
    }

    public void setTimeApp(String postfix, long timeApp) {
        prefs.edit().putLong("TimeApp" + postfix, timeApp).commit();
    }

    /**
     * The asynchronous writer used by the card logo, text colour and template setters.
     */
    public void applyRawValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getRideToken(String postfix) {
        return prefs.getString("ZuttorideToken" + postfix, "");
    }

    public void setRideToken(String postfix, String value) {
        prefs.edit().putString("ZuttorideToken" + postfix, value).commit();
    }

    /**
     * One of several readers that all return prefs.getString(key, "") and can replace one another.
     */
    public String getKeyValue(String key) {
        return prefs.getString(key, "");
    }

    public String getLookupValue(String key) {
        return prefs.getString(key, "");
    }

    public String getSavedValue(String key) {
        return prefs.getString(key, "");
    }

    public String getStringValue(String key) {
        return prefs.getString(key, "");
    }

    public String getValueForKey(String key) {
        return prefs.getString(key, "");
    }

    public boolean isFinishDownload(String postfix) {
        return prefs.getBoolean("FinishDownload" + postfix, false);
    }

    public void setFinishDownload(String postfix, boolean finishDownload) {
        prefs.edit().putBoolean("FinishDownload" + postfix, finishDownload).commit();
    }

    /**
     * Global, not per postfix; it is empty until setTimeZone runs.
     */
    public String getTimeZone() {
        return prefs.getString("TimeZone", "");
    }

    public void setTimeZone(String value) {
        prefs.edit().putString("TimeZone", value).apply();
    }

    public String getRideMarketToken(String postfix) {
        return prefs.getString("ZuttorideMarketToken" + postfix, "");
    }

    public void setRideMarketToken(String postfix, String value) {
        prefs.edit().putString("ZuttorideMarketToken" + postfix, value).commit();
    }

    /**
     * A global upper-case key; keys are case-sensitive, so only this exact spelling matches.
     */
    public String getRideMarketHideBike() {
        return prefs.getString("ZUTTORIDE_MARKET_HIDE_BIKE", "");
    }

    public void setRideMarketHideBike(String value) {
        prefs.edit().putString("ZUTTORIDE_MARKET_HIDE_BIKE", value).apply();
    }

    /**
     * Beacon values are kept as the caller's strings, one pair per postfix together with
     * getBeaconUuid.
     */
    public String getBeaconMajor(String postfix) {
        return prefs.getString("BeaconMAJOR" + postfix, "");
    }

    public void setBeaconMajor(String postfix, String value) {
        prefs.edit().putString("BeaconMAJOR" + postfix, value).commit();
    }

    public String getBeaconUuid(String postfix) {
        return prefs.getString("BeaconUUID" + postfix, "");
    }

    public void setBeaconUuid(String postfix, String value) {
        prefs.edit().putString("BeaconUUID" + postfix, value).commit();
    }

    /**
     * A token per postfix, written by the setter with a blocking commit().
     */
    public String getAuthToken(String postfix) {
        return prefs.getString("auth_token" + postfix, "");
    }

    public void setAuthToken(String postfix, String value) {
        prefs.edit().putString("auth_token" + postfix, value).commit();
    }

    public String getTransperCode(String postfix) {
        return prefs.getString("TRANSPER_CODE_" + postfix, "");
    }

    /**
     * An apply() write; the prefix ends with an underscore before the postfix.
     */
    public void setTransperCode(String postfix, String value) {
        prefs.edit().putString("TRANSPER_CODE_" + postfix, value).apply();
    }

    /**
     * Stored as a string rather than a boolean; an empty result means nothing has been saved.
     */
    public String getTutorialEnd(String postfix) {
        return prefs.getString("TELTALOR_TUTORIAL_END_" + postfix, "");
    }

    public void setTutorialEnd(String postfix, String value) {
        prefs.edit().putString("TELTALOR_TUTORIAL_END_" + postfix, value).apply();
    }

    public boolean isSolvaRen(String postfix) {
        return prefs.getBoolean("SolvaRen" + postfix, false);
    }

    public void setSolvaRen(String postfix, boolean isSolvaRen) {
        prefs.edit().putBoolean("SolvaRen" + postfix, isSolvaRen).commit();
    }

    /**
     * A separate key from "urlCommon", so the two URLs are stored independently.
     */
    public String getUrlCommonCommon() {
        return prefs.getString("urlCommonCommon", "");
    }

    public void setUrlCommonCommon(String value) {
        prefs.edit().putString("urlCommonCommon", value).commit();
    }

    public String getUrlTemplateCommon() {
        return prefs.getString("urlTemplateCommon", "");
    }

    public void setUrlTemplateCommon(String value) {
        prefs.edit().putString("urlTemplateCommon", value).commit();
    }

    /**
     * The key is spelled "ReadWritePermisstion" in both getter and setter; it reads false until
     * set.
     */
    public boolean isReadWritePermission() {
        return prefs.getBoolean("ReadWritePermisstion", false);
    }

    public void setReadWritePermission(boolean readWritePermission) {
        prefs.edit().putBoolean("ReadWritePermisstion", readWritePermission).commit();
    }

    /**
     * An int entry that defaults to 0 for a postfix with no stored page.
     */
    public int getPageId(String postfix) {
        return prefs.getInt("PageID" + postfix, 0);
    }

    public void setPageId(String postfix, int pageId) {
        prefs.edit().putInt("PageID" + postfix, pageId).commit();
    }

    //Lấy ảnh thẻ
    public String getCardLogo(String postfix) {
        return prefs.getString("orico_card_logo_" + postfix, "");
    }

    //Lưu ảnh thẻ
    public void setCardLogo(String postfix, String urlImage) {
        // Goes through applyRawValue, so the write is asynchronous.
        applyRawValue("orico_card_logo_" + postfix, urlImage);
    }

    //Lấy màu chữ thẻ
    public String getCardTextColor(String postfix) {
        // Defaults to "#fff", the short hex form of white, when no colour has been saved for this
        // postfix.
        return prefs.getString("orico_card_text_color_" + postfix, "#fff");
    }

    //Lưu màu chữ thẻ
    public void setCardTextColor(String postfix, String color) {
        applyRawValue("orico_card_text_color_" + postfix, color);
    }

    //Lấy template thẻ
    public String getCardTemplate(String postfix) {
        // Defaults to "card-black" when no template is stored.
        return prefs.getString("orico_card_template_" + postfix, "card-black");
    }

    //Lưu template thẻ
    public void setCardTemplate(String postfix, String mTemplate) {
        applyRawValue("orico_card_template_" + postfix, mTemplate);
    }

    /**
     * Defaults to 3 when no count is stored for the postfix.
     */
    public int getNumberRetry(String postfix) {
        return prefs.getInt("number_retry" + postfix, 3);
    }


    public void setNumberRetry(String postfix, int value) {
        prefs.edit().putInt("number_retry" + postfix, value).commit();
    }

    /**
     * A string entry per postfix; the generic getters read it with "retry_message" + postfix.
     */
    public void setRetryMessage(String postfix, String value) {
        prefs.edit().putString("retry_message" + postfix, value).commit();
    }


    public void setRemoveFolder(String postfix, boolean removeFolder) {
        prefs.edit().putBoolean("RemoveFolder" + postfix, removeFolder).commit();
    }

    public boolean isRemoveFolder(String postfix) {
        return prefs.getBoolean("RemoveFolder" + postfix, false);
    }

    /**
     * An apply() write, stored per postfix under "APP_USER_LOGIN_" followed by the postfix.
     */
    public void setAppUserLogin(String postfix, boolean loged) {
        prefs.edit().putBoolean("APP_USER_LOGIN_" + postfix, loged).apply();
    }

    public boolean isAppUserLogin(String postfix) {
        return prefs.getBoolean("APP_USER_LOGIN_" + postfix, false);
    }

    public boolean isOpenPop(String postfix) {
        return prefs.getBoolean("OpenPOP" + postfix, false);
    }

    public void setOpenPop(String postfix, boolean openPop) {
        prefs.edit().putBoolean("OpenPOP" + postfix, openPop).commit();
    }

    /**
     * Defaults to "{}", an empty JSON object, rather than an empty string.
     */
    public String getUserMycar() {
        return prefs.getString("USER_MYCAR","{}");
    }

    public void setUserMycar(String user) {
        prefs.edit().putString("USER_MYCAR",user).apply();
    }

    /**
     * Defaults to true, unlike the other boolean flags here, which default to false.
     */
    public boolean isUpdateSolvilix() {
        return prefs.getBoolean("IS_UPDATE_SOLVILIX",true);
    }

    public void setUpdateSolvilix(boolean isUpdate) {
        prefs.edit().putBoolean("IS_UPDATE_SOLVILIX",isUpdate).apply();
    }

    /**
     * Kept as one string; any list encoding is left to the caller.
     */
    public String getListSortedDataId() {
        return prefs.getString("list_sorted_data_id", "");
    }

    public void setListSortedDataId(String listId) {
        prefs.edit().putString("list_sorted_data_id", listId).commit();
    }
    /**
     * An int entry that defaults to 0 when no version code has been saved.
     */
    public int getVersionAppLocal() {
        return prefs.getInt("version_app_local", 0);
    }

    public boolean isShowPushMessageDialog() {
        return prefs.getBoolean("IS_SHOW_PUSH_MESSAGE_DIALOG",false);
    }

    public void setVersionAppLocal(int versionCode) {
        prefs.edit().putInt("version_app_local",versionCode).commit();
    }
    //Get Value VERSION_CSV_SOLVILIX_SEARCH
    public String getVersionCsvSolvilixSearch() {
        return prefs.getString("VERSION_CSV_SOLVILIX_SEARCH", "");
    }

    //Set Value VERSION_CSV_SOLVILIX_SEARCH
    public void setVersionCsvSolvilixSearch(String csvPath) {
        // Stores the given text under the same key that getVersionCsvSolvilixSearch reads.
        prefs.edit().putString("VERSION_CSV_SOLVILIX_SEARCH", csvPath).commit();
    }

    public void setShowPushMessageDialog(boolean show) {
        prefs.edit().putBoolean("IS_SHOW_PUSH_MESSAGE_DIALOG",show).apply();
    }

    /**
     * Builds its key from geoPermissionPrefix, so postfix "7" reads "geo_permission_7".
     */
    public String getGeoPermission(String postfix){
        return prefs.getString(geoPermissionPrefix + postfix, "");
    }

    public void setGeoPermission(String postfix, String value) {
        prefs.edit().putString(geoPermissionPrefix + postfix, value).commit();
    }

    public boolean isSetOpenAppIdSolvilix(){
        return prefs.getBoolean("setOpenAppIDSolvilix", false);
    }

    public void setOpenAppIdSolvilix(boolean value){
        prefs.edit().putBoolean("setOpenAppIDSolvilix", value).commit();
    }

    /**
     * Removes every entry in the prefs file asynchronously; only that file is cleared, and the
     * fcmToken field keeps its value.
     */
    public void clearAll(){
        prefs.edit().clear().apply();
    }

    /**
     * Writes "DeviceId_FCM", which is a different key from the "Device_FCM" entry that
     * getDeviceFcm reads.
     */
    public void setDeviceIdFcm(String token){
        prefs.edit().putString("DeviceId_FCM", token).apply();
    }

    /**
     * Deletes the entry outright, so getTokenCartPlus returns "" afterwards; removing an absent
     * key changes nothing.
     */
    public void removeTokenCartPlus(String postfix){
        prefs.edit().remove("TokenCartPlus"+postfix).apply();
    }

    public String getTokenCartPlus(String postfix){
        return prefs.getString("TokenCartPlus"+postfix, "");
    }

    public void setTokenCartPlus(String postfix, String token) {
        prefs.edit().putString("TokenCartPlus"+postfix, token).commit();
    }

    /**
     * Follows the same per-postfix pattern as setTokenCartPlus, under the "TokenUniva" prefix.
     */
    public void setPointToken(String postfix, String token) {
        prefs.edit().putString("TokenUniva"+postfix, token).commit();
    }

    public String getPointToken(String postfix){
        return prefs.getString("TokenUniva"+postfix, "");
    }


    /** The account and password typed into a web page's sign-in dialog, by host. */
    public String getAuthAccount(String host) {
        // The key is "auth_account_" followed by the host exactly as given, so a host and its
        // upper-case form are separate entries.
        return prefs.getString("auth_account_" + host, "");
    }

    public void setAuthAccount(String host, String value) {
        prefs.edit().putString("auth_account_" + host, value).apply();
    }

    /**
     * Must be read with the same host string that was passed to setAuthPassword; it is empty when
     * none is stored.
     */
    public String getAuthPassword(String host) {
        return prefs.getString("auth_password_" + host, "");
    }

    /**
     * An apply() write, like setAuthAccount, so both values are in memory at once.
     */
    public void setAuthPassword(String host, String value) {
        prefs.edit().putString("auth_password_" + host, value).apply();
    }
}
