/*
 * Shows news items as a paged table of eight rows per page, with back and next buttons, a range
 * counter, a button that marks every item read, and, when tabs are enabled, a bar that switches
 * between the full list and the favorite list. onCreateView inflates the root and starts a worker
 * thread, and that thread posts buildLayout and then refreshNewsList to the main thread. pageIndex
 * is shared by the page buttons, the tabs and the row builder, and it is saved to AppPreferences
 * so onResume can restore it. Each row loads its thumbnail through its own ImageAccessor, scales
 * the bitmap on a separate thread and posts it back to the main thread.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;
import app.model.NewsRepository;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

public class NewsFragment2 extends AbstractCommonFragment implements Runnable{

    private final int unsetFirst = -1;
    private final int unsetSecond = -1;

    /**
     * Set in onCreate from getActivity(). Most methods read screen metrics, preferences and
     * navigation from it, so it must be set before any layout code runs.
     */
    RootActivityImpl activity = null;
    Resources resources;

    /**
     * Turned on by onPause and off by onStart and onResume. onImageLoaded drops any thumbnail that
     * arrives while this is true.
     */
    boolean paused = false;

    RelativeLayout rootLayout;
    ScrollView scrollView;
    FrameLayout newsFrame;
    TableLayout newsTable;
    TextView pageText;
    ImageButton backButton;
    ImageButton nextButton;
    ImageButton readAllButton;
    /**
     * Exists only when memberInfo.isTabEnabled() is true. Every read of tabs.mode in this class is
     * preceded by that same check, and the && short-circuits, so the field is never read while
     * null.
     */
    NewsTabs tabs;

    /**
     * Image ids already requested, one list per image kind. bindItem uses them to give a repeated
     * id a distinct second name. onDestroy clears all four.
     */
    private List newsIds = null;
    private List infoIds = null;
    private List saleIds = null;
    private List otherIds = null;

    /**
     * Zero-based page number, eight items per page. Page 1 covers list indexes 8 to 15, shown to
     * the user as 9 to 16.
     */
    int pageIndex = 0;

    public NewsFragment2(){
        super();
    }

    /**
     * Steps back one page and saves it, but only above page 0. The list and the controls are
     * redrawn even when nothing changed.
     */
    private void goPrevPage(){
        if(pageIndex > 0){
            pageIndex = pageIndex - 1;
            AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);
        }
        refreshNewsList();
        updatePageControls();
    }

    /**
     * Both arguments are ignored. The result is always -1 by -1, which is MATCH_PARENT in both
     * directions.
     */
    private TableLayout.LayoutParams createRowParams(int width, int height){
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(-1,-1);
        return lp;
    }

    /**
     * Must run on the main thread after rootLayout has been inflated, because it adds views and
     * reads scrollView from it. run() calls it once, and refreshNewsList needs the newsTable
     * created here.
     */
    private void buildLayout(){

        scrollView = rootLayout.findViewById(R.id.scrollView1);
        newsFrame = scrollView.findViewById(R.id.news_frame);

        float shakeLevel = activity.getShakeLevel();
        float scaleFactor = activity.getScaleFactor();
        // Scales every margin set below. For example, shakeLevel 1 and scaleFactor 1.5 give 1.5,
        // so the back button's left margin is 150 px and the page text's bottom margin is 55 px.
        float gakeLevelXscaleFactor = shakeLevel * scaleFactor;

        newsTable = new TableLayout(getActivity());

        float tabH = 0;

        // The tab bar is built and added only when tabs are enabled. Its height then becomes the
        // table's top margin, so the first row starts below the bar.
        if(RootActivityImpl.memberInfo.isTabEnabled()){
            tabs = new NewsTabs(getActivity());
            tabs.build();
            rootLayout.addView(tabs);

            RelativeLayout.LayoutParams tabPrms = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            tabPrms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // Set in NewsTabs.build() from the scaled tab bitmap height. It stays 0 without tabs.
            tabH = tabs.tabHeight;
        }

        // The footer strip bitmap is loaded before the table's layout params because its scaled
        // height is used as the table's bottom margin. For example, a 60 px strip at scale 1.5
        // reserves 90 px, so the last row is not hidden behind the strip.
        String bottomImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"news/news_footer_bg.png";
        File imageFile = new File(bottomImagePath);
        Bitmap bitmap = ResourceUtil.loadBitmap(imageFile.getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f){
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
        }

        // The width is activity.getTouchX(), the same value the rows use to size their columns, so
        // a row's 28.1% thumbnail and 67% info column fit inside the table.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                            (int) activity.getTouchX(),
                                            FrameLayout.LayoutParams.MATCH_PARENT
                                        );
        lp.topMargin = (int) tabH;
        lp.bottomMargin = bitmap.getHeight();

        newsTable.setLayoutParams(lp);
        // Only the table goes inside the scroll view. The footer, buttons and page text go into
        // rootLayout aligned to its bottom, so they do not scroll with the rows.
        newsFrame.addView(newsTable);

        //底部のグレーの帯画像をセットする
        final ImageView bottomImage = new ImageView(getActivity());
        bottomImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            //画像を付加する
        bottomImage.setImageBitmap(bitmap);

            //画像を底上げする
        RelativeLayout.LayoutParams bottomPrm = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Aligning the strip to the parent's bottom puts it under the page buttons and text, which
        // are aligned to the same edge.
        bottomPrm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomImage.setLayoutParams(bottomPrm);

            //画面にViewを追加する
        rootLayout.addView(bottomImage);

        //戻るボタンを設定する
        String buttonBackImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"menu/menu_controll_back.png";
        File buttonBackImageFile = new File(buttonBackImagePath);
        Bitmap buttonBackBitmap = ResourceUtil.loadBitmap(buttonBackImageFile.getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f){
            buttonBackBitmap = BitmapScaler.scaleBitmap(buttonBackBitmap, buttonBackBitmap.getWidth() * activity.getScaleFactor(), buttonBackBitmap.getHeight() * activity.getScaleFactor());
        }

        backButton = new ImageButton(getActivity());

        // API level 16 added setBackground. Older levels use the deprecated setBackgroundDrawable.
        // A null background removes the button's default frame, so only the bitmap shows.
        Integer version = Build.VERSION.SDK_INT;
        if (version < 16){
            backButton.setBackgroundDrawable(null);
        }else{
            backButton.setBackground(null);
        }

        backButton.setImageBitmap(buttonBackBitmap);

        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                goPrevPage();
            }
        });

        RelativeLayout.LayoutParams controlPrms1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        controlPrms1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The next button reuses this value as its right margin, so the two buttons sit the same
        // distance from their edges.
        int marginLeft = (int)(100*gakeLevelXscaleFactor);

        controlPrms1.setMargins(marginLeft, 0, 0, 0);
        backButton.setLayoutParams(controlPrms1);

        rootLayout.addView(backButton);

        //テキストを付加する
        pageText = new TextView(getActivity());

        if (version < 16){
            pageText.setBackgroundDrawable(null);
        }else{
            pageText.setBackground(null);
        }

        // No background and centered text over the full width put the range counter between the
        // two page buttons.
        pageText.setTextColor(Color.BLACK);
        // The size is cast to int before being applied as sp, so 15 × 1.5 = 22.5 becomes 22.
        pageText.setTextSize((int)(15*activity.getScaleFactor()));
        pageText.setGravity(Gravity.CENTER);

        // Placeholder only. updatePageControls at the end of this method replaces it with the real
        // range.
        String loadingStr = "text";
        pageText.setText(loadingStr);

        RelativeLayout.LayoutParams pageTextPrms = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        pageTextPrms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageTextPrms.setMargins(0,0,0,(int)(37*gakeLevelXscaleFactor));
        pageText.setLayoutParams(pageTextPrms);

        //テキスト追加
        rootLayout.addView(pageText);

        //進むボタンを設定する
        String buttonNextImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"menu/menu_controll_next_disabled.png";
        // The next button starts with its disabled image. updatePageControls swaps in the right
        // image and enabled state before the user sees it.
        File buttonNextImageFile = new File(buttonNextImagePath);
        Bitmap buttonNextBitmap = ResourceUtil.loadBitmap(buttonNextImageFile.getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f){
            buttonNextBitmap = BitmapScaler.scaleBitmap(buttonNextBitmap, buttonNextBitmap.getWidth() * activity.getScaleFactor(),
                                                                        buttonNextBitmap.getHeight() * activity.getScaleFactor());
        }

        nextButton = new ImageButton(getActivity());

        if (version < 16){
            nextButton.setBackgroundDrawable(null);
        }else{
            nextButton.setBackground(null);
        }

        nextButton.setImageBitmap(buttonNextBitmap);

        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                goNextPage();
            }
        });

        RelativeLayout.LayoutParams controlPrms2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        controlPrms2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controlPrms2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        int marginRight = marginLeft;

        controlPrms2.setMargins(0, 0, marginRight, 0);
        nextButton.setLayoutParams(controlPrms2);

        rootLayout.addView(nextButton);

        //「すべて既読」ボタンを追加する
        //未読データがない場合はボタンを押せないようにする。
        //ボタンの表示とボタン押下可不可設定

        String readAllImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"news/news_btn_read.png";
        // This button is enabled only while memberInfo2.unreadNewsIds is non-empty.
        // onReadAllConfirmed disables it again after clearing that set.
        File readAllImageFile = new File(readAllImagePath);
        Bitmap readAllBitmap = ResourceUtil.loadBitmap(readAllImageFile.getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f){
            readAllBitmap = BitmapScaler.scaleBitmap(readAllBitmap, readAllBitmap.getWidth() * activity.getScaleFactor(), readAllBitmap.getHeight() * activity.getScaleFactor());
        }

        readAllButton = new ImageButton(getActivity());

        if (version < 16){
            readAllButton.setBackgroundDrawable(null);
        }else{
            readAllButton.setBackground(null);
        }

        readAllButton.setImageBitmap(readAllBitmap);

        if(RootActivityImpl.memberInfo2.unreadNewsIds.size()<=0) {
            readAllButton.setEnabled(false);
        }else{
            readAllButton.setEnabled(true);
        }

        readAllButton.setOnClickListener(v
                -> showReadAllDialog(v)
        );

        RelativeLayout.LayoutParams readAllPrms = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // This shares the bottom-right corner with the next button, but it has no margin, whereas
        // the next button is inset by marginRight.
        readAllPrms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        readAllPrms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        readAllButton.setLayoutParams(readAllPrms);

        rootLayout.addView(readAllButton);

        // Must come after pageText, backButton and nextButton are created, because it dereferences
        // all three.
        updatePageControls();
    }

    /**
     * Asks for confirmation before marking everything read. setCancelable(false) is applied to the
     * dialog returned by show(), so a back press or a touch outside cannot dismiss it, and the
     * user must pick yes or no.
     */
    private void showReadAllDialog(View view){

        new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.dialog_title_read_all_news))
                .setMessage(getString(R.string.dialog_message_read_all_news))

                .setPositiveButton(
                        getString(R.string.dialog_button_yes),
                        (dialog, which) -> onReadAllConfirmed(dialog, which)
                )
                .setNegativeButton(
                        getString(R.string.dialog_button_no),
                        (dialog, which) -> onReadAllCancelled(dialog, which)
                )
                .show()
                .setCancelable(false);

    }

    /**
     * Clears the shared unread set first, so the redrawn rows are built after it is emptied and
     * their backgrounds reflect the new unread state. It then updates the left navigation button,
     * sends the "news" notice setting and disables the button that triggered it.
     */
    private void onReadAllConfirmed(DialogInterface dialog, int which) {
        RootActivityImpl.memberInfo2.unreadNewsIds.clear();
        refreshNewsList();
        activity.mainFragment.updateLeftButton(0);

        activity.sendNoticeSetting("news");

        readAllButton.setEnabled(false);
    }

    /**
     * The negative button does nothing; the dialog simply closes.
     */
    private static void onReadAllCancelled(DialogInterface dialog, int which) {
        // 何もしない
    }

    private void goNextPage(){

        //一ページもニュースが存在しない可能性を排除する
        int current = pageIndex * 8 + 1;
        // The total comes from the favorite list when tabs are enabled and the favorite tab (mode
        // 2) is active, and from the full news list otherwise.
        int total = RootActivityImpl.newsData.getNewsList().size();
        if(RootActivityImpl.memberInfo.isTabEnabled()==true && tabs.mode==2) {
            total = RootActivityImpl.newsData.getFavoriteList().size();
        }

        // The page advances only if at least one item lies beyond the current page. With 9 items
        // on page 0, current is 1, 1 + 8 = 9 is not above 9, so it moves to page 1. With 8 items,
        // 9 > 8 returns early without redrawing anything.
        if( (current + 8) > total ){
            return;
        }

        if(current < total){
            pageIndex = pageIndex + 1;
            AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);
        }

        refreshNewsList();
        updatePageControls();
    }

    /**
     * Writes the "start～end" range and total into pageText, then sets each page button's image and
     * enabled state. Tab clicks and page moves call this after refreshNewsList, and both methods
     * compute the same bounds.
     */
    private void updatePageControls(){
        int startIndex = (pageIndex * 8) + 1;
        int endIndex = (pageIndex * 8) + 8;

        int totalNews = RootActivityImpl.newsData.getNewsList().size();
        if(RootActivityImpl.memberInfo.isTabEnabled()==true && tabs.mode==2) {
            totalNews = RootActivityImpl.newsData.getFavoriteList().size();
        }

        // Clamps the end to the list size. With 10 items on page 1, start is 9 and end 16 becomes
        // 10.
        if(endIndex > totalNews){
            endIndex = totalNews;
        }

        String dispStr;

        // With an empty list the end is 0, so the start drops from 1 to 0 and the text reads 0～0.
        startIndex = startIndex>endIndex?endIndex:startIndex;

        String beforeTxt = resources.getString(R.string.table_unit_before);
        String afterTxt = resources.getString(R.string.table_unit_after);

        // For locales whose string does not contain "ja" or "th" and is not "zh_TW" or "yo",
        // spaces surround the total. The others join the unit words directly. The escapes are a
        // fullwidth tilde and fullwidth parentheses.
        if(!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("zh_TW") && !Locale.getDefault().toString().contains("th") && !Locale.getDefault().toString().equals("yo")){
            dispStr = String.valueOf(startIndex) + "\uff5e" + String.valueOf(endIndex) + "\uff08" + beforeTxt + " "+ String.valueOf(totalNews) + " " + afterTxt + "\uff09";
        }else{
            dispStr = String.valueOf(startIndex) + "\uff5e" + String.valueOf(endIndex) + "\uff08" + beforeTxt + String.valueOf(totalNews) + afterTxt + "\uff09";
        }


        pageText.setText(dispStr);

        String buttonBackImagePath;
        String buttonNextImagePath;
        // Page 0 shows the disabled back image and blocks clicks. Every other page gets the normal
        // image.
        if(pageIndex == 0){
            buttonBackImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"menu/menu_controll_back_disabled.png";
            backButton.setEnabled(false);
        }else{
            buttonBackImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"menu/menu_controll_back.png";
            backButton.setEnabled(true);
        }

        // Both button bitmaps are reloaded from storage and rescaled on every call, the same way
        // buildLayout loads them.
        File buttonBackImageFile = new File(buttonBackImagePath);
        Bitmap buttonBackBitmap = ResourceUtil.loadBitmap(buttonBackImageFile.getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f){
            buttonBackBitmap = BitmapScaler.scaleBitmap(buttonBackBitmap, buttonBackBitmap.getWidth() * activity.getScaleFactor(), buttonBackBitmap.getHeight() * activity.getScaleFactor());
        }
        backButton.setImageBitmap(buttonBackBitmap);

        // Next is disabled once the page reaches the last item, and also for an empty list, where
        // both values are 0.
        if(endIndex == totalNews){
            buttonNextImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"menu/menu_controll_next_disabled.png";
            nextButton.setEnabled(false);
        }else{
            buttonNextImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"menu/menu_controll_next.png";
            nextButton.setEnabled(true);
        }

        Bitmap buttonNextBitmap = ResourceUtil.loadBitmap(buttonNextImagePath);
        if(activity.getScaleFactor() != 1.0f){
            buttonNextBitmap = BitmapScaler.scaleBitmap(buttonNextBitmap, buttonNextBitmap.getWidth() * activity.getScaleFactor(), buttonNextBitmap.getHeight() * activity.getScaleFactor());
        }
        nextButton.setImageBitmap(buttonNextBitmap);

    }

    /**
     * Rebuilds the current page's rows from scratch. It removes the old rows, requests a garbage
     * collection, and binds one NewsItemRow per zero-based list index. bindItem reads tabs.mode,
     * so a tab switch must set the mode before calling this.
     */
    private void refreshNewsList(){
        newsTable.removeAllViews();
        System.gc();
        int startIndex = (pageIndex * 8) + 1;
        int endIndex = (pageIndex * 8) + 8;

        int totalNews = RootActivityImpl.newsData.getNewsList().size();
        if(RootActivityImpl.memberInfo.isTabEnabled()==true && tabs.mode==2) {
            totalNews = RootActivityImpl.newsData.getFavoriteList().size();
        }
        if(endIndex > totalNews){
            endIndex = totalNews;
        }
        startIndex = startIndex>endIndex?endIndex:startIndex;

        // Converts the clamped 1-based bounds into a row count. Page 1 of 10 items gives start 9
        // and end 10, so 1 + 1 = 2 rows. An exactly-one-item page such as start 9, end 9 takes the
        // equal branch and gets 1 row. An empty list, where start is 0, keeps 0 rows.
        int rows = endIndex-startIndex;

        if(endIndex==startIndex && startIndex!=0){
            rows = 1;
        }else{
            rows = (startIndex==0)?rows:rows+1;
        }

        // Turns the count back into an exclusive zero-based end. In the 10-item example, 2 + 8 =
        // 10, so the loop binds indexes 8 and 9.
        endIndex = rows + (pageIndex * 8);

        NewsItemRow itemRow;
        for(int i = (startIndex - 1);i < endIndex; i++){
            int ii = i;
            // For an empty list on page 0, the loop starts at index -1. This skip keeps that index
            // from reaching the list lookup.
            if(ii<0)continue;
            itemRow = new NewsItemRow(getActivity());
            newsTable.addView(itemRow.bindItem(ii), createRowParams(-1,-1));
        }

        // Requests a redraw after the new rows have been added.
        newsTable.invalidate();

    }//end of private void refreshNewsList()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * fragmentTag is the source tag passed to callback.navigate by the rows and by onImageLoaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        fragmentTag = "NewsFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

    }

    /**
     * Reuses the root from an earlier call. It is detached from its old parent first, because a
     * view cannot be added under a second parent. No new worker thread is started, so the existing
     * table and buttons are kept.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        if(rootLayout != null){
            ViewGroup parentViewGroup = (ViewGroup) rootLayout.getParent();
            if(parentViewGroup != null){
                parentViewGroup.removeView(rootLayout);
            }
            return rootLayout;
        }

        rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);

        rootLayout.setBackgroundColor(Color.WHITE);

        // A fresh start, without saved state, resets the stored page to 0. onResume runs after
        // this and reads the stored page back into pageIndex.
        if(savedInstanceState == null){

            AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, 0);

        }

        // The fragment itself is the Runnable. Its run() waits, then builds the views on the main
        // thread, so this method returns only the bare root.
        Thread theNewsThread = new Thread(this);
        theNewsThread.start();

        return rootLayout;

    }//end of onCreateView

    /**
     * Setting rootLayout to null here also makes a still-pending post from run() skip buildLayout
     * and only hide the progress indicator.
     */
    @Override
    public void onDestroy(){
        if(rootLayout != null){
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        if(newsIds != null){
            newsIds.clear();
            newsIds = null;
        }

        if(infoIds != null){
            infoIds.clear();
            infoIds = null;
        }

        if(saleIds != null){
            saleIds.clear();
            saleIds = null;
        }

        if(otherIds != null){
            otherIds.clear();
            otherIds = null;
        }

        super.onDestroy();
    }

    /**
     * Raises the flag that makes rows ignore thumbnails arriving while the fragment is paused.
     */
    @Override
    public void onPause(){
        super.onPause();
        paused = true;
    }

    /**
     * Restores navigation buttons, the saved page and the screen-view event each time the fragment
     * becomes visible. It returns early if onCreate never set activity.
     */
    @Override
    public void onResume(){

        super.onResume();
        paused = false;

        if(activity==null)return;

        activity.resetBusyFlag();

        activity.sendMemberCheck();

        NavigationFragment thePeaFrag = activity.mainFragment;
        if(thePeaFrag != null){
            // leftNavigation and rightNavigation are inherited fields. A value of 0 or more
            // selects a configured navigation icon for slot 0 or slot 1. A negative value falls
            // back to left button 0 and right button 2.
            if(leftNavigation >= 0){
                thePeaFrag.updateNavIcon(leftNavigation,0);
                activity.mainFragment.setNavClickListener(leftNavigation,0);
            }else{
                thePeaFrag.updateLeftButton(0);
                activity.mainFragment.setLeftClickListener(0);
            }
            if(rightNavigation >= 0){
                activity.mainFragment.updateNavIcon(rightNavigation,1);
                activity.mainFragment.setNavClickListener(rightNavigation,1);
            }else{
                activity.mainFragment.updateRightButton(2);
                activity.mainFragment.setRightClickListener(2);
            }
        }

        if(activity.mainFragment2 != null) {
            activity.setFragmentVisible(false);
        }

        // The page is reloaded from preferences, so a page saved by the page buttons survives a
        // pause.
        pageIndex = AppPreferences.getInstance(activity.getApplicationContext()).getPageId(activity.appId);

        // Rows are refreshed only when a table with rows already exists. On the first resume the
        // table has not been built yet, and run() draws it later.
        if(newsTable != null && newsTable.getChildCount() != 0){
            refreshNewsList();
        }

        AnalyticsTracker.trackScreen(activity.getFirebaseAnalytics(), getString(R.string.ga_news), getClass().getName());
    }//end of onResume

    @Override
    public void onStart(){
        super.onStart();

        // Clears the pause flag here as well as in onResume.
        paused = false;

    }//end of onStart

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Runs on the thread started in onCreateView. It waits 400 ms, then posts all view work to the
     * main looper, because views may only be changed on the main thread.
     */
    @Override
    public void run(){

        try {
            Thread.sleep(400);
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable(){
                @Override
                public void run(){
                    // The fragment may have been destroyed during the wait. In that case only the
                    // progress indicator is hidden.
                    if(rootLayout == null){
                        activity.showProgress(false);
                        return;
                    }
                    // buildLayout must come first, because refreshNewsList adds rows to the
                    // newsTable it creates.
                    buildLayout();
                    refreshNewsList();
                    activity.showProgress(false);

                    if(activity != null && activity.mainFragment != null) {
                        activity.runInBackground(true);
                    }

                    // The single-element list is passed unchanged to the inherited
                    // showDialogAsync.
                    List numbers = Arrays.asList(new String[]{"4"});
                    showDialogAsync(getActivity(),numbers);
                }
            });
        }catch(Exception e){}

    }


    /**
     * Horizontal bar with two image buttons. mode is 1 for the full news list and 2 for the
     * favorite list. The active tab is the disabled one, so it cannot be clicked again, and its
     * selector shows the selected image.
     */
    private class NewsTabs extends LinearLayout{

        float tabHeight = 0;
        ImageButton newTabButton, favoriteTabButton;
        int mode = 1;

        public NewsTabs(Context context){
            super(context);
        }

        public LinearLayout build(){

            //Tab - NEW
            String newmodeImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"news/message_tab_new_selected.png";
            File newmodeImageFile = new File(newmodeImagePath);
            Bitmap buttonmodeBitmap = ResourceUtil.loadBitmap(newmodeImageFile.getAbsolutePath());
            if(activity.getScaleFactor() != 1.0f){
                buttonmodeBitmap = BitmapScaler.scaleBitmap(buttonmodeBitmap, buttonmodeBitmap.getWidth() * activity.getScaleFactor(), buttonmodeBitmap.getHeight() * activity.getScaleFactor());
            }

            // The bar height used as the table's top margin is the scaled tab height minus 6% of
            // half of getTouchX(). For example, 120 - (1080 / 2) × 0.06 = 87.6 px.
            tabHeight = (float)((buttonmodeBitmap.getHeight() - (activity.getTouchX()/2.0f)*0.06));

            newTabButton = new ImageButton(getActivity());

            //押下状態によるイメージ切り替え用セレクタ作成開始
            File buttonModeSelectedImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"news/message_tab_new_selected.png");
            File buttonModeNativeImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"news/message_tab_new.png");

            Bitmap buttonModeSelectedImageBMP = ResourceUtil.loadBitmap(buttonModeSelectedImageFile.getAbsolutePath());
            BitmapDrawable bmpDrawableModeSelected = new BitmapDrawable(resources,buttonModeSelectedImageBMP);
            Bitmap buttonModeNativeImageBMP = ResourceUtil.loadBitmap(buttonModeNativeImageFile.getAbsolutePath());
            BitmapDrawable bmpDrawableModeNative = new BitmapDrawable(resources, buttonModeNativeImageBMP);

            // States are matched in order. An enabled button shows the normal image and a disabled
            // one shows the selected image, so setEnabled alone switches the look.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, bmpDrawableModeNative);
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, bmpDrawableModeSelected);

            Integer version = Build.VERSION.SDK_INT;
            if(version < 16){
                newTabButton.setBackgroundDrawable(stateListDrawable);
            }else{
                newTabButton.setBackground(stateListDrawable);
            }
            //押下状態によるイメージ切り替え用セレクタ作成終了

            LinearLayout.LayoutParams modeButtonParams1 = new LinearLayout.LayoutParams(buttonmodeBitmap.getWidth(),buttonmodeBitmap.getHeight());
            // The button is sized from the scaled bitmap, and the unscaled state images are
            // stretched as its background to fill it.
            newTabButton.setLayoutParams(modeButtonParams1);
            // The new tab starts disabled, which matches the initial mode of 1.
            newTabButton.setEnabled(false);

            newTabButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // The enabled flags swap and mode is set before the redraw, because
                    // refreshNewsList and updatePageControls both read mode. The page is reset
                    // only in the field; the stored page id is left as is, and onResume reads the
                    // stored one back.
                    favoriteTabButton.setEnabled(true);
                    newTabButton.setEnabled(false);
                    mode = 1;

                    NewsFragment2 frag = outerFragment();
                    frag.pageIndex=0;
                    frag.refreshNewsList();
                    frag.updatePageControls();

                }
            });

            addView(newTabButton);

            //Tab - Favorite
            String favoritemodeImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"news/message_tab_favo.png";
            File favoritemodeImageFile = new File(favoritemodeImagePath);
            Bitmap buttonfavoritemodeBitmap = ResourceUtil.loadBitmap(favoritemodeImageFile.getAbsolutePath());
            if(activity.getScaleFactor() != 1.0f){
                buttonfavoritemodeBitmap = BitmapScaler.scaleBitmap(buttonfavoritemodeBitmap, buttonfavoritemodeBitmap.getWidth() * activity.getScaleFactor(), buttonfavoritemodeBitmap.getHeight() * activity.getScaleFactor());
            }

            favoriteTabButton = new ImageButton(getActivity());

            //押下状態によるイメージ切り替え用セレクタ作成開始
            File favoriteButtonModeSelectedImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"news/message_tab_favo_selectes.png");
            File favoriteButtonModeNativeImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"news/message_tab_favo.png");

            Bitmap favoriteButtonModeSelectedImageBMP = ResourceUtil.loadBitmap(favoriteButtonModeSelectedImageFile.getAbsolutePath());
            BitmapDrawable favoritebmpDrawableModeSelected = new BitmapDrawable(resources,favoriteButtonModeSelectedImageBMP);
            Bitmap favoriteButtonModeNativeImageBMP = ResourceUtil.loadBitmap(favoriteButtonModeNativeImageFile.getAbsolutePath());
            BitmapDrawable favoritebmpDrawableModeNative = new BitmapDrawable(resources, favoriteButtonModeNativeImageBMP);

            StateListDrawable favoritestateListDrawable = new StateListDrawable();
            favoritestateListDrawable.addState(new int[]{android.R.attr.state_enabled}, favoritebmpDrawableModeNative);
            favoritestateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, favoritebmpDrawableModeSelected);

            if(version < 16){
                favoriteTabButton.setBackgroundDrawable(favoritestateListDrawable);
            }else{
                favoriteTabButton.setBackground(favoritestateListDrawable);
            }
            //押下状態によるイメージ切り替え用セレクタ作成終了

            LinearLayout.LayoutParams modeButtonParams2 = new LinearLayout.LayoutParams(buttonfavoritemodeBitmap.getWidth(),buttonfavoritemodeBitmap.getHeight());
            // Unlike the new tab, the favorite tab starts enabled, so it is clickable while mode
            // is 1.
            favoriteTabButton.setLayoutParams(modeButtonParams2);

            favoriteTabButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // Mirrors the new tab's handler. It selects the favorite list, then returns to
                    // page 0 and redraws.
                    favoriteTabButton.setEnabled(false);
                    newTabButton.setEnabled(true);
                    mode = 2;

                    NewsFragment2 frag = outerFragment();
                    frag.pageIndex=0;
                    frag.refreshNewsList();
                    frag.updatePageControls();

                }
            });

            addView(favoriteTabButton);

            RelativeLayout.LayoutParams tabPrms = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            tabPrms.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // The bar aligns to the top of rootLayout, the area kept clear by the table's top
            // margin.
            NewsTabs.this.setLayoutParams(tabPrms);

            return this;
        }

        /**
         * Gives the anonymous click listeners the enclosing fragment, since inside them "this"
         * refers to the listener.
         */
        final NewsFragment2 outerFragment(){
            return NewsFragment2.this;
        }

    }

    /**
     * One table row holding a thumbnail and a text column for a single list item. It owns an
     * ImageAccessor whose callback is the row itself. Its run() scales a loaded bitmap off the
     * main thread.
     */
    private class NewsItemRow extends TableRow implements ImageAccessor.ImageCallback, Runnable {

        ImageAccessor imageLoader = null;
        ImageView thumbView;
        Bitmap pendingBitmap;

        public NewsItemRow(Context context){
            super(context);
            imageLoader = new ImageAccessor(getActivity());
            imageLoader.useCache = true;
            imageLoader.setCallback(this);
        }

        /**
         * iii is a zero-based index into the favorite list when tabs are enabled and mode is 2,
         * and into the full news list otherwise. A null item returns the row with no children.
         */
        private TableRow bindItem(final int iii){

            final NewsRepository.NewsItem item;
            if(RootActivityImpl.memberInfo.isTabEnabled()==true && tabs.mode==2) {
                item = (NewsRepository.NewsItem) RootActivityImpl.newsData.getFavoriteList().get(iii);
            }else{
                item = (NewsRepository.NewsItem) RootActivityImpl.newsData.getNewsList().get(iii);
            }

            if(item == null){
                return this;
            }

            // Padding and thumbnail side are fractions of getTouchX(). At 1080, padding is 21 px
            // and the square thumbnail side is 303 px.
            int padding = (int)((double)activity.getTouchX()*0.02);

            thumbView = new ImageView(getActivity());
            thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int thumW = (int)((double)activity.getTouchX()*0.281);

            //画像URLから画像をダウンロードする
            //テーブルのセルに画像をセットする
            if(item.getNewsImageId()>0){
                // Only the first positive id among news, info, sale and other is used. An id this
                // fragment has requested before keeps its image name, but its second name becomes
                // the id plus the list index, for example id 500 at index 3 gives "503". Every
                // request is recorded, so the lists keep growing across refreshes.
                if(newsIds == null){
                    newsIds = new ArrayList();
                }

                boolean imageCacheFound = newsIds.contains(item.getNewsImageId());
                String imageName = String.valueOf(item.getNewsImageId());
                String imageNameBoth = imageName;
                if(imageCacheFound){
                    //キャッシュを保存する際に、イメージビューのキャッシュクリアをしないためのidのMAP用
                    imageNameBoth = String.valueOf(item.getNewsImageId()+iii);
                }

                imageLoader.requestImage(getActivity(), imageName, imageNameBoth);

                newsIds.add(Integer.valueOf(item.getNewsImageId()));
            }else if(item.getInfoImageId()>0){
                if(infoIds == null){
                    infoIds = new ArrayList();
                }

                boolean imageCacheFound = infoIds.contains(item.getInfoImageId());
                String imageName = String.valueOf(item.getInfoImageId());
                String imageNameBoth = imageName;
                if(imageCacheFound){
                    //キャッシュを保存する際に、イメージビューのキャッシュクリアをしないためのidのMAP用
                    imageNameBoth = String.valueOf(item.getInfoImageId()+iii);
                }

                imageLoader.requestImage(getActivity(), imageName, imageNameBoth);

                infoIds.add(Integer.valueOf(item.getInfoImageId()));
            }else if(item.getSaleImageId()>0){
                if(saleIds == null){
                    saleIds = new ArrayList();
                }

                boolean imageCacheFound = saleIds.contains(item.getSaleImageId());
                String imageName = String.valueOf(item.getSaleImageId());
                String imageNameBoth = imageName;
                if(imageCacheFound){
                    //キャッシュを保存する際に、イメージビューのキャッシュクリアをしないためのidのMAP用
                    imageNameBoth = String.valueOf(item.getSaleImageId()+iii);
                }

                imageLoader.requestImage(getActivity(), imageName, imageNameBoth);

                saleIds.add(Integer.valueOf(item.getSaleImageId()));
            }else if(item.getOtherImageId()>0){
                if(otherIds == null){
                    otherIds = new ArrayList();
                }

                boolean imageCacheFound = otherIds.contains(item.getOtherImageId());
                String imageName = String.valueOf(item.getOtherImageId());
                String imageNameBoth = imageName;
                if(imageCacheFound){
                    //キャッシュを保存する際に、イメージビューのキャッシュクリアをしないためのidのMAP用
                    imageNameBoth = String.valueOf(item.getOtherImageId()+iii);
                }

                imageLoader.requestImage(getActivity(), imageName, imageNameBoth);

                otherIds.add(Integer.valueOf(item.getOtherImageId()));
            }else{
                // With no positive image id, the row shows a local placeholder, scaled straight to
                // the thumbnail square whenever the scale factor is not 1.
                String imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"news/news_list_no_img.png";
                Bitmap loadingBitmap = null;
                File loadingImageFile = new File(imagePath);
                loadingBitmap = ResourceUtil.loadBitmap(loadingImageFile.getAbsolutePath());
                if(activity.getScaleFactor() != 1.0f){
                    loadingBitmap = BitmapScaler.scaleBitmap(loadingBitmap, thumW, thumW);
                }
                thumbView.setImageBitmap(null);
                thumbView.setImageBitmap(loadingBitmap);
            }

            // The text column is built before any view is added, so the thumbnail goes in first
            // and the column second.
            LinearLayout newsInfoColumn = createInfoColumn(iii);

            TableRow.LayoutParams thumbLPrm = new TableRow.LayoutParams(
                    thumW,
                    thumW);
            thumbLPrm.setMargins(padding,padding,padding/2,padding);
            addView(thumbView,thumbLPrm);

            // The column takes 67% of getTouchX(). With the 28.1% thumbnail and the padding, the
            // row stays within the table width set in buildLayout.
            TableRow.LayoutParams infoColumnLPrm = new TableRow.LayoutParams(
                    (int)((double)activity.getTouchX()*0.67),
                    LayoutParams.MATCH_PARENT);
            infoColumnLPrm.setMargins(padding/2,padding/2,padding,padding/2);
            addView(newsInfoColumn,infoColumnLPrm);

            //ニュースが未読かどうかの判定をおこない、色を変える
            if(!RootActivityImpl.memberInfo2.isUnread(item.getId())){
                // Read items alternate white and gray by list index, so index 0 is white and index
                // 1 is gray. Unread items always get the pink background.
                if(iii % 2 == 0){
                    String imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"news/news_list_bg_white.png";
                    Bitmap bgBitmap = ResourceUtil.loadBitmap(new File(imagePath).getAbsolutePath());
                    BitmapDrawable bmpDrawable = new BitmapDrawable(resources,bgBitmap);
                    Integer version = Build.VERSION.SDK_INT;
                    if(version < 16){
                        this.setBackgroundDrawable(bmpDrawable);
                    }else{
                        this.setBackground(bmpDrawable);
                    }
                }else{
                    String imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"news/news_list_bg_gray.png";
                    Bitmap bgBitmap = ResourceUtil.loadBitmap(new File(imagePath).getAbsolutePath());
                    BitmapDrawable bmpDrawable = new BitmapDrawable(resources,bgBitmap);
                    Integer version = Build.VERSION.SDK_INT;
                    if(version < 16){
                        this.setBackgroundDrawable(bmpDrawable);
                    }else{
                        this.setBackground(bmpDrawable);
                    }
                }
            }else{
                String imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"news/news_list_bg_pink.png";
                Bitmap bgBitmap = ResourceUtil.loadBitmap(new File(imagePath).getAbsolutePath());
                BitmapDrawable bmpDrawable = new BitmapDrawable(resources,bgBitmap);
                Integer version = Build.VERSION.SDK_INT;
                if(version < 16){
                    this.setBackgroundDrawable(bmpDrawable);
                }else{
                    this.setBackground(bmpDrawable);
                }
            }

            // The date text is captured here and sent in the detail bundle. The tab mode is added
            // as NEWS_CATEGORY only when tabs exist.
            String date = item.getYear() + "/" + item.getMonth() + "/" + item.getDay();

            final int newsId = item.getId();

            this.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){

                    BaseBundle bundle = new Bundle();
                    bundle.putString("NEWS_DATE", date);
                    bundle.putInt("NEWS_ID", newsId);

                    if(RootActivityImpl.memberInfo.isTabEnabled()==true) {
                        bundle.putInt("NEWS_CATEGORY", tabs.mode);
                    }

                    callback.navigate(fragmentTag, "move_news_detail", bundle);

                }
            });

            return this;

        }//end of bindItem

        /**
         * Builds the vertical text stack for one item: a bold title of up to three lines, a
         * two-line gray body, and a bottom area with the updated date and an arrow. It re-fetches
         * the item with the same list choice as bindItem.
         */
        private LinearLayout createInfoColumn(int itemIndex){

            // 10 dp in pixels; half of it is the arrow's bottom margin. At density 3 that is 30
            // px, so the margin is 15 px.
            int cnPx = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10,
                    getActivity().getResources().getDisplayMetrics());

            final NewsRepository.NewsItem item;
            if(RootActivityImpl.memberInfo.isTabEnabled()==true && tabs.mode==2) {
                item = (NewsRepository.NewsItem) RootActivityImpl.newsData.getFavoriteList().get(itemIndex);
            }else{
                item = (NewsRepository.NewsItem) RootActivityImpl.newsData.getNewsList().get(itemIndex);
            }

            if(item == null){
                return this;
            }

            final float shakeLevel = activity.getShakeLevel();
            final float scaleFactor = activity.getScaleFactor();

            LinearLayout infoWidget = new LinearLayout(getActivity());
            infoWidget.setOrientation(LinearLayout.VERTICAL);

            final TextView newsTitle = new TextView(getActivity());
            newsTitle.setTextSize((int)(12*activity.getScaleFactor()));
            newsTitle.setTypeface(null, Typeface.BOLD);
            newsTitle.setEllipsize(TextUtils.TruncateAt.END);
            newsTitle.setTextColor(Color.BLACK);

            // The listener removes itself first, so the ellipsizing runs once, after the first
            // layout, when the title has a measured width.
            ViewTreeObserver observer1 = newsTitle.getViewTreeObserver();
            observer1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout(){
                    newsTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int maxLines = 3;
                    TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
                    BitmapScaler.ellipsizeText(newsTitle, maxLines, truncateAt);
                }
            });

            newsTitle.setText(item.getTitle());

            LinearLayout.LayoutParams floorLPrm1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The same top margin, 10 × shakeLevel × scaleFactor px, is reused for the body.
            floorLPrm1.topMargin = (int)(shakeLevel*scaleFactor*10);
            newsTitle.setLayoutParams(floorLPrm1);

            infoWidget.addView(newsTitle);
            newsTitle.invalidate();

            final TextView newsContents = new TextView(getActivity());
            newsContents.setTextSize((int)(10*activity.getScaleFactor()));
            newsContents.setSingleLine(false);
            newsContents.setMaxLines(2);
            newsContents.setEllipsize(TextUtils.TruncateAt.END);
            newsContents.setTextColor(Color.rgb(170, 170, 170));

            newsContents.setText(item.getBody());

            // Same one-time pattern as the title, limiting the body to the two lines it was given
            // with setMaxLines.
            final ViewTreeObserver observer2 = newsContents.getViewTreeObserver();
            observer2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout(){
                    newsContents.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int maxLines = 2;
                    TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
                    BitmapScaler.ellipsizeText(newsContents, maxLines, truncateAt);
                }
            });

            LinearLayout.LayoutParams floorLPrm2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            floorLPrm2.topMargin = floorLPrm1.topMargin;
            newsContents.setLayoutParams(floorLPrm2);

            infoWidget.addView(newsContents);
            newsContents.invalidate();

            FrameLayout dateArea = new FrameLayout(getActivity());
            LinearLayout.LayoutParams lPramUpdated = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            // The date area gets an explicit width of 67% of getTouchX(), matching the column
            // width from bindItem.
            dateArea.setLayoutParams(new LinearLayout.LayoutParams((int)(activity.getTouchX()*0.67),LinearLayout.LayoutParams.MATCH_PARENT));

            TextView updatedDateView = new TextView(getActivity());
            updatedDateView.setTextColor(Color.BLACK);
            updatedDateView.setGravity(Gravity.BOTTOM|Gravity.END);
            updatedDateView.setText(item.getUpdatedDate());
            updatedDateView.setTextSize((int)(10*activity.getScaleFactor()));
            FrameLayout.LayoutParams lPram = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lPram.gravity = Gravity.BOTTOM|Gravity.RIGHT;
            lPram.bottomMargin =(int)(activity.getTouchX()*0.011);
            // The date's right margin exceeds the arrow's 1% margin by 20 × shakeLevel ×
            // scaleFactor px, which shifts the date text further left than the arrow in the shared
            // frame.
            lPram.rightMargin = (int)(shakeLevel*scaleFactor*20+activity.getTouchX()*0.01);

            updatedDateView.setLayoutParams(lPram);
            dateArea.addView(updatedDateView);

            infoWidget.addView(dateArea);

            String imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"news/news_list_arrow.png";
            Bitmap arrowBitmap = ResourceUtil.loadBitmap(new File(imagePath).getAbsolutePath());
            if(activity.getScaleFactor() != 1.0f){
                arrowBitmap = BitmapScaler.scaleBitmap(arrowBitmap, arrowBitmap.getWidth() * activity.getScaleFactor(), arrowBitmap.getHeight() * activity.getScaleFactor());
            }

            ImageView arrowImageView = new ImageView(getActivity());
            arrowImageView.setImageBitmap(arrowBitmap);

            // The arrow is sized to its scaled bitmap and pinned to the frame's bottom-right
            // corner.
            FrameLayout.LayoutParams arrowFramePram = new FrameLayout.LayoutParams(arrowBitmap.getWidth(),arrowBitmap.getHeight());
            arrowFramePram.gravity =  Gravity.BOTTOM|Gravity.RIGHT;
            arrowFramePram.bottomMargin =  cnPx/2;
            arrowFramePram.rightMargin = (int)(activity.getTouchX()*0.01);

            arrowImageView.setLayoutParams(arrowFramePram);

            dateArea.addView(arrowImageView);

            return infoWidget;

        }//end of createInfoColumn

        /**
         * A "maintenance" name is checked before the null bitmap check, so it navigates to the
         * maintenance screen even without an image. Null bitmaps, and bitmaps arriving while
         * paused, are dropped. Otherwise the bitmap is stored and scaled on a new thread running
         * this row's run().
         */
        @Override
        public void onImageLoaded(Bitmap img, String imageName){


            if (imageName.equals("maintenance")) {
                callback.navigate(fragmentTag, "maintenance", null);
                return;
            }

            if(img == null){
                return;
            }

            if(paused)return;

            pendingBitmap = img;

            Thread thread = new Thread(this);
            thread.start();

        }//end of onImageLoaded

        /**
         * Called when the row is garbage collected. Cleanup sits in the finally block, so it runs
         * even if super.finalize throws. It detaches the loader callback, empties the thumbnail
         * view and recycles the stored bitmap.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            }
            finally {
                imageLoader.setCallback(null);
                if(thumbView != null){
                    int version = Build.VERSION.SDK_INT;
                    if (version < 16 /*Build.VERSION_CODES.JELLY_BEAN*/){
                        thumbView.setBackgroundDrawable(null);
                    }else{
                        thumbView.setBackground(null);
                    }
                    thumbView.setImageBitmap(null);
                    thumbView = null;
                }
                if(pendingBitmap != null){
                    pendingBitmap.recycle();
                    pendingBitmap = null;
                }
            }
        }

        /**
         * Fits the bitmap's longer side to the thumbnail side, then enlarges it by a factor based
         * on getTouchX(): 3.0 up to 540, 2.0 up to 800, otherwise 1.5. At 1080, a 600 × 400 bitmap
         * gets scale min(0.505, 0.7575) = 0.505 and becomes 454.5 × 303. CENTER_INSIDE then
         * shrinks it to fit the square.
         */
        @Override
        public void run(){

            try {

                int width = (int)(activity.getTouchX()*0.281);
                float widthPct = (float)width/(float)pendingBitmap.getWidth();
                float heightPct = (float)width/(float)pendingBitmap.getHeight();


                float addScale = 1.5f;
                float tp = activity.getTouchX();
                if(tp <= 540){
                    addScale = 3.0f;
                }else if(tp <= 800 && tp > 540){
                    addScale = 2.0f;
                }


                float scale = Math.min(widthPct, heightPct);

                // A zero scale, from a thumbnail side that truncates to 0, leaves the bitmap
                // unscaled.
                if(scale != 0){
                    pendingBitmap = BitmapScaler.scaleBitmap(pendingBitmap,
                                                                pendingBitmap.getWidth()  *scale* addScale,
                                                                pendingBitmap.getHeight() *scale* addScale);
                }

                // The view is changed only from the main looper. The null check skips rows already
                // cleared by finalize.
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        if (thumbView != null){
                            //新しい画像をセットする
                            thumbView.setImageBitmap(null);
                            thumbView.setImageBitmap(pendingBitmap);

                        }

                    }
                });
            }catch(Exception e){}

        }//end of run

    }//end of NewsItemRow

}//end of class
