/*
 * Shows the categories from the static RootActivityImpl.menuData as a paged table of ten rows,
 * with back and next buttons and a range label at the bottom, and opens a category's menu when its
 * row is tapped. onCreateView inflates the layout once and starts run() on a worker thread, which
 * sorts the data and then posts setupViews() to the main thread. setupViews() builds the footer,
 * table, buttons and label, and the paging methods rebuild the table through populateTable() and
 * updateControls(). Each CategoryRow loads its own thumbnail and scales it off the main thread.
 * The paused flag, set in onPause and cleared in onStart and onResume, stops late thumbnails from
 * being applied.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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

import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

/**
 * Runnable is implemented so that the data preparation in run() can be started on its own Thread
 * from onCreateView.
 */
public class CategoryListFragment extends AbstractCommonFragment implements Runnable {
    RootActivityImpl mainActivity;   // メインアクティビティ（親）
    RelativeLayout contentLayout;  // FragmentのメインRootLayout
    FrameLayout newsFrame;     // ニュースリストのFrameLayout
    TableLayout categoryTable;   // カテゴリ一覧テーブル

    TextView pageLabel; // 表記ラベル
    ImageButton backButton; // 戻すボタン
    ImageButton nextButton; // 進むボタン

    /**
     * Zero-based page number. Page n covers the entries numbered n*10+1 to n*10+10, counted from
     * one.
     */
    int pageIndex;         // カレントページ
    /**
     * Holds the zero-based position in menuData of the last tapped row, not an id read from the
     * data.
     */
    int selectedCategoryId;  // 選択カテゴリ
    private final int noParentId = -1;   // 親Id無し
    private final int noCategoryId = -1;   // カテゴリId無し
    /**
     * Set in onCreate. updateControls reads its unit strings from it, so it must be set before
     * setupViews runs.
     */
    Resources resources;
    boolean paused;       // if onPause() was called, this flag becomes true and operations to the THEADs and Views stop.

    public CategoryListFragment() {
        // コンストラクタ
        super();
        paused = false;    // 通常処理
        pageIndex = 0;   // ページ初期化
        selectedCategoryId = 0;   // カテゴリ初期化

    }

    /**
     * One table row per category: a square thumbnail, a name column and an arrow image. It
     * receives its own image callbacks and implements Runnable so the downloaded thumbnail can be
     * scaled on a worker thread.
     */
    public class CategoryRow extends TableRow implements ImageAccessor.ImageCallback, Runnable {
        ImageView thumbView;  // リスト用サムネイル
        Bitmap thumbBitmap;
        ImageAccessor imageRequester;

        public CategoryRow(Context context) {
            super(context);
            // Each row owns its own accessor with itself as the callback, so a loaded image always
            // goes back to the row that asked for it.
            imageRequester = new ImageAccessor(getActivity());
            imageRequester.setCallback(this);
        }

        /**
         * 行の中身を指定positionを元うめる
         *
         * @param position
         */
        private TableRow bindRow(final int position) {

            // デバイス依存を無視するために、dpをピクセル変換
            final int defaultLayoutMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            // サムネイル（画像DL）
            thumbView = new ImageView(getActivity());

            thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The thumbnail side is 17% of getTouchX(), truncated. For example, 1080 gives 183.
            // run() uses the same formula, so the scaled image fits this cell.
            int imageSize = (int) (mainActivity.getTouchX() * 0.17);

            // A positive image id starts an asynchronous request, using the id as both arguments,
            // and the result arrives in onImageLoaded. Otherwise a placeholder image is loaded
            // from the common folder and set at once.
            if (RootActivityImpl.menuData.getImageIds().get(position) > 0) {
                final String imageFileName = String.valueOf(mainActivity.menuData.getImageIds().get(position));
                imageRequester.requestImage(getActivity(), imageFileName, imageFileName);
            } else {
                File fImg = new File(AppPreferences.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png");
                Bitmap bmImg = ResourceUtil.loadBitmap(fImg.getAbsolutePath());
                // The placeholder is forced into the imageSize square only when the scale factor
                // is not 1.
                if (mainActivity.getScaleFactor() != 1) {
                    bmImg = BitmapScaler.scaleBitmap(bmImg, imageSize, imageSize);
                }
                thumbView.setImageBitmap(bmImg);
            }
            // The text column is built first. The three addView calls below then place thumbnail,
            // text and arrow as cells from left to right.
            LinearLayout row = buildTextColumn(position);

            // 子画像View配置
            LayoutParams cellLayout;
            // The 10dp margin is converted to pixels, so at a density of 2 it is 20px, with a 10px
            // right margin toward the text.
            cellLayout = new LayoutParams(imageSize, imageSize);
            cellLayout.setMargins(defaultLayoutMargin, defaultLayoutMargin, defaultLayoutMargin / 2, defaultLayoutMargin);
            addView(thumbView, cellLayout);

            // 文字部分のレイアウト
            cellLayout = new LayoutParams((int) (mainActivity.getTouchX() * 0.67), LayoutParams.WRAP_CONTENT);
            // The text cell is 67% of getTouchX() wide, with half-size margins on top, left and
            // bottom.
            cellLayout.setMargins(defaultLayoutMargin / 2, defaultLayoutMargin / 2, 0, defaultLayoutMargin / 2);
            addView(row, cellLayout);

            // 右のタッチ機能明示のボタン
            File fImg = new File(AppPreferences.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png");
            // The arrow image is scaled by the scale factor on both sides, and its cell below
            // takes the arrow's resulting pixel size.
            Bitmap bmImg = ResourceUtil.loadBitmap(fImg.getAbsolutePath());
            if (mainActivity.getScaleFactor() != 1) {
                bmImg = BitmapScaler.scaleBitmap(bmImg, bmImg.getWidth() * mainActivity.getScaleFactor(), bmImg.getHeight() * mainActivity.getScaleFactor());
            }
            ImageView next = new ImageView(getActivity());
            next.setImageBitmap(bmImg);
            // A 1% right margin keeps the arrow off the edge, and its gravity pins it right and
            // vertically centered.
            TableRow.LayoutParams params = new TableRow.LayoutParams(bmImg.getWidth(), bmImg.getHeight());
            params.rightMargin = (int) (mainActivity.getTouchX() * 0.01);
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            addView(next, params);

            //背景色変更
            setBackground(this.getResources().getDrawable(R.drawable.bg_category_row));

            // タッチリスナー
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GoogleAnalytics イベント送出
                    Bundle params = new Bundle();
                    // The analytics event is logged before navigating, using the menu string
                    // resource as both category and event name.
                    params.putString("CATEGORY", getString(R.string.ga_menu));
                    params.putString("ACTION", getString(R.string.ga_menu_category_act));
                    params.putString("LABEL", getString(R.string.ga_menu_category));
                    AnalyticsTracker.logEvent(mainActivity.getFirebaseAnalytics(), getString(R.string.ga_menu), params);

                    // The zero-based position is passed as CATEGORY_ID, and the same index looks
                    // up the name, so the receiver gets an index into the sorted menuData.
                    selectedCategoryId = position;
                    Bundle bundle = new Bundle();
                    bundle.putInt("CATEGORY_ID", selectedCategoryId);
                    bundle.putString("CATEGORY_NAME", mainActivity.menuData.getShopName(selectedCategoryId));
                    // fragmentTag and callback come from the base fragment. The "move_menu" action
                    // carries the bundle to the next screen.
                    callback.navigate(fragmentTag, "move_menu", bundle);

                }
            });
            // Returns this row, so populateTable can add it to the table directly.
            return this;
        }

        /**
         * Builds the vertical column holding the category name for the given zero-based position.
         */
        private LinearLayout buildTextColumn(int selectedPosition) {

            // カテゴリ名取得
            final String strLabel = mainActivity.menuData.getShopName(selectedPosition);
            // The shake level multiplied by the scale factor acts as a vertical unit. The label's
            // top margin below is 60 of these units, truncated to pixels.
            final float shakelevel = mainActivity.getShakeLevel() * mainActivity.getScaleFactor();
            // カテゴリカラム
            LinearLayout col = new LinearLayout(getActivity());
            col.setOrientation(LinearLayout.VERTICAL);

            //テキスト
            final TextView label = new TextView(getActivity());  // ラベル
            // The size is truncated to an int, so a scale factor of 1.5 gives 18 and 1.1 gives 13.
            label.setTextSize((int) (12 * mainActivity.getScaleFactor()));  // 共通フォント設定
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(Color.rgb(64, 64, 64));
            // The listener removes itself on its first call, so ellipsizing runs once, after
            // layout has given the label a width. The text is trimmed to two lines with a trailing
            // ellipsis.
            ViewTreeObserver vto = label.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = label.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                    BitmapScaler.ellipsizeText(label, 2, TextUtils.TruncateAt.END);
                }
            });
            label.setText(strLabel);

            LinearLayout.LayoutParams col1Params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            col1Params.topMargin = (int) (shakelevel * 60);
            label.setLayoutParams(col1Params);
            col.addView(label);

            label.invalidate();
            return col;
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String url) {

            // The "maintenance" marker is checked before the null-bitmap test and sends the app to
            // the maintenance screen instead of setting an image.
            if (url.equals("maintenance")) {
                callback.navigate(fragmentTag, "maintenance", null);
                return;
            }

            if (bitmap == null) {
                return;
            }

            // The image is not applied after onPause. paused is cleared again in onStart and onResume.
            if (paused == true) {
                return;
            }

            // The bitmap is kept in a field because run() reads it on the new thread. Scaling
            // there keeps the main thread free.
            thumbBitmap = bitmap;
            Thread t = new Thread(this);
            t.start();
        }

        @Override
        protected void finalize() throws Throwable {
            // When the row is collected, it detaches from the accessor, clears the view's images
            // and recycles its bitmap. Each step is null-guarded, because thumbView and
            // thumbBitmap may never have been set.
            try {
                super.finalize();
            } finally {
                imageRequester.setCallback(null);
                if (thumbView != null) {
                    thumbView.setBackground(null);
                    thumbView.setImageBitmap(null);
                    thumbView = null;
                }
                if (thumbBitmap != null) {
                    thumbBitmap.recycle();
                    thumbBitmap = null;
                }
            }
        }

        @Override
        public void run() {
            try {
                // Scales to fit the square while keeping the aspect ratio. With a side of 183 and
                // a 400x300 bitmap, the ratios are 0.4575 and 0.61, so the smaller one gives
                // 183x137.
                int thumbsize = (int) (mainActivity.getTouchX() * 0.17);
                float widthratio = (float) thumbsize / (float) thumbBitmap.getWidth();
                float heightratio = (float) thumbsize / (float) thumbBitmap.getHeight();
                float minratio = Math.min(widthratio, heightratio);
                // The ratio is zero only when the square side truncates to 0, and then the bitmap
                // is left unscaled.
                if (minratio != 0.0f) {
                    thumbBitmap = BitmapScaler.scaleBitmap(thumbBitmap, thumbBitmap.getWidth() * minratio, thumbBitmap.getHeight() * minratio);
                }
                // UIの更新
                Handler mHandler = new Handler(Looper.getMainLooper());
                // The view is changed only on the main thread. The null check covers a view
                // already cleared by finalize.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // メインスレッド
                        if (thumbView != null) {
                            thumbView.setImageBitmap(thumbBitmap);
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs on the main thread from run(), after contentLayout has been inflated. It adds the
     * table, footer, back button, label and next button to the layout.
     */
    private void setupViews() {

        // The row table goes into news_frame inside scrollView1, so only the rows scroll. The
        // footer and controls are added to contentLayout and stay fixed.
        newsFrame = (FrameLayout) ((ScrollView) contentLayout.findViewById(R.id.scrollView1)).findViewById(R.id.news_frame);
        final float shakelevel = mainActivity.getShakeLevel() * mainActivity.getScaleFactor();

        // These first instances exist because resetToFirstPage calls updateControls before the
        // real controls are made. Without them it would hit null fields. They are replaced below,
        // and the final updateControls call applies the page state to the replacements.
        pageLabel = new TextView(getActivity());
        backButton = new ImageButton(getActivity());
        nextButton = new ImageButton(getActivity());

        // 親ルート②
        RelativeLayout.LayoutParams contentParams;

        // カテゴリー一覧テーブルのレイアウト
        FrameLayout.LayoutParams rlTableParams;

        // リストフレームの下辺にフッター画像を配置
        ImageView footer;
        // The footer bitmap is loaded first because its scaled height becomes the table's bottom
        // margin, keeping the last row clear of the footer.
        File fImg = new File(AppPreferences.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "news/news_footer_bg.png");
        Bitmap footerBitmap = ResourceUtil.loadBitmap(fImg.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            footerBitmap = BitmapScaler.scaleBitmap(footerBitmap, footerBitmap.getWidth() * mainActivity.getScaleFactor(), footerBitmap.getHeight() * mainActivity.getScaleFactor());
        }

        // カテゴリリストフレームも追加
        categoryTable = new TableLayout(getActivity());
        rlTableParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rlTableParams.gravity = Gravity.TOP;
        // フレームの下からフッター分余裕を開ける
        rlTableParams.bottomMargin = footerBitmap.getHeight();

        categoryTable.setLayoutParams(rlTableParams);

        // カテゴリ内表示
        resetToFirstPage();

        newsFrame.addView(categoryTable);

        // フッター生成
        footer = new ImageView(getActivity());
        footer.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footer.setImageBitmap(footerBitmap);
        contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The footer spans the full width along the bottom edge of the root layout.
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footer.setLayoutParams(contentParams);

        // 親ルート②追加
        contentLayout.addView(footer);

        // 左寄せボタン
        fImg = new File(AppPreferences.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png");
        Bitmap bitmap = ResourceUtil.loadBitmap(fImg.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * mainActivity.getScaleFactor(), bitmap.getHeight() * mainActivity.getScaleFactor());
        }
        // This button is the one that stays. The image set here is replaced by updateControls
        // according to the page.
        backButton = new ImageButton(getActivity());
        backButton.setBackground(null);
        backButton.setImageBitmap(bitmap);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPreviousPage();
            }
        });
        contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton.setLayoutParams(contentParams);
        contentLayout.addView(backButton);

        // 表記ラベル
        pageLabel = new TextView(getActivity());
        pageLabel.setBackground(null);
        pageLabel.setTextColor(Color.BLACK);
        pageLabel.setTextSize((int) (15 * mainActivity.getScaleFactor()));
        pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setText("text");
        contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The label is centered over the full width and raised 30 shake-level units above the
        // bottom. Its placeholder text is overwritten by updateControls.
        contentParams.setMargins(0, 0, 0, (int) (shakelevel * 30));

        pageLabel.setLayoutParams(contentParams);
        contentLayout.addView(pageLabel);

        // ボタン右（１）
        fImg = new File(AppPreferences.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png");
        // The next button starts with the disabled image. updateControls at the end picks the
        // enabled or disabled image for the actual total.
        bitmap = ResourceUtil.loadBitmap(fImg.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * mainActivity.getScaleFactor(), bitmap.getHeight() * mainActivity.getScaleFactor());
        }
        nextButton = new ImageButton(getActivity());
        nextButton.setBackground(null);
        nextButton.setImageBitmap(bitmap);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextPage();
            }
        });
        contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(contentParams);
        contentLayout.addView(nextButton);

        // Runs again so that the final buttons and label, not the placeholders, show the current
        // page.
        updateControls();
    }

    /**
     * Shows the first page and refreshes the controls. setupViews calls it before the final
     * controls exist.
     */
    private void resetToFirstPage() {
        pageIndex = 0;
        populateTable();
        updateControls();
        return;
    }

    /**
     * On page 0 the index stays put, but the table is still rebuilt and the controls refreshed.
     */
    private void goPreviousPage() {
        // 左ページに行く
        if (pageIndex > 0) {
            // 存在確認
            pageIndex--;
        }
        populateTable();
        updateControls();
        return;
    }

    /**
     * Moves forward only if there is an entry beyond the current page. With 18 entries on page 0,
     * start is 1, and 11 is not above 18, so it moves to page 1. On page 1, 21 is above 18, so it
     * returns without rebuilding.
     */
    private void goNextPage() {

        // 右ページに行く　ただし存在あれば
        final int start = pageIndex * 10 + 1;
        final int total = mainActivity.menuData.getShopIds().size();

        // 10行表示で有ることより、pageIndex内でstartIndex + 10が総数を超えるなら、次へ行く処理は行わない。
        if (start + 10 > total) {
            // 存在確認
            return;
        }

        // Once the earlier check passes, start is always below total, so the page always advances
        // here.
        if (start < total) {
            pageIndex++;
        }
        populateTable();
        updateControls();
        return;
    }

    /**
     * Rebuilds the rows for pageIndex. With 18 entries on page 1, startIndex is 11, displayIndex
     * is capped to 18 and labelIndex is 8, so positions 10 to 17 are added.
     */
    private void populateTable() {
        categoryTable.removeAllViews();
        // Removed rows release their bitmaps in finalize, so a collection is requested right after
        // they are detached.
        System.gc();

        final int startIndex = pageIndex * 10 + 1;
        int displayIndex = pageIndex * 10 + 10;
        final int total = mainActivity.menuData.getShopIds().size();

        // 表示上可能な限り、10表示する。例）18件の2ページ目は11~18まで8行とする
        if (displayIndex > total) {
            displayIndex = total;
        }
        // With a single entry on the page, or none at all, this equals displayIndex. Otherwise it
        // is startIndex.
        final int startdisplayIndex = displayIndex > startIndex ? startIndex : displayIndex;


        // Counts the rows on this page: one when the range is a single entry, end minus start plus
        // one for more, and zero for an empty list.
        int labelIndex = 0;
        // 表示領域
        if (displayIndex == startdisplayIndex && startdisplayIndex != 0) {
            // 1行
            labelIndex = 1;
        } else if (startdisplayIndex != 0) {
            // 2行目以上表示域
            labelIndex = displayIndex - startdisplayIndex + 1;
        } else {
            // 0行
            labelIndex = displayIndex - startdisplayIndex;
        }

        // ページ分作成
        for (int i = startdisplayIndex - 1; i < labelIndex + (pageIndex * 10); i++) {
            // For an empty list, startdisplayIndex is 0, so the loop starts at -1 with an upper
            // bound of 0. This skip then adds no rows.
            if (i < 0) {
                continue;
            }
            // Each row is new and starts its own image request from bindRow.
            CategoryRow cRow = new CategoryRow(getContext());
            categoryTable.addView(cRow.bindRow(i), newRowLayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        }

        // 再描画
        categoryTable.invalidate();
    }

    /**
     * Returns params that fill the table in both directions.
     */
    private TableLayout.LayoutParams newRowLayoutParams(int width, int height) {
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        return rowParams;
    }

    /**
     * Writes the range label and sets each button's enabled state and its enabled or disabled
     * image from pageIndex and the total.
     */
    private void updateControls() {

        final int startIndex = pageIndex * 10 + 1;
        int endIndex = (pageIndex * 10) + 10;
        final int total = mainActivity.menuData.getShopIds().size();
        if (endIndex > total) {
            endIndex = total;
        }
        final int startdisplayIndex = endIndex > startIndex ? startIndex : endIndex;

        final String strBefore = resources.getString(R.string.table_unit_before);
        final String strAfter = resources.getString(R.string.table_unit_after);
        // The label is the range and the total, joined by a full-width tilde and wrapped in
        // full-width parentheses with the unit strings. For 18 entries on page 1 it reads
        // 11～18（before 18 after）. An empty list gives 0～0.
        String strLabel = String.valueOf(startdisplayIndex) + "\uff5e" + String.valueOf(endIndex) + "\uff08" + strBefore + " " + String.valueOf(total) + " " + strAfter + "\uff09";

        pageLabel.setText(strLabel);

        // 現在でが1ページ目ならば戻るボタンは無効（enabked=false)
        String strImg;
        File fImg;
        // Back is disabled only on the first page.
        if (pageIndex == 0) {
            strImg = AppPreferences.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back_disabled.png";
            backButton.setEnabled(false);
        } else {
            strImg = AppPreferences.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png";
            backButton.setEnabled(true);
        }
        fImg = new File(strImg);
        Bitmap bitmap = ResourceUtil.loadBitmap(fImg.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * mainActivity.getScaleFactor(), bitmap.getHeight() * mainActivity.getScaleFactor());
        }
        backButton.setImageBitmap(bitmap);

        // 表示上未来お中身が無ければ、進むボタンは無効とする。
        if (endIndex == total) {
            // Next is disabled when the capped end reaches the total. With 20 entries on page 1,
            // the end is 20. With 21, it is still 20, so next stays enabled for entry 21.
            strImg = AppPreferences.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";
            nextButton.setEnabled(false);
        } else {
            strImg = AppPreferences.getInstance(mainActivity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png";
            nextButton.setEnabled(true);
        }
        fImg = new File(strImg);
        bitmap = ResourceUtil.loadBitmap(fImg.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * mainActivity.getScaleFactor(), bitmap.getHeight() * mainActivity.getScaleFactor());
        }
        nextButton.setImageBitmap(bitmap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag is sent with every navigate call from this fragment.
        fragmentTag = "MenuCategoryFragment";
        // The hosting activity must be a RootActivityImpl, or this cast throws.
        mainActivity = (RootActivityImpl) getActivity();     // メインアクティビティ取得
        mainActivity.resetBusyFlag();
        resources = getActivity().getResources();
    }

    /**
     * When a layout is already held, it is reused and detached from its old parent, because a view
     * can have only one parent. Otherwise a new one is inflated and loading begins.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // FragmentのメインRootLayout
        if (contentLayout != null) {
            ViewGroup parent = (ViewGroup) contentLayout.getParent();
            if (parent != null)
                parent.removeView(contentLayout);
        } else {
            // Data loading starts whenever no layout is held yet, including a fragment recreated
            // with saved state.
            if (contentLayout == null) {
                // Inflated with no parent and set to white. The loading thread is started only
                // here, so reusing a held layout does not rebuild the views.
                contentLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
                contentLayout.setBackgroundColor(Color.WHITE);
                Thread t = new Thread(this);
                t.start();
            }
        }
        return contentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The root's children are removed and the reference dropped, so a later onCreateView
        // inflates and loads again.
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            contentLayout = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here, onImageLoaded drops incoming thumbnails until onStart or onResume clears the
        // flag.
        paused = true;
    }

    @Override
    public void onResume() {
        // Clears the pause flag, resets the busy flag, sets up the top navigation buttons, updates
        // the footer and records the screen view.
        super.onResume();
        paused = false;

        if (mainActivity != null) {
            // ビジーフラグを下げる
            mainActivity.resetBusyFlag();

            // 左上ボタンを有効
            if (mainActivity.mainFragment != null) {
                // A non-negative leftNavigation selects a custom nav icon. Otherwise the default left
                // button 0 is used, and the right side follows the same rule with button 2.
                if (leftNavigation >= 0) {
                    mainActivity.mainFragment.updateNavIcon(leftNavigation, 0);
                    mainActivity.mainFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    mainActivity.mainFragment.updateLeftButton(0);
                    mainActivity.mainFragment.setLeftClickListener(0);
                }
                // 右上ボタンを有効
                if (rightNavigation >= 0) {
                    mainActivity.mainFragment.updateNavIcon(rightNavigation, 1);
                    mainActivity.mainFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    mainActivity.mainFragment.updateRightButton(2);
                    mainActivity.mainFragment.setRightClickListener(2);
                }
            }
            // When the second fragment is present, a footer item is added and the fragment
            // visibility is switched off.
            if (mainActivity.mainFragment2 != null) {
                mainActivity.addFooterItem("MENU,", null);
                mainActivity.setFragmentVisible(false);
            }

            AnalyticsTracker.trackScreen(mainActivity.getFirebaseAnalytics(), getString(R.string.ga_menu), this.getClass().getName());
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // Thumbnails may be applied again once the fragment is restarted.
        paused = false;
    }

    /**
     * Worker-thread body started by onCreateView. It sorts the data, waits, then builds the views
     * on the main thread and hides the progress indicator.
     */
    @Override
    public void run() {
        try {
            prepareData(RootActivityImpl.menuData);
            // Waits 400 ms before the views are built. An interruption or any other exception
            // skips the view setup entirely.
            Thread.sleep(400);
            // UIの更新
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // メインスレッド
                    if (contentLayout != null) {
                        // The layout may have been cleared by onDestroy while this thread ran, so
                        // the views are built only if it still exists.
                        setupViews();
                    }
                    mainActivity.showProgress(false);
                    if (mainActivity != null && mainActivity.mainFragment != null)
                        mainActivity.runInBackground(true);
                }
            });
        } catch (Exception e) {}

    }


    /** The categories in their sort order. */
    private void prepareData(app.model.ShopMenuData data) {
        // Sorting happens before any row is built, so the positions used for names, image ids and
        // CATEGORY_ID all refer to the sorted order.
        data.sortByOrder();
    }
}
