/*
 * Shows one shop's details: a navigation bar with a back icon, the shop name, address and company,
 * a fixed explanation, a favorite/register button, a bordered table of categories, phone, business
 * hours and days off, and a slider of up to four shop images. onCreateView inflates the root view
 * once and starts this fragment as a thread; run waits 500 ms, then posts buildLayout followed by
 * addPageControl to the main thread. Pager pages load over HTTP through Glide with a Basic
 * Authorization header. pageChangeListener keeps the PageControl indicator in step with the pager.
 * With auto slide on and two or more images, startAutoScroll chains delayed runnables on the
 * shared main-thread handler, and stopAutoScroll clears that handler.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.PageControl;
import jp.gartador.kobeshoes.common.method.SlideScroller;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.model.AppConfig;
import app.model.ShopSummary;

import app.storage.ResourceUtil;

/**
 * Implements Runnable so that the fragment itself is the delayed build task started from
 * onCreateView, and PageControlListener so that indicator taps move the pager.
 */
public class ShopDetailsRegisteredFragment extends AbstractCommonFragment  implements PageControl.PageControlListener, ImageAccessor.ImageCallback, Runnable {

    /**
     * Host activity, cast in onCreate; it supplies scale factors, file paths, flags and navigation
     * for every method here.
     */
    RootActivityImpl activity;
    /**
     * Inflated only on the first onCreateView and then reused, so the dynamically built content is
     * not built twice; onDestroy clears it.
     */
    LinearLayout rootView;
    DisplayMetrics displayMetrics;
    public Bundle arguments;
    /**
     * Created by addPageControl after buildLayout has run, so it stays null until the delayed
     * build is done; the page listener checks for null.
     */
    private PageControl pageControl;
    ImageView divider;
    /**
     * Set by buildLayout and null before it; onPageControlSelected and the page listener read it.
     */
    private ViewPager viewPager = null;
    SlideScroller autoScroller;
    /**
     * currentPage is the next item the slide chain moves to, scrollDelay is the wait before that
     * slide, loopLimit is pageCount + 1, and pageCount is the number of non-empty image URLs.
     */
    int currentPage, scrollDelay, loopLimit, pageCount;
    Runnable pageRunnable;
    /**
     * Set true by the first slide that runs; the touch listener stops the chain on a drag only
     * after that.
     */
    boolean autoScrolling = false;
    /**
     * Marks a drag that stopped auto scroll, so that only the ACTION_UP ending such a drag
     * restarts the chain.
     */
    boolean userTouching = false;
    /**
     * One main-looper handler for all slide runnables, so stopAutoScroll can drop every pending
     * one with a single call.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean wrapAround = false;
    /**
     * Guard flag read and written by the register button's click handler.
     */
    public boolean registering = false;
    /**
     * Image URLs of the non-empty image slots, in slot order 1 to 4; buildLayout fills it, and
     * both the pager adapter and addPageControl read the same list.
     */
    List shopImages = new ArrayList();
    ShopSummary shop = null;
    /**
     * Product of the activity's shake level and scale factor; it is used only to size the pager
     * height.
     */
    float scale = 0;
    /**
     * The pager width is the activity's touch X truncated to int. The height is 480 × scale, for
     * example 480 × 1.5 = 720 px.
     */
    int pagerWidth = 0, pagerHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag="ShopDeatailsRegistered";

        // アクティビティ再生成時も含め毎回設定
        // アクティビティを保持
        activity = (RootActivityImpl) getActivity();

        // 画面情報取得
        displayMetrics = getResources().getDisplayMetrics();

        // アクティビティ側から渡された引数を保持
        arguments = getArguments();
        // The arguments must carry a serialized ShopSummary under "SHOP". buildLayout also reads
        // "REGISTER", "SHOP_CODE" and "APP_ID" from them.
        shop = (ShopSummary)arguments.getSerializable("SHOP");
        // For example, a shake level of 1 and a scale factor of 1.5 give a scale of 1.5.
        scale = activity.getShakeLevel() * activity.getScaleFactor();
        pagerWidth = (int)activity.getTouchX();
        pagerHeight = (int)(480 * scale);
        // buildLayout looks up a category name with a category id minus one, so id 1 maps to index
        // 0.
        categoryNames = getResources().getStringArray(R.array.array_catelogy); // カテゴリー名の配列を取得
    }

    /**
     * Runs after onDestroyView. Clearing rootView lets the next onCreateView inflate a fresh
     * layout.
     */
    @Override
    public void onDestroy(){
        if(rootView != null) {
            rootView = null;
        }
        // Drops the pending slide runnable so that no slide runs after the fragment is destroyed.
        stopAutoScroll();

        super.onDestroy();
    }

    /**
     * The retained rootView is detached here because a view can have only one parent, and
     * onCreateView returns the same instance again.
     */
    @Override
    public void onDestroyView() {
        if(rootView != null && rootView.getParent() != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        super.onDestroyView();
    }

    /**
     * Resets activity-wide state each time this screen returns to the foreground.
     */
    @Override
    public void onResume(){
        super.onResume();

        if(activity != null) {
            activity.isFirstGuideShown = false;

            // フラグやカウントの初期化
            activity.resetBusyFlag();
            activity.callRetryCount = 0;
            // Button ids 3 and 4 are passed to the main fragment as they stand; both the image and
            // the click behaviour of each bar button use the same id.
            if(activity.mainFragment != null){
            	// 左ボタン
            	activity.mainFragment.updateLeftButton(3);
            	activity.mainFragment.setLeftClickListener(3);
            	// 右ボタン
            	activity.mainFragment.updateRightButton(4);
            	activity.mainFragment.setRightClickListener(4);
            }
            // When the second main fragment exists, the activity is told to hide the fragment
            // area.
            if(activity.mainFragment2 != null){
                activity.setFragmentVisible(false);
            }
        }

        activity.isAppRunning = true;
    }

    /**
     * Returns the cached view when there is one; otherwise it inflates a white root and starts the
     * delayed build.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nowhere to show the view, so the method returns null.
        if(container == null){
            return null;
        }
        // If we have a previously created view,
        // then re-use it.
        if(rootView != null) {
            // The cached view may still be attached to the old container, and adding a view that
            // already has a parent throws, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null) {
                parent.removeView(rootView);
            }

            return rootView;
        }

        if(rootView == null){
            // レイアウトの生成と取り直し
            rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details_registered, null); //レイアウト
            // The view is returned empty. The thread started next fills it about 500 ms later
            // through run.
            rootView.setBackgroundColor(Color.WHITE);
            (new Thread(this)).start();
        }

        return rootView;
    }

    /**
     * ページコントロール処理
     */
    private void addPageControl(){
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView); //スクロールviewの取得
        LinearLayout contentLayout = (LinearLayout) scrollView.findViewById(R.id.content); //android:id="@+id/content"のlayoutを取得する.

        // px is the pixel size of 1 dp. Dividing it by activity.density gives dip, for example 3.0
        // / 3.0 = 1, which gives an 8 px top margin and a 12 px bottom margin.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, displayMetrics);
        int dip = (int) (px / activity.density);

        pageControl = new PageControl(getActivity());
        // The control is cleared before dots are added, so the dot count equals the image count.
        // With no images it has no dots.
        pageControl.release();
        pageControl.setOnPageControlListener(this);
        int count = shopImages.size();
        for (int i = 0; i < count; i++) {
            pageControl.addControl();
        }
        LinearLayout.LayoutParams pageControlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pageControlParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;//位置
        pageControlParams.topMargin = dip * 8;
        pageControlParams.bottomMargin = dip * 12;
        pageControl.setLayoutParams(pageControlParams);
        contentLayout.addView(pageControl);
    }

    /**
     * Appends each section to the scroll view's content in display order. After the details it
     * collects the image URLs and creates the pager, which is only added when at least one URL
     * exists.
     */
    private void buildLayout(){
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView); //スクロールviewの取得
        FrameLayout navi = (FrameLayout) rootView.findViewById(R.id.navi);
        LinearLayout contentLayout = (LinearLayout) scrollView.findViewById(R.id.content); //android:id="@+id/content"のlayoutを取得する.

        //宣言
        TextView textView;
        ImageView imgpath;
        ImageView imageView;
        LinearLayout layout;
        LinearLayout layout2;
        FrameLayout.LayoutParams frameparams;
        LinearLayout.LayoutParams layoutparams;
        LinearLayout.LayoutParams param;
        Bitmap bmp = null;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, displayMetrics);

        // Unlike addPageControl, this unit includes the scale factor and is truncated to int. For
        // example, px 2.0 × factor 1.5 / density 2.0 = 1.5 gives 1.
        int dip = (int) (px * activity.getScaleFactor() / activity.density);

        // UI設定
        layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Navigation and icon bitmaps are read from files under the common root path. Each one
        // passes through scaleBitmap, so it grows by the activity's scale factor.
        bmp = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
        bmp = scaleBitmap(bmp);
        navi.setBackground(new BitmapDrawable(getResources(), bmp));

        // ナビゲーションバー文字色
        textView = new TextView(getActivity());
        textView.setText(R.string.app_shop_details_registered_navi);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(12f * activity.getScaleFactor());
        textView.setTextColor(Color.rgb(255, 255, 255));
        frameparams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        frameparams.gravity = Gravity.CENTER;
        textView.setLayoutParams(frameparams);
        navi.addView(textView);

        bmp = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/nav_icon_back.png").getAbsolutePath());
        bmp = scaleBitmap(bmp);
        // ナビゲーションバー戻る画像
        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bmp);
        frameparams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        frameparams.gravity = Gravity.CENTER_VERTICAL;
        frameparams.leftMargin = (7 * dip);
        imageView.setLayoutParams(frameparams);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back icon asks the activity to navigate back from this fragment's tag.
                activity.navigate(fragmentTag,"page_back", null);
            }
        });
        navi.addView(imageView);

        // アプリ名（本文）
        layout = new LinearLayout(getActivity());
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.topMargin = (10 * dip);
        layoutparams.leftMargin = (10 * dip);
        layoutparams.bottomMargin = (10 * dip);
        layout.setLayoutParams(layoutparams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(255, 255, 255));
        // アプリ名（本文）
        textView = new TextView(getActivity());
        textView.setText(shop.getShopName());
        textView.setTextSize(20f * activity.getScaleFactor());
        textView.setTextColor(Color.rgb(237, 2, 2));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setLayoutParams(layoutparams);
        layout.addView(textView);

        contentLayout.addView(layout);

        // アプリ名（本文）下
        divider = new ImageView(getActivity());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip * 1);
        param.leftMargin = (20 * dip);
        param.rightMargin = (20 * dip);
        divider.setLayoutParams(param);
        divider.setBackgroundColor(Color.rgb(209,209,209));
        contentLayout.addView(divider);

        // 位置設定
        layout = new LinearLayout(getActivity());
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.leftMargin = (20 * dip);
        layout.setLayoutParams(layoutparams);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // 位置設定画像
        bmp = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/shop_icon-pin.png").getAbsolutePath());
        bmp = scaleBitmap(bmp);

        imgpath = new ImageView(getActivity());
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.topMargin = dip * 15;
        layoutparams.leftMargin = (20 * dip);
        imgpath.setLayoutParams(layoutparams);
        imgpath.setImageBitmap(bmp);

        layout.addView(imgpath);

        // 位置設定文字列（本文）
        textView = new TextView(getActivity());
        textView.setText(shop.getAddress());
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setTextSize(14f * activity.getScaleFactor());

        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.leftMargin = (8 * dip);
        layoutparams.topMargin = (12 * dip);
        textView.setLayoutParams(layoutparams);

        layout.addView(textView);

        contentLayout.addView(layout);

        //Company
        layout2 = new LinearLayout(getActivity());
        // 位置設定の行のレイアウトを設定し直す
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The address row, already added to the content, gets new full-width params here, which
        // replaces its earlier 20-unit left margin. layout2 is the company row.
        layout.setOrientation(LinearLayout.HORIZONTAL);

        bmp = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/shop_icon-co.png").getAbsolutePath());
        bmp = scaleBitmap(bmp);

        imgpath = new ImageView(getActivity());
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.topMargin = (10 * dip);
        layoutparams.leftMargin = (20 * dip);
        layoutparams.bottomMargin = (8 * dip);
        imgpath.setLayoutParams(layoutparams);
        imgpath.setImageBitmap(bmp);

        layout2.addView(imgpath);

        // Companyの文字列（本文）
        textView = new TextView(getActivity());
        textView.setText(shop.getCompanyName());
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setTextSize(14f * activity.getScaleFactor());

        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.setMargins((8 * dip), (6 * dip), 0, 15 * dip);
        textView.setLayoutParams(layoutparams);

        layout2.addView(textView);

        contentLayout.addView(layout2);

        // 説明文
        layout = new LinearLayout(getActivity());
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setBackgroundColor(Color.rgb(237, 237, 237));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutparams);
        layout2 = new LinearLayout(getActivity());
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.topMargin = (3 * dip);
        layoutparams.leftMargin = (3 * dip);
        layoutparams.rightMargin = (10 * dip);
        layout2.setBackgroundColor(Color.rgb(237, 237, 237));
        layout2.setOrientation(LinearLayout.VERTICAL);
        layout2.setLayoutParams(layoutparams);
        // 説明文（本文）
        textView = new TextView(getActivity());
        textView.setText(R.string.app_shop_details_expain);
        textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setTextSize(12f * activity.getScaleFactor());
        // Padding is given in raw pixels here, unlike the dip-based margins around it.
        textView.setPadding(30, 22, 0, 0);
        textView.setLayoutParams(layoutparams);

        layout2.addView(textView);

        // 登録
        layout.addView(layout2);
        contentLayout.addView(layout);

        // 登録ボタン
        boolean register = arguments.getBoolean("REGISTER");

        // The "REGISTER" argument chooses between two button images, both from the user common
        // directory rather than the common root path used for the other icons.
        File file = new File(activity.getUserCommonDirPath() + "omiseapp/shop_btn_favorite.png");
        if(register){
            file = new File(activity.getUserCommonDirPath() + "omiseapp/shop_btn_favorite_registered.png");
            // お気に入りに入っている
        }

        bmp = ResourceUtil.loadBitmap(file.getAbsolutePath());
        bmp = scaleBitmap(bmp);

        ImageView button = new ImageView(getActivity());
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.setMargins((20 * dip), (15 * dip), (20 * dip), (30 * dip));
        button.setLayoutParams(layoutparams);
        button.setBackground(new BitmapDrawable(getResources(), bmp));

        //取得したレイアウトにビューを追加する
        layout.addView(button);

        // ボタンリスナーを追加
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set and cleared within this one click. registerShop and navigation
                // to "load_app_solvilix" run in between, with "SHOP_ID" taken from the "APP_ID"
                // argument.
                if (!registering) {
                    registering = true;
                    activity.forceReload = false;
                    activity.registerShop(shop.getId(),arguments.getString("SHOP_CODE"));
                    activity.navigationCount = activity.navigationCount + 1;

                    Bundle customParams = new Bundle();
                    customParams.putInt("SHOP_ID", arguments.getInt("APP_ID"));
                    activity.navigate(fragmentTag,"load_app_solvilix", customParams);

                    registering = false;
                }
            }
        });

        layout2 = new LinearLayout(getActivity());
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout2.setLayoutParams(layoutparams);
        layout2.setOrientation(LinearLayout.VERTICAL);
        // These margins go into the same params object already given to layout2, so they still
        // apply when layout2 is laid out.
        layoutparams.setMargins((20 * dip), (15 * dip), (20 * dip), 0);
        layout2.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));
        // 登録 業種名
        LinearLayout category = new LinearLayout(getActivity());
        // Each label column in the bordered table is a quarter of the touch X wide, for example
        // 270 px when the touch X is 1080.
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        category.setOrientation(LinearLayout.HORIZONTAL);
        layoutparams.topMargin = (10 * dip);
        category.setLayoutParams(layoutparams);
        TextView thirdcatetext;
        thirdcatetext = new TextView(getActivity());
        thirdcatetext.setText(R.string.apple_car_category);
        thirdcatetext.setTextColor(Color.rgb(60, 60, 60));
        thirdcatetext.setTextSize(13f * activity.getScaleFactor());
        thirdcatetext.setPadding(40, 0, 0, 0);
        thirdcatetext.setLayoutParams(new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        category.addView(thirdcatetext);

        // カテゴリーの内容
        LinearLayout catecontent = new LinearLayout(getActivity());
        catecontent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        catecontent.setOrientation(LinearLayout.VERTICAL);
        // Category ids are joined with '+', so "2+5" gives two rows. Id 2 uses the icon
        // pop_icon_2.png and categoryNames[1]. An id that is not a number makes Integer.parseInt
        // throw.
        String idswithplus[] = shop.getIdCategory().split("\\+");
        Bitmap iconBmp = null;
        for(String id:idswithplus){
            // An empty category field gives one empty id, which has no icon or name
            if (id.isEmpty()) continue;

            iconBmp = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/pop_icon_" + id + ".png").getAbsolutePath());
            iconBmp = scaleBitmap(iconBmp);

            // After scaling, the icon is halved. For example, 60 px with a factor of 1.5 becomes
            // 90 px, then 45 px.
            iconBmp = Bitmap.createScaledBitmap(iconBmp, (int)(iconBmp.getWidth() * 0.5),(int)(iconBmp.getHeight() * 0.5), true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 3 * dip;


            TextView text = new TextView(getActivity());
            text.setText(categoryNames[Integer.parseInt(id) - 1]);
            text.setTextColor(Color.rgb(60, 60, 60));
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextSize(11f * activity.getScaleFactor());
            text.setLayoutParams(params);
            text.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBmp), null, null,
                    null);
            text.setCompoundDrawablePadding(10 * dip);
            catecontent.addView(text);
        }
        category.addView(catecontent);

        layout2.addView(category);

        divider = new ImageView(getActivity());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * dip);
        param.topMargin = (8 * dip);
        divider.setLayoutParams(param);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));

        layout2.addView(divider);

        // 登録 電話番号
        LinearLayout phone = new LinearLayout(getActivity());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        param.topMargin = (8 * dip);
        phone.setOrientation(LinearLayout.HORIZONTAL);
        phone.setLayoutParams(param);
        TextView firstcatetext = new TextView(getActivity());
        firstcatetext.setText(R.string.app_shop_details_phone_number);
        firstcatetext.setTextColor(Color.rgb(60, 60, 60));
        firstcatetext.setTextSize(13f * activity.getScaleFactor());
        firstcatetext.setPadding(40, 0, 0, 0);
        firstcatetext.setLayoutParams(new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        phone.addView(firstcatetext);

        // 電話番号の内容
        TextView detail = new TextView(getActivity());
        // Concatenation turns the value into text, so setText shows it as it is instead of
        // treating a number as a resource id.
        detail.setText("" + shop.getPhoneNumber());
        detail.setTextColor(Color.rgb(60, 60, 60));
        detail.setTextSize(13f * activity.getScaleFactor());
        detail.setPadding(0, 20, 0, 0);
        detail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        phone.addView(detail);

        layout2.addView(phone);

        divider = new ImageView(getActivity());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * dip);
        param.topMargin = (8 * dip);
        divider.setLayoutParams(param);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        layout2.addView(divider);

        // 登録 営業時間
        LinearLayout alias = new LinearLayout(getActivity());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        param.topMargin = (8 * dip);
        alias.setOrientation(LinearLayout.HORIZONTAL);
        alias.setLayoutParams(param);
        TextView secondcatetext = new TextView(getActivity());
        secondcatetext.setText(R.string.app_shop_details_business_time);
        secondcatetext.setTextColor(Color.rgb(60, 60, 60));
        secondcatetext.setTextSize(13f * activity.getScaleFactor());
        secondcatetext.setPadding(40, 0, 0, 0);
        secondcatetext.setLayoutParams(new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        alias.addView(secondcatetext);

        // 営業時間の内容
        TextView description = new TextView(getActivity());
        description.setText(shop.getWorkTime());
        description.setTextColor(Color.rgb(60, 60, 60));
        description.setTextSize(13f * activity.getScaleFactor());
        description.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        alias.addView(description);

        layout2.addView(alias);

        divider = new ImageView(getActivity());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * dip);
        param.topMargin = (8 * dip);
        divider.setLayoutParams(param);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        layout2.addView(divider);

        // 定休日
        LinearLayout holiday = new LinearLayout(getActivity());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        param.topMargin = (8 * dip);
        holiday.setOrientation(LinearLayout.HORIZONTAL);
        holiday.setLayoutParams(param);
        TextView thirdcatetext2 = new TextView(getActivity());
        thirdcatetext2.setText(R.string.app_shop_details_day_off);
        thirdcatetext2.setTextColor(Color.rgb(60, 60, 60));
        thirdcatetext2.setTextSize(13f * activity.getScaleFactor());
        thirdcatetext2.setPadding(40, 0, 0, 0);
        thirdcatetext2.setLayoutParams(new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        holiday.addView(thirdcatetext2);

        // 定休日の内容
        TextView timedescription = new TextView(getActivity());
        timedescription.setText(shop.getDayOff());
        timedescription.setTextColor(Color.rgb(60, 60, 60));
        timedescription.setTextSize(13f * activity.getScaleFactor());
        timedescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        holiday.addView(timedescription);

        layout2.addView(holiday);

        divider = new ImageView(getActivity());
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * dip);
        param.topMargin = (8 * dip);
        divider.setLayoutParams(param);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        layout2.addView(divider);

        contentLayout.addView(layout2);

        // 店舗画像の表示
        if(!shop.getImage1().equals("")){
            // Only the non-empty slots are kept, and slot order is preserved, so two filled slots
            // 1 and 3 become pages 0 and 1.
            shopImages.add(shop.getImage1());
        }
        if(!shop.getImage2().equals("")){
            shopImages.add(shop.getImage2());
        }
        if(!shop.getImage3().equals("")){
            shopImages.add(shop.getImage3());
        }
        if(!shop.getImage4().equals("")){
            shopImages.add(shop.getImage4());
        }

        viewPager = new ViewPager(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pagerWidth, pagerHeight);
        params.topMargin = dip * 15;
        viewPager.setLayoutParams(params);
        ShopImagePagerAdapter adapter = new ShopImagePagerAdapter(shopImages);
        // The slide chain and the touch listener both use pageCount to decide when to wrap back to
        // the first page.
        pageCount = shopImages.size();
        try{
            // Auto slide needs the activity setting and at least two pages. Otherwise the pager
            // only gets the listener that keeps the indicator in step.
            if(activity.autoSlideEnabled && pageCount > 1){
                // autoScroller's duration is set before each programmatic slide, with 500 for
                // normal steps and 100 after a drag.
                autoScroller = new SlideScroller(getActivity(), null);
                viewPager.setAdapter(adapter);
                startAutoScroll(viewPager);
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A drag while the chain is running stops it. Returning false leaves the
                        // event to the pager so that the swipe still scrolls.
                        if(event.getActionMasked() == MotionEvent.ACTION_MOVE && autoScrolling == true){
                            userTouching = true;
                            stopAutoScroll();
                            return false;
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP && userTouching == true){
                            // The drag is over, so a later tap does not start another slide chain.
                            userTouching = false;
                            autoScroller.setDuration(100);
                            int current = viewPager.getCurrentItem();
                            // Lifting the finger on the last page resets currentPage to 0, so the
                            // restarted chain goes back to the first page. Because currentPage is
                            // 0, startAutoScroll uses the 550 ms delay.
                            if(current >= pageCount-1){
                                wrapAround = true;
                                scrollDelay = 100;
                                currentPage = 0;
                                startAutoScroll(viewPager);
                            }else{
                                // On any other page the chain restarts, and startAutoScroll
                                // resynchronizes with the page the user left it on.
                                startAutoScroll(viewPager);
                            }
                        }
                        return false;
                    }
                });

            } else{
                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(pageChangeListener);
            }
            viewPager.setVisibility(View.VISIBLE);
        }catch(Exception e){

        }
        // This is the same test as a non-empty shopImages, so a shop without images gets no pager
        // view, only an empty indicator.
        if(!shop.getImage1().equals("") || !shop.getImage2().equals("") || !shop.getImage3().equals("") || !shop.getImage4().equals("")){
            contentLayout.addView(viewPager);
        }

    }

    @Override
    public void onPageControlSelected(int pageNo) {
        // Indicator numbers start at 1 and pager items at 0, so pageNo 1 selects item 0.
        viewPager.setCurrentItem(pageNo - 1);
    }

    @Override
    public void run() {
        try {
            // ここに500ミリ秒間処理中断
            Thread.sleep(500L);
            // View操作が必要なことのため、UIスレッドのhandlerを呼び出す
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Views may only be changed on the main thread, so the build is posted to the main
            // looper.
            mainHandler.post(new Runnable() {
                public void run() {
                    // If onDestroy has already cleared rootView, nothing is built, but the
                    // progress indicator is still hidden.
                    if (rootView != null) {
                        buildLayout();
                        addPageControl();
                    }
                    // プログレスバーを消す
                    activity.showProgress(false);
                }
            });
        } catch (InterruptedException e) {
            // If the sleep is interrupted, the error is logged, and neither the build nor the
            // hiding of progress is posted.
            SentryLogcatAdapter.e(fragmentTag, "InterruptedException occurred:", e);
        }
    }
    @Override
    public void onImageLoaded(Bitmap image, String URL) {
        if(image != null){
            // The image is fitted inside a square of 44% of the touch X. For example, with a touch
            // X of 1000 the side is 440, and an 880×660 image gets a rate of min(0.5, 0.667) =
            // 0.5, giving 440×330.
            int width = (int)(activity.getTouchX() * 0.44);
            float rate = Math.min((float)width / image.getWidth(), (float)width / image.getHeight());
            image = BitmapScaler.scaleBitmap(image, image.getWidth() * rate, image.getHeight() * rate);
        }
    }

    // 次のページへ自動で送り、続けて次の送りを予約する
    public void startAutoScroll(ViewPager viewPager){
        // Each call posts one runnable that makes a single slide and then calls this method again.
        // The chain therefore continues until stopAutoScroll clears the handler.
        final ViewPager pager = viewPager;

        pageRunnable = new Runnable() {
            @Override
            public void run() {
                autoScrolling = true;
                int current = pager.getCurrentItem();
                // loopLimit is one past the page count. currentPage may reach pageCount, and the
                // chain wraps to 0 when it reaches loopLimit.
                loopLimit = pageCount + 1;
                // With two pages, currentPage alternates between items 0 and 1. After it reaches 2
                // it is reset to 0 before the next slide.
                if(pageCount == 2){
                    if(currentPage == pageCount) {
                        currentPage = 0;
                    }
                    autoScroller.setDuration(500);
                    pager.setCurrentItem(currentPage++, true);
                    pager.addOnPageChangeListener(pageChangeListener);

                } else {
                    // Resynchronizes after a user swipe. If the pager is ahead, for example on
                    // item 2 while currentPage is 1, the target becomes 3. If it is behind, for
                    // example on item 0 while currentPage is 3, the target becomes 1.
                    if (current > currentPage && current != loopLimit - 1) {
                        currentPage = current + 1;
                    } else if (current < currentPage - 1) {
                        currentPage = current + 1;
                    }
                    if (current == loopLimit - 1) {
                        autoScroller.setDuration(0);
                    } else {
                        autoScroller.setDuration(500);
                    }
                    // With three pages, targets go 0, 1, 2, 3. The pager clamps 3 to its last
                    // item, 2. currentPage then reaches 4, which equals loopLimit, so it resets to
                    // 0.
                    pager.setCurrentItem(currentPage, true);
                    pager.addOnPageChangeListener(pageChangeListener);

                    currentPage++;
                    if (currentPage >= loopLimit) {
                        autoScroller.setDuration(0);
                        currentPage = 0;
                    }
                }

                // Schedules the next step from inside the running step. The delay is chosen from
                // the updated currentPage.
                startAutoScroll(pager);
            }
        };
        // The target page 0, either at the start or after a wrap, waits 550 ms. Every other slide
        // waits the activity's autoSlideInterval in milliseconds.
        if(currentPage == 0){
            scrollDelay = 550;
        }else{
            scrollDelay = activity.autoSlideInterval;
        }
        handler.postDelayed(pageRunnable, scrollDelay);
    }

    public void stopAutoScroll(){
        // A null token removes every callback and message on this handler. The handler is used
        // only for the slide chain, so this cancels the pending slide.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Keeps the indicator on the pager's current item, both when a page is selected and when
     * scrolling settles.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){

        @Override
        public void onPageSelected(int position) {
            if (pageControl != null) pageControl.setSelectedControl(viewPager.getCurrentItem());
            // スライダーを追従させる。
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                // When scrolling settles, the indicator is synchronized again, except for guest
                // users.
                if(!activity.isGuestUser && pageControl != null) pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

    };


    /**
     * Serves one page per URL. The adapter holds a reference to the list it is given, which here
     * is shopImages.
     */
    class ShopImagePagerAdapter extends PagerAdapter {
        List images;

        public ShopImagePagerAdapter(List images){
            super();
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page's key object is its wrapper layout itself, as returned by instantiateItem, so
            // identity is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // Pages that leave the pager's offscreen range are removed from the container.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            // When the fragment is detached there is no context to build views with, so no page is
            // created.
            if(getActivity() == null) return null;

            final String imageUrl = (String)images.get(position);

            final ImageView imageView = new ImageView(getActivity());
            // Each page is an ImageView as tall as the pager. The request below sends a Basic
            // Authorization header built from the configured login id and password joined by a
            // colon. The Base64 encoding uses NO_WRAP, so the header value has no line break.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pagerHeight));

            // 認証情報の設定を行う。
            String authInfo = AppConfig.getInstance().getLoginId() + ":" + AppConfig.getInstance().getLoginPassword();
            // ＜参考＞ Base64 文字列のエンコードを行う。
            String authBase64 = Base64.encodeToString(authInfo.getBytes(), Base64.NO_WRAP);
            // HTTPヘッダーを作成
            LazyHeaders headers = new
                    LazyHeaders.Builder()
                    .addHeader( "Authorization", "Basic " + authBase64 ).build();
            // 画像のパスとヘッダーでURLにセットする
            GlideUrl glideUrl = new GlideUrl(imageUrl, headers);


            // Glideで画像の格納
            Glide.with(activity.getApplicationContext()).asBitmap()
                    .load(glideUrl)
                    .skipMemoryCache(true)
                    .into(new CustomTarget() {
                        // Glide is bound to the application context and skips its memory cache, so
                        // the bitmap arrives here asynchronously after the page has been returned.
                        @Override
                        public void onResourceReady(Object resource2, Transition transition) {
                            showBitmap((Bitmap)resource2, transition);
                        }

                        protected void showBitmap(Bitmap resource, Transition transition){

                            // A bitmap that arrives after the fragment is detached is ignored,
                            // because getResources needs an attached fragment.
                            if(getActivity() != null) {
                                imageView.setBackground(new BitmapDrawable(getResources(), resource));
                            }
                        }


                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });


            // The wrapper is both the view added to the pager and the key returned to it.
            LinearLayout mainLayout = new LinearLayout(getActivity());
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.addView(imageView);
            container.addView(mainLayout);
            return mainLayout;
        }
    }

    /**
     * A factor of exactly 1 returns the same bitmap. Any other factor scales both sides, for
     * example 40×30 with a factor of 1.5 becomes 60×45.
     */
    private Bitmap scaleBitmap(Bitmap bitmap){
        if(activity.getScaleFactor() != 1){
            return BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(),  bitmap.getHeight() * activity.getScaleFactor());
        }else{
            return bitmap;
        }
    }

    /**
     * Filled in onCreate from a string array resource and indexed by category id minus one in
     * buildLayout.
     */
    private String categoryNames[] = null;
}
