/*
 * Shows a horizontally paged list built from RootActivityImpl.faqStore's items inside a vertical
 * scroll view, with a header image, left and right arrows and two image buttons below.
 * onCreateView inflates the root layout, turns on the activity's progress indicator and starts a
 * thread running run(). That thread waits 400 ms and then posts buildLayout to the main thread.
 * buildLayout loads the images, wires the pager to a MyCarPagerAdapter and positions every view.
 * After each page change or data refresh, the three update methods recompute which page shows its
 * close button and whether each arrow is visible, so they can only run once buildLayout has set
 * viewPager, arrowLeft and arrowRight.
 */
package app.mycar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.ViewPager;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * run() is the background entry point started from onCreateView, and the image callback's
 * onImageLoaded has an empty body.
 */
public class MyCarDataFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback {

    /**
     * Height in pixels of the header bitmap after any scaling, recorded by buildLayout.
     */
    double headerHeight;

    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    Resources resources;
    RelativeLayout rootLayout;
    FrameLayout contentLayout;
    ScrollView scrollView;
    public ViewPager viewPager;

    ImageView arrowLeft;
    ImageView arrowRight;

    public MyCarPagerAdapter adapter;

    /**
     * buildLayout points this at the store's list, and reloadItems later refills this same object
     * in place instead of reassigning it.
     */
    public ArrayList items = new ArrayList<>();

    /**
     * Must run on the main thread after rootLayout is inflated; run() posts it there. Each image
     * is read from a file under pref.getUrlCommon(). When the activity scale factor is not 1.0,
     * the image is scaled by that factor in both dimensions, so a 200×100 bitmap at factor 1.5
     * becomes 300×150.
     */
    private void buildLayout() {
        this.scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);

        this.contentLayout = scrollView.findViewById(R.id.mycar_data_frame);

        this.viewPager = contentLayout.findViewById(R.id.viewPager);

        arrowLeft = contentLayout.findViewById(R.id.img_arrow_left);
        arrowRight = contentLayout.findViewById(R.id.img_arrow_right);

        Bitmap ret_bmp;

        //density
        float density = this.activity.density;
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);


        AppPreferences pref = AppPreferences.getInstance(activity.getApplicationContext());

        //ヘッダー
        ret_bmp = ResourceUtil.loadBitmap(new File(pref.getUrlCommon()+"gnote/mycardate_header.png").getAbsolutePath());
        if(this.activity.getScaleFactor()!=1.0f){
            //densityの拡大・縮小
            ret_bmp = BitmapScaler.scaleBitmap(
                    ret_bmp,
                    ret_bmp.getWidth() * this.activity.getScaleFactor(),
                    ret_bmp.getHeight() * this.activity.getScaleFactor()
            );
        }


        //Bitmap画像をBitmapDrawableに変換する
        BitmapDrawable backgroundBmp = new BitmapDrawable(getResources(),ret_bmp);
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setBackground(backgroundBmp);
        // The header frame is full width but exactly as tall as the scaled bitmap, so the
        // background drawable is stretched only horizontally.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ret_bmp.getHeight()
        );
        frameLayout.setLayoutParams(lp);
        this.headerHeight = ret_bmp.getHeight();


        // Added before buttonLayout, so in this FrameLayout the button row is drawn above the
        // header wherever they overlap.
        contentLayout.addView(frameLayout);

        // From here, items may be the very list object the store returns; reloadItems depends on
        // this.
        items = RootActivityImpl.faqStore.getItems();
        adapter = new MyCarPagerAdapter(getActivity(),items);
        viewPager.setAdapter(adapter);
        // The offscreen limit equals the item count. updateCloseButtons and the arrow checks count
        // the pager's child views, not adapter items.
        viewPager.setOffscreenPageLimit(RootActivityImpl.faqStore.getItems().size());
        viewPager.initPages();
        viewPager.setCurrentItemInCenter(viewPager.getCurrentItem());
        // Splits a drag between the pager and the scroll view by comparing raw horizontal and
        // vertical travel since ACTION_DOWN.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            int startX;
            int startY;
            // Vertical travel, in raw pixels, that must be exceeded before a drag counts as
            // vertical.
            int touchSlop = 30;
            @Override
            public boolean onTouch(View v, MotionEvent event) {



                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int moveX = Math.abs((int) event.getRawX() - startX);
                        int moveY =Math.abs((int) event.getRawY() - startY);
                        // Example: a press at (100,100) that moves to (110,150) gives moveX 10 and
                        // moveY 50. Since 50 > 10 and 50 > 30, this branch runs and lets the
                        // pager's parent intercept. A move to (160,120) gives moveX 60 and moveY
                        // 20, so the else branch blocks the pager's parent instead.
                        if (moveY > moveX
                            && moveY > touchSlop) {
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                    // On release, both parents are allowed to intercept again, so the next gesture
                    // starts without any leftover block.
                    case MotionEvent.ACTION_UP:
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                }


                // Returning false leaves the event unconsumed, so the pager still receives it and
                // can swipe.
                return false;
            }
        });

        // Only onPageSelected does anything; it resyncs the close buttons and both arrows to the
        // newly selected page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateCloseButtons(viewPager, position);
                updateLeftArrow(viewPager, position);
                updateRightArrow(viewPager, position);

            }
        });
        // The pager is 1.68 × getTouchX() tall with a top margin of 0.08 × getTouchX(); with
        // getTouchX() = 1000, that is 1680 px tall and 80 px down.
        FrameLayout.LayoutParams u = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int)(this.activity.getTouchX() * 1.68)
        );
        u.topMargin = (int)(this.activity.getTouchX() * 0.08);
        viewPager.setLayoutParams(u);
        Bitmap img_left_arrow = ResourceUtil.loadBitmap(new File(pref.getUrlCommon()+"gnote/mycardate_left_arrow.png").getAbsolutePath());
        if(this.activity.getScaleFactor()!=1.0f){
            //densityの拡大・縮小
            img_left_arrow = BitmapScaler.scaleBitmap(
                    img_left_arrow,
                    img_left_arrow.getWidth() * this.activity.getScaleFactor(),
                    img_left_arrow.getHeight() * this.activity.getScaleFactor()
            );
        }

        FrameLayout.LayoutParams leftArrowLparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The arrow sits at the left edge, centred vertically, then lifted by the bottom margin;
        // with getTouchX() = 1000, it gets a bottomMargin of 130 and a leftMargin of 10.
        leftArrowLparams.gravity = Gravity.LEFT| Gravity.CENTER_VERTICAL;
        leftArrowLparams.bottomMargin = (int)(this.activity.getTouchX() * 0.13);
        leftArrowLparams.leftMargin = (int)(this.activity.getTouchX() * 0.01);
        arrowLeft.setLayoutParams(leftArrowLparams);
        arrowLeft.setImageBitmap(img_left_arrow);


        Bitmap img_right_arrow = ResourceUtil.loadBitmap(new File(pref.getUrlCommon()+"gnote/mycardate_right_arrow.png").getAbsolutePath());
        if(this.activity.getScaleFactor()!=1.0f){
            //densityの拡大・縮小
            img_right_arrow = BitmapScaler.scaleBitmap(
                    img_right_arrow,
                    img_right_arrow.getWidth() * this.activity.getScaleFactor(),
                    img_right_arrow.getHeight() * this.activity.getScaleFactor()
            );
        }
        FrameLayout.LayoutParams rightArrowLparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Mirrors the left arrow at the right edge, with the same 13% bottom margin and 1% side
        // margin.
        rightArrowLparams.gravity = Gravity.RIGHT| Gravity.CENTER_VERTICAL;
        rightArrowLparams.bottomMargin = (int)(this.activity.getTouchX() * 0.13);
        rightArrowLparams.rightMargin = (int)(this.activity.getTouchX() * 0.01);
        arrowRight.setLayoutParams(rightArrowLparams);
        arrowRight.setImageBitmap(img_right_arrow);

        FrameLayout buttonLayout = new FrameLayout(getActivity());
        // u is the same object already set on viewPager, so these lines change the pager's own
        // params. The 0.08 top margin is overwritten by 0.07, and centre gravity plus a 0.07
        // bottom margin are added.
        u.gravity = Gravity.CENTER;
        u.topMargin = (int)(this.activity.getTouchX() * 0.07);
        u.bottomMargin = (int)(this.activity.getTouchX() * 0.07);

        ImageView imgButtonAdd;
        ImageView imgButtonPoint;
            Bitmap img_add = ResourceUtil.loadBitmap(new File(pref.getUrlCommon()+"gnote/btn_add_mycar_2.png").getAbsolutePath());
            if(this.activity.getScaleFactor()!=1.0f){
                //densityの拡大・縮小
                img_add = BitmapScaler.scaleBitmap(
                        img_add,
                        img_add.getWidth() * this.activity.getScaleFactor(),
                        img_add.getHeight() * this.activity.getScaleFactor()
                );
            }
            imgButtonAdd = new ImageView(getActivity());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // The add button sits bottom-centre, 0.14 × getTouchX() above the bottom, so it stacks
            // above the point button, which uses only 0.02.
            layoutParams.bottomMargin = (int)(this.activity.getTouchX() * 0.14);
            imgButtonAdd.setLayoutParams(layoutParams);
            imgButtonAdd.setImageBitmap(img_add);
            imgButtonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Any stored user value other than the literal {} goes to the
                    // MYCAR_LOGIN_REFRESH route through callback. Exactly {} goes to
                    // move_mycar_login through the activity.
                    if(!AppPreferences.getInstance(getContext()).getUserMycar().equals("{}")){
                        callback.navigate(fragmentTag,"MYCAR_LOGIN_REFRESH", null);
                    }else{
                        activity.navigate(fragmentTag,"move_mycar_login", null);
                    }
                }
            });
            buttonLayout.addView(imgButtonAdd);

            Bitmap img_point = ResourceUtil.loadBitmap(new File(pref.getUrlCommon()+"gnote/mycardate_point.png").getAbsolutePath());
            if(this.activity.getScaleFactor()!=1.0f){
                //densityの拡大・縮小
                img_point = BitmapScaler.scaleBitmap(
                        img_point,
                        img_point.getWidth() * this.activity.getScaleFactor(),
                        img_point.getHeight() * this.activity.getScaleFactor()
                );
            }
            imgButtonPoint = new ImageView(getActivity());
            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            layoutParams.bottomMargin = (int)(this.activity.getTouchX() * 0.02);
            imgButtonPoint.setLayoutParams(layoutParams);
            imgButtonPoint.setImageBitmap(img_point);
            imgButtonPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    activity.navigate(fragmentTag,"move_transfer", null);
                }
            });
            buttonLayout.addView(imgButtonPoint);
        // layoutParams still refers to the point button's params, so buttonLayout shares that
        // object: bottom-centre gravity and the 0.02 bottom margin.
        buttonLayout.setLayoutParams(layoutParams);


        contentLayout.addView(buttonLayout);

        // Opens on the page held in activity.updateRetryCount, which onCreate resets to 0, then
        // syncs close buttons and arrows for that page directly.
        viewPager.setCurrentItem(this.activity.updateRetryCount);
        updateCloseButtons(viewPager, viewPager.getCurrentItem());
        updateLeftArrow(viewPager, viewPager.getCurrentItem());
        updateRightArrow(viewPager, viewPager.getCurrentItem());


    }

    /**
     * Shows the close button only on the child whose tag equals position. Every child must carry
     * an Integer tag and contain R.id.img_button_close; a null tag fails when it is unboxed.
     */
    private void updateCloseButtons(ViewPager viewPager, int position) {
        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {

            View child = viewPager.getChildAt(i);

            ImageView closeButton = (ImageView) child.findViewById(R.id.img_button_close);

            if((Integer) child.getTag() == position)
                closeButton.setVisibility(View.VISIBLE);
            else
                closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each call replaces the arrow's click listener. A click moves back one page when the current
     * page is above 0.
     */
    private void updateLeftArrow(ViewPager viewPager, int position) {

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int page = viewPager.getCurrentItem();
                if(page>0) {
                    page--;
                    viewPager.setCurrentItem(page);
                }else if(page==0){
                    viewPager.setCurrentItem(page);
                }
            }
        });

        // With 0 or 1 children the arrow is always hidden; otherwise it is hidden only on page 0.
        if(viewPager.getChildCount() <= 1) {
            arrowLeft.setVisibility(View.GONE);
        } else {
            if(position == 0) {
                arrowLeft.setVisibility(View.GONE);
            } else {
                arrowLeft.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each call replaces the right arrow's click listener; a click asks the pager for the page
     * after the current one.
     */
    private void updateRightArrow(ViewPager viewPager, int position) {

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int page = viewPager.getCurrentItem();
                page++;
                viewPager.setCurrentItem(page);
            }

        });

        // Example: with 3 children, position 2 hides the right arrow and positions 0 or 1 show it.
        int childCount = viewPager.getChildCount();
        if(childCount <= 1) {
            arrowRight.setVisibility(View.GONE);
        } else {
            if(position == childCount-1) {
                arrowRight.setVisibility(View.GONE);
            } else {
                arrowRight.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onImageLoaded(Bitmap bmp, String image_path) {
    }
    /**
     * データを更新する.
     * 常に更新
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
        updateCloseButtons(viewPager, viewPager.getCurrentItem());
        updateLeftArrow(viewPager, viewPager.getCurrentItem());
        updateRightArrow(viewPager, viewPager.getCurrentItem());

    }

    @Override
    public View getView() {
        return super.getView();
    }

    public void reloadItems() {
        // The copy is taken before clear(). If items is the same list that getItems() returned in
        // buildLayout, clearing without the copy would empty the source before addAll reads it.
        ArrayList fresh = new ArrayList(RootActivityImpl.faqStore.getItems());
        this.items.clear();
        items.addAll(fresh);
        adapter.notifyDataSetChanged();
        updateCloseButtons(viewPager, viewPager.getCurrentItem());
        updateLeftArrow(viewPager, viewPager.getCurrentItem());
        updateRightArrow(viewPager, viewPager.getCurrentItem());
    }


    /*--------------------------------------------------------------------------------*/
    /* Lifecycke                                                                      */
    /*--------------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is set before the layout is built, because the touch-free click handlers and
        // run()'s error log pass fragmentTag along.
        this.fragmentTag = "MyCarDataFragment";
        this.activity = (RootActivityImpl) getActivity();
        this.displayMetrics = getResources().getDisplayMetrics();
        this.resources = getActivity().getResources();
        // Makes buildLayout open the pager on page 0 for each newly created fragment.
        this.activity.updateRetryCount = 0;
    }

    /**
     * Viewが生成時
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初回
        if (savedInstanceState == null || rootLayout == null) {
            // The layout is built when there is no saved state, and also when the fragment is
            // restored with no rootLayout.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_data, null);
            rootLayout.setBackgroundColor(Color.rgb(238, 238, 238));
            // Turned off again in run()'s posted block, even when buildLayout is skipped.
            activity.showProgress(true);
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * レジューム（初回起動時、一時停止後に呼び出し）
     */
    @Override
    public void onResume() {
        super.onResume();

        // onCreate sets activity, so this guard only matters if getActivity() returned null there.
        if (this.activity != null) {

            // 動作モードを表示状態へ
            this.activity.resetBusyFlag();
            this.activity.callRetryCount = 2;

            if(this.activity.mainFragment!=null){

                //左ボタンリセット
                if(this.leftNavigation >= 0){
                    this.activity.mainFragment.updateNavIcon(this.leftNavigation,0);
                    this.activity.mainFragment.setNavClickListener(this.leftNavigation,0);
                }else{
                    this.activity.mainFragment.updateLeftButton(0);
                    this.activity.mainFragment.setLeftClickListener(0);
                }
                //右ボタンリセット
                if(this.rightNavigation >= 0){
                    this.activity.mainFragment.updateNavIcon(this.rightNavigation,1);
                    this.activity.mainFragment.setNavClickListener(this.rightNavigation,1);
                }else{
                    this.activity.mainFragment.updateRightButton(2);
                    this.activity.mainFragment.setRightClickListener(2);
                }
            }

            // The root view must be focusable and focused for its key listener to receive key
            // events.
            this.getView().setFocusableInTouchMode(true);
            this.getView().requestFocus();
            this.getView().setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event){
                    // Consuming the back key keeps it from reaching the default handling while
                    // this screen has focus.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });

            if (this.activity.mainFragment2 != null) {
                this.activity.setFragmentVisible(false);
            }

            AnalyticsTracker.trackScreen(
                    this.activity.getFirebaseAnalytics(),
                    this.getString(R.string.ga_gnote_mycar),
                    this.getClass().getName()
            );

        }
    }

    /**
     * Fragmentが表示される直前
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Layout描画処理 (not once the fragment has left its activity)
                        if (getActivity() != null) buildLayout();
                        activity.showProgress(false);

                        if (activity != null && activity.mainFragment != null) {
                            activity.runInBackground(true);
                        }

                    }
            });

        } catch (Exception e) {
            // Catches any exception, including an interrupted sleep, and reports it to Sentry
            // under fragmentTag.
            SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", e);
        }

    }
}
