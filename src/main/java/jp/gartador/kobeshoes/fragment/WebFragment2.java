/*
 * Shows a web page in a WebView with a footer of back, forward, open-externally and reload
 * buttons, and routes tapped links into the view, to the dialer, to another app screen or to an
 * outside browser. onCreate turns the fragment arguments into the url field and the footer flags,
 * and builds the WebBridge whose listener is this fragment. onCreateView inflates the layout and
 * starts a thread whose only job is to post setupWebView and setupControlButtons onto the main
 * looper. onResume then sets the host activity's top-bar buttons and footer, and runs any script
 * the bridge has queued. The url field is shared state: resolveInitialUrl rewrites it once, and it
 * is then read for host comparisons and for the footer item.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import app.model.AppConfig;
import app.model.WebBridge;
import app.storage.AppPreferences;
import app.storage.EncryptedPrefs;
import app.storage.ResourceUtil;

/**
 * run only posts the view setup to the main thread, so webView stays null until that posted task
 * executes; this is why onResume and onDestroy test it. The non-empty WebBridge.Listener methods
 * either store a token or call activity.navigate under fragmentTag.
 */
public class WebFragment2 extends AbstractCommonFragment implements Runnable, WebBridge.Listener {
    RootActivityImpl activity;
    Resources resources;

    RelativeLayout rootView;
    WebView webView;
    String url;
    private WebBridge jsBridge;
    LinearLayout webFrame;
    /**
     * All three flags are fixed in onCreate. setupWebView checks them in this order, so isSettings
     * takes precedence over showMarginFooter, and showMarginFooter over showLargeFooter, when more
     * than one is true.
     */
    private boolean isSettings = false;
    private boolean showMarginFooter = false;
    private boolean showLargeFooter = false;

    // WebView ナビゲーションバーの右アクション
    int navRightActionIndex = 11;

    // 解決が必要な初期 URL を解決する.
    private void resolveInitialUrl() {
        // Overwrites the field, so the host checks in handleUrl and onReceivedHttpAuthRequest and
        // the footer item added in onResume all see the resolved URL.
        if (BitmapScaler.isAuthTargetUrl(url)) {
            url = BitmapScaler.appendAuthParams(activity, url);
        }
    }

    // 解決が必要な URL は解決し、それ以外はそのまま返す.
    private String resolveUrl(String target) {
        // Same test as resolveInitialUrl, but it returns a new string instead of changing the
        // field; handleUrl compares that string with its input to decide whether to load something
        // else.
        if (BitmapScaler.isAuthTargetUrl(target)) {
            return BitmapScaler.appendAuthParams(activity, target);
        }
        return target;
    }

    private void setupWebView() {
        this.webFrame = (LinearLayout) rootView.findViewById(R.id.web_frame);
        getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();
        this.webView = (WebView) this.webFrame.findViewById(R.id.webView1);
        // Both overrides funnel into handleUrl; returning true stops the WebView from loading the
        // link itself, and false lets it load normally.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            // This overload receives the request on API 24 and above; the String overload above
            // covers older versions.
            @RequiresApi(api = 24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUrl(view, uri.toString());
            }

            // Checks run in order and the first match wins. Any URL containing ".pdf" goes to an
            // embedded online document viewer even when it would match a later case; for example,
            // a link ending in doc.pdf loads the viewer with the full link appended as its url
            // parameter. Any scheme that is not tel:, http: or https: and carries no
            // my_car_gnote=true falls through to the final true and is not loaded.
            private boolean handleUrl(WebView view, String url) {
                // check pdf
                if (url.contains(".pdf")) {
                    view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // ACTION_DIAL opens the dialer with the number filled in; the user still has
                    // to place the call.
                    startActivity(intent);
                } else if (url.contains("my_car_gnote=true")) {
                    // When car_no or phone_no is absent, getQueryParameter returns null and that
                    // null is what goes into the bundle.
                    Uri uri = Uri.parse(url);
                    Bundle args = new Bundle();
                    String carNumber = uri.getQueryParameter("car_no");
                    String phoneNumber = uri.getQueryParameter("phone_no");
                    args.putString("USER_CAR_NUMBER", carNumber);
                    args.putString("USER_PHONE_NUMBER", phoneNumber);
                    callback.navigate("", "MYCAR_LOGIN", args);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // 開いたページのホストとアプリのサーバ以外のページは、ブリッジを持たないブラウザで開く.
                    if (!BitmapScaler.isAuthTargetUrl(url)
                            && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(WebFragment2.this.url).getHost())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    // If resolving changes the URL, the resolved one is loaded and true is
                    // returned so the original request is not loaded as well. An unchanged URL
                    // returns false and the WebView loads it itself.
                    String resolvedUrl = resolveUrl(url);
                    if (!url.equals(resolvedUrl)) {
                        view.loadUrl(resolvedUrl); // 解決後の URL が異なる場合はそちらを読み込む
                        return true;
                    }
                    return false;
                }
                return true;
            }

            // Runs after each page load, so the enabled state of the back and forward buttons
            // follows the WebView history as the user browses.
            @Override
            public void onPageFinished(WebView view, String url) {

                // 戻る/進むボタンの状態を更新する.
                if (view.canGoBack()) {
                    ImageButton backButton = (ImageButton) webFrame.findViewById(R.id.imageButton1);
                    backButton.setEnabled(true);
                } else {
                    ImageButton backButton = (ImageButton) webFrame.findViewById(R.id.imageButton1);
                    backButton.setEnabled(false);
                }

                if (view.canGoForward()) {
                    ImageButton nextButton = (ImageButton) webFrame.findViewById(R.id.imageButton2);
                    nextButton.setEnabled(true);
                } else {
                    ImageButton nextButton = (ImageButton) webFrame.findViewById(R.id.imageButton2);
                    nextButton.setEnabled(false);
                }

                // Only below API 19 is the WebView raised above its siblings after each load.
                if (Build.VERSION.SDK_INT < 19) {
                    view.bringToFront();
                }

                // check pdf
                if (url.contains(".pdf")) {
                    view.loadUrl("javascript:(function() { document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';})()");
                }

                // Footer visibility is recomputed for each finished page from shouldShowFooter, so
                // it can change while browsing inside this fragment. When the web footer is off,
                // it keeps whatever setupWebView set.
                if (RootActivityImpl.secondLaunchCache.isWebFooterEnabled()) {
                    boolean disableMenu = !BitmapScaler.shouldShowFooter(url);
                    rootView.findViewById(R.id.web_footer).setVisibility(disableMenu ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The basic-auth credentials from AppConfig are supplied only to the host of the
                // fragment's url; a null url or any other host falls back to the default handling.
                String appHost = WebFragment2.this.url != null ? Uri.parse(WebFragment2.this.url).getHost() : null;
                if (host != null && host.equals(appHost)) {
                    handler.proceed(AppConfig.getInstance().getBasicAuthUser(), AppConfig.getInstance().getBasicAuthPassword());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Each SSL error opens a dialog. Continue lets the load proceed; cancel aborts it
                // and sends "page_back" to the activity.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.ofuro_search_security_title);
                alertBuilder.setMessage(R.string.ofuro_search_security_warning);
                alertBuilder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                alertBuilder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        activity.navigate(fragmentTag, "page_back", null);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        };
        // WebViewClientをviewにセットする
        webView.setWebViewClient(webViewClient);
        // Wide viewport together with overview mode fits the page width to the screen. JavaScript
        // must be on for the bridge interface registered below to be callable from the page.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The bridge's JS interface is created once, on first need, and then reused. It is exposed
        // to page script under the name "android".
        if (jsBridge.getJsInterface() == null) {
            jsBridge.createJsInterface();
        }
        webView.addJavascriptInterface(jsBridge.getJsInterface(), "android");
        // Android 7.0 未満のみ.
        if (Build.VERSION.SDK_INT < 24) {
            File outfi;
            outfi = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!outfi.exists()) {
                outfi.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(outfi.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);
        // Resolution happens before the first load, so the initial request already carries what
        // appendAuthParams adds.
        resolveInitialUrl();
        webView.loadUrl(url);
        webView.setScrollContainer(true);
        // When the web footer is disabled, the method returns here, so none of the button images
        // below are loaded.
        if ((!RootActivityImpl.secondLaunchCache.isWebFooterEnabled())) {
            LinearLayout footerFrame = (LinearLayout) rootView.findViewById(R.id.web_footer);
            footerFrame.setVisibility(View.GONE);
            return;
        }
        if (isSettings) {
            LinearLayout footerFrame = (LinearLayout) rootView.findViewById(R.id.web_footer);
            footerFrame.setVisibility(View.GONE);
        } else if (showMarginFooter) {
            LinearLayout footerFrame = (LinearLayout) rootView.findViewById(R.id.web_footer);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            int webViewMargin = (int) (220 * activity.getScaleFactor());
            ll.bottomMargin = webViewMargin;
            footerFrame.setVisibility(View.GONE);
            webView.setLayoutParams(ll);
        } else {
            // Button images are read from files under getUrlCommon() plus "web/", not from app
            // resources. Each is rescaled by getScaleFactor when that factor is not 1; for
            // example, a 40x40 image at factor 1.5 becomes 60x60.
            ImageButton btnBack = (ImageButton) webFrame.findViewById(R.id.imageButton1);
            String webViewImgPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon();
            Bitmap bm = ResourceUtil.loadBitmap(new File(
                    webViewImgPath + "web/homepage_controll_back.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1) {
                bm = BitmapScaler.scaleBitmap(bm,
                        bm.getWidth() * activity.getScaleFactor(), bm.getHeight() * activity.getScaleFactor());
            }
            Drawable pushedImg = new BitmapDrawable(this.resources, bm);

            bm = ResourceUtil.loadBitmap(new File(
                    webViewImgPath + "web/homepage_controll_back_disabled.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1) {
                bm = BitmapScaler.scaleBitmap(bm,
                        bm.getWidth() * activity.getScaleFactor(), bm.getHeight() * activity.getScaleFactor());
            }
            Drawable disabled = new BitmapDrawable(this.resources, bm);

            // Back and forward get separate enabled and disabled images because onPageFinished
            // toggles their enabled state. Out and reload only get an image for the enabled state.
            StateListDrawable stateBackListDrawable = new StateListDrawable();
            stateBackListDrawable.addState(new int[]{android.R.attr.state_enabled}, pushedImg);
            stateBackListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
            btnBack.setImageDrawable(stateBackListDrawable);

            ImageButton btnNext = (ImageButton) webFrame.findViewById(R.id.imageButton2);
            bm = ResourceUtil.loadBitmap(new File(
                    webViewImgPath + "web/homepage_controll_next.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1) {
                bm = BitmapScaler.scaleBitmap(bm,
                        bm.getWidth() * activity.getScaleFactor(), bm.getHeight() * activity.getScaleFactor());
            }
            pushedImg = new BitmapDrawable(this.resources, bm);
            bm = ResourceUtil.loadBitmap(new File(
                    webViewImgPath + "web/homepage_controll_next_disabled.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1) {
                bm = BitmapScaler.scaleBitmap(bm,
                        bm.getWidth() * activity.getScaleFactor(), bm.getHeight() * activity.getScaleFactor());
            }
            disabled = new BitmapDrawable(this.resources, bm);

            StateListDrawable stateNextListDrawable = new StateListDrawable();
            stateNextListDrawable.addState(new int[]{android.R.attr.state_enabled}, pushedImg);
            stateNextListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
            btnNext.setImageDrawable(stateNextListDrawable);

            ImageButton btnOut = (ImageButton) webFrame.findViewById(R.id.imageButton3);
            bm = ResourceUtil.loadBitmap(new File(
                    webViewImgPath + "web/homepage_controll_out.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1) {
                bm = BitmapScaler.scaleBitmap(bm,
                        bm.getWidth() * activity.getScaleFactor(), bm.getHeight() * activity.getScaleFactor());
            }
            pushedImg = new BitmapDrawable(this.resources, bm);

            StateListDrawable stateOutListDrawable = new StateListDrawable();
            stateOutListDrawable.addState(new int[]{android.R.attr.state_enabled}, pushedImg);
            btnOut.setImageDrawable(stateOutListDrawable);

            ImageButton btnReload = (ImageButton) webFrame.findViewById(R.id.imageButton4);
            bm = ResourceUtil.loadBitmap(new File(
                    webViewImgPath + "web/homepage_controll_reload.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1) {
                bm = BitmapScaler.scaleBitmap(bm,
                        bm.getWidth() * activity.getScaleFactor(), bm.getHeight() * activity.getScaleFactor());
            }
            pushedImg = new BitmapDrawable(this.resources, bm);

            StateListDrawable stateReloadListDrawable = new StateListDrawable();
            stateReloadListDrawable.addState(new int[]{android.R.attr.state_enabled}, pushedImg);
            btnReload.setImageDrawable(stateReloadListDrawable);

            // Both footer variants are 50dp high times the scale factor, for example 100 px on a
            // density-2 screen at scale 1. The large variant also sets its bottom margin to the
            // host's bottom bar height minus 15dp scaled; with a 150 px bar and a 30 px offset,
            // that margin is 120 px.
            if (showLargeFooter) {
                LinearLayout footerFrame = (LinearLayout) rootView.findViewById(R.id.web_footer);
                int webFooterMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.resources.getDisplayMetrics()) * activity.getScaleFactor());
                int webFooterHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.resources.getDisplayMetrics()) * activity.getScaleFactor());
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        webFooterHeight);

                p.bottomMargin = (int) activity.mainFragment2.getBottomBarHeight() - webFooterMargin;
                footerFrame.setLayoutParams(p);
            } else {
                LinearLayout footerFrame = (LinearLayout) rootView.findViewById(R.id.web_footer);
                int webFooterHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.resources.getDisplayMetrics()) * activity.getScaleFactor());
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        webFooterHeight);

                footerFrame.setLayoutParams(p);
            }
        }
    }

    /**
     * Tests only whether the key is present, so a SETTING entry holding false still counts as set.
     * A null bundle gives false.
     */
    private boolean hasArgument(Bundle args, String key) {
        return (args != null && args.containsKey(key));
    }

    /**
     * Runs right after setupWebView in the same posted task, so webView is already assigned. Each
     * listener reads the field at click time.
     */
    private void setupControlButtons() {
        // btnBack
        ImageButton btnBack = (ImageButton) webFrame.findViewById(R.id.imageButton1);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });

        // btnForward
        ImageButton btnForward = (ImageButton) webFrame.findViewById(R.id.imageButton2);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        // btnOut
        ImageButton btnOut = (ImageButton) webFrame.findViewById(R.id.imageButton3);
        btnOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the page currently shown, not the initial url, to whichever app handles
                // ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(webView.getUrl()));
                startActivity(i);
            }
        });

        // btnReload
        ImageButton btnReload = (ImageButton) webFrame.findViewById(R.id.imageButton4);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    @Override
    public void startQrcodeScanner() {
    }

    @Override
    public void startBiometricsAuth() {
    }

    @Override
    public void startBarcodeScanner() {
    }

    @Override
    public void openPointMember() {
        // Sets the TokenCartPlus value for appId to an empty string before moving to the member
        // screen. Nothing happens if the activity field is null.
        if (this.activity != null) {
            AppPreferences.getInstance(activity).setTokenCartPlus(activity.appId, "");
            this.activity.navigate(fragmentTag, "move_member", null);
        }
    }


    @Override
    public void syncAppOnSiteChange(String site) {
    }

    /**
     * Opens the SMS/TEL screen.
     *
     * @param command command from the web page
     */
    @Override
    public void openSmsTel(String command) {
        if (this.activity != null) {
            this.activity.navigate(fragmentTag, "move_teltalor_sms_tel", null);
        }
    }

    /**
     * Opens the home screen.
     */
    @Override
    public void openHome() {
        if (this.activity != null) {
            this.activity.navigate(fragmentTag, "move_home", null);
        }
    }

    /**
     * Opens the tutorial screen.
     */
    @Override
    public void openTutorial(){
        if (this.activity != null) {
            this.activity.navigate(fragmentTag, "move_teltalor_tutorial", null);
        }
    }

    /**
     * Save WEB Authentication token.
     *
     * @param command Authentication token
     */
    @Override
    public void storeAuthToken(String command) {
        // Null or empty tokens are ignored, so a value stored earlier is not overwritten.
        if (TextUtils.isEmpty(command)) {
            return;
        }
        // The key includes the app id; for example, appId 42 gives "webview_auth_token_42", which
        // keeps tokens for different ids apart.
        String key = "webview_auth_token_" + activity.appId;
        EncryptedPrefs.Companion.getInstance(activity).putString(key, command);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The callback starts enabled or disabled according to activity.isBackBlocked at this
        // moment, which onCreate set to true. Its handler does nothing, so a system back press is
        // absorbed while this fragment is started.
        activity.getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(activity.isBackBlocked) {
                    @Override
                    public void handleOnBackPressed() {
                    }
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag is the first argument of every activity.navigate call in the fragment.
        fragmentTag = "WebFragment";
        activity = (RootActivityImpl) this.getActivity();
        if (activity != null) {
            activity.isBackBlocked = true;
        }
        resources = getActivity().getResources();
        // The progress indicator shown here is hidden by the task that run posts, after setup.
        this.activity.showProgress(true);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("MOVE_URL")) {
                url = args.getString("MOVE_URL");
            }
        }

        this.isSettings = hasArgument(args, "SETTING");
        // IS_TIMELINE_HOWTO=true も SETTING と同じ扱いにする.
        if (!this.isSettings && args != null && args.getBoolean("IS_TIMELINE_HOWTO", false)) {
            this.isSettings = true;
        }

        if (args != null && args.containsKey("NAVI_RIGHT_ACTION_INDEX")) {
            // The default 11 only takes effect if the key holds a non-int value; without the key,
            // the field keeps its initial value.
            this.navRightActionIndex = args.getInt("NAVI_RIGHT_ACTION_INDEX", 11);
        }

        // A settings screen gets neither footer variant. The margin and large flags can both be
        // true, in which case setupWebView applies the margin layout.
        if (RootActivityImpl.secondLaunchCache.webMarginFooter && !this.isSettings) {
            this.showMarginFooter = true;
        }
        // isFromInvite turns on the large footer even when the cached webLargeFooter setting is
        // off.
        if (RootActivityImpl.secondLaunchCache.webLargeFooter || this.activity.isFromInvite) {
            if (!this.isSettings) {
                this.showLargeFooter = true;
            }
        }

        // JS ブリッジを生成してリスナを登録する.
        jsBridge = new WebBridge();
        jsBridge.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new layout is inflated and setup started unless there is both a saved state and an
        // existing rootView. In that case the held view is returned as is and the page is not
        // reloaded.
        if (savedInstanceState == null || rootView == null) {
            RelativeLayout addContent = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_web_mycar, null);
            rootView = addContent;
            this.activity = (RootActivityImpl) getActivity();
            this.resources = getActivity().getResources();
            // The thread only posts to the main looper, so setup runs after onCreateView has
            // returned the view.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the field makes the null checks in onResume skip a destroyed WebView.
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void run() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The posted task can run after the fragment has left its activity, so setup
                    // is skipped when getActivity() is null. The progress indicator is still
                    // hidden through the activity field captured earlier.
                    if (getActivity() != null) {
                        setupWebView();
                        setupControlButtons();
                    }

                    activity.showProgress(false);
                    if (activity != null && activity.mainFragment != null) {
                        activity.runInBackground(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered again on every resume so that bridge calls come back to this
        // instance.
        jsBridge.setListener(this);
        if (this.webView != null) {
            this.webView.onResume();
            // 保留中の JS があれば評価してクリアする.
            if (!TextUtils.isEmpty(jsBridge.getPendingScript())) {
                this.webView.evaluateJavascript(jsBridge.getPendingScript(), null);
                jsBridge.setPendingScript(""); // 二重評価防止
            }
        }
        if (this.activity != null) {
            this.activity.resetBusyFlag();
            if (this.activity.mainFragment != null) {
                // The indexes 0 or 3 and 2 or 4 are passed to the host's top bar unchanged. The
                // right button gets navRightActionIndex as its click action only when it is
                // enabled.
                if (RootActivityImpl.secondLaunchCache.isLeftMenuEnabled()) {
                    this.activity.mainFragment.updateLeftButton(0);
                    this.activity.mainFragment.setLeftClickListener(0);
                } else {
                    this.activity.mainFragment.updateLeftButton(3);
                    this.activity.mainFragment.setLeftClickListener(3);
                }
                if (!RootActivityImpl.secondLaunchCache.isRightButtonEnabled()) {
                    this.activity.mainFragment.updateRightButton(4);
                } else {
                    this.activity.mainFragment.updateRightButton(2);
                    this.activity.mainFragment.setRightClickListener(navRightActionIndex);
                }
            }
            if (this.activity.mainFragment2 != null) {
                this.activity.addFooterItem("WEB," + this.url, null);
                if (RootActivityImpl.secondLaunchCache.isWebFooterEnabled()) {
                    // With a large or margin footer, the host's fragment area is shown. Otherwise
                    // it is hidden and the in-page footer follows shouldShowFooter for the
                    // fragment's url, as onPageFinished does for each page.
                    if (this.showLargeFooter) {
                        this.activity.setFragmentVisible(true);
                    } else if (this.showMarginFooter) {
                        this.activity.setFragmentVisible(true);
                    } else {
                        this.activity.setFragmentVisible(false);
                        boolean disableMenu = !BitmapScaler.shouldShowFooter(this.url);
                        rootView.findViewById(R.id.web_footer).setVisibility(disableMenu ? View.GONE : View.VISIBLE);
                    }
                } else {
                    this.activity.setFragmentVisible(false);
                }
            }

            this.getView().setFocusableInTouchMode(true);
            this.getView().requestFocus();
            // The listener returns true for the back key on both down and up events while the root
            // view has focus, so that key is consumed here and not passed on from this view.
            this.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
