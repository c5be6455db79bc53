/*
 * Shows a web page inside the app's root activity. It loads a start URL from the fragment
 * arguments and adds headers or query parameters chosen by session, store-auth, token and member
 * settings. onCreate reads the arguments into flags. onCreateView inflates the layout and starts
 * run on a worker thread, which posts setupWebView and setupControlButtons to the main thread;
 * loadFromBundle later loads new arguments into the same WebView. A WebViewClient routes links and
 * a WebChromeClient handles geolocation prompts, full-screen views and file choosers, while page
 * JavaScript reaches the fragment through WebBridge.Listener and answers go back via
 * sendBridgeMessage and flushPendingJs. State is also shared through the root activity's flags
 * (needsWebRefresh, isBackBlocked) and the static file-chooser callbacks.
 */
package jp.gartador.kobeshoes.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import app.ctc.CtcPresenter;
import app.model.NavigationTitleData;
import app.model.WebBridge;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import app.storage.EncryptedPrefs;
import tracking.WebPageTracker;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.omiseapp.data.repository.TrackingRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable lets onCreateView hand setup to a worker thread, and WebBridge.Listener receives the
 * calls that page JavaScript makes through the bridge registered in setupWebView.
 */
public class WebFragment extends AbstractCommonFragment
        implements Runnable, WebBridge.Listener {

    // WebChromeClientコールバック（ファイル選択用）
    public static ValueCallback pendingFilePathsCallback;
    /**
     * Static, so it is reachable without a fragment reference; onFileChosen passes it a
     * one-element Uri array when a Uri was chosen and then clears it, so each callback is answered
     * at most once.
     */
    public static ValueCallback pendingFileUrisCallback;
    /**
     * Answered by onFileChosen with the chosen Uri, which may be null, and cleared right after.
     */
    private ValueCallback pendingUriCallback;
    public boolean needsReload;
    String currentUrl;
    /**
     * Copy of currentUrl taken in onCreate after the prefix step but before any rewriting; it is
     * what the retention report sends.
     */
    String originalUrl;
    WebView webView;
    /**
     * Set when the IS_SHAKE argument key is present; run then skips its 400 ms wait and sets the
     * activity's pendingEvent instead.
     */
    boolean isShake;
    /**
     * Set from the ACCESS argument key or by loadFromBundle; onResume uses it to pick left button
     * mode 1.
     */
    boolean hasAccess = false;
    boolean fromSettings = false;
    boolean fromRegistration = false;
    LinearLayout webFrameLayout;
    boolean authApplied = false;
    /**
     * Filled from the launch cache only inside applyAuthParams, so it stays null until that first
     * runs; loadFromBundle skips its members-number branch while it is null.
     */
    String primaryAuthDomain;
    String secondaryAuthDomain;
    String tertiaryAuthDomain;
    /**
     * With the activity's ctcEnabled, makes setupWebView wait for a CtcPresenter URL instead of
     * loading currentUrl directly.
     */
    boolean isApiLink = false;
    RootActivityImpl rootActivity;
    Resources resources;
    boolean removeNavigationLr = false;
    private final int defaultRequestCode = 1002;
    /**
     * Recomputed by isStoreUrl on every onResume; setupWebView reads whatever value was last
     * stored when it picks the store-token header branch.
     */
    boolean hasStoreAuth = false;
    /**
     * Both footer layout flags are set only in onCreate, and only when the web footer is enabled
     * and the page was not opened from settings; setupWebView and onResume read them.
     */
    boolean footerOffsetEnabled = false;
    boolean footerTallLayout = false;
    /**
     * Set from the MOVE_SHOP argument key; onResume then applies left mode 3 and right modes 5 and
     * 6 on top of earlier choices.
     */
    boolean moveToShop = false;
    boolean isTimelineHowto = false;
    // カスタムWebView
    public boolean isCustomViewShown = true;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Recomputed in onResume from isInJsonIdList(currentUrl); when true, setupWebView loads with
     * the token header instead of rewriting the URL.
     */
    boolean usesUnivaToken = false;
    // パラメータ関連
    private Map<String, String> navigationParams = null;
    /**
     * True only when the IS_USE_NAVIGATION_TITLE_TEXT key is present; the title is then recomputed
     * by handleUrl, loadFromBundle, run and onResume, and reset in onPause.
     */
    private boolean useNavigationTitle = false;
    public NavigationTitleData navigationTitleData = null;
    /**
     * Set when a scanner screen is opened. While true, onPageFinished leaves footer and fragment
     * visibility alone, and the next loadFromBundle call only clears the flag and returns;
     * sendBridgeMessage and onResume also clear it.
     */
    private boolean suppressPageEvents = false;
    // 位置情報パーミッション関連
    private boolean geoPermissionPending = false;
    /**
     * -1 means no stored answer, 0 denied, 1 granted. onResume writes it after the system
     * permission request, and the next geolocation prompt uses it once and resets it to -1.
     */
    private int geoPermissionResult = -1;
    /**
     * Origin and WebView callback saved when the system permission dialog is requested, so
     * onResume can answer the same request afterwards.
     */
    private String geoOrigin = null;
    private GeolocationPermissions.Callback geoCallbackPending = null;
    RelativeLayout rootLayout;
    private WebBridge jsBridge;
    /**
     * System UI flags saved before entering full screen and restored in onHideCustomView.
     */
    private int savedSystemUiVisibility;
    private View customView;
    /**
     * Last back-press callback registered by updateBackPressCallback; removed when back is no
     * longer blocked and in onDestroy.
     */
    private OnBackPressedCallback backPressedCallback;
    /**
     * One client instance shared by setupWebView and loadFromBundle, so both loading paths route
     * links and update the toolbar the same way.
     */
    private WebViewClient pageCallback = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload and the request overload both go through handleUrl, so older and
            // newer WebView versions route links alike.
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        /**
         * スキームに応じたURL処理の共通メソッド
         */
        private boolean handleUrl(WebView view, String url) {
            // Web URLs mostly stay in the WebView: returning false at the end lets the WebView
            // perform the navigation itself.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // PDFなら外部ブラウザで開く
                if (url.endsWith(".pdf")) {
                    // Steps the WebView back one history entry and hands the PDF URL to whatever
                    // app handles ACTION_VIEW, then consumes the navigation.
                    view.goBack();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // 認証対象URLなら変換してからチェック
                String resolvedUrl = resolveUrl(url);
                // 外部で開くURLかチェック
                if (RootActivityImpl.secondLaunchCache.isExternalLinkEnabled()
                        && rootActivity.shouldOpenExternally(resolvedUrl)) {
                    // Taken only when the launch cache enables external links and the activity
                    // classifies the resolved URL as external; the page itself is not changed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl));
                    startActivity(intent);
                    return true;
                }
                // Title is matched against the resolved URL, so pages with added auth parameters
                // still match their configured URL fragments.
                if (useNavigationTitle) updateNavigationTitle(resolvedUrl);
                // 変換後URLが元のURLと異なる場合のみ再読み込み
                if (!url.equals(resolvedUrl)) {
                    // Loads the rewritten URL only when resolveUrl changed it, for example by
                    // adding auth parameters; handleUrl still returns false afterwards.
                    view.loadUrl(resolvedUrl);
                }
                return false;
            }
            // intent: を Intent.parseUri で解析し、アプリ起動を試みる
            if (url.startsWith("intent:") || url.startsWith("android-app:")) {
                // Parses intent: and android-app: URIs into an Intent and starts it only if some
                // activity resolves it; both schemes are always consumed, even on parse failure.
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    PackageManager pm = rootActivity.getPackageManager();
                    if (pm != null && intent != null && intent.resolveActivity(pm) != null) {
                        startActivity(intent);
                        return true;
                    }
                    // アプリ未インストール → パッケージ名を取得してストアへ
                    String pkg = intent != null ? intent.getPackage() : "";
                    // getPackage may return null, and the null intent case yields an empty string;
                    // openMarketOrStore sends both to the store's front page.
                    openMarketOrStore(pkg);
                } catch (URISyntaxException e) {
                    // A malformed URI is only logged; the WebView still gets true and does not try
                    // to load it.
                    SentryLogcatAdapter.e(fragmentTag, "URISyntaxException occurred:", e);
                }
                return true;
            }
            // その他のスキーム → 外部アプリで開く
            try {
                // Any other scheme is handed to an external app through ACTION_VIEW; any exception
                // while starting it is dropped and the link is still consumed.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
            } catch (Exception ignored) {
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After every finished page the back and forward buttons are enabled to match the
            // WebView's history, which, with the StateListDrawables from setButtonImage, switches
            // their images.
            if (view.canGoBack()) {
                ((ImageButton) webFrameLayout.findViewById(R.id.imageButton1))
                        .setEnabled(true);
            } else {
                ((ImageButton) webFrameLayout.findViewById(R.id.imageButton1))
                        .setEnabled(false);
            }
            if (view.canGoForward()) {
                ((ImageButton) webFrameLayout.findViewById(R.id.imageButton2))
                        .setEnabled(true);
            } else {
                ((ImageButton) webFrameLayout.findViewById(R.id.imageButton2))
                        .setEnabled(false);
            }
            // Brings the WebView to the front only below API 19.
            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }
            // suppressPageEventsがtrueの間はフッター・フラグメント表示を更新しない
            if (!suppressPageEvents) {
                // Footer and footer-fragment visibility follow the loaded URL, but only when no
                // scanner screen has set suppressPageEvents.
                if (RootActivityImpl.secondLaunchCache.isWebFooterEnabled()) {
                    // The variable is the negation of shouldShowFooter: when that returns true,
                    // isVisible is false and the footer is shown; when it returns false, the
                    // footer is hidden.
                    boolean isVisible = !BitmapScaler.shouldShowFooter(url);
                    rootLayout.findViewById(R.id.web_footer).setVisibility(isVisible ? View.GONE : View.VISIBLE);
                }
                if (RootActivityImpl.secondLaunchCache.isFooterUrlFilterEnabled()) {
                    // The footer fragment is shown only when the URL contains one of the
                    // configured footerVisibleUrls entries.
                    boolean isExternal = isExternalUrl(url);
                    rootActivity.setFragmentVisible(isExternal);
                }
            }
            // Reports the finished page to the tracker; onPause later reports a null page with the
            // paused flag.
            WebPageTracker.getInstance(rootActivity).onPageChanged(url, false, false);
            // Hides the progress indicator that onCreate and loadFromBundle show before loading.
            rootActivity.showProgress(false);
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This is the older error callback and shows a long toast for each error it receives.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                final HttpAuthHandler authHandler, String host, String realm) {
            // Asks the user for credentials for this host; proceed or cancel is forwarded to the
            // WebView's auth handler.
            showAuthDialog(host, new AuthCallback() {
                @Override
                public void onProceed(String username, String password) {
                    authHandler.proceed(username, password);
                }

                @Override
                public void onCancel() {
                    authHandler.cancel();
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Leaves the choice to the user: continue calls proceed, while cancel calls cancel and
            // asks the activity to go back a page.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ofuro_search_security_title);
            builder.setMessage(R.string.ofuro_search_security_warning);
            builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    rootActivity.navigate(fragmentTag, "page_back", null);
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    };

    /**
     * URLが設定済みリストのいずれかを含むか判定
     */
    private boolean isExternalUrl(String url) {
        // Substring match against the configured list: with an entry "/shop", any URL containing
        // "/shop/list" returns true. A null or empty list gives false.
        JSONArray ext = RootActivityImpl.secondLaunchCache.footerVisibleUrls;
        if (ext != null && ext.length() > 0) {
            for (int i = 0; i < RootActivityImpl.secondLaunchCache.footerVisibleUrls.length(); i++) {
                String entry = null;
                try {
                    entry = RootActivityImpl.secondLaunchCache.footerVisibleUrls.getString(i);
                    if (url.contains(entry)) {
                        return true;
                    }
                } catch (JSONException e) {
                    // A bad entry is logged and skipped; the loop continues with the next index.
                    SentryLogcatAdapter.e(fragmentTag, "JSONException occurred:", e);
                }
            }
        }
        return false;
    }

    /**
     * String[]の値が有効か（キーと値の両方が存在する）チェック
     */
    private boolean hasNonEmptyPair(String[] parts) {
        // Needs at least two parts, and both the first and second must be non-empty; later parts
        // are ignored. ["sid","abc"] passes, ["sid"] fails, ["","abc"] fails, ["t","a","b"]
        // passes. Since String.split drops trailing empty strings, "sid=" splits to ["sid"] and
        // fails.
        if (1 == parts.length) return false;
        if (parts[0] == null || parts[0].isEmpty()) return false;
        if (1 < parts.length) {
            if (parts[1] == null || parts[1].isEmpty()) return false;
        }
        return true;
    }

    /**
     * BiometricPromptインスタンス生成
     * 認証結果はJSブリッジへ通知する
     */
    private BiometricPrompt createBiometricPrompt() {
        // The main-thread executor makes every authentication callback run on the UI thread, where
        // the bridge messages are sent and evaluateJavascript is called.
        Executor executor = ContextCompat.getMainExecutor(requireActivity());
        BiometricPrompt.AuthenticationCallback authenticationCallback =
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Cancel, unavailable and other errors each send a bridge message to the page
                    // and then flush the pending script; both lockout cases only show a blocking
                    // alert and send nothing to the page.
                    switch (errorCode) {
                        case BiometricPrompt.ERROR_CANCELED:
                            // 操作キャンセル
                            sendBridgeMessage(WebBridge.Companion.getBiometricsCancelMessage(), errString);
                            flushPendingJs();
                            break;
                        case BiometricPrompt.ERROR_USER_CANCELED:
                            // ユーザーキャンセル
                            sendBridgeMessage(WebBridge.Companion.getBiometricsCancelMessage(), errString);
                            flushPendingJs();
                            break;
                        case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                        case BiometricPrompt.ERROR_NO_BIOMETRICS:
                            // 生体認証が利用できない
                            sendBridgeMessage(WebBridge.Companion.getBiometricsErrorMessage(), errString);
                            flushPendingJs();
                            break;
                        // Permanent lockout shows a fixed English message rather than a string
                        // resource.
                        case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                            // 永続ロック
                            rootActivity.showBlockingAlert(
                                resources.getString(R.string.dialog_notification_title),
                                "lock forever",
                                resources.getString(R.string.dialog_button_close));
                            break;
                        case BiometricPrompt.ERROR_LOCKOUT:
                            // 一時ロック
                            rootActivity.showBlockingAlert(
                                resources.getString(R.string.dialog_notification_title),
                                resources.getString(R.string.biometric_lock_30),
                                resources.getString(R.string.dialog_button_close));
                            break;
                        // Any error code not listed above is reported to the page as a failed
                        // attempt, with the platform's error text as data.
                        default:
                            // その他のエラー
                            sendBridgeMessage(WebBridge.Companion.getBiometricsFailedMessage(), errString);
                            flushPendingJs();
                            break;
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    // 照合失敗
                    super.onAuthenticationFailed();
                    // A rejected biometric sample is sent to the page as a failure with empty
                    // data; the prompt is not closed here.
                    sendBridgeMessage(WebBridge.Companion.getBiometricsFailedMessage(), "");
                    flushPendingJs();
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // 認証成功
                    super.onAuthenticationSucceeded(result);
                    // On success the whole AuthenticationResult is passed as message data to the
                    // bridge.
                    sendBridgeMessage(WebBridge.Companion.getBiometricsSuccessMessage(), result);
                    flushPendingJs();
                }
            };
        // The prompt is tied to the root activity and delivers results through the main executor
        // and the callback above.
        return new BiometricPrompt(rootActivity, executor, authenticationCallback);
    }

    /**
     * ImageButtonに有効/無効の2状態drawableを設定するヘルパーメソッド
     */
    private void setButtonImage(ImageButton btn, String enabledFile, String disabledFile) {
        // Image paths are the common asset directory from AppPreferences plus the given relative
        // file name.
        Bitmap enabledBmp = ResourceUtil.loadBitmap(new File(
                AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + enabledFile)
                .getAbsolutePath());
        // Scales by the activity's scale factor when it differs from 1.0; a 40×40 bitmap with
        // factor 1.5 becomes 60×60.
        if (rootActivity.getScaleFactor() != 1.0f) {
            enabledBmp = BitmapScaler.scaleBitmap(enabledBmp,
                    enabledBmp.getWidth() * rootActivity.getScaleFactor(),
                    enabledBmp.getHeight() * rootActivity.getScaleFactor());
        }
        BitmapDrawable enabledDrawable = new BitmapDrawable(resources, enabledBmp);
        StateListDrawable listDrawable = new StateListDrawable();
        // With no disabled file only the enabled state is registered; the open and reload buttons
        // that use this are never disabled by this class.
        if (disabledFile.isEmpty()) {
            listDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
        } else {
            Bitmap disabledBmp = ResourceUtil.loadBitmap(new File(
                    AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + disabledFile)
                    .getAbsolutePath());
            if (rootActivity.getScaleFactor() != 1.0f) {
                disabledBmp = BitmapScaler.scaleBitmap(disabledBmp,
                        disabledBmp.getWidth() * rootActivity.getScaleFactor(),
                        disabledBmp.getHeight() * rootActivity.getScaleFactor());
            }
            BitmapDrawable disabledDrawable = new BitmapDrawable(resources, disabledBmp);
            // Enabled state first, then the negated enabled state, so a disabled button shows the
            // disabled bitmap.
            listDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
            listDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
        }
        btn.setImageDrawable(listDrawable);
    }

    /**
     * 生体認証プロンプトの表示情報を生成
     */
    private BiometricPrompt.PromptInfo buildPromptInfo() {
        // Allows weak biometrics without device credentials; the negative button text is set
        // because BiometricPrompt requires one when device credentials are not allowed, and no
        // explicit confirmation is asked after a passive match.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(resources.getString(R.string.biometric_title))
                .setSubtitle(resources.getString(R.string.biometric_subtitle))
                .setConfirmationRequired(false)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText(resources.getString(R.string.biometric_ussing_password))
                .build();
    }

    /**
     * Splits a query into a map. It returns null for a null or empty query and also when there is
     * no "&", so a single-parameter query such as "sid=1" yields null and the caller leaves the
     * URL alone.
     */
    private Map<String, String> parseQueryParams(String param) {
        if (param == null || param.isEmpty()) return null;
        if (!param.contains("&")) return null;
        Map<String, String> params = new HashMap<>();
        String[] pairs = param.split("&");
        for (String pair : pairs) {
            // "a=1&b=" gives {a:"1", b:""}, because "b=" splits to ["b"]; "=v" gives key "".
            // Repeated keys keep the last value, and HashMap does not keep the original order.
            String[] keyValue = pair.split("=");
            String key = (keyValue[0] == null || keyValue[0].isEmpty()) ? "" : keyValue[0];
            String value = (keyValue.length > 1 && keyValue[1] != null && !keyValue[1].isEmpty()) ? keyValue[1] : "";
            params.put(key, value);
        }
        return params;
    }

    /**
     * WebViewの初期設定と初期ロード
     */
    private void setupWebView() {
        // Setup order matters: clients and settings first, then the JS bridge, then cookie-derived
        // parameters, then the first load, and finally the footer layout, which may return early.
        webFrameLayout = rootLayout.findViewById(R.id.web_frame);
        webView = webFrameLayout.findViewById(R.id.webView1);
        WebViewClient webClient = pageCallback;
        webView.setWebViewClient(webClient);
        // The chrome client covers geolocation prompts, full-screen custom views and file
        // choosers.
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // When the WebView hides a geolocation prompt, an error alert is shown.
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String button = getActivity().getResources().getString(R.string.dialog_button_close);
                BitmapScaler.showAlert(getActivity(), title, message, button);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                // パーミッション要求の結果が出ている場合はその結果を返す
                if (geoPermissionResult != -1) {
                    // Uses the answer stored by onResume after a system permission request, so the
                    // page is not asked twice. A stored 0 denies; a stored 1 saves the origin as
                    // allowed and grants. The stored answer is then reset.
                    if (geoPermissionResult == 0) {
                        // 却下 → WebViewに位置情報利用不可を返す
                        callback.invoke(origin, false, false);
                    } else {
                        // 承認 → 許可を保存してコールバック
                        AppPreferences.getInstance(rootActivity).setGeoPermission(origin, "allowed_geolocation_permission");
                        callback.invoke(origin, true, false);
                    }
                    geoPermissionResult = -1;
                    return;
                }

                // 許可が保存済みかつGPS許可済みなら即時許可
                String savedPermission = AppPreferences.getInstance(rootActivity).getGeoPermission(origin);
                // Silent grant needs both a saved allowance for this origin and the fine-location
                // runtime permission; failing either leads to the dialog below.
                final String[] param = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                final boolean granted = RootActivityImpl.hasPermissions(rootActivity, param);
                if (!TextUtils.isEmpty(savedPermission) && granted) {
                    callback.invoke(origin, true, false);
                    return;
                }
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String yes = getActivity().getResources().getString(R.string.dialog_button_yes);
                String no = getActivity().getResources().getString(R.string.dialog_button_no);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Only with the runtime permission already held is the origin
                                // saved and granted at once.
                                if (granted) {
                                    // 既にGPS許可済み → WebViewのgeolocation権限を直接許可
                                    AppPreferences.getInstance(rootActivity).setGeoPermission(origin, "allowed_geolocation_permission");
                                    callback.invoke(origin, true, false);
                                } else if (!geoPermissionPending) {
                                    // 結果はonResumeで処理する
                                    geoPermissionPending = true;
                                    geoOrigin = origin;
                                    geoCallbackPending = callback;
                                    // The result is not read from a request-code callback here;
                                    // onResume re-checks the permission and answers the saved
                                    // callback.
                                    ActivityCompat.requestPermissions(getActivity(), param, 1003);
                                }
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining answers the WebView with no geolocation and does not
                                // save anything for the origin.
                                callback.invoke(origin, false, false);
                                dialog.dismiss();
                            }
                        });
                AlertDialog geolocationDialog = builder.show();
                // Made non-cancelable after show, so the dialog can only be closed through its two
                // buttons.
                geolocationDialog.setCancelable(false);
            }

            // Does nothing unless a custom view is marked as shown, so calls that do not follow a
            // show are harmless.
            @Override
            public void onHideCustomView() {
                // カスタムビューが表示されていなければ抜ける
                if (!isCustomViewShown) return;
                // カスタムビューを隠す
                ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(customView);
                // After the view is removed from the decor view, the system UI flags are restored,
                // the WebView is told the view is hidden, and header and footer come back.
                customView = null;
                getActivity().getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
                rootActivity.setHeaderVisible(true);
                // The footer is set visible here whatever the URL-based footer rule chose before
                // entering full screen.
                rootLayout.findViewById(R.id.web_footer).setVisibility(View.VISIBLE);
                isCustomViewShown = false;
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // すでにカスタムビューが表示されていたら隠して抜ける
                if (isCustomViewShown) {
                    // If a view is already showing, this call hides it and returns without showing
                    // the new view.
                    if (customView != null) {
                        onHideCustomView();
                        return;
                    }
                }
                customView = view;
                isCustomViewShown = true;
                // The current system UI flags are saved before switching to full screen so
                // onHideCustomView can restore them.
                savedSystemUiVisibility =
                        getActivity().getWindow().getDecorView().getSystemUiVisibility();
                customViewCallback = callback;
                // カスタムビューの背景を黒に設定
                customView.setBackgroundColor(Color.rgb(0, 0, 0));
                // ActivityのDecorViewでカスタムビューを画面いっぱいに表示
                FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
                // The view is added to the activity's decor view at full size, above the whole
                // layout, and header and footer are hidden.
                decor.addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // 全画面モードに設定
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                rootActivity.setHeaderVisible(false);
                rootLayout.findViewById(R.id.web_footer).setVisibility(View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
                // Hands the callback and params to the root activity, which later answers it;
                // returning true tells the WebView the chooser is handled.
                rootActivity.openFileChooser(webView, filePathCallback, fileChooserParams);
                logMessageWithTag(fragmentTag, "choose_file");
                return true;
            }
        };
        webView.setWebChromeClient(chromeClient);
        // Narrow-column layout with a wide viewport and overview mode makes pages fit the screen
        // width.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // window.open() 呼び出しを許可
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // DOMストレージ有効化
        webView.getSettings().setDomStorageEnabled(true);
        // User Agent に PalletApp の情報を追加
        String defaultUA = webView.getSettings().getUserAgentString();
        // Keeps the default user agent and appends a fixed token after a space.
        webView.getSettings().setUserAgentString(defaultUA + " PalletApp");

        // Pinch zoom is enabled while the on-screen zoom buttons are turned off further down.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // JS紐付け
        if (jsBridge.getJsInterface() == null) {
            // The JavaScript interface is created once per bridge and then exposed to page scripts
            // as the global "android" object.
            jsBridge.createJsInterface();
        }
        webView.addJavascriptInterface(jsBridge.getJsInterface(), "android");
        webView.getSettings().setDisplayZoomControls(false);
        // Geolocation(for API < 24)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // The geolocation database path is set only below API 24; the directory is created if
            // it does not exist yet.
            File appCacheDir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!appCacheDir.exists()) {
                appCacheDir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(appCacheDir.getPath());
        }
        // Geolocation must be enabled for the chrome client's permission prompts to be reached.
        webView.getSettings().setGeolocationEnabled(true);
        // サードパーティCookieを許可
        CookieManager cookieManager = rootActivity.cookieManager;
        if (cookieManager != null) {
            // Third-party cookies are accepted per WebView, and only when the activity has a
            // cookie manager.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Cookieからパラメータ復元
        restoreCookieParams();
        // 画面に応じた初期ロード処理
        if (isApiLink && rootActivity.ctcEnabled) {
            // For API links the URL arrives later through onUrlReceived, which goes through
            // loadFromBundle with ACCESS set; every other presenter callback is ignored.
            CtcPresenter.Callback callback = new CtcPresenter.Callback() {
                @Override
                public void onConnected(String s) {

                }

                @Override
                public void onDisconnected(String s) {

                }

                @Override
                public void onUrlReceived(String s) {
                    String resultVal = new String(s);
                    Bundle responseData = new Bundle();
                    responseData.putString("MOVE_URL", resultVal);
                    responseData.putString("ACCESS", "1");
                    loadFromBundle(responseData);
                }

                @Override
                public void onError(String s) {

                }

                @Override
                public void onCanceled(String s) {

                }

                @Override
                public void onTimeout(String s) {

                }
            };
            // The presenter starts immediately; nothing is loaded into the WebView until a URL is
            // received.
            CtcPresenter ctc = new CtcPresenter(getActivity(), callback);
            ctc.start();
        } else if (currentUrl != null && !currentUrl.equals("")) {
            // Load branches are tried in order: the login URL with client headers, the store-token
            // header, the univa token header, and otherwise URL rewriting.
            String sessionLogin = RootActivityImpl.sessionHolder.getLoginUrl();
            if (currentUrl.equals(sessionLogin)) {
                // アプリ独自ログイン画面
                String clientId = RootActivityImpl.sessionHolder.getClientId();
                String clientSecret = RootActivityImpl.sessionHolder.getClientSecret();
                Map<String, String> clientIds = new HashMap<>();
                clientIds.put("X-Pallet-Client-Id", clientId);
                clientIds.put("X-Pallet-Client-Secret", clientSecret);
                // The client id and secret go as request headers on this first load only.
                webView.loadUrl(currentUrl, clientIds);
            } else if (RootActivityImpl.sessionHolder.isStoreAuthEnabled() && hasStoreAuth) {
                // ストア認証トークン付きで読み込み
                String token = EncryptedPrefs.Companion.getInstance(getContext()).getString("webview_auth_token_" + rootActivity.appId);
                // The token is read from encrypted storage under the same per-app key that
                // storeAuthToken writes.
                Map<String, String> client = new HashMap<>();
                client.put("X-BizPalletStore-Token", token);
                if (token == "") {
                    applyAuthParams();
                }
                webView.loadUrl(currentUrl, client);
            } else if (usesUnivaToken) {
                // univa独自会員認証の繋ぎ込み
                String univaToken = AppPreferences.getInstance(getContext()).getPointToken(rootActivity.appId);
                // The point token for this app id is sent as a request header.
                Map<String, String> client = new HashMap<>();
                client.put("Univa-Token", univaToken);
                webView.loadUrl(currentUrl, client);
            } else {
                if (rootActivity.appendMembersParam) {
                    // The member number is parsed and zero-padded to seven digits: "1234" becomes
                    // "0001234". A non-numeric value makes parseInt throw NumberFormatException.
                    String members = String.format("%1$07d", Integer.parseInt(RootActivityImpl.primaryTracker.getMemberNumber()));

                    // "/p?a=1" becomes "/p?a=1&members=0001234" and "/p" becomes
                    // "/p?members=0001234"; a URL with "?" that already contains "&members" is
                    // left unchanged.
                    if (currentUrl.contains("?") && !currentUrl.contains("&members")) {
                        // URLに既に?がある場合
                        currentUrl += "&members=" + members;
                    } else if (!currentUrl.contains("?") && !currentUrl.contains("?members")) {
                        currentUrl += "?members=" + members;
                    }
                } else if (rootActivity.isNewMember) {
                    if (currentUrl.contains(getResources().
                            getString(R.string.teltalor_url_store_query))) {
                        // The placeholder query resource string in the URL is replaced by the
                        // activity's current state value before auth parameters are added.
                        String state = rootActivity.getCurrentStateValue();
                        currentUrl = currentUrl.replace(getResources().
                                getString(R.string.teltalor_url_store_query), state);
                    }
                    applyAuthParams();
                } else {
                    applyAuthParams();
                }
                // Cookie-derived values are merged after the auth parameters, so they can
                // overwrite query keys already present in the URL.
                currentUrl = appendQueryParams(currentUrl);
                webView.loadUrl(currentUrl);
            }
        }
        webView.setScrollContainer(true);
        // for footer
        if (fromSettings) {
            // Opened from settings: the footer is hidden.
            LinearLayout layout2 = rootLayout.findViewById(R.id.web_footer);
            layout2.setVisibility(View.GONE);
        } else if (footerOffsetEnabled) {
            // Footer Offset mode
            LinearLayout layout2 = rootLayout.findViewById(R.id.web_footer);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Offset mode gives the WebView a bottom margin of 220 × scale factor pixels, so 330
            // px at scale 1.5, and hides the footer.
            layoutParams.bottomMargin = (int) (rootActivity.getScaleFactor() * 220.0F);
            layout2.setVisibility(View.GONE);
            webView.setLayoutParams(layoutParams);
        } else if (!fromSettings) {
            // With the web footer disabled the footer is hidden and setup ends here, so the button
            // images below are never loaded.
            if (!RootActivityImpl.secondLaunchCache.isWebFooterEnabled()) {
                LinearLayout layout2 = rootLayout.findViewById(R.id.web_footer);
                layout2.setVisibility(View.GONE);
                return;
            }
            setButtonImage((ImageButton) webFrameLayout.findViewById(R.id.imageButton1), "web/homepage_controll_back.png", "web/homepage_controll_back_disabled.png");
            setButtonImage((ImageButton) webFrameLayout.findViewById(R.id.imageButton2), "web/homepage_controll_next.png", "web/homepage_controll_next_disabled.png");
            ImageButton office = (ImageButton) webFrameLayout.findViewById(R.id.imageButton3);
            // When opening in a browser is enabled, button 3 opens externally and button 4
            // reloads; otherwise button 3 reloads and button 4 is hidden. onOpenClick follows the
            // same rule.
            if (RootActivityImpl.firstLaunchCache.isOpenInBrowserEnabled()) {
                setButtonImage(office, "web/homepage_controll_out.png", "");
            } else {
                setButtonImage(office, "web/homepage_controll_reload.png", "");
            }
            ImageButton button = (ImageButton) webFrameLayout.findViewById(R.id.imageButton4);
            if (RootActivityImpl.firstLaunchCache.isOpenInBrowserEnabled()) {
                setButtonImage(button, "web/homepage_controll_reload.png", "");
            } else {
                button.setVisibility(View.INVISIBLE);
            }
            if (footerTallLayout) {
                LinearLayout layout2 = rootLayout.findViewById(R.id.web_footer);
                // At density 2 and scale 1, dp15 is 30 px and dp50 is 100 px; with a 120 px bottom
                // bar the 100 px footer gets a 90 px bottom margin.
                int dp15 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics()) * rootActivity.getScaleFactor());
                int dp50 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * rootActivity.getScaleFactor());
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, dp50);
                layoutParams.bottomMargin = (int) rootActivity.mainFragment2.getBottomBarHeight() - dp15;
                layout2.setLayoutParams(layoutParams);
            } else {
                LinearLayout layout2 = rootLayout.findViewById(R.id.web_footer);
                int dp50 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * rootActivity.getScaleFactor());
                layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp50));
            }
        }
    }

    /**
     * Checks only that the key exists, not its value, so a key stored with false still counts as
     * set.
     */
    private boolean hasBundleKey(Bundle bundle, String key) {
        return bundle != null && bundle.containsKey(key);
    }

    private void onBackClick(android.view.View v) {
        webView.goBack();
    }

    private void onForwardClick(View v) {
        webView.goForward();
    }

    // 外部ブラウザで開く、または再読み込み
    private void onOpenClick(View v) {
        // Opens the currently displayed URL in an external app when enabled, otherwise reloads it.
        if (RootActivityImpl.firstLaunchCache.isOpenInBrowserEnabled()) {
            Uri uri = Uri.parse(webView.getUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {
            webView.reload();
        }
    }

    private void onReloadClick(View v) {
        webView.reload();
    }

    /**
     * 対応アプリ未インストール時にGoogle Playストアを開く
     */
    private void openMarketOrStore(String packageName) {
        // No package name leads to the store's front page over HTTPS; otherwise the market: URI is
        // tried first, and the web details page is used if no app handles it.
        if (packageName == null || TextUtils.isEmpty(packageName)) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store")));
            return;
        }
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // Play Storeアプリ自体が無い場合 → ブラウザで開く
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Cookieからパラメータを復元
     */
    private void restoreCookieParams() {
        // Runs only when cookie parameter keys are configured. The cookie string for currentUrl,
        // such as "sid=abc; lang=ja", is split on ";" and each trimmed part is passed to
        // storeCookieParam.
        Map keys = RootActivityImpl.secondLaunchCache.cookieParamKeys;
        if (keys == null || keys.isEmpty()) return;
        String cookie = rootActivity.cookieManager.getCookie(currentUrl);
        if (cookie != null) {
            String[] cookies = cookie.split(";");
            for (String s : cookies) {
                storeCookieParam(s.trim());
            }
        }
    }

    /**
     * Cookie由来のパラメータをURLのクエリに反映
     */
    private String appendQueryParams(String url) {
        // Changes the URL only when cookie values were stored and the URL contains one of the
        // configured cookieParamKeys values.
        if (navigationParams == null || navigationParams.isEmpty()) return url;

        boolean isMatch = false;
        for (String key : (Set<String>) RootActivityImpl.secondLaunchCache.cookieParamKeys.keySet()) {
            String str = (String) RootActivityImpl.secondLaunchCache.cookieParamKeys.get(key);
            if (str != null && url.contains(str)) {
                isMatch = true;
                break;
            }
        }
        if (!isMatch) return url;

        if (url.contains("?")) {
            // Everything after the first "?" must be non-empty; "/p?" is left as is. With more
            // than one "?", only the first two parts are used and the rebuilt URL drops the rest.
            String[] parts = url.split("\\?");
            if (!hasNonEmptyPair(parts)) return url;
            Map<String, String> params = parseQueryParams(parts[1]);
            if (params == null || params.isEmpty()) return url;
            // Only keys already in the query are overwritten; stored values for keys not in the
            // query are not added.
            for (String key : navigationParams.keySet()) {
                String navValue = navigationParams.get(key);
                if (params.containsKey(key)) {
                    params.put(key, navigationParams.get(key));
                }
            }
            String query = parts[0];
            boolean top = true;
            String s = "";
            // Rebuilds "key=value" pairs in HashMap order. With key "sid" mapped to a value
            // contained in the URL and cookie sid=new, "/p?sid=old&x=1" becomes "/p?sid=new&x=1",
            // though the two pairs may come out in either order.
            for (String k : params.keySet()) {
                if (top) {
                    top = false;
                    s = String.format("%s=%s", k, params.get(k));
                } else {
                    s = String.format("%s&%s=%s", s, k, params.get(k));
                }
            }
            return String.format("%s?%s", query, s);
        }
        return url;
    }

    /**
     * Wires buttons 1 to 4 to back, forward, open-or-reload and reload; it runs right after
     * setupWebView has located webFrameLayout.
     */
    private void setupControlButtons() {
        ((ImageButton) webFrameLayout.findViewById(R.id.imageButton1))
                .setOnClickListener(v -> onBackClick(v));
        ((ImageButton) webFrameLayout.findViewById(R.id.imageButton2))
                .setOnClickListener(v -> onForwardClick(v));
        ((ImageButton) webFrameLayout.findViewById(R.id.imageButton3))
                .setOnClickListener(v -> onOpenClick(v));
        ((ImageButton) webFrameLayout.findViewById(R.id.imageButton4))
                .setOnClickListener(v -> onReloadClick(v));
    }

    /**
     * 生体認証プロンプトを表示
     */
    private void showBiometricAuth() {
        // A new prompt with a new callback is built for each request.
        BiometricPrompt biometricPrompt = createBiometricPrompt();
        biometricPrompt.authenticate(buildPromptInfo());
    }

    /**
     * ナビゲーションタイトルを更新
     */
    private void updateNavigationTitle(String url) {
        // The title is always reset first. With no title data the header is simply shown; for
        // users who are not new members the stored title is applied unchanged.
        rootActivity.mainFragment.resetTitle();
        if (navigationTitleData != null) {
            if (!rootActivity.isNewMember) {
                rootActivity.mainFragment.setTitle(navigationTitleData.titleText,
                        navigationTitleData.textSize,
                        navigationTitleData.textColor,
                        navigationTitleData.isBold);
            } else {
                // For new members the URL is matched against five pages built from the base URL
                // resource and path resources, each by substring, in this order.
                String strURL = BitmapScaler.buildUrl(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_login));
                String strForgotPassURL = BitmapScaler.buildUrl(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_forgotpass));
                String strMyShopURL = BitmapScaler.buildUrl(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_myshop));
                String strMyPageURL = BitmapScaler.buildUrl(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_mypage));
                String strStoreSearch = BitmapScaler.buildUrl(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_store_search));

                if (url.contains(strURL)) {
                    rootActivity.mainFragment.setTitle(navigationTitleData.titleText, navigationTitleData.textSize, navigationTitleData.textColor, navigationTitleData.isBold);
                } else if (url.contains(strForgotPassURL)) {
                    String titleText = resources.getString(R.string.teltalor_forgot_password_title_text);
                    rootActivity.mainFragment.setTitle(titleText, navigationTitleData.textSize, navigationTitleData.textColor, navigationTitleData.isBold);
                } else if (url.contains(strMyShopURL)) {
                    String titleText = resources.getString(R.string.teltalor_myshop_register_title_text);
                    // The register page overwrites the stored title text, so later updates keep
                    // showing that title even on other pages.
                    navigationTitleData.titleText = titleText;
                    rootActivity.mainFragment.setTitle(titleText, navigationTitleData.textSize, navigationTitleData.textColor, navigationTitleData.isBold);
                } else if (url.contains(strMyPageURL)) {
                    // The my-page and store-search pages drop the title data and reset the header
                    // buttons, so any later update only shows the header.
                    navigationTitleData = null;
                    removeNavigationLr = false;
                    rootActivity.setHeaderVisible(true);
                    rootActivity.mainFragment.setLeftButtonMode(0);
                    rootActivity.mainFragment.setLeftSubButtonMode(0);
                    rootActivity.mainFragment.setRightButtonMode(2);
                    rootActivity.mainFragment.setRightSubButtonMode(2);
                } else if (url.contains(strStoreSearch)) {
                    navigationTitleData = null;
                    removeNavigationLr = false;
                    rootActivity.setHeaderVisible(true);
                    rootActivity.mainFragment.setLeftButtonMode(0);
                    rootActivity.mainFragment.setLeftSubButtonMode(0);
                    rootActivity.mainFragment.setRightButtonMode(2);
                    rootActivity.mainFragment.setRightSubButtonMode(2);
                } else {
                    rootActivity.mainFragment.setTitle(navigationTitleData.titleText, navigationTitleData.textSize, navigationTitleData.textColor, navigationTitleData.isBold);
                }
            }
        } else {
            rootActivity.setHeaderVisible(true);
        }
    }

    /**
     * 認証対象URLなら認証パラメータを付与したURLに変換
     */
    private String resolveUrl(String url) {
        // Only URLs classed as auth targets are rewritten with auth parameters; all others come
        // back unchanged.
        if (BitmapScaler.isAuthTargetUrl(url)) return BitmapScaler.appendAuthParams(rootActivity, url);
        return url;
    }

    /**
     * 保存済みCookieから値を抽出してURLパラメータ用に保存
     */
    private void storeCookieParam(String s) {
        // Keeps a "name=value" cookie only when the name exactly matches a configured cookie key.
        // "sid=" is dropped because it splits to ["sid"], and "t=a=b" stores only "a".
        if (s == null || s.isEmpty()) return;
        if (!s.contains("=")) return;
        String[] parts = s.split("=");
        if (!hasNonEmptyPair(parts)) return;
        String key = parts[0];
        String value = parts[1];
        for (String str : (Set<String>) RootActivityImpl.secondLaunchCache.cookieParamKeys.keySet()) {
            if (str.equals(key)) {
                if (navigationParams == null) {
                    navigationParams = new HashMap<>();
                }
                navigationParams.put(str, value);
            }
        }
    }

    // --- WebBridge.Listener implementation ---

    @Override
    public void syncAppOnSiteChange(String message) {
        // Expects JSON like {"type":"change_credit_card_info","param":"1"}; with web reload
        // enabled this sets the activity's needsWebRefresh, which onResume consumes by reloading
        // once. Malformed JSON is only logged.
        JSONObject json = null;
        String type = "";
        String state = "";
        try {
            json = new JSONObject(message);
            if (json.has("type")) type = json.getString("type");
            if (json.has("param")) state = json.getString("param");
            if (RootActivityImpl.secondLaunchCache.isWebReloadEnabled() && !TextUtils.isEmpty(type) && type.equals("change_credit_card_info")) {
                if (!TextUtils.isEmpty(state) && state.equals("1")) {
                    rootActivity.needsWebRefresh = true;
                }
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(fragmentTag, "JSONException: ", e);
        }
    }

    /**
     * A null token is stored as an empty string under a key derived from the app id; setupWebView
     * reads the same key for the store-token header.
     */
    @Override
    public void storeAuthToken(String token) {
        String value = token == null ? "" : token;
        String key = "webview_auth_token_" + rootActivity.appId;
        EncryptedPrefs.Companion.getInstance(rootActivity).putString(key, value);
        if (RootActivityImpl.secondLaunchCache.isWebReloadEnabled()) {
            rootActivity.needsWebRefresh = true;
        }
    }

    /**
     * Does nothing when biometrics are disabled in the launch cache, so the page gets no reply;
     * otherwise the prompt is built and shown on the UI thread.
     */
    @Override
    public void startBiometricsAuth() {
        if (RootActivityImpl.secondLaunchCache.isBiometricEnabled()) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBiometricAuth();
                }
            });
        }
    }

    /**
     * Sets suppressPageEvents before navigating, so footer updates stop and the next
     * loadFromBundle call is skipped until a bridge message or onResume clears the flag.
     */
    @Override
    public void startBarcodeScanner() {
        if (callback != null) {
            suppressPageEvents = true;
            Bundle data = new Bundle();
            data.putString("SOLVILIX_MESSAGE", WebBridge.barcodeScannerMessage);
            callback.navigate(fragmentTag, "move_barcode", data);
        }
    }

    @Override
    public void startQrcodeScanner() {
        if (callback != null) {
            suppressPageEvents = true;
            Bundle data = new Bundle();
            data.putString("SOLVILIX_MESSAGE", WebBridge.qrcodeScannerMessage);
            callback.navigate(fragmentTag, "move_qrcode", data);
        }
    }

    /**
     * The navigation target, action and index are fixed values passed through to the activity
     * callback.
     */
    @Override
    public void openTutorial() {
        if (callback != null) {
            callback.navigate("NavigationFragment", "navigation_left", 1);
        }
    }

    /**
     * Clears the stored cart token for this app before moving to the member screen.
     */
    @Override
    public void openPointMember() {
        if (rootActivity != null) {
            AppPreferences.getInstance(rootActivity).setTokenCartPlus(rootActivity.appId, "");
            rootActivity.navigate(fragmentTag, "move_member", null);
        }
    }

    /**
     * For new members the same seven-digit member number as in setupWebView is sent with a status
     * request instead of navigating home directly.
     */
    @Override
    public void openHome() {
        if (rootActivity != null) {
            if (rootActivity.isNewMember) {
                rootActivity.showProgress(true);
                Bundle data = new Bundle();
                String tel = String.format("%1$07d", Integer.parseInt(RootActivityImpl.primaryTracker.getMemberNumber()));
                data.putString("mobile_number", tel);
                data.putString("response_tag", "request_teltalor_api_user_status_success_check_store");
                callback.navigate("", "request_teltalor_api_user_status", data);
            } else {
                rootActivity.navigate(fragmentTag, "move_home", null);
            }
        }
    }

    /**
     * Passes the page's parameter string through unchanged and marks the request as coming from
     * the web screen.
     */
    @Override
    public void openSmsTel(String s) {
        if (rootActivity != null) {
            Bundle param = new Bundle();
            param.putBoolean("IS_COME_FROM_WEB", true);
            param.putString("API_SMS_PARAM", s);
            rootActivity.navigate(fragmentTag, "move_teltalor_sms_tel", param);
        }
    }

    /**
     * 戻るキーコールバックの登録/解除
     */
    public void updateBackPressCallback() {
        // While back is blocked, a callback that consumes back presses without doing anything is
        // registered for this fragment's lifecycle; otherwise the last registered callback is
        // removed.
        if (rootActivity.isBackBlocked) {
            backPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() { }
            };
            rootActivity.getOnBackPressedDispatcher()
                    .addCallback(this, backPressedCallback);
        } else {
            if (backPressedCallback != null) {
                backPressedCallback.remove();
            }
        }
    }

    /**
     * URLがunivaトークン対象リストに含まれるか判定
     */
    public boolean isInJsonIdList(String url) {
        // Substring test against the configured URL list; a null list gives false.
        JSONArray ids = RootActivityImpl.firstLaunchCache.univaUrls;
        if (ids != null) {
            int length = ids.length();
            for (int i = 0; i < length; i++) {
                String entry;
                try {
                    entry = RootActivityImpl.firstLaunchCache.univaUrls.getString(i);
                } catch (JSONException e) {
                    SentryLogcatAdapter.e(fragmentTag, "JSONException occurred:", e);
                    entry = null;
                }
                if (url.contains(entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 現在のURLがストア認証対象か判定
     */
    public boolean isStoreUrl() {
        // Prefix match against the session's store URL list; failing that, only an exact match
        // with the single store URL counts, and only while store auth is enabled.
        for (int i = 0; i < RootActivityImpl.sessionHolder.getStoreUrls(getActivity()).size(); i++) {
            String prefix = (String) RootActivityImpl.sessionHolder.getStoreUrls(getActivity()).get(i);
            if (currentUrl.startsWith(prefix)) {
                return true;
            }
        }
        return currentUrl.equals(RootActivityImpl.sessionHolder.getStoreUrl()) && RootActivityImpl.sessionHolder.isStoreAuthEnabled();
    }

    /**
     * Lets showAuthDialog be used with any caller; pageCallback wraps the WebView's
     * HttpAuthHandler with it.
     */
    public interface AuthCallback {
        void onProceed(String username, String password);

        void onCancel();
    }

    /**
     * Both pending callbacks are cleared after one call, so a chooser result is delivered at most
     * once; a null Uri skips the array callback but is still passed to the single-Uri callback.
     */
    public void onFileChosen(Uri uri) {
        if (webView != null) webView.requestFocus();
        if (pendingFileUrisCallback != null && uri != null) {
            pendingFileUrisCallback.onReceiveValue(new Uri[]{uri});
        }
        if (pendingUriCallback != null) {
            pendingUriCallback.onReceiveValue(uri);
        }
        pendingUriCallback = null;
        pendingFileUrisCallback = null;
    }

    /**
     * A null path is delivered as an empty array, so the waiting page still gets an answer;
     * exceptions from the callback are dropped and the callback is cleared only when no exception
     * occurs.
     */
    public void onFilePathChosen(String filePath, Uri uri) {
        if (webView != null) webView.requestFocus();
        try {
            if (pendingFilePathsCallback != null) {
                if (filePath != null) {
                    pendingFilePathsCallback.onReceiveValue(new String[]{filePath});
                } else {
                    pendingFilePathsCallback.onReceiveValue(new String[]{});
                }
            }
            pendingFilePathsCallback = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the URL as last rewritten before loading, not necessarily what the WebView currently
     * shows.
     */
    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Both helpers tolerate a null WebView, which is the case before setup and after onDestroy.
     */
    public void goBackInWebView() {
        if (webView != null) webView.goBack();
    }

    public boolean canGoBackInWebView() {
        return webView != null && webView.canGoBack();
    }

    /**
     * Clearing suppressPageEvents here lets footer updates resume once a bridge result arrives;
     * callers in this class call flushPendingJs right after.
     */
    public void sendBridgeMessage(String key, Object data) {
        if (jsBridge != null) {
            suppressPageEvents = false;
            jsBridge.dispatchMessage(key, data);
        }
    }

    /**
     * Runs the bridge's pending script once and clears it; onResume does the same for scripts left
     * while paused.
     */
    public void flushPendingJs() {
        if (!TextUtils.isEmpty(jsBridge.getPendingScript())) {
            webView.evaluateJavascript(jsBridge.getPendingScript(), null);
            jsBridge.setPendingScript("");
        }
    }

    /**
     * Basic認証ダイアログ
     */
    public void showAuthDialog(final String hostName, final AuthCallback callback) {
        // Fields are prefilled with the account and password saved for this host, and only values
        // the user changed are written back before proceeding.
        String title = getResources().getString(R.string.dialog_request_auth_title);
        String proceedButton = getResources().getString(R.string.dialog_request_auth_button_ok);
        String cancelButton = getResources().getString(R.string.dialog_request_auth_button_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(null);

        final String savedName = AppPreferences.getInstance(getContext()).getAuthAccount(hostName);
        final String savedPassword = AppPreferences.getInstance(getContext()).getAuthPassword(hostName);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_auth_web, null);
        final EditText accountEdit = (EditText) v.findViewById(R.id.account_edit);
        accountEdit.setText(savedName);
        final EditText passwordEdit = (EditText) v.findViewById(R.id.password_edit);
        passwordEdit.setText(savedPassword);

        builder.setView(v);
        builder.setPositiveButton(proceedButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = accountEdit.getText().toString();
                String pw = passwordEdit.getText().toString();

                if (!name.equals(savedName)) {
                    AppPreferences.getInstance(getContext()).setAuthAccount(hostName, name);
                }
                if (!pw.equals(savedPassword)) {
                    AppPreferences.getInstance(getContext()).setAuthPassword(hostName, pw);
                }

                callback.onProceed(name, pw);
            }
        });
        builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancel();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Steps run in order: the suppress check, argument flags, navigation buttons and title, then
     * the rewritten load, and finally the back-key callback.
     */
    public void loadFromBundle(Bundle data) {
        // A call right after a scanner screen only clears the flag and returns, so the page is not
        // reloaded and currentUrl is kept.
        if (suppressPageEvents) {
            suppressPageEvents = false;
            return;
        }
        // Without a MOVE_URL key the previous currentUrl is loaded again.
        if (data.containsKey("MOVE_URL")) {
            currentUrl = data.getString("MOVE_URL");
        }
        if (data.containsKey("ACCESS")) {
            hasAccess = true;
        }
        WebPageTracker.getInstance(rootActivity).reset();
        // Left mode 3 and right mode 4 when navigation is removed; otherwise the default modes 0
        // and 2.
        removeNavigationLr = data.getBoolean("IS_REMOVE_NAVIGATION_LR", false);
        if (removeNavigationLr) {
            if (rootActivity.mainFragment != null) {
                rootActivity.mainFragment.setLeftButtonMode(3);
                rootActivity.mainFragment.setRightButtonMode(4);
            }
        } else {
            if (rootActivity.mainFragment != null) {
                rootActivity.mainFragment.setLeftButtonMode(0);
                rootActivity.mainFragment.setLeftSubButtonMode(0);
                rootActivity.mainFragment.setRightButtonMode(2);
                rootActivity.mainFragment.setRightSubButtonMode(2);
            }
        }
        // Written to the activity here and applied by updateBackPressCallback at the end of this
        // method.
        rootActivity.isBackBlocked = data.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);
        useNavigationTitle = hasBundleKey(data, "IS_USE_NAVIGATION_TITLE_TEXT");
        if (useNavigationTitle) {
            navigationTitleData = (NavigationTitleData) data.getSerializable("NAVIGATION_TITLE_DATA");
            updateNavigationTitle(currentUrl);
        } else {
            rootActivity.setHeaderVisible(true);
        }
        // Unlike setupWebView, this path has no store-token or univa-token header branches.
        if (currentUrl != null && !currentUrl.equals("")) {
            String sessionLogin = RootActivityImpl.sessionHolder.getLoginUrl();
            if (currentUrl.equals(sessionLogin)) {
                // アプリ独自ログイン画面
                String clientId = RootActivityImpl.sessionHolder.getClientId();
                String clientSecret = RootActivityImpl.sessionHolder.getClientSecret();
                Map<String, String> clientIds = new HashMap<>();
                clientIds.put("X-Pallet-Client-Id", clientId);
                clientIds.put("X-Pallet-Client-Secret", clientSecret);
                webView.loadUrl(currentUrl, clientIds);
            } else {
                if (primaryAuthDomain != null && currentUrl.contains(primaryAuthDomain)) {
                    String members = String.format("%1$07d", Integer.parseInt(RootActivityImpl.primaryTracker.getMemberNumber()));
                    // "?" or "&" is chosen by whether the URL already has a query, so "/p" becomes
                    // "/p?members=0001234" and "/p?a=1" becomes "/p?a=1&members=0001234".
                    currentUrl += (currentUrl.contains("?") ? "&" : "?") + "members=" + members;
                } else {
                    if (rootActivity.isNewMember) {
                        if (currentUrl.contains(getResources().
                                getString(R.string.teltalor_url_store_query))) {
                            String state = rootActivity.getCurrentStateValue();
                            currentUrl = currentUrl.replace(getResources().
                                    getString(R.string.teltalor_url_store_query), state);
                        }
                        applyAuthParams();
                    } else {
                        applyAuthParams();
                    }
                }
                currentUrl = appendQueryParams(currentUrl);
                // Shows progress until onPageFinished hides it, and reinstalls the shared client
                // before loading.
                rootActivity.showProgress(true);
                webView.setWebViewClient(pageCallback);
                webView.loadUrl(currentUrl);
            }
        }
        webView.setScrollContainer(true);
        updateBackPressCallback();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Applies the back-key setting read from the arguments in onCreate.
        super.onActivityCreated(savedInstanceState);
        updateBackPressCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is set here because later callbacks use it for logging and navigation.
        fragmentTag = "WebFragment";
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        rootActivity.showProgress(true);
        Bundle bundle = getArguments();
        currentUrl = "";
        if (hasBundleKey(bundle, "MOVE_URL")) {
            currentUrl = bundle.getString("MOVE_URL", "");
        }
        if (!currentUrl.contains("http")) {
            currentUrl = "https://" + currentUrl;
        }
        originalUrl = currentUrl;
        // A URL containing the howto host or the IS_TIMELINE_HOWTO argument marks the timeline
        // howto, which also counts as opened from settings and hides the footer.
        if (currentUrl.contains("howto.example")) {
            isTimelineHowto = true;
        } else if (bundle != null && bundle.getBoolean("IS_TIMELINE_HOWTO", false)) {
            isTimelineHowto = true;
        }
        isShake = hasBundleKey(bundle, "IS_SHAKE");
        isApiLink = hasBundleKey(bundle, "IS_APILINK");
        hasAccess = hasBundleKey(bundle, "ACCESS");
        fromRegistration = hasBundleKey(bundle, "REGIST");
        moveToShop = hasBundleKey(bundle, "MOVE_SHOP");
        fromSettings = hasBundleKey(bundle, "SETTING");
        if (!fromSettings && bundle != null && bundle.getBoolean("IS_TIMELINE_HOWTO", false)) {
            fromSettings = true;
        }
        // Offset and tall footer layouts apply only when the web footer is enabled and the page is
        // not from settings; the tall layout is also chosen when ctcEnabled is set.
        if (RootActivityImpl.secondLaunchCache.isWebFooterEnabled()) {
            if (RootActivityImpl.secondLaunchCache.webFooterOffset && !fromSettings) {
                footerOffsetEnabled = true;
            }
            if ((RootActivityImpl.secondLaunchCache.webFooterTall || rootActivity.ctcEnabled) && !fromSettings) {
                footerTallLayout = true;
            }
        }

        if (bundle != null) {
            rootActivity.isBackBlocked = bundle.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);
            removeNavigationLr = bundle.getBoolean("IS_REMOVE_NAVIGATION_LR", false);
        }
        useNavigationTitle = hasBundleKey(bundle, "IS_USE_NAVIGATION_TITLE_TEXT");
        if (useNavigationTitle && bundle != null) {
            navigationTitleData = (NavigationTitleData) bundle.getSerializable("NAVIGATION_TITLE_DATA");
        }

        // Clears any cookie values kept from an earlier use of this instance before
        // restoreCookieParams runs again.
        if (navigationParams != null) navigationParams.clear();
        // Each creation gets a new bridge with this fragment as listener; onResume sets the
        // listener again.
        jsBridge = new WebBridge();
        jsBridge.setListener(this);

        WebPageTracker pageTracker = WebPageTracker.getInstance(rootActivity);
        pageTracker.reset();

        // WebView リテンション計測
        String memberId = AppPreferences.getInstance(getContext()).getUserId(rootActivity.appId);
        // The retention report is sent only when a user id is stored for this app, and it uses the
        // normalized original URL.
        if (!TextUtils.isEmpty(memberId)) {
            TrackingRepository.INSTANCE.reportWebviewRetention(
                getContext(),
                rootActivity.appId,
                memberId,
                originalUrl
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the existing layout when restoring or when the WebView is already set up, so
        // setup runs only once per instance.
        if (savedInstanceState != null || webView != null) return rootLayout;
        // Inflated without a parent; the background thread then does the delayed setup.
        rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // Web initialization
        new Thread(this).start();
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Title data is dropped so a later instance does not reuse it.
        if (useNavigationTitle) {
            navigationTitleData = null;
            useNavigationTitle = false;
        }

        // Stops loading, detaches both clients and removes the WebView from its parent before
        // destroy, then clears the field so later null checks skip it.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) { parent.removeView(webView); }
            webView.destroy();
            webView = null;
        }
        // コールバック登録解除
        if (backPressedCallback != null) {
            backPressedCallback.remove();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the title, pauses the WebView, marks the web screen paused and reports a paused
        // page to the tracker.
        if (useNavigationTitle) rootActivity.mainFragment.resetTitle();
        if (webView != null) {
            webView.onPause();
        }
        if (rootActivity != null) {
            rootActivity.setWebPaused(true);
            WebPageTracker.getInstance(rootActivity).onPageChanged(null, true, false);
        }
        // Cookieを永続化
        if (rootActivity != null && rootActivity.cookieManager != null) {
            // Writes the cookies out so they persist.
            rootActivity.cookieManager.flush();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the listener, reloads once if needsWebRefresh was set by the bridge, and
        // runs any script left pending while paused.
        jsBridge.setListener(this);
        if (webView != null) {
            webView.onResume();
            if (rootActivity.needsWebRefresh) {
                rootActivity.needsWebRefresh = false;
                webView.reload();
            }
            if (!TextUtils.isEmpty(jsBridge.getPendingScript())) {
                webView.evaluateJavascript(jsBridge.getPendingScript(), null);
                jsBridge.setPendingScript("");
            }
        }

        if (rootActivity != null) {
            rootActivity.setWebPaused(false);
            rootActivity.resetBusyFlag();
            suppressPageEvents = false;
            // Recomputes the header-choice flags from the current URL before the button modes
            // below are picked.
            hasStoreAuth = isStoreUrl();
            usesUnivaToken = isInJsonIdList(currentUrl);
            if (rootActivity.mainFragment != null) {
                leftNavigation = -1;
                // Button modes are set in layers, and later blocks override earlier ones: base
                // modes, modal navigation, moveToShop, a disabled menu button, then
                // removeNavigationLr.
                if (hasAccess || hasStoreAuth || fromRegistration || isTimelineHowto) {
                    rootActivity.mainFragment.setLeftButtonMode(1);
                    rootActivity.mainFragment.setLeftSubButtonMode(1);
                } else {
                    rootActivity.mainFragment.setLeftButtonMode(0);
                    rootActivity.mainFragment.setLeftSubButtonMode(0);
                }
                if (rightNavigation >= 0) {
                    rootActivity.mainFragment.updateNavIcon(rightNavigation, 0);
                    rootActivity.mainFragment.updateNavIcon(rightNavigation, 1);
                } else if (fromRegistration) {
                    rootActivity.mainFragment.setRightButtonMode(4);
                    rootActivity.mainFragment.setRightSubButtonMode(4);
                } else {
                    rootActivity.mainFragment.setRightButtonMode(2);
                    rootActivity.mainFragment.setRightSubButtonMode(2);
                }
            }
            if (rootActivity.isPresentedModally && rootActivity.isModalNavigation) {
                rootActivity.mainFragment.setLeftButtonMode(1);
                rootActivity.mainFragment.setLeftSubButtonMode(1);
                rootActivity.mainFragment.setRightButtonMode(4);
            }
            if (moveToShop) {
                rootActivity.mainFragment.setLeftButtonMode(3);
                rootActivity.mainFragment.setRightButtonMode(5);
                rootActivity.mainFragment.setRightSubButtonMode(6);
            }
            if (!RootActivityImpl.secondLaunchCache.isMenuButtonEnabled()) {
                if (rootActivity.mainFragment != null) {
                    rootActivity.mainFragment.setRightButtonMode(4);
                }
            }
            if (removeNavigationLr) {
                if (rootActivity.mainFragment != null) {
                    rootActivity.mainFragment.setLeftButtonMode(3);
                    rootActivity.mainFragment.setRightButtonMode(4);
                }
            }
            if (useNavigationTitle) updateNavigationTitle(currentUrl);

            if (rootActivity.mainFragment2 != null) {
                // Registers the page with the footer, then decides footer-fragment visibility:
                // shown for tall or offset layouts, otherwise by the URL filter, with the web
                // footer itself following shouldShowFooter.
                rootActivity.addFooterItem("WEB," + currentUrl, null);
                if (RootActivityImpl.secondLaunchCache.isWebFooterEnabled()) {
                    if (footerTallLayout) {
                        rootActivity.setFragmentVisible(true);
                    } else if (footerOffsetEnabled) {
                        rootActivity.setFragmentVisible(true);
                    } else {
                        if (RootActivityImpl.secondLaunchCache.isFooterUrlFilterEnabled()) {
                            boolean isExternal = isExternalUrl(currentUrl);
                            rootActivity.setFragmentVisible(isExternal);
                        } else {
                            rootActivity.setFragmentVisible(false);
                        }
                        boolean isVisible = !BitmapScaler.shouldShowFooter(currentUrl);
                        rootLayout.findViewById(R.id.web_footer).setVisibility(isVisible ? View.GONE : View.VISIBLE);
                    }
                } else {
                    rootActivity.setFragmentVisible(false);
                }
            }

            if (webView != null) {
                WebPageTracker.getInstance(rootActivity).onPageChanged(webView.getUrl(), false, false);
            }

            // 位置情報パーミッション要求の結果をWebViewへ返す
            if (geoPermissionPending) {
                // Completes a geolocation request started from the dialog by re-checking the
                // permission and answering the saved callback.
                geoPermissionPending = false;
                final String[] param = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                boolean granted = RootActivityImpl.hasPermissions(rootActivity, param);
                if (granted) {
                    if (geoCallbackPending != null) {
                        // The answer is also stored (1 granted, 0 denied), so the next prompt from
                        // the page is answered from it without a dialog and the value is reset.
                        geoPermissionResult = 1;
                        geoCallbackPending.invoke(geoOrigin, true, false);
                    }
                } else {
                    if (geoCallbackPending != null) {
                        geoPermissionResult = 0;
                        geoCallbackPending.invoke(geoOrigin, false, false);
                    }
                }
            }

            // Reports a screen view to Firebase Analytics each time the fragment resumes.
            AnalyticsTracker.trackScreen(rootActivity.getFirebaseAnalytics(),
                    getString(R.string.ga_homepage),
                    getClass().getName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void run() {
        try {
            // Runs on the worker thread: with isShake the activity's pendingEvent is set and there
            // is no wait; otherwise it sleeps 400 ms.
            if (isShake) {
                rootActivity.pendingEvent = 8;
            } else {
                Thread.sleep(400);
            }
            // View setup is posted to the main looper because views and the WebView must be
            // touched on the main thread; if the sleep throws, the exception is dropped and
            // nothing is posted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupWebView();
                    setupControlButtons();
                    rootActivity.showProgress(false);
                    if (rootActivity != null && rootActivity.mainFragment != null) {
                        if (useNavigationTitle) {
                            updateNavigationTitle(currentUrl);
                        } else {
                            rootActivity.setHeaderVisible(true);
                        }
                    }
                    // Passes a one-element id list to showDialogAsync after setup completes.
                    List<String> ids = Arrays.asList("3");
                    showDialogAsync(getActivity(), ids);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * 認証対象URLなら認証パラメータを付与
     */
    public void applyAuthParams() {
        // Reads the three auth domains fresh from the launch cache on each call, so
        // loadFromBundle's later domain check uses the latest values.
        primaryAuthDomain = RootActivityImpl.secondLaunchCache.getPrimaryAuthDomain();
        secondaryAuthDomain = RootActivityImpl.secondLaunchCache.getSecondaryAuthDomain();
        tertiaryAuthDomain = RootActivityImpl.secondLaunchCache.getTertiaryAuthDomain();
        boolean isAuthTarget = BitmapScaler.isAuthTargetUrl(currentUrl);
        // If currentUrl matches any of the three domains or is an auth target, auth parameters are
        // appended to it and authApplied is set; otherwise the URL is left unchanged.
        if (BitmapScaler.matchesDomain(currentUrl, primaryAuthDomain)
                || BitmapScaler.matchesDomain(currentUrl, secondaryAuthDomain)
                || BitmapScaler.matchesDomain(currentUrl, tertiaryAuthDomain) || isAuthTarget) {
            authApplied = true;
            currentUrl = BitmapScaler.appendAuthParams(rootActivity, currentUrl);
        }
    }
}
