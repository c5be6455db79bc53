/*
 * Shows a seven-page picture guide in a ViewPager inside a scrolling frame, with a row of page
 * dots and a skip or start button placed under the pictures. onCreateView inflates the layout once
 * and starts a worker thread that waits 500 ms and then posts the build to the main thread. There,
 * setupViews loads the navigation bar, title and button bitmaps, measures the first guide picture,
 * and then creates the pager, dots and button in that order. Page changes move the selected dot
 * and swap the button to its start bitmap on the last page, and tapping a dot moves the pager.
 * onResume sets up the host's buttons and refills the adapter if it is empty.
 */
package app.solvilix.search;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.ImagePagerAdapter;
import jp.gartador.kobeshoes.common.method.PageControl;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

import favorite.FavoriteController;

/**
 * Listens to its own PageControl for dot taps, runs itself on a worker thread to delay the view
 * build, and registers as a favorite listener whose callback does nothing.
 */
public class SolvilixSearchGuideFragment extends AbstractCommonFragment implements PageControl.PageControlListener, Runnable, FavoriteController.FavoriteChangeListener {

    /** Activity. */
    RootActivityImpl activity;

    DisplayMetrics metrics;

    Resources resources;

    /**
     * Number of dots created in setupPageControl. It matches the seven image paths added per mode,
     * the last-page check on index 6 in the scroll listener and the check on 7 in
     * onPageControlSelected, so these must change together.
     */
    private int pageCount = 7;

    private ImagePagerAdapter imageAdapter;

    private PageControl pageControl;

    private ImageView skipButton;

    RelativeLayout rootLayout;
    /**
     * Scaled pixel height of the first guide image, set in setupViews before the dots and button
     * are placed. Both take their top margin from it, and it stays 0 when that image fails to
     * load.
     */
    private int imageHeight = 0;
    TextView titleView;
    /**
     * Both bitmaps are loaded and scaled once in setupViews, then swapped onto skipButton as the
     * current page changes.
     */
    Bitmap skipButtonBitmap;
    Bitmap startButtonBitmap;

    /**
     * Null until setupViewPager runs; the listeners below rely on it being set by then.
     */
    private ViewPager viewPager = null;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // When a scroll settles, page index 6, the seventh and last, shows the start bitmap
            // and every other page shows the skip bitmap. The dot is set again here so it matches
            // the page the pager came to rest on.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (viewPager.getCurrentItem() == 6) {
                    skipButton.setImageBitmap(startButtonBitmap);
                } else {
                    skipButton.setImageBitmap(skipButtonBitmap);
                }
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageSelected(int position) {
            // pageControl is created in setupPageControl, which runs after setupViewPager attaches
            // this listener, so this guard covers a selection made before the dots exist.
            if (pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

    };

    /**
     * Needs skipButtonBitmap and imageHeight from setupViews. The button sits 61 scaled units
     * below the pictures, past the dots at 20: with imageHeight 800, shakeLevel 1.0 and factor 1.5
     * the margin is 800 + 91.5, truncated to 891.
     */
    private void addSkipButton() {
        float shakeLevel = activity.getShakeLevel();
        float factor = activity.getScaleFactor();
        ScrollView myScrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guide_frame = (FrameLayout) myScrollView.findViewById(R.id.guide_frame);
        skipButton = new ImageView(getActivity());
        skipButton.setImageBitmap(skipButtonBitmap);
        FrameLayout.LayoutParams layoutA = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutA.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        layoutA.topMargin = (int) (imageHeight + shakeLevel * factor * 61.0F);
        skipButton.setLayoutParams(layoutA);
        guide_frame.addView(skipButton);
    }

    /**
     * ImagePagerAdapterの設定
     */
    private void setupViewPager() {

        // Reassigns activity and resources here from the current activity.
        activity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();
        ScrollView myScrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guide_frame = (FrameLayout) myScrollView.findViewById(R.id.guide_frame);
        viewPager = (ViewPager) guide_frame.findViewById(R.id.viewPager);
        // The pager's width and height are the activity's getTouchX and getTouchY values,
        // truncated to whole pixels.
        FrameLayout.LayoutParams layout5 = new FrameLayout.LayoutParams((int) activity.getTouchX(), (int) activity.getTouchY());
        viewPager.setLayoutParams(layout5);
        viewPager.addOnPageChangeListener(pageChangeListener);

        imageAdapter = new ImagePagerAdapter(getActivity().getSupportFragmentManager());
        imageAdapter.setPagerId(viewPager.getId());
        // Picks the image folder by mode: isCommonOnly or ralmeVexEnabled take the default set,
        // otherwise isCouponMode takes the coupon set. With none of these flags the adapter gets
        // no paths and the pager stays empty. onResume repeats the same choice when it refills an
        // empty adapter.
        if (activity.isCommonOnly || activity.ralmeVexEnabled) {
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_1.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_2.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_3.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_4.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_5.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_6.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_7.png");
        }
        else if (activity.isCouponMode) {
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_1.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_2.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_3.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_4.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_5.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_6.png");
            imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_7.png");
        }

        // Attached only after the paths have been added.
        viewPager.setAdapter(imageAdapter);

    }

    /**
     * Called twice per setup, once from setupViews and once from run; the second replaces the
     * first's dots in guide_frame.
     */
    private void setupPageControl() {
        float shakeLevel = activity.getShakeLevel();
        float factor = activity.getScaleFactor();
        ScrollView myScrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guide_frame = (FrameLayout) myScrollView.findViewById(R.id.guide_frame);
        // Drops the dots from an earlier call before making new ones, so only one row stays in
        // guide_frame.
        guide_frame.removeView(pageControl);
        pageControl = new PageControl(getActivity());
        pageControl.setOnPageControlListener(this);
        // ralmeVexEnabled is tested before isCommonOnly, so when both are set its red scheme wins;
        // coupon mode and the plain mode share the last branch.
        if (activity.ralmeVexEnabled) {
            pageControl.setPageControlSelectedColor(Color.rgb(237, 2, 2));
            pageControl.setPageControlColor(Color.rgb(192, 192, 192));
        }
        else if (activity.isCommonOnly) {
            pageControl.setPageControlSelectedColor(Color.rgb(255, 102, 102));
            pageControl.setPageControlColor(Color.rgb(204, 204, 204));
        }  else {
            pageControl.setPageControlSelectedColor(Color.rgb(242, 31, 2));
            pageControl.setPageControlColor(Color.rgb(204, 204, 204));
        }

        // One dot per page, so the dot count follows pageCount rather than the adapter's size.
        for (int i = 0; i < pageCount; i++) {
            pageControl.addControl();
        }
        FrameLayout.LayoutParams layout6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layout6.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Dots sit 20 scaled units under the images: with imageHeight 800, shakeLevel 1.0 and
        // factor 1.5 the margin is 830.
        layout6.topMargin = (int) (imageHeight + shakeLevel * factor * 20.0F);
        pageControl.setLayoutParams(layout6);
        guide_frame.addView(pageControl);
    }

    /**
     * Returns the bitmap itself when the factor is exactly 1.0; otherwise both sides grow by the
     * factor, so 320×100 at 1.5 becomes 480×150.
     */
    private Bitmap scaleBitmap(Bitmap original) {
        float factor = activity.getScaleFactor();
        if (factor != 1.0F) {
            return BitmapScaler.scaleBitmap(original, original.getWidth() * factor, original.getHeight() * factor);
        }
        return original;
    }

    private void setupViews() {
        FrameLayout navi = (FrameLayout) rootLayout.findViewById(R.id.navi);
        ScrollView myScrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guide_frame = (FrameLayout) myScrollView.findViewById(R.id.guide_frame);
        // Navigation bar art comes from getUrlCommonCommon, unlike the guide pictures and buttons,
        // and only isCouponMode switches its folder.
        File naviFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
        if (activity.isCouponMode) {
            naviFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");
        }
        String filePath = naviFile.getAbsolutePath();
        Bitmap bitmap = ResourceUtil.loadBitmap(filePath);
        navi.setBackground(new BitmapDrawable(getResources(), scaleBitmap(bitmap)));

        titleView = new TextView(getActivity());
        titleView.setText("アプリの使い方");
        // Text size is the scaled size truncated to a whole number: factor 1.5 gives 18, and
        // factor 1.1 gives 13.
        titleView.setTextSize((int) (12.0F * activity.getScaleFactor()));
        titleView.setBackgroundColor(Color.rgb(255, 255, 255));
        titleView.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams layout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layout2.gravity = Gravity.CENTER;
        titleView.setLayoutParams(layout2);
        navi.addView(titleView);

        // スキップボタン, はじめるボタンの読み込み
        File skipButtonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_btn_skip.png");
        File startButtonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_btn_start.png");
        // The button folders depend only on isCouponMode, not on isCommonOnly or ralmeVexEnabled.
        if (activity.isCouponMode) {
            skipButtonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_btn_skip.png");
            startButtonFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_btn_start.png");
        }
        filePath = skipButtonFile.getAbsolutePath();
        skipButtonBitmap = ResourceUtil.loadBitmap(filePath);
        // Same scaling as scaleBitmap, skipped when the factor is exactly 1.0.
        if (activity.getScaleFactor() != 1.0F) {
            skipButtonBitmap = BitmapScaler.scaleBitmap(skipButtonBitmap, skipButtonBitmap.getWidth() * activity.getScaleFactor(), skipButtonBitmap.getHeight()
                    * activity.getScaleFactor());
        }
        filePath = startButtonFile.getAbsolutePath();
        startButtonBitmap = ResourceUtil.loadBitmap(filePath);
        if (activity.getScaleFactor() != 1.0F) {
            startButtonBitmap = BitmapScaler.scaleBitmap(startButtonBitmap, startButtonBitmap.getWidth() * activity.getScaleFactor(), startButtonBitmap.getHeight()
                    * activity.getScaleFactor());
        }

        // Any failure here is swallowed, and the pager, dots and button are then left unset.
        try {

            // The measured picture is chosen by isCouponMode alone, while setupViewPager checks
            // isCommonOnly and ralmeVexEnabled first.
            File imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_1.png");
            if (activity.isCouponMode) {
                imageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_1.png");
            }
            filePath = imageFile.getAbsolutePath();
            bitmap = ResourceUtil.loadBitmap(filePath);
            // Only the first image sets the height used to place the dots and button, so the other
            // guide images should share this height; without it they start at the top.
            imageHeight = bitmap != null ? scaleBitmap(bitmap).getHeight() : 0;
            // Order matters: setupPageControl and addSkipButton read the imageHeight set just
            // above, and addSkipButton creates the skipButton that setSkipClickListener then uses.
            setupViewPager();
            setupPageControl();
            addSkipButton();
            setSkipClickListener();

        } catch (Exception e) {
        }
    }

    /**
     * The button leaves the guide through the fragment callback with page_back, whichever bitmap
     * it is showing.
     */
    private void setSkipClickListener() {
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                callback.navigate(fragmentTag, "page_back", null);
            }

        });
    }

    /**
     * Dot indexes arrive 1-based, hence i - 1 for the pager and i == 7 for the last page. The
     * bitmap swap here is done only for guest users; the scroll listener also swaps it whenever
     * the pager settles.
     */
    @Override
    public void onPageControlSelected(int i) {
        viewPager.setCurrentItem(i - 1);
        if (skipButton != null && activity.isGuestUser) {

            if (i == 7) {
                skipButton.setImageBitmap(startButtonBitmap);
            } else {
                skipButton.setImageBitmap(skipButtonBitmap);
            }
        }
    }

    @Override
    public void onFavoriteChanged(Bundle bundle) {
        // 空実装
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fragmentTag names this fragment in the navigate call and in the Sentry log in run.
        fragmentTag = "SolvilixSearchGuideFragment";
        // These are set on every creation, including a restore, because setupViews reads them
        // before setupViewPager runs.
        this.activity = (RootActivityImpl) getActivity();
        this.metrics = getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // レイアウト作成
        if (container == null) {
            // Without a container nothing is built and no background build starts.
            return null;
        }

        // A kept layout is detached from its old parent so it can be attached again, and it is
        // returned without starting another build.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // A layout is built whenever none is kept, including for a restored fragment.
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_solvilix_search_guide, null);
            rootLayout.setBackgroundColor(Color.WHITE);
            // The layout is returned empty at once; run fills it about 500 ms later on the main
            // thread.
            Thread th = new Thread(this);
            th.start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {

        // Clearing rootLayout makes the next onCreateView inflate afresh, and makes a build still
        // waiting in run skip setupViews.
        if (rootLayout != null) {
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host buttons get ids 3 and 5. In coupon mode the right button is updated again with
        // 12, while its listener keeps 5.
        if (activity != null) {
            activity.resetBusyFlag();
            // Resets the host's retry counter each time the guide comes to the front.
            activity.callRetryCount = 0;
            if (activity.mainFragment != null) {
                activity.mainFragment.updateLeftButton(3);
                activity.mainFragment.setLeftClickListener(3);
                activity.mainFragment.updateRightButton(5);
                if (activity.isCouponMode) {
                    activity.mainFragment.updateRightButton(12);
                }
                activity.mainFragment.setRightClickListener(5);
            }
            if (activity.mainFragment2 != null) {
                activity.setFragmentVisible(false);
            }
        }
        // imageAdapter is null until the delayed build has run. An adapter that has lost its paths
        // is reset on the pager, refilled with the same mode rules as setupViewPager and then
        // notified.
        if (imageAdapter != null) {
            if (imageAdapter.getCount() == 0) {
                imageAdapter.resetPager(viewPager);
                if (activity.isCommonOnly || activity.ralmeVexEnabled) {
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_1.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_2.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_3.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_4.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_5.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_6.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_7.png");
                }
                else if (activity.isCouponMode) {
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_1.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_2.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_3.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_4.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_5.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_6.png");
                    imageAdapter.addImagePath(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_7.png");
                }
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void run() {

        try {
            // The wait runs on the worker thread. The build itself is posted to the main looper,
            // because Android views may only be changed from the main thread.
            Thread.sleep(500);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (rootLayout != null) {
                        setupViews();
                        setupPageControl();
                    }
                    // Hides the progress indicator after the build, or at once if the view is gone.
                    activity.showProgress(false);
                }

            });
        } catch (InterruptedException e) {
            // If the sleep is interrupted nothing is posted, so this method neither builds the
            // views nor hides the progress indicator.
            SentryLogcatAdapter.e(fragmentTag, "InterruptedException occurred:", e);
        }
    }

}
