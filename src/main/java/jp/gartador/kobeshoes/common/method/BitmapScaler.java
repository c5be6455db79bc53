package jp.gartador.kobeshoes.common.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import android.widget.TextView;

import jp.gartador.kobeshoes.RootActivityImpl;
import widget.OptionPicker;

/**
 * Shared helpers of the screens and parsers.
 */
public class BitmapScaler {

    /**
     * Parses text in the given pattern; null or unreadable text gives null.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null) return null;
        try {
            // A new SimpleDateFormat on each call, because one instance is not thread-safe. It
            // uses the default locale and time zone, and text after a matched date is ignored.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The text cut to the given number of lines, marked where it was cut. */
    public static void ellipsizeText(TextView view, int maxLines, android.text.TextUtils.TruncateAt where) {
        view.setMaxLines(maxLines);
        view.setEllipsize(where);
    }

    /** Density-independent pixels in pixels. */
    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. For example, 16 dp at density 2.75 is 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showDialog(android.app.Dialog dialog) {
        dialog.show();
    }

    /** Text as it is sent in a request's query. */
    public static String convertText(String text) {
        // Uri.encode writes a space as %20, not "+", and leaves letters, digits and "_-!.~'()*" as
        // they are.
        return Uri.encode(text);
    }

    /** The app's version name, "" when the package is unknown. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The image stretched to the given size in pixels. */
    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        // createScaledBitmap throws on a zero size, so a size that truncates to 0 (0.9, say)
        // becomes 1 px. The true argument smooths the result.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) width), Math.max(1, (int) height), true);
    }

    /** base and path joined by one slash. */
    public static String buildUrl(String base, String path) {
        // For example, "a/" and "/b", "a/" and "b", and "a" and "b" all give "a/b". An empty path
        // after a plain base gives a trailing slash.
        if (base.endsWith("/") && path.startsWith("/")) return base + path.substring(1);
        if (base.endsWith("/") || path.startsWith("/")) return base + path;
        return base + "/" + path;
    }

    /** The web screen's footer shows on every page but those the settings list. */
    public static boolean shouldShowFooter(String url) {
        // A null url matches no prefix and so shows the footer. An empty prefix in the list hides
        // it on every page.
        for (String prefix : RootActivityImpl.sessionHolder.getUrls("footer_hidden_urls")) {
            if (url != null && url.startsWith(prefix)) return false;
        }
        return true;
    }

    /** A page of the app's own server, which is told who asks. */
    public static boolean isAuthTargetUrl(String url) {
        // A plain prefix comparison with the configured base URL; null never matches.
        return url != null && url.startsWith(app.model.AppConfig.getInstance().getBaseUrl());
    }

    /** The URL's host is the domain or one under it. */
    public static boolean matchesDomain(String url, String domain) {
        if (url == null || domain == null || domain.isEmpty()) return false;
        String host = Uri.parse(url).getHost();
        // The leading dot keeps "notexample.com" from matching "example.com". The host is compared
        // exactly as written.
        return host != null && (host.equals(domain) || host.endsWith("." + domain));
    }

    /** The URL with the app's id and the member's user id added, once. */
    public static String appendAuthParams(RootActivityImpl activity, String url) {
        // Any URL already holding "apps_id=" is left alone, so repeated calls add the parameters
        // only once.
        if (url.contains("apps_id=")) return url;
        String userId = app.storage.AppPreferences.getInstance(activity).getUserId(activity.appId);
        // Only the user id is encoded. "…/p?x=1" becomes "…/p?x=1&apps_id=…&user_id=…".
        return url + (url.contains("?") ? "&" : "?") + "apps_id=" + activity.appId + "&user_id=" + Uri.encode(userId);
    }

    /** A picker of the given options. */
    public static OptionPicker newPicker(Context context, List<String> options) {
        return new OptionPicker(context, options);
    }

    /** The text a view shows, without surrounding spaces. */
    public static String getInputText(TextView view) {
        // trim removes only characters up to U+0020, so a full-width space at either end stays.
        return view.getText().toString().trim();
    }

    /** The screen density: pixels per density-independent pixel. */
    public static float getDisplayScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Whether the device has a network connection. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // There is no active network info when no default network exists, which counts as offline.
        return network != null && network.isConnected();
    }

    /** Whether an object is there to use. */
    public static boolean isValid(Object object) {
        return object != null;
    }

    /** Marks whether a barcode popup is open over the activity. */
    public static void setPopupShowing(RootActivityImpl activity, boolean showing) {
        activity.isDialogShown = showing;
    }

    /** Marks whether the activity waits for a server answer. */
    public static void setWaiting(RootActivityImpl activity, boolean waiting) {
        activity.waitingForLogin = waiting;
    }

    /** A dialog with one button that closes it. */
    public static void showAlert(Activity activity, String title, String message, String button) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(button, (dialog, which) -> dialog.dismiss()).show();
    }

    /** The file path of a picked image, or null when the provider gives none. */
    public static String resolvePath(Context context, Uri uri, ContentResolver resolver) {
        // A file URI carries its path. Other URIs are asked for the media DATA column, and
        // try-with-resources closes the cursor even when it is null.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }

    /** The app's version name, as the package declares it. */
    public static String getVersionName() {
        return getVersionName(jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication.instance);
    }

    /** The app's version code, as the package declares it. */
    public static long getVersionCode() {
        Context context = jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication.instance;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** A typed member name as registered: full-width letters and digits made plain, spaces trimmed. */
    public static String normalizeUserName(String name) {
        // NFKC turns "ＡＢＣ１" into "ABC1" and the ideographic space into a plain space, which trim
        // then strips from the ends.
        return java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFKC).trim();
    }
}
