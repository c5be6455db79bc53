/*
 * Shows a scrollable list of shop categories, each row giving a category name with the number of
 * shops in it, and it can add a "favorite shop" header row above the list. onCreate reads the
 * arguments, sets flags shared on the hosting activity and shows progress. onCreateView inflates
 * the view once and starts a worker thread; after 400 ms that thread posts buildLayout to the main
 * thread and then hides progress. Tapping the header or a row calls callback.navigate with a
 * Bundle holding CATEGORY_ID and CATEGORY_SHOP, using "move_shop_member" or "move_shop" depending
 * on the activity's memberChoseShop flag. onResume sets the navigation buttons and the footer for
 * the current mode.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import app.model.ShopCategory;
import app.model.ShopCategoryParser;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * Implements Runnable so that the fragment itself can be the body of the worker thread that
 * onCreateView starts; run only sleeps and then posts the real UI work to the main looper.
 */
public class CategoryFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Sent as CATEGORY_ID by the favorite header, so that the receiver can tell it apart from a
     * real category row.
     */
    private final int unsetCategoryId = -1;
    private final int unsetShopId = -1;
    /**
     * Read from the "memberToShop" argument, and false when it is absent; it chooses the table's
     * bottom margin, the CategoryToShop extra, the activity's isLoaded flag and the button and
     * footer setup in onResume.
     */
    public boolean memberToShop;
    ArrayList pendingItems;
    /**
     * Filled in buildLayout before any row is built; CategoryRow.buildRow looks up its category by
     * row position in this list.
     */
    ArrayList categories;
    /**
     * The view is cached so that later onCreateView calls reuse it; onDestroy sets it to null, and
     * the posted task checks it before building.
     */
    View rootView;
    boolean paused = false;
    int loadCount = 0;
    Resources resources;
    ImageView starImage, titleImage;
    RootActivityImpl rootActivity;
    int moveCount = 0;
    TableLayout table;
    /**
     * Comes from the "MoveType" argument, with "" as the default; when it is not empty it replaces
     * "SEARCH," as the footer type in onResume.
     */
    private String moveType = "";

    public CategoryFragment() {
    }

    /**
     * Ignores its width and height arguments and returns params that fill the parent both ways, so
     * each category row spans the full table width.
     */
    private TableLayout.LayoutParams createCellParams(int width, int height) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT);


    }

    /**
     * Runs on the main thread from the task posted in run. It places the title image, adds the
     * favorite header and its divider only when the member has not chosen a shop and favorites are
     * enabled, then adds the table under them with one row per category.
     */
    private void buildLayout() {
        final ScrollView frame1 = (ScrollView) rootView.findViewById(R.id.scrollView1);
        final FrameLayout frame2 = (FrameLayout) frame1.findViewById(R.id.frame);
        final FrameLayout headerFrame;
        // Sizing multiplier for the fixed pixel offsets below; for example, a shake level of 1.0
        // and a scale factor of 1.5 give dimen 1.5, so an offset of 18 becomes 27 px.
        float dimen = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();
        ViewGroup.LayoutParams params;
        TextView textView;

        titleImage = (ImageView) rootView.findViewById(R.id.img_title);
        AppPreferences appPreferences = AppPreferences.getInstance(rootActivity.getApplicationContext());
        File file = new File(appPreferences.getUrlCommon()+"multi/multi_search_title.png");
        Bitmap titleBitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
        // Scales only when the factor is not 1; a 200x50 bitmap with factor 1.5 becomes 300x75,
        // and the params below take the scaled size so that the ImageView matches the bitmap.
        if (rootActivity.getScaleFactor() != 1.0f) {

            titleBitmap = BitmapScaler.scaleBitmap(titleBitmap,
                    (titleBitmap.getWidth() * rootActivity.getScaleFactor()),
                    (titleBitmap.getHeight() * rootActivity.getScaleFactor()));
        }
        params = new LinearLayout.LayoutParams(titleBitmap.getWidth(), titleBitmap.getHeight());
        ((LinearLayout.LayoutParams) params).gravity = Gravity.TOP;
        titleImage.setLayoutParams(params);
        titleImage.setImageBitmap(titleBitmap);
        // Top margin for the header divider; it stays 0 unless the header is built.
        int starTop = 0;

        // Header height, which also pushes the table down; it stays 0 when there is no header, so
        // the table starts only 3*dimen from the top.
        int height = 0;
        // The header appears only when the member has not chosen a shop and the cached
        // first-launch data enables favorites.
        if (!rootActivity.memberChoseShop) {
            if (rootActivity.firstLaunchCache.isFavoriteEnabled()) {
                // The header is as tall as the scaled title bitmap.
                height = titleBitmap.getHeight();
                headerFrame = new FrameLayout(getActivity());
                params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                //アイコンのトップ位置からのマージン
                ((FrameLayout.LayoutParams) params).topMargin = 0;
                headerFrame.setLayoutParams(params);
                headerFrame.setBackgroundColor(Color.WHITE);
                // The divider is placed directly under the header, at a margin equal to its
                // height.
                starTop = height;
                file = new File(appPreferences.getUrlCommonCommon() +"multi/multi_search_star.png");
                Bitmap starBitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
                if (rootActivity.getScaleFactor() != 1.0f) {
                    starBitmap = BitmapScaler.scaleBitmap(starBitmap,
                            (starBitmap.getWidth() * rootActivity.getScaleFactor()),
                            (starBitmap.getHeight() * rootActivity.getScaleFactor()));
                }

                starImage = new ImageView(getActivity());

                params = new FrameLayout.LayoutParams(starBitmap.getWidth(), starBitmap.getHeight());
                ((FrameLayout.LayoutParams) params).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                ((FrameLayout.LayoutParams) params).leftMargin = (int) (18 * dimen);
                starImage.setLayoutParams(params);
                starImage.setImageBitmap(starBitmap);
                headerFrame.addView(starImage);

                textView = new TextView(getActivity());
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                ((FrameLayout.LayoutParams) params).gravity =
                        Gravity.LEFT | Gravity.CENTER_VERTICAL;
                ((FrameLayout.LayoutParams) params).leftMargin =
                        (int) ((18 * dimen) + starBitmap.getWidth());
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER_VERTICAL);

                // Declared final so that the click listener can capture it; the same text goes out
                // as CATEGORY_SHOP.
                final String favoriteShop = resources.getString(R.string.favorite_shop);

                textView.setText(favoriteShop);
                textView.setTextColor(Color.rgb(0x40, 0x40, 0x40));
                textView.setTextSize(18.0f * rootActivity.getScaleFactor());

                headerFrame.addView(textView);

                ImageView rightArrowImageView = new ImageView(getActivity());
                file = new File(appPreferences.getUrlCommonCommon() +"/multi/multi_search_arrow.png");
                Bitmap rightArrowBitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
                if (rootActivity.getScaleFactor() != 1.0f) {

                    rightArrowBitmap = BitmapScaler.scaleBitmap(rightArrowBitmap,
                            (rightArrowBitmap.getWidth() * rootActivity.getScaleFactor()),
                            (rightArrowBitmap.getHeight() * rootActivity.getScaleFactor()));
                }
                params = new FrameLayout.LayoutParams(rightArrowBitmap.getWidth(),
                        rightArrowBitmap.getHeight());
                ((FrameLayout.LayoutParams) params).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                ((FrameLayout.LayoutParams) params).rightMargin = (int) (7 * dimen);
                rightArrowImageView.setLayoutParams(params);
                rightArrowImageView.setImageBitmap(rightArrowBitmap);
                headerFrame.addView(rightArrowImageView);

                frame2.addView(headerFrame);

                // Reads memberChoseShop again at click time, so the action follows the activity
                // flag as it is at the click, not as it was when the header was built.
                headerFrame.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (rootActivity.memberChoseShop) {
                            Bundle favoriteData = new Bundle();
                            favoriteData.putInt("CATEGORY_ID", unsetCategoryId);
                            favoriteData.putString("CATEGORY_SHOP", favoriteShop);
                            callback.navigate(fragmentTag, "move_shop_member", favoriteData);
                        } else {
                            Bundle favoriteData = new Bundle();
                            // CategoryToShop always equals memberToShop.
                            if (memberToShop) {
                                favoriteData.putBoolean("CategoryToShop", true);
                            } else {
                                favoriteData.putBoolean("CategoryToShop", false);
                            }
                            favoriteData.putInt("CATEGORY_ID", unsetCategoryId);
                            favoriteData.putString("CATEGORY_SHOP", favoriteShop);
                            callback.navigate(fragmentTag, "move_shop", favoriteData);
                        }
                    }
                });

                file = new File(appPreferences.getUrlCommonCommon()+"common/common_line.png");
                Bitmap lineBitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
                // The divider width scales to getTouchX() and its height scales by the factor;
                // FIT_XY then stretches it into a box that fills the width and is 3*dimen tall.
                if (rootActivity.getScaleFactor() != 1.0f) {
                    lineBitmap = BitmapScaler.scaleBitmap(lineBitmap,
                            rootActivity.getTouchX(),
                            (lineBitmap.getHeight() * rootActivity.getScaleFactor()));
                }
                ImageView lineImageView = new ImageView(getActivity());
                lineImageView.setImageBitmap(lineBitmap);
                lineImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (3 * dimen));
                ((FrameLayout.LayoutParams) params).gravity = Gravity.LEFT | Gravity.TOP;
                ((FrameLayout.LayoutParams) params).topMargin = starTop;
                lineImageView.setLayoutParams(params);
                frame2.addView(lineImageView);
            }
        }
        //表を作成
        table = new TableLayout(getActivity());

        params = new FrameLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP;
        //タイトル分高さを移動させる
        ((FrameLayout.LayoutParams) params).topMargin = (int) (height + (3 * dimen));
        // With memberToShop the table keeps only a 10 px bottom margin; otherwise it reserves
        // 110*dimen (165 at dimen 1.5), and in that mode onResume can show the footer fragment.
        if (memberToShop) {
            ((FrameLayout.LayoutParams) params).bottomMargin = 10;
        } else {
            ((FrameLayout.LayoutParams) params).bottomMargin = (int) (110 * dimen);
        }

        table.setLayoutParams(params);
        frame2.addView(table);

        //呼び出したカテゴリデータ
        categories = RootActivityImpl.campaignStore.getCategoryList();
        // Each row is told its index, so rows come out in list order; an empty list gives a table
        // with no rows.
        for (int loop = 0; loop < categories.size(); loop++) {
            CategoryRow tableRow = new CategoryRow(getActivity());
            table.addView(tableRow.buildRow(loop), createCellParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Table row that fills itself in buildRow and returns itself, so that the caller can add it
     * straight to the table.
     */
    private class CategoryRow extends TableRow {
        public CategoryRow(Context context) {
            super(context);
        }

        // 行を設定
        private TableRow buildRow(final int rowData) {
            //倍率計算
            float dimen = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();
            // 線終端位置
            final int y = (int) (80 * dimen);
            // buildRow stacks an arrow, a label and a bottom divider in one FrameLayout. Its row
            // height comes from the divider's top margin, y = 80*dimen, which is 120 at dimen 1.5.
            FrameLayout.LayoutParams params;
            FrameLayout frameLayout = new FrameLayout(getActivity());
            final TextView rowText = new TextView(getActivity());
            ImageView rowImage = new ImageView(getActivity());
            AppPreferences appPreferences = AppPreferences.getInstance(rootActivity.getApplicationContext());
            File file = new File(appPreferences.getUrlCommonCommon()+"/multi/multi_search_arrow.png");
            Bitmap rowBitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
            if (rootActivity.getScaleFactor() != 1.0F) {
                rowBitmap = BitmapScaler.scaleBitmap(rowBitmap,
                        (rowBitmap.getWidth() * rootActivity.getScaleFactor()),
                        (rowBitmap.getHeight() * rootActivity.getScaleFactor()));
            }

            // The arrow sits at a fixed left offset of 678*dimen, for example 678 px at dimen 1.0,
            // and is not anchored to the right edge.
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams) params).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ((FrameLayout.LayoutParams) params).leftMargin = (int) (678 * dimen);
            rowImage.setLayoutParams(params);
            rowImage.setImageBitmap(rowBitmap);
            frameLayout.addView(rowImage);
            params =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams) params).gravity =
                    Gravity.LEFT | Gravity.CENTER_VERTICAL;
            ((FrameLayout.LayoutParams) params).leftMargin =
                    (int) (18 * dimen);
            rowText.setLayoutParams(params);
            rowText.setGravity(Gravity.CENTER_VERTICAL);

            //テキストの色と大きさ
            rowText.setTextColor(Color.rgb(0x40, 0x40, 0x40));
            rowText.setTextSize(16.0f * rootActivity.getScaleFactor());
            // Counts the shops in bannerStore whose categoryId equals this category's id; for
            // example, shop category ids 3, 5 and 3 with category id 3 give "Name (2)", and a
            // category with no shops shows "(0)".
            ArrayList bannerList = RootActivityImpl.bannerStore.getShopList();
            int categoryCount = 0;
            for (int loop = 0; loop < bannerList.size(); loop++) {
                //カテゴリIDと一致
                if (((ShopCategoryParser) categories.get(rowData)).getId() == ((ShopCategory) bannerList.get(loop)).getCategoryId()) {
                    categoryCount++;
                }
            }
            // Takes the name from campaignStore's list at the same index as the categories field,
            // so the two lists are assumed to hold the same entries.
            rowText.setText(((ShopCategoryParser) RootActivityImpl.campaignStore.getCategoryList().get(rowData)).getName() + " (" + String.valueOf(categoryCount) + ")");

            frameLayout.addView(rowText);
            file = new File(appPreferences.getUrlCommonCommon()+"common/common_line.png");
            Bitmap lineBitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());
            if (rootActivity.getScaleFactor() != 1.0f) {
                lineBitmap = BitmapScaler.scaleBitmap(lineBitmap,
                        rootActivity.getTouchX(),
                        (lineBitmap.getHeight() * rootActivity.getScaleFactor()));
            }
            ImageView lineImageView = new ImageView(getActivity());
            lineImageView.setImageBitmap(lineBitmap);
            lineImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (3 * dimen));
            ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP;
            ((FrameLayout.LayoutParams) params).topMargin = y;
            lineImageView.setLayoutParams(params);
            frameLayout.addView(lineImageView);
            addView(frameLayout);

            // rowData is captured as final; at click time the category is read again from
            // campaignStore at that index, so the list must still hold the same entries in the
            // same order as when the row was built.
            setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Members who chose a shop go to "move_shop_member"; everyone else goes to
                    // "move_shop" with the CategoryToShop extra, which equals memberToShop.
                    if (rootActivity.memberChoseShop) {
                        Bundle categoryData = new Bundle();
                        ArrayList shopCategories = RootActivityImpl.campaignStore.getCategoryList();
                        int id = ((ShopCategoryParser) shopCategories.get(rowData)).getId();
                        String shopName = ((ShopCategoryParser) shopCategories.get(rowData)).getName();
                        categoryData.putInt("CATEGORY_ID", id);
                        categoryData.putString("CATEGORY_SHOP", shopName);
                        callback.navigate(fragmentTag, "move_shop_member", categoryData);
                    } else {
                        Bundle categoryData = new Bundle();
                        if (memberToShop) {
                            categoryData.putBoolean("CategoryToShop", true);
                        } else {
                            categoryData.putBoolean("CategoryToShop", false);
                        }
                        ArrayList shopCategories = RootActivityImpl.campaignStore.getCategoryList();
                        int id = ((ShopCategoryParser) shopCategories.get(rowData)).getId();
                        String shopName = ((ShopCategoryParser) shopCategories.get(rowData)).getName();
                        categoryData.putInt("CATEGORY_ID", id);
                        categoryData.putString("CATEGORY_SHOP", shopName);
                        callback.navigate(fragmentTag, "move_shop", categoryData);
                    }
                }
            });
            // Returns the row itself so that buildLayout can pass it straight to table.addView.
            return this;
        }
    }

    /**
     * isLoaded on the activity simply mirrors memberToShop; onResume calls this each time the
     * fragment resumes.
     */
    public void updateShopFlag() {
        if (memberToShop) {
            rootActivity.isLoaded = true;
        } else {
            rootActivity.isLoaded = false;
        }
    }

    /**
     * getArguments must not be null here. The flags set on rootActivity (hasPendingUpdate,
     * memberChoseShop) are shared state that buildLayout and the click listeners read later. The
     * progress shown here is hidden by the task posted from run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // fragmentTag identifies this fragment as the source in each callback.navigate call.
        fragmentTag = "CategoryFragment";
        Bundle fragmentArgs = getArguments();
        memberToShop = fragmentArgs.getBoolean("memberToShop");
        moveType = fragmentArgs.getString("MoveType", "");
        rootActivity = ((RootActivityImpl) getActivity());
        rootActivity.hasPendingUpdate = true;
        // A missing argument gives false, which lets the favorite header be built.
        rootActivity.memberChoseShop = fragmentArgs.getBoolean("MemberChoseShop");
        rootActivity.resetBusyFlag();
        resources = getActivity().getResources();
        rootActivity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cached view has to be detached from its old parent before it is returned, because a
        // View can belong to only one parent. The worker thread is not started again, so the
        // layout is built once per inflated view.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The view is inflated and the worker thread started whenever there is no cached view,
        // including when restoring from saved state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_category, container, false);
            rootView.setBackgroundColor(Color.WHITE);
            // The thread runs this fragment's run method.
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing rootView makes a task that is still pending skip buildLayout; System.gc only
        // asks the VM to collect.
        if (pendingItems != null) {
            pendingItems = null;
        }
        if (rootView != null) {
            rootView = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // paused is true from onPause until the next onStart.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // rootActivity is set in onCreate, so this check only returns when onCreate has not run.
        if (rootActivity == null) {
            return;
        }
        rootActivity.resetBusyFlag();
        updateShopFlag();
        if (rootActivity.mainFragment != null) {
            // leftNavigation and rightNavigation come from the base class; a value of 0 or more
            // shows a navigation icon in slot 0 or 1. Otherwise every branch below sets left
            // button 1 and its listener.
            if (leftNavigation >= 0) {
                rootActivity.mainFragment.updateNavIcon(leftNavigation, 0);
                rootActivity.mainFragment.setNavClickListener(leftNavigation, 0);
            } else {
                if (memberToShop) {
                    rootActivity.mainFragment.updateLeftButton(1);
                    rootActivity.mainFragment.setLeftClickListener(1);
                } else {
                    rootActivity.mainFragment.updateLeftButton(1);
                    rootActivity.mainFragment.setLeftClickListener(1);
                }
                if (rootActivity.memberChoseShop) {
                    rootActivity.mainFragment.updateLeftButton(1);
                    rootActivity.mainFragment.setLeftClickListener(1);
                }
            }
            // Right button 2 is set only when there is no right navigation icon and memberToShop
            // is false.
            if (rightNavigation >= 0) {
                rootActivity.mainFragment.updateNavIcon(rightNavigation, 1);
                rootActivity.mainFragment.setNavClickListener(rightNavigation, 1);
            } else if (!memberToShop) {
                rootActivity.mainFragment.updateRightButton(2);
                rootActivity.mainFragment.setRightClickListener(2);
            }
        }

        // memberToShop hides the footer fragment. Otherwise, when mainFragment2 exists, the footer
        // item is added (moveType, or "SEARCH," when moveType is empty) and the fragment is shown,
        // then hidden again if the member chose a shop. When mainFragment2 is null, the visibility
        // is left unchanged.
        if (memberToShop) {
            rootActivity.setFragmentVisible(false);
        } else {
            if (rootActivity.mainFragment2 != null) {
                //search
                String footerType = "SEARCH,";
                if (!TextUtils.isEmpty(moveType)) {
                    footerType = moveType;
                }
                rootActivity.addFooterItem(footerType, null);
                rootActivity.setFragmentVisible(true);
                if (rootActivity.memberChoseShop) {
                    rootActivity.setFragmentVisible(false);
                }
            }
        }
        // Logs a screen view under the ga_menu string, with this class name as the screen class.
        AnalyticsTracker.trackScreen(rootActivity.getFirebaseAnalytics(),getString(R.string.ga_menu),getClass().getName());
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    public void run() {

        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Nothing is built if the fragment has been destroyed or detached during the
                    // delay; the later check only guards runInBackground.
                    if (rootView != null && getActivity() != null) {
                        buildLayout();
                    }
                    // Progress is hidden even when the layout was skipped.
                    rootActivity.showProgress(false);
                    if (rootActivity == null
                            || rootActivity.mainFragment == null) {
                        return;
                    }
                    // runInBackground is called only when the activity and its mainFragment both
                    // exist.
                    rootActivity.runInBackground(true);
                }
            });
        } catch (Exception e) {
        }
    }

}
