/*
 * Shows one category's menu items as a paged list of eight rows per page, with a title bar, a
 * footer, back and next buttons and a page label. onCreateView inflates the root layout once and
 * starts a worker thread (run) that loads the items, waits, then posts buildLayout to the main
 * thread. buildLayout creates the title, table, footer and controls, then calls reloadItems, which
 * renders page 0. showPreviousPage and showNextPage change pageIndex, then call renderPage and
 * updateControls, which both read pageIndex and items. Each NewsItemRow builds one table row and
 * loads its thumbnail asynchronously, scaling it off the main thread and posting it back unless
 * the fragment is paused.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor.ImageCallback;
import app.model.ShopMenuData.MenuItem2;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * The fragment is itself the Runnable that onCreateView starts on a new thread to load data and
 * then build the layout.
 */
public class NewsListFragment extends AbstractCommonFragment implements Runnable {

    /**
     * One table row per menu item: a thumbnail, a text column, an optional arrow, and a click
     * handler when the item has a detail page. It is its own image callback and also the Runnable
     * that scales the loaded image off the main thread.
     */
    public class NewsItemRow extends TableRow implements ImageCallback, Runnable {
        /**
         * Bitmap delivered by the loader; run replaces it with the scaled copy before it is shown.
         */
        Bitmap image;
        ImageAccessor loader;
        /**
         * Set by buildRow; run and finalize check it for null before using it.
         */
        ImageView thumbnail;

        public NewsItemRow(Context context) {
            super(context);
            // Each row owns its own loader with itself as callback, so every image result reaches
            // the row that asked for it.
            this.loader = new ImageAccessor(NewsListFragment.this.getActivity());
            this.loader.setCallback(this);
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String key) {
            // The key "maintenance" leads to the maintenance screen, whatever the bitmap is. A
            // null bitmap is ignored, so the thumbnail stays without an image.
            if (key.equals("maintenance")) {
                NewsListFragment.this.callback.navigate(NewsListFragment.this.fragmentTag, "maintenance", null);
            } else if (bitmap == null) {
            } else {
                // Results that arrive after onPause are dropped; they are neither stored nor
                // scaled.
                if (!NewsListFragment.this.paused) {
                    this.image = bitmap;
                    // Scaling happens on a new thread (this row's run), which posts the result
                    // back to the main thread.
                    new Thread(this).start();
                }
            }
        }

        /**
         * When the row is collected, it detaches from the loader, clears the thumbnail's
         * background and image, and recycles its bitmap.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                this.loader.setCallback(null);
                ImageView imageView = this.thumbnail;
                if (imageView != null) {
                    // setBackground exists only from API 16, so older versions use the deprecated
                    // setBackgroundDrawable.
                    if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
                        imageView.setBackgroundDrawable(null);
                    } else {
                        imageView.setBackground(null);
                    }
                    // The image view is cleared before the bitmap is recycled, so the view no
                    // longer points at a recycled bitmap.
                    this.thumbnail.setImageBitmap(null);
                    this.thumbnail = null;
                }
                Bitmap bitmap = this.image;
                if (bitmap != null) {
                    bitmap.recycle();
                    this.image = null;
                }
            }
        }

        /**
         * Fills this row for the item at 0-based index i and returns itself so renderPage can add
         * it to the table.
         */
        private TableRow buildRow(final int i) {
            MenuItem2 menuItem2 = (MenuItem2) NewsListFragment.this.items.get(i);
            this.thumbnail = new ImageView(NewsListFragment.this.getActivity());
            this.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Square thumbnail edge taken from getTouchX(). For example, 720 * 0.281 = 202.32,
            // truncated to 202 px. run uses the same formula.
            final int thumbSize = (int) (NewsListFragment.this.activity.getTouchX() * 0.281d);
            // Items with a positive image id load remotely through the loader; all others get a
            // local placeholder file right away.
            if (menuItem2.getImageId() > 0) {
                String imageKey = String.valueOf(menuItem2.getImageId());
                this.loader.requestImage(NewsListFragment.this.getActivity(), imageKey, imageKey);
            } else {
                Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(NewsListFragment.this.activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png").getAbsolutePath());
                // The placeholder is scaled to the thumbnail square only when the scale factor is
                // not 1. Otherwise it is used as stored, and FIT_CENTER fits it into the view.
                if (NewsListFragment.this.activity.getScaleFactor() != 1.0f) {
                    bitmap = BitmapScaler.scaleBitmap(bitmap, thumbSize, thumbSize);
                }
                this.thumbnail.setImageBitmap(bitmap);
            }
            LinearLayout buildTextColumn = buildTextColumn(i);
            LayoutParams thumbParams = new TableRow.LayoutParams(thumbSize, thumbSize);
            // Full padding on the left, top and bottom, half on the right. The text column adds
            // its own half on the left, so thumbnail and text are one padding apart.
            thumbParams.setMargins(NewsListFragment.this.itemPadding, NewsListFragment.this.itemPadding, NewsListFragment.this.itemPadding / 2, NewsListFragment.this.itemPadding);
            addView(this.thumbnail, thumbParams);
            // The text column is 0.53 of getTouchX() wide and matches the row's height.
            LayoutParams textParams = new TableRow.LayoutParams((int) (NewsListFragment.this.activity.getTouchX() * 0.53d), -1);
            textParams.setMargins(NewsListFragment.this.itemPadding / 2, NewsListFragment.this.itemPadding / 2, 0, NewsListFragment.this.itemPadding / 2);
            addView(buildTextColumn, textParams);
            // Only rows with a detail page get the arrow image, and the same condition guards the
            // click handler further down.
            if (menuItem2.hasDetail()) {
                Bitmap bitmap2 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(NewsListFragment.this.activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png").getAbsolutePath());
                if (NewsListFragment.this.activity.getScaleFactor() != 1.0f) {
                    bitmap2 = BitmapScaler.scaleBitmap(bitmap2, bitmap2.getWidth() * NewsListFragment.this.activity.getScaleFactor(), bitmap2.getHeight() * NewsListFragment.this.activity.getScaleFactor());
                }
                ImageView imageView = new ImageView(NewsListFragment.this.getActivity());
                imageView.setImageBitmap(bitmap2);
                // The arrow's layout size is the size of its possibly scaled bitmap.
                LayoutParams arrowParams = new TableRow.LayoutParams(bitmap2.getWidth(), bitmap2.getHeight());
                arrowParams.rightMargin = (int) (NewsListFragment.this.activity.getTouchX() * 0.03d);
                // The arrow sits at the right edge, centred against the row.
                arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                addView(imageView, arrowParams);
            }
            // Backgrounds alternate by index: even rows use the white image file and odd rows the
            // gray one, counted from the list start, not the page start.
            if (i % 2 == 0) {
                Bitmap bitmap3 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(NewsListFragment.this.activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_white.png").getAbsolutePath());
                BitmapDrawable bitmapDrawable = new BitmapDrawable(NewsListFragment.this.resources, bitmap3);
                if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
                    setBackgroundDrawable(bitmapDrawable);
                } else {
                    setBackground(bitmapDrawable);
                }
            } else {
                Bitmap bitmap4 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(NewsListFragment.this.activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_gray.png").getAbsolutePath());
                BitmapDrawable bitmapDrawable2 = new BitmapDrawable(NewsListFragment.this.resources, bitmap4);
                if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
                    setBackgroundDrawable(bitmapDrawable2);
                } else {
                    setBackground(bitmapDrawable2);
                }
            }
            // Rows without a detail page get no click listener.
            if (menuItem2.hasDetail()) {
                // The id is copied into a final local so the listener can capture it. The listener
                // reads categoryId when it is clicked.
                final int id = menuItem2.getId();
                setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("MENU_ID", id);
                        bundle.putInt("CATEGORY_ID", NewsListFragment.this.categoryId);
                        NewsListFragment.this.callback.navigate(NewsListFragment.this.fragmentTag, "move_menu_detail", bundle);
                    }
                });
            }
            return this;
        }

        /**
         * Builds the vertical text column for item i: the content in bold, the sub comment below
         * it, and a phone strip when calling is enabled and the item has a number.
         */
        private LinearLayout buildTextColumn(int i) {
            MenuItem2 menuItem2 = (MenuItem2) NewsListFragment.this.items.get(i);
            // Product used to scale the vertical margins. For example, shake level 1 with scale
            // factor 1.5 gives 15 px for each 10 * shakeLevel margin.
            float shakeLevel = NewsListFragment.this.activity.getShakeLevel() * NewsListFragment.this.activity.getScaleFactor();
            LinearLayout linearLayout = new LinearLayout(NewsListFragment.this.getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            final TextView textView = new TextView(NewsListFragment.this.getActivity());
            // The size is cast to int, so fractional results drop. Scale factor 1.5 gives 18, but
            // 1.33 gives 15.96, which becomes 15.
            textView.setTextSize((int) (NewsListFragment.this.activity.getScaleFactor() * 12.0f));
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.rgb(64, 64, 64));
            // Ellipsizing needs the laid-out width, so it waits for the first global layout. The
            // listener removes itself first, so it runs once and does not run again on the layout
            // that its text change causes.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // The content is cut to three lines, with the ellipsis at the end.
                    BitmapScaler.ellipsizeText(textView, 3, TextUtils.TruncateAt.END);
                }
            });
            textView.setText(menuItem2.getContent());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.topMargin = (int) (10.0f * shakeLevel);
            textView.setLayoutParams(layoutParams);
            linearLayout.addView(textView);
            textView.invalidate();
            final TextView textView2 = new TextView(NewsListFragment.this.getActivity());
            textView2.setTextSize((int) (NewsListFragment.this.activity.getScaleFactor() * 10.0f));
            textView2.setTextColor(Color.rgb(93, 93, 93));
            textView2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
                public void onGlobalLayout() {
                    textView2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // The sub comment is cut to two lines.
                    BitmapScaler.ellipsizeText(textView2, 2, TextUtils.TruncateAt.END);
                }
            });
            textView2.setText(menuItem2.getSubComment());
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
            layoutParams2.topMargin = (int) (10.0f * shakeLevel);
            textView2.setLayoutParams(layoutParams2);
            linearLayout.addView(textView2);
            // The phone field is split on commas. An empty field still gives one element, "",
            // which is why the check below also tests split[0].
            final String[] split = menuItem2.getPhoneNumbers().split(",");
            // The phone strip appears only when the session has calling enabled and the first
            // number is not empty.
            if (RootActivityImpl.sessionHolder.isTelEnabled() && split.length != 0 && !split[0].equals("")) {
                LinearLayout linearLayout2 = new LinearLayout(NewsListFragment.this.getActivity());
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
                layoutParams3.topMargin = (int) (10.0f * shakeLevel);
                linearLayout2.setLayoutParams(layoutParams3);
                // The icon path is built from the row's own context rather than the activity's
                // application context used elsewhere.
                Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "menu/menu-list_tel.png").getAbsolutePath());
                if (NewsListFragment.this.activity.getScaleFactor() != 1.0f) {
                    bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * NewsListFragment.this.activity.getScaleFactor(), bitmap.getHeight() * NewsListFragment.this.activity.getScaleFactor());
                }
                ImageView imageView = new ImageView(NewsListFragment.this.getActivity());
                imageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
                // Small top margin, 0.008 of getTouchX(), that moves the icon down beside the
                // number text.
                layoutParams4.topMargin = (int) (NewsListFragment.this.activity.getTouchX() * 0.008d);
                imageView.setLayoutParams(layoutParams4);
                linearLayout2.addView(imageView);
                // Only the first number is shown and dialled. For a field "a,b", the strip shows "
                // a".
                final String phoneNumber = split[0];
                TextView textView3 = new TextView(NewsListFragment.this.getActivity());
                textView3.setText(" " + phoneNumber);
                textView3.setTextColor(Color.rgb(64, 64, 64));
                linearLayout2.addView(textView3);
                // The whole horizontal strip, icon and number together, responds to taps.
                linearLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View view) {
                        // A tap asks the activity to confirm the call instead of dialling
                        // directly.
                        if (!phoneNumber.equals("")) {
                            NewsListFragment.this.activity.showCallConfirmDialog(phoneNumber);
                        }
                    }
                });
                linearLayout.addView(linearLayout2);
            }
            return linearLayout;
        }

        /**
         * Runs on the thread started by onImageLoaded. It scales the image to fit the thumbnail
         * square with its aspect ratio kept, then sets it on the main thread.
         */
        @Override // java.lang.Runnable
        public void run() {
            try {
                // Same edge as buildRow, so the scaled image fills the thumbnail box.
                float thumbSize = (int) (NewsListFragment.this.activity.getTouchX() * 0.281d);
                // The smaller ratio makes both sides fit. With an edge of 202 and a 400x300 image:
                // min(0.505, 0.673) = 0.505, giving about 202x151.
                float scale = Math.min(thumbSize / this.image.getWidth(), thumbSize / this.image.getHeight());
                // The ratio is 0 only when the edge is 0; then the image is left unscaled.
                if (scale != 0.0f) {
                    this.image = BitmapScaler.scaleBitmap(this.image, this.image.getWidth() * scale, this.image.getHeight() * scale);
                }
                // Views may only be changed on the main thread, so the result is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The thumbnail can be null after finalize has run; then nothing is set.
                        if (NewsItemRow.this.thumbnail != null) {
                            NewsItemRow.this.thumbnail.setImageBitmap(NewsItemRow.this.image);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    private final int invalidId;
    /**
     * Holds the rows of the current page. It is cleared and refilled by renderPage.
     */
    TableLayout table;
    private final int invalidCode;
    /**
     * Title text shown at the top. Set from the CATEGORY_NAME argument.
     */
    String categoryName;
    int categoryId;
    /**
     * Untyped list whose entries are cast to MenuItem2 when rows are built. First filled by
     * loadData, then replaced by reloadItems.
     */
    ArrayList items;
    FrameLayout newsFrame;
    RootActivityImpl activity;
    Resources resources;
    /**
     * Label showing the first and last positions on the page and the total count.
     */
    TextView pageInfo;
    ImageButton nextButton;
    ImageButton backButton;
    /**
     * Ten density-independent pixels converted to pixels in onCreate. Used for the row and title
     * margins.
     */
    int itemPadding;
    RelativeLayout rootLayout;
    /**
     * 0-based page number. Pages hold eight items each, so page p covers 1-based positions 8p+1 to
     * 8p+8.
     */
    int pageIndex;
    /**
     * Set in onPause and cleared in onStart and onResume. Image callbacks check it before scaling.
     */
    boolean paused;

    /**
     * Defaults until onCreate overwrites categoryId and categoryName from the arguments.
     */
    public NewsListFragment() {
        this.invalidId = -1;
        this.invalidCode = -1;
        this.paused = false;
        this.pageIndex = 0;
        this.categoryId = 0;
        this.categoryName = "";
    }

    /**
     * Stays on page 0 when already there, but still redraws the page and the controls.
     */
    private void showPreviousPage() {
        if (this.pageIndex > 0) {
            this.pageIndex = this.pageIndex - 1;
        }
        renderPage();
        updateControls();
    }

    private void reloadItems() {
        this.items = null;
        this.items = RootActivityImpl.sizeStore.getMenus(this.categoryId);
        this.pageIndex = 0;
        renderPage();
        updateControls();
    }

    private TableLayout.LayoutParams createTableParams(int width, int height) {
        return new TableLayout.LayoutParams(-1, -1);
    }

    /**
     * Must run on the main thread; the runnable posted from run calls it. It adds the title,
     * footer, page label and buttons to rootLayout, and the table to the frame inside the scroll
     * view, so only the rows scroll.
     */
    private void buildLayout() {
        float shakeLevel = this.activity.getShakeLevel() * this.activity.getScaleFactor();
        this.newsFrame = (FrameLayout) ((ScrollView) this.rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.news_frame);
        this.table = new TableLayout(getActivity());
        final TextView textView = new TextView(getActivity());
        // Title bar height is 0.1 of getTouchY(), pinned to the top. The table's top margin below
        // uses the same value so the first row starts under the title.
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-1, (int) (this.activity.getTouchY() * 0.1d));
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textView.setLayoutParams(titleParams);
        textView.setPadding(this.itemPadding, this.itemPadding, this.itemPadding / 2, this.itemPadding);
        textView.setTextSize((int) (this.activity.getScaleFactor() * 15.0f));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
            public void onGlobalLayout() {
                // One-shot listener like the row texts: after the first layout, the category name
                // is cut to two lines.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                BitmapScaler.ellipsizeText(textView, 2, TextUtils.TruncateAt.END);
            }
        });
        textView.setBackgroundColor(Color.parseColor("#1C0303"));
        textView.setText(this.categoryName);
        textView.setTextColor(-1);
        this.rootLayout.addView(textView);
        textView.invalidate();
        // These three views exist only because reloadItems calls updateControls, which writes to
        // them. All three are replaced further down, and updateControls runs again at the end.
        this.pageInfo = new TextView(getActivity());
        this.backButton = new ImageButton(getActivity());
        this.nextButton = new ImageButton(getActivity());
        // Renders page 0 into the table before the table is attached to the frame.
        reloadItems();
        Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "news/news_footer_bg.png").getAbsolutePath());
        if (this.activity.getScaleFactor() != 1.0f) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * this.activity.getScaleFactor(), bitmap.getHeight() * this.activity.getScaleFactor());
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
        layoutParams.gravity = Gravity.TOP;
        layoutParams.topMargin = (int) (this.activity.getTouchY() * 0.1d);
        // The bottom margin equals the footer image height, so the last row can scroll clear of
        // the footer, which sits over the bottom of rootLayout.
        layoutParams.bottomMargin = bitmap.getHeight();
        this.table.setLayoutParams(layoutParams);
        this.newsFrame.addView(this.table);
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(-1, -2);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageView.setLayoutParams(footerParams);
        this.rootLayout.addView(imageView);
        Bitmap bitmap2 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png").getAbsolutePath());
        if (this.activity.getScaleFactor() != 1.0f) {
            bitmap2 = BitmapScaler.scaleBitmap(bitmap2, bitmap2.getWidth() * this.activity.getScaleFactor(), bitmap2.getHeight() * this.activity.getScaleFactor());
        }
        this.backButton = new ImageButton(getActivity());
        // The background is removed so only the arrow bitmap shows.
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
            this.backButton.setBackgroundDrawable(null);
        } else {
            this.backButton.setBackground(null);
        }
        this.backButton.setImageBitmap(bitmap2);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewsListFragment.this.showPreviousPage();
            }
        });
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(-2, -2);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.backButton.setLayoutParams(backParams);
        this.rootLayout.addView(this.backButton);
        this.pageInfo = new TextView(getActivity());
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
            this.pageInfo.setBackgroundDrawable(null);
        } else {
            this.pageInfo.setBackground(null);
        }
        this.pageInfo.setTextColor(-16777216);
        this.pageInfo.setTextSize((int) (this.activity.getScaleFactor() * 15.0f));
        this.pageInfo.setGravity(Gravity.CENTER);
        // Placeholder text; the updateControls call at the end replaces it.
        this.pageInfo.setText("text");
        RelativeLayout.LayoutParams pageInfoParams = new RelativeLayout.LayoutParams(-1, -2);
        pageInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Raises the label off the bottom edge by 30 * shakeLevel pixels, placing it between the
        // two bottom-corner buttons.
        pageInfoParams.setMargins(0, 0, 0, (int) (30.0f * shakeLevel));
        this.pageInfo.setLayoutParams(pageInfoParams);
        this.rootLayout.addView(this.pageInfo);
        // Starts with the disabled next image. updateControls then picks the right image and
        // enabled state for the list size.
        Bitmap bitmap3 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png").getAbsolutePath());
        if (this.activity.getScaleFactor() != 1.0f) {
            bitmap3 = BitmapScaler.scaleBitmap(bitmap3, bitmap3.getWidth() * this.activity.getScaleFactor(), bitmap3.getHeight() * this.activity.getScaleFactor());
        }
        this.nextButton = new ImageButton(getActivity());
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
            this.nextButton.setBackgroundDrawable(null);
        } else {
            this.nextButton.setBackground(null);
        }
        this.nextButton.setImageBitmap(bitmap3);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewsListFragment.this.showNextPage();
            }
        });
        RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(-2, -2);
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.nextButton.setLayoutParams(nextParams);
        this.rootLayout.addView(this.nextButton);
        // Sets the real buttons and label to match page 0.
        updateControls();
    }

    /**
     * Moves forward only when the next page has at least one item.
     */
    private void showNextPage() {
        // 8p + 9 is the 1-based position of the first item on page p+1. With 16 items on page 1,
        // 17 > 16 and nothing happens. With 17 items, page 2 opens showing item 17 alone.
        if ((this.pageIndex * 8) + 1 + 8 > this.items.size()) {
            return;
        }
        if ((this.pageIndex * 8) + 1 < this.items.size()) {
            this.pageIndex++;
        }
        renderPage();
        updateControls();
    }

    // Fills the table with the current page of up to eight items.
    private void renderPage() {
        // All rows of the old page are removed first, so the new page replaces them instead of
        // being appended.
        this.table.removeAllViews();
        System.gc();
        // Works with 1-based positions: first is the first item shown on the page and last the
        // last, clamped to the list size.
        int first = (this.pageIndex * 8) + 1;
        int last = (this.pageIndex * 8) + 8;
        if (last > this.items.size()) {
            last = this.items.size();
        }
        // An empty list gives first=1 and last=0, so first is pulled down to 0 and the loop below
        // adds no row (it only runs for index -1, which is skipped).
        if (first > last) {
            first = last;
        }
        // rowCount becomes the number of rows on the page. With 20 items on page 0: first=1,
        // last=8, rowCount=7+1=8, end=8, so rows 0..7 are built. With 10 items on page 1:
        // first=9, last=10, rowCount=2, end=10, so rows 8..9 are built.
        int rowCount = last - first;
        if (last == first) {
            if (first != 0) {
                rowCount = 1;
            }
        } else if (first != 0) {
            rowCount++;
        }
        // end is the exclusive 0-based end index; the loop starts at first-1 to turn the 1-based
        // start into an index.
        int end = rowCount + (this.pageIndex * 8);
        for (int index = first - 1; index < end; index++) {
            if (index >= 0) {
                // A new row object is made for each item on every page change, so each thumbnail
                // is requested again.
                NewsItemRow newsItemRow = new NewsItemRow(getActivity());
                this.table.addView(newsItemRow.buildRow(index), createTableParams(-1, -1));
            }
        }
        this.table.invalidate();
    }

    /**
     * Uses the same first and last clamping as renderPage to write the label and set both buttons'
     * enabled state and images.
     */
    private void updateControls() {
        int first = (this.pageIndex * 8) + 1;
        int last = (this.pageIndex * 8) + 8;
        int size = this.items.size();
        if (last > size) {
            last = size;
        }
        if (first > last) {
            first = last;
        }
        // Total label: the two resource strings around the item count.
        String totalLabel = this.resources.getString(R.string.table_unit_before) + " " + String.valueOf(size) + " " + this.resources.getString(R.string.table_unit_after);
        // For 20 items on page 2: first = 17 and last = 20, so the label reads 17～20 followed by
        // the total. For an empty list, both are 0.
        this.pageInfo.setText(String.valueOf(first) + "～" + String.valueOf(last) + "（" + totalLabel + "）");
        // On page 0, the back button shows the disabled image and is disabled; on any other page,
        // it is enabled.
        String backImagePath = this.pageIndex == 0 ? AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back_disabled.png" : AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png";
        if (this.pageIndex == 0) {
            this.backButton.setEnabled(false);
        } else {
            this.backButton.setEnabled(true);
        }
        // The chosen image is loaded and scaled the same way as in buildLayout, then replaces the
        // button image.
        Bitmap bitmap = ResourceUtil.loadBitmap(new File(backImagePath).getAbsolutePath());
        if (this.activity.getScaleFactor() != 1.0f) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * this.activity.getScaleFactor(), bitmap.getHeight() * this.activity.getScaleFactor());
        }
        this.backButton.setImageBitmap(bitmap);
        // Next is disabled once the last shown item is the last in the list. For an empty list,
        // last and size are both 0, so next is disabled too.
        String nextImagePath = last == size ? AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png" : AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png";
        if (last == size) {
            this.nextButton.setEnabled(false);
        } else {
            this.nextButton.setEnabled(true);
        }
        Bitmap bitmap2 = ResourceUtil.loadBitmap(new File(nextImagePath).getAbsolutePath());
        if (this.activity.getScaleFactor() != 1.0f) {
            bitmap2 = BitmapScaler.scaleBitmap(bitmap2, bitmap2.getWidth() * this.activity.getScaleFactor(), bitmap2.getHeight() * this.activity.getScaleFactor());
        }
        this.nextButton.setImageBitmap(bitmap2);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Tag used as the source when this fragment asks the callback to navigate.
        this.fragmentTag = "MenuFragment";
        this.activity = (RootActivityImpl) getActivity();
        this.activity.resetBusyFlag();
        this.resources = getActivity().getResources();
        // The progress indicator stays on until the runnable posted by run turns it off.
        this.activity.showProgress(true);
        Bundle arguments = getArguments();
        // getArguments must not be null; CATEGORY_ID and CATEGORY_NAME are read from it.
        this.categoryId = arguments.getInt("CATEGORY_ID");
        this.categoryName = arguments.getString("CATEGORY_NAME");
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this is 10 dp in pixels. For example, 20 px at
        // density 2.0.
        this.itemPadding = (int) TypedValue.applyDimension(1, 10, getActivity().getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A root kept from an earlier view creation is reused. It is first removed from its old
        // parent, because Android does not allow a view to be added to a second parent.
        View rootView = this.rootLayout;
        if (rootView != null) {
            ViewGroup viewGroup2 = (ViewGroup) rootView.getParent();
            if (viewGroup2 != null) {
                viewGroup2.removeView(this.rootLayout);
            }
            return this.rootLayout;
        }
        // A new layout is inflated when there is no cached root view. Data loading starts on a
        // background thread.
        if (this.rootLayout == null) {
            // Inflated without a parent; the caller attaches the returned view. Loading starts
            // only on this first inflation.
            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, (ViewGroup) null);
            this.rootLayout.setBackgroundColor(-1);
            new Thread(this).start();
        }
        return this.rootLayout;
    }


    @Override
    public void onDestroy() {
        // Items and views are dropped on destroy. rootLayout is set to null, so a posted
        // buildLayout that arrives later is skipped.
        if (this.items != null) {
            this.items = null;
        }
        ViewGroup viewGroup = this.rootLayout;
        if (viewGroup != null) {
            viewGroup.removeAllViews();
            this.rootLayout = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The paused flag stops late image callbacks from scaling and posting bitmaps while the
        // fragment is not shown. It is cleared again in onStart and onResume.
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets image callbacks show thumbnails again.
        this.paused = false;
        if (this.activity != null) {
            this.activity.resetBusyFlag();
            if (this.activity.mainFragment != null) {
                // A leftNavigation of zero or more selects a navigation icon for side 0; otherwise
                // the left button is set up with value 1. The right side works the same with
                // rightNavigation, side 1 and value 2.
                if (leftNavigation >= 0) {
                    this.activity.mainFragment.updateNavIcon(leftNavigation, 0);
                    this.activity.mainFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    this.activity.mainFragment.updateLeftButton(1);
                    this.activity.mainFragment.setLeftClickListener(1);
                }
                if (rightNavigation >= 0) {
                    this.activity.mainFragment.updateNavIcon(rightNavigation, 1);
                    this.activity.mainFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    this.activity.mainFragment.updateRightButton(2);
                    this.activity.mainFragment.setRightClickListener(2);
                }
            }
            // When mainFragment2 exists, the activity's fragment visibility is set to false.
            if (this.activity.mainFragment2 != null) {
                this.activity.setFragmentVisible(false);
            }
            // Logs the screen view under the ga_menu string and this class's name.
            AnalyticsTracker.trackScreen(this.activity.getFirebaseAnalytics(), getString(R.string.ga_menu), getClass().getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.paused = false;
    }

    /**
     * Worker-thread entry started by onCreateView. It loads the items, waits 400 ms, then posts
     * the layout build to the main thread.
     */
    @Override
    public void run() {
        try {
            loadData(RootActivityImpl.sizeStore);
            Thread.sleep(400L);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Skips building when onDestroy has already cleared the root, but still turns
                    // off the progress indicator.
                    if (NewsListFragment.this.rootLayout != null) {
                        NewsListFragment.this.buildLayout();
                    }
                    NewsListFragment.this.activity.showProgress(false);
                    // runInBackground(true) is called only when the activity has a mainFragment.
                    if (NewsListFragment.this.activity != null && NewsListFragment.this.activity.mainFragment != null) {
                        NewsListFragment.this.activity.runInBackground(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /** The menu items of this screen's category. */
    private void loadData(app.model.ShopMenuData data) {
        // Runs on the worker thread; the items are not shown until buildLayout runs on the main
        // thread.
        this.items = data.getMenus(this.categoryId);
    }
}
