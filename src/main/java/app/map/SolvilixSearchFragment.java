/*
 * Shows a web page from the MOVE_URL argument in a WebView, under a navigation bar built from
 * image files in the activity's common root path. onCreate caches the activity, resources and
 * display metrics, reads the URL and shows progress. onCreateView inflates the layout, creates the
 * image fetcher with this fragment as its callback, and starts a thread that runs run(). run()
 * posts setUpViews to the main thread and then hides progress. setUpViews builds the bar, its
 * buttons and an image slot filled later by onImageLoaded, and configures and loads the WebView,
 * which onDestroy stops and destroys.
 */
package app.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

/**
 * 外部WEBページを表示するするフラグメント
 */
public class SolvilixSearchFragment extends AbstractCommonFragment implements ImageAccessor.ImageCallback, Runnable {

    /**
     * Runs on the thread started in onCreateView. All view work is handed to the main looper, so
     * setUpViews and hiding the progress dialog always happen on the UI thread, in that order. An
     * exception thrown while posting is swallowed.
     */
    @Override
    public void run() {
        try {
            // A handler bound to the main looper queues the work on the UI thread whatever thread
            // calls it.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //画面を表示
                    setUpViews();

                    //プログレスダイアログを非表示
                    activity.showProgress(false);
                }
            });
        } catch (Exception e) {
        }
    }

    /** ROOTレイアウト */
    FrameLayout rootLayout;

    /** ルートアクティビティー */
    RootActivityImpl activity;

    /** 適用するリソース */
    Resources resources;

    /** 移動先ページのURL */
    String url;

    /**
     * Looked up in setUpViews and released and set to null in onDestroy.
     */
    WebView webView;

    /**
     * Created in onCreateView with this fragment as its callback, so requested images arrive in
     * onImageLoaded.
     */
    ImageAccessor fetcher;

    /**
     * Created in setUpViews. It stays empty until onImageLoaded supplies a bitmap.
     */
    ImageView imageView;

    /**
     * Cached in onCreate and used in setUpViews to turn one dip into pixels.
     */
    DisplayMetrics displayMetrics;

    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
        if (bitmap != null) {
            // The target box is 44% of the activity's touchX, truncated to an int before it
            // becomes a float.
            float a = (int) (activity.getTouchX() * 0.44);
            // The smaller ratio lets both sides fit inside an a-by-a square while keeping the
            // aspect ratio. For example, a = 440 with an 880x220 bitmap gives min(0.5, 2.0) = 0.5,
            // so the result is 440x110.
            float radio = Math.min(a / bitmap.getWidth(), a / bitmap.getHeight());
            Bitmap scaleBitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * radio, bitmap.getHeight() * radio);
            imageView.setImageBitmap(scaleBitmap);
        }
    }

    /**
     * 画面を設定
     */
    private void setUpViews() {
        //ナビゲーションレイアウトオブジェクトを取得
        FrameLayout navFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.frame_navigation);

        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.web_scroll);

        // applyDimension for 1 dip returns the display's pixels per dip.
        float l = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics));
        // The dip size is divided by activity.density and truncated. If both densities are 3.0, px
        // is 1. Any ratio below 1 truncates to 0, and then the button margins are zero.
        int px = (int) (l / activity.density);

        //ナビゲーション背景を設定
        File navBackImageFile = new File(activity.getCommonRootPath() + "omiseapp" + "/" + "nav_bar_bg.png");
        // Each bar image is read from the same common-root directory. The bitmap is rescaled only
        // when the activity's scale factor differs from 1.0, so a factor of 2.0 doubles both
        // sides.
        Bitmap navBarImage = ResourceUtil.loadBitmap(navBackImageFile.getAbsolutePath());
        navBarImage = activity.getScaleFactor() != 1.0F ? BitmapScaler.scaleBitmap(navBarImage,
                navBarImage.getWidth() * activity.getScaleFactor(), navBarImage.getHeight() * activity.getScaleFactor())
                : navBarImage;
        // The fragment's resources give the drawable the display density.
        Drawable drawable = new BitmapDrawable(getResources(), navBarImage);
        navFrameLayout.setBackground(drawable);

        //戻るボタンを作成
        File backImageFile = new File(activity.getCommonRootPath() + "omiseapp" + "/" + "nav_icon_back.png");
        Bitmap backImage = ResourceUtil.loadBitmap(backImageFile.getAbsolutePath());
        backImage = activity.getScaleFactor() != 1.0F ? BitmapScaler.scaleBitmap(backImage,
                backImage.getWidth() * activity.getScaleFactor(), backImage.getHeight() * activity.getScaleFactor())
                : backImage;
        // The back button is built in code and placed on the left edge of the bar, vertically
        // centered.
        ImageView backImageView = new ImageView(getActivity());
        backImageView.setImageBitmap(backImage);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        backParams.gravity = (Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The left margin is seven units of px. The close button reuses this value, so the two
        // icons sit symmetrically.
        backParams.leftMargin = px * 7;
        backImageView.setLayoutParams(backParams);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the back and close buttons send the same "page_back" request, tagged with
                // this fragment's tag.
                activity.navigate(fragmentTag, "page_back", null);
            }
        });
        navFrameLayout.addView(backImageView);


        //閉じるボタンを作成
        File closeImageFile = new File(activity.getCommonRootPath() + "omiseapp" + "/" + "nav_icon_close.png");
        Bitmap closeImage = ResourceUtil.loadBitmap(closeImageFile.getAbsolutePath());
        closeImage = activity.getScaleFactor() != 1.0F ? BitmapScaler.scaleBitmap(closeImage,
                closeImage.getWidth() * activity.getScaleFactor(), closeImage.getHeight() * activity.getScaleFactor())
                : closeImage;
        ImageView closeImageView = new ImageView(getActivity());
        closeImageView.setImageBitmap(closeImage);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        closeParams.gravity = (Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // The close button sits on the right with the same inset the back button has on the left.
        closeParams.rightMargin = backParams.leftMargin;
        closeImageView.setLayoutParams(closeParams);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.navigate(fragmentTag, "page_back", null);
            }
        });
        navFrameLayout.addView(closeImageView);


        //画像にimageviewを表示
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The image slot's size comes from touchX times density. For example, touchX 1000 and
        // density 2.0 give 1100 by 200 pixels, which is 55% and 10% of that product.
        int imageWidth = (int) (0.55 * activity.getTouchX() * activity.density);
        int imageHeight = (int) (0.10 * activity.getTouchX() * activity.density);
        FrameLayout.LayoutParams imageViewLayout = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        imageViewLayout.gravity = (Gravity.CENTER_VERTICAL | Gravity.CENTER);
        imageView.setLayoutParams(imageViewLayout);

        AppPreferences appPreferences = AppPreferences.getInstance(getContext());
        // The stored preference is a string. It is both tested as a number and passed as-is to the
        // fetcher.
        String image = appPreferences.getImageSolvilix();

        // A null or empty preference leaves the index at 0, so nothing is requested. A non-numeric
        // string makes Integer.valueOf throw NumberFormatException.
        int indexImageSolvilix = 0;
        if (image != null && !image.equals("")) {
            indexImageSolvilix = Integer.valueOf(image);
        }

        //画像にURLを表示
        if (indexImageSolvilix > 0) {
            // Only a positive stored value triggers a load. The same string is passed as both
            // arguments, and the result arrives in onImageLoaded.
            fetcher.requestImage(getActivity(), image, image);
        }
        // The image view is added after both buttons, so it is drawn above them where they
        // overlap.
        navFrameLayout.addView(imageView);


        //WEBviewを表示
        File bgImageFile = new File(activity.getCommonRootPath() + "omiseapp" + "/" + "nav_bar_bg.png");
        // The bar background is loaded again only to measure its height for the WebView's top
        // offset. Here it is rescaled only on API 24 and above, unlike the bar drawable itself.
        Bitmap bgImage = ResourceUtil.loadBitmap(bgImageFile.getAbsolutePath());

        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= 24 && activity.getScaleFactor() != 1.0F)
            bgImage = BitmapScaler.scaleBitmap(bgImage,
                    bgImage.getWidth() * activity.getScaleFactor(), bgImage.getHeight() * activity.getScaleFactor());

        webView = (WebView) rootLayout.findViewById(R.id.webView1);

        //表示できるWEBページの大きさを調整
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A top margin equal to the bar image's height keeps the page from starting underneath the
        // navigation bar.
        layoutParams.topMargin = bgImage.getHeight();
        webView.setLayoutParams(layoutParams);

        //外部URLの場合の実装
        webView.setWebViewClient(webViewClient);

        //位置情報の使用許可を確認するダイアログを表示
        webView.setWebChromeClient(new WebChromeClient() {
            // Asks the user before a page may use location. Yes grants the origin with retain set
            // to false, so the grant is not remembered. No only dismisses the dialog.
            // setCancelable(false) on the shown dialog stops the back key from closing it.
            public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {

                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String positiveButton = getActivity().getResources().getString(R.string.dialog_button_yes);
                String negativeButton = getActivity().getResources().getString(R.string.dialog_button_no);

                new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // origin毎に位置情報の使用を許可する
                                callback.invoke(origin, true, false);
                            }
                        }).setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show().setCancelable(false);
            }

            // When WebView withdraws a pending location prompt, an error alert is shown through
            // BitmapScaler.showAlert.
            public void onGeolocationPermissionsHidePrompt() {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String close = getActivity().getResources().getString(R.string.dialog_button_close);

                BitmapScaler.showAlert(getActivity(), title, message, close);
            }

        });

        // The page is laid out for a wide viewport and first shown zoomed out to fit, with
        // JavaScript enabled.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webView.getSettings().setJavaScriptEnabled(true);
        //WEBview標準機能を有効にする
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);


        // Lets pages use localStorage. The view is then drawn in software instead of with a
        // hardware layer.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        //ユーザーエージェントにアプリ識別子を追加
        String newUA=webView.getSettings().getUserAgentString();
        // The suffix lets a page detect that it is running inside this app's WebView.
        newUA+=" PalletApp";
        webView.getSettings().setUserAgentString(newUA);

        //WEBviewズームを適用
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);

        //API24未満では位置情報データベースのパスを設定
        if (currentapiVersion < 24) {
            // Mode 0 is a private app directory, which getDir creates if it is absent. This path
            // is only set below API 24.
            File databaseFile = getActivity().getDir("localstorage", 0);
            if (!databaseFile.exists()) {
                databaseFile.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(databaseFile.getPath());
        }

        // Geolocation must be enabled for onGeolocationPermissionsShowPrompt to be called at all.
        webView.getSettings().setGeolocationEnabled(true);

        // A null or empty URL leaves the WebView blank.
        if (url != null && !url.equals("")) {
            // 指定したURLを開く
            webView.loadUrl(url);
        }

        //WEBviewのScrollContainerをtrueに設定
        webView.setScrollContainer(true);
    }

    /**
     * Any SSL error cancels the load and leaves the screen. Only links starting with "http:" or
     * "https:" are loaded in the WebView. Every other scheme returns true and is not loaded. The
     * check is case-sensitive, so "HTTPS:" also falls in the second group.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // cancel() stops the page from loading over the failed connection before navigating
            // back.
            handler.cancel();
            activity.navigate(fragmentTag, "page_back", null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }

            // http/https以外のURLはWebViewで読み込まない
            return true;
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag is what both navigation buttons and the SSL error path pass to navigate.
        fragmentTag = "WebFragment";

        //アクティビティーのキャッシュ
        activity = (RootActivityImpl) getActivity();
        //リソースのキャッシュ
        resources = getActivity().getResources();

        //WEBViewに渡すURLを取得
        Bundle saveParms = getArguments();

        // DPIの取得
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // MOVE_URL is optional. If it is absent, url stays null and setUpViews loads nothing.
        if (saveParms.containsKey("MOVE_URL")) {
            url = saveParms.getString("MOVE_URL");
        }

        // プログレスダイアログの表示
        activity.showProgress(true);

    }

    /**
     * Views are built whenever no root layout exists yet, including when state is restored, and
     * the worker thread is then started.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //インスタンスステートは無視
        if (savedInstanceState == null || rootLayout == null) {
            //Viewを作成
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_solvilix_search, null);

            //アクティビティーのキャッシュ
            activity = (RootActivityImpl) getActivity();

            //リソースのキャッシュ
            resources = getActivity().getResources();

            // The callback must be set before setUpViews can call load, so results reach
            // onImageLoaded.
            fetcher = new ImageAccessor(getActivity());
            fetcher.setCallback(this);

            (new Thread(this)).start();


        }

        // When rootLayout was already built, the same view is returned and no new thread or
        // fetcher is created.
        return rootLayout;

    }

    @Override
    public void onDestroy() {
        // Loading is stopped and both clients are removed before destroy(), so no callback reaches
        // this fragment afterward. Setting the field to null makes a repeated onDestroy skip this
        // block.
        if (webView != null) {
            webView.stopLoading(); //非同期で読み込んでいるwebviewを停止
            webView.setWebViewClient(null); //viewclientを外部から初期化
            webView.setWebChromeClient(null); // chromeclientを外部から初期化
            webView.destroy();
            webView = null; //webviewを初期化
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            // Each resume clears the activity's busy flag and retry count and marks it as being in
            // the foreground, before the toolbar is reconfigured.
            activity.resetBusyFlag();

            activity.callRetryCount = 0;
            activity.runInBackground(false);

            // The left and right toolbar buttons get titles and click handlers selected by the
            // numbers 3 and 4.
            if (activity.mainFragment != null) {
                // 左ツールバーのタイトル設定と、クリック時の処理登録
                activity.mainFragment.updateLeftButton(3);
                activity.mainFragment.setLeftClickListener(3);

                // 右ツールバーのタイトル設定と、クリック時の処理登録
                activity.mainFragment.updateRightButton(4);
                activity.mainFragment.setRightClickListener(4);
            }

            // すでに表示中のものがあれば、非表示にする
            if (activity.mainFragment2 != null) {
                // A second main fragment that is still showing is hidden so this page is the
                // visible one.
                activity.setFragmentVisible(false);
            }
        }

    }

    /**
     * Nothing extra is saved. On restore, reuse of rootLayout in onCreateView decides whether
     * views are rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
