/*
 * Shows a shop's detail page: navigation bar, name, address, company, an explanatory note, a
 * favourite button, a bordered table (categories, note, optional reservation button, phone, hours,
 * days off) and an image slider. onCreate reads the shop and flags from the arguments and computes
 * the slider size. onCreateView inflates the root once and starts a thread that waits 500 ms, then
 * posts buildDetailLayout followed by addPageControl to the main thread; this order matters
 * because buildDetailLayout fills imageUrls, which addPageControl counts. With auto slide on and
 * more than one image, a self-rescheduling Handler runnable advances the pager. Touch stops and
 * restarts that runnable, and pageChangeListener keeps the PageControl dots in step with the
 * pager. Icon files are read from a base path, and the folder is chosen by activity.isCouponMode.
 */
package app.solvilix.search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import com.bumptech.glide.RequestBuilder;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.AppConfig;
import app.model.ShopDetail;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.PageControl;
import jp.gartador.kobeshoes.common.method.SlideScroller;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

/**
 * Runs as its own background job through run(), which is started from onCreateView, and listens
 * for dot taps through onPageControlSelected. onImageLoaded belongs to
 * ImageAccessor.ImageCallback.
 */
public class ShopDetailsRegisteredFragment extends AbstractCommonFragment implements Runnable, ImageAccessor.ImageCallback, PageControl.PageControlListener {
    /**
     * Fragment arguments kept from onCreate. Click handlers read "REGISTER", "SHOP_CODE" and
     * "APP_ID" from them later.
     */
    public Bundle args;
    ImageView separatorView;
    protected TextView naviTextView;
    protected TextView shopNameView;
    protected TextView categoryView;
    protected TextView dayOffView;
    protected TextView phoneNumberView;
    protected TextView businessTimeView;
    /**
     * Display metrics of the resources, read in onCreate. They feed the dp conversions in
     * buildDetailLayout and addPageControl.
     */
    DisplayMetrics displayMetrics;
    LinearLayout contentView;
    /**
     * Number of slider images, set in buildDetailLayout. The auto-scroll code uses it to choose
     * its stepping mode and cycle length.
     */
    int pageCount;
    /**
     * Created only when auto slide runs. Its setDuration calls set how fast each programmatic page
     * change animates.
     */
    SlideScroller scroller;
    /**
     * Stays null until addPageControl runs, so the page listeners check for null before updating
     * the dots.
     */
    private PageControl pageControl;

    /**
     * Set and cleared around the favourite click so a second click inside that handler is ignored.
     */
    public boolean actionInProgress = false;
    /**
     * Filled with the non-empty shop image URLs by buildDetailLayout. ShopImagePagerAdapter gets
     * this same list object.
     */
    List<String> imageUrls = new ArrayList<>();

    protected RootActivityImpl activity;
    ShopDetail shop = null;
    /**
     * activity.getShakeLevel() times the scale factor, computed in onCreate. It is used only to
     * derive pagerHeight.
     */
    float scale = 0.0f;
    /**
     * Pager size in pixels. The width is activity.getTouchX() truncated, and the height is scale *
     * 480; for example, scale 1.5 gives 720.
     */
    int pagerWidth = 0;
    int pagerHeight = 0;
    /**
     * Built in buildDetailLayout. The page listener and the dot callback read it to get or set the
     * current item.
     */
    private ViewPager imagePager = null;

    /**
     * Appends one dot per entry in imageUrls below the slider, so it must run after
     * buildDetailLayout has filled that list. With no images it still adds an empty PageControl.
     */
    private void addPageControl() {
        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView);
        LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.content);

        //add defined page control
        int scale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScaleFactor() / activity.density);

        // release() is called before any dot is added, so the control starts from an empty set.
        pageControl = new PageControl(getActivity());
        pageControl.release();
        pageControl.setOnPageControlListener(this);
        int size = imageUrls.size();
        for (int i = 0; i < size; i++) {
            pageControl.addControl();
        }
        LinearLayout.LayoutParams pageControlParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pageControlParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The local scale shadows the field. It is the dp factor times the scale factor over
        // activity.density, truncated. When activity.density equals the display density and the
        // scale factor is 2, it is 2, giving 16 px above and 24 px below.
        pageControlParams.topMargin = scale * 8;
        pageControlParams.bottomMargin = scale * 12;
        pageControl.setLayoutParams(pageControlParams);

        layout.addView(pageControl);
    }

    /**
     * Returns the input unchanged at factor 1.0. Otherwise it resizes both sides by
     * activity.getScaleFactor(); for example, 100x40 at 1.5 becomes 150x60.
     */
    private Bitmap scaleBitmap(Bitmap decodedBitmap) {
        if (activity.getScaleFactor() != 1.0f) {
            return BitmapScaler.scaleBitmap(decodedBitmap,
                    (decodedBitmap.getWidth() * activity.getScaleFactor())
                    , (decodedBitmap.getHeight() * activity.getScaleFactor()));
        }
        return decodedBitmap;
    }

    @Override
    public void onPageControlSelected(int index) {
        // Dot index 1 selects pager item 0, index 2 item 1, and so on.
        imagePager.setCurrentItem(index - 1);
    }

    //カテゴリー表示
    public String categoryNames[] = {"リラク・ボディケア", "ビューティー", "医療", "趣味・教育", "暮らし・生活", "グルメ", "お出かけ・レジャー", "ショッピング", "ビジネス", "ファッション", "ペット", "エンターテーメント", "アプリのあるお店"};

    /**
     * Builds the whole page into the inflated layout in a fixed top-to-bottom order, so the order
     * of the addView calls is the on-screen order. It reads shop and args from onCreate and must
     * run on the main thread. It appends to imageUrls, which is why run() calls it only once per
     * built view.
     */
    public void buildDetailLayout() {
        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView);
        FrameLayout naviLayout = (FrameLayout) contentView.findViewById(R.id.navi);
        LinearLayout content = (LinearLayout) scrollView.findViewById(R.id.content);
        LinearLayout topContainer = new LinearLayout(getActivity());
        topContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The dp factor times the scale factor squared over activity.density, truncated. It is the
        // unit for most margins below. With matching densities, a scale factor of 1.5 gives 2.25,
        // truncated to 2; a scale factor under 1, such as 0.9, gives 0, which collapses every
        // margin built from it.
        int normalSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScaleFactor() * activity.getScaleFactor() / activity.density);

        //ナビバー背景
        String imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png";
        // The default folder is replaced by the coupon-mode folder when isCouponMode is set. Each
        // icon below follows the same pattern.
        File baseFile = new File(imagePath);
        if (activity.isCouponMode) {
            baseFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");
        }

        Bitmap bitmap = ResourceUtil.loadBitmap(baseFile.getAbsolutePath());
        Bitmap scaledBitmap = scaleBitmap(bitmap);
        naviLayout.setBackground(new BitmapDrawable(getResources(), scaledBitmap));

        naviTextView = new TextView(getActivity());
        naviTextView.setText(R.string.app_shop_details_registered_navi);
        // The cast truncates to whole units; for example, 12 * 1.3 = 15.6 becomes a size of 15.
        // The other setTextSize calls work the same way.
        naviTextView.setTextSize((int) (12 * activity.getScaleFactor()));
        naviTextView.setBackgroundColor(Color.rgb(255, 255, 255));
        naviTextView.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams naviTextViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        naviTextViewParams.gravity = Gravity.CENTER;

        naviTextView.setLayoutParams(naviTextViewParams);
        naviLayout.addView(naviTextView);

        //戻るアイコン
        baseFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_back.png");
        if (activity.isCouponMode) {
            baseFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_back.png");
        }

        scaledBitmap = scaleBitmap(ResourceUtil.loadBitmap(baseFile.getAbsolutePath()));
        ImageView logoImageView = new ImageView(getActivity());
        logoImageView.setImageBitmap(scaledBitmap);
        FrameLayout.LayoutParams logoImageViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoImageViewParams.gravity = Gravity.CENTER_VERTICAL;
        logoImageViewParams.leftMargin = normalSpacing * 7;
        logoImageView.setLayoutParams(logoImageViewParams);
        // The back icon asks the activity to navigate "page_back" from this fragment's tag.
        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.navigate(fragmentTag, "page_back", null);
            }
        });
        naviLayout.addView(logoImageView);

        // Holds only the shop name. layout1Params is also given to the name view, so the name gets
        // the same 10-unit margins inside the block.
        LinearLayout layout1 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //layout.（縦向き）
        layout1Params.topMargin = normalSpacing * 10;
        layout1Params.leftMargin = normalSpacing * 10;
        layout1Params.bottomMargin = normalSpacing * 10;
        layout1.setLayoutParams(layout1Params);
        layout1.setOrientation(LinearLayout.VERTICAL);
        layout1.setBackgroundColor(Color.rgb(255, 255, 255));

        shopNameView = new TextView(getActivity());
        shopNameView.setText(shop.getShopName());
        shopNameView.setTextSize((int) (20 * activity.getScaleFactor()));
        shopNameView.setTextColor(Color.rgb(34, 34, 34));
        shopNameView.setTypeface(null, Typeface.BOLD);
        shopNameView.setLayoutParams(layout1Params);
        layout1.addView(shopNameView);

        content.addView(layout1);

        // separatorView is reassigned for each divider, so after the build the field refers to the
        // last one.
        separatorView = new ImageView(getActivity());
        LinearLayout.LayoutParams seperatorViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, normalSpacing * 1);
        seperatorViewParams.leftMargin = normalSpacing * 20;
        seperatorViewParams.rightMargin = normalSpacing * 20;
        separatorView.setLayoutParams(seperatorViewParams);
        separatorView.setBackgroundColor(Color.rgb(209, 209, 209));
        content.addView(separatorView);

        //住所アイコン
        LinearLayout layout2 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout2Params.leftMargin = normalSpacing * 20;
        layout2.setLayoutParams(layout2Params);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        // Address row: pin icon and address text side by side.
        imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/shop_icon-pin.png";
        baseFile = new File(imagePath);
        if (activity.isCouponMode) {
            baseFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/shop_icon-pin.png");
        }


        bitmap = ResourceUtil.loadBitmap(baseFile.getAbsolutePath());
        scaledBitmap = scaleBitmap(bitmap);
        ImageView lv_ic_location = new ImageView(getActivity());
        LinearLayout.LayoutParams lv_ic_locationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lv_ic_locationParams.topMargin = normalSpacing * 15;
        lv_ic_locationParams.leftMargin = normalSpacing * 20;
        lv_ic_location.setLayoutParams(lv_ic_locationParams);
        lv_ic_location.setImageBitmap(scaledBitmap);
        layout2.addView(lv_ic_location);

        //住所表示
        TextView shopAddressView = new TextView(getActivity());
        shopAddressView.setText(shop.getAddress());
        shopAddressView.setTextColor(Color.rgb(34, 34, 34));
        shopAddressView.setTextSize((int) (14 * activity.getScaleFactor()));
        LinearLayout.LayoutParams shopAddressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shopAddressParams.leftMargin = normalSpacing * 8;
        shopAddressParams.topMargin = normalSpacing * 12;
        shopAddressView.setLayoutParams(shopAddressParams);
        layout2.addView(shopAddressView);
        content.addView(layout2);
        //ico会社名
        LinearLayout layout3 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout3Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout2.setLayoutParams(layout3Params);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/shop_icon-co.png";
        baseFile = new File(imagePath);
        if (activity.isCouponMode) {
            baseFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/shop_icon-co.png");
        }


        bitmap = ResourceUtil.loadBitmap(baseFile.getAbsolutePath());
        scaledBitmap = scaleBitmap(bitmap);
        ImageView lv_ic_company = new ImageView(getActivity());
        LinearLayout.LayoutParams lv_ic_companyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lv_ic_companyParams.topMargin = normalSpacing * 10;
        lv_ic_companyParams.leftMargin = normalSpacing * 20;
        lv_ic_companyParams.bottomMargin = normalSpacing * 8;
        lv_ic_company.setLayoutParams(lv_ic_companyParams);
        lv_ic_company.setImageBitmap(scaledBitmap);
        layout3.addView(lv_ic_company);

        //会社名表示
        TextView companyNameView = new TextView(getActivity());
        companyNameView.setText(shop.getCompanyName());
        companyNameView.setTextColor(Color.rgb(34, 34, 34));
        companyNameView.setTextSize((int) (14 * activity.getScaleFactor()));
        LinearLayout.LayoutParams companyNameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        companyNameParams.setMargins(normalSpacing * 8, normalSpacing * 6, 0, normalSpacing * 15);
        companyNameView.setLayoutParams(companyNameParams);
        layout3.addView(companyNameView);
        content.addView(layout3);

        // Grey block that holds the explanatory text and then the favourite button added further
        // down.
        LinearLayout layout4 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout4Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout4.setBackgroundColor(Color.rgb(237, 237, 237));
        layout4.setOrientation(LinearLayout.VERTICAL);
        layout4.setLayoutParams(layout4Params);

        //説明項目
        LinearLayout layout5 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout5Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout5Params.topMargin = normalSpacing * 3;
        layout5Params.leftMargin = normalSpacing * 3;
        layout5Params.rightMargin = normalSpacing * 10;
        layout5.setBackgroundColor(Color.rgb(237, 237, 237));
        layout5.setOrientation(LinearLayout.VERTICAL);
        layout5.setLayoutParams(layout5Params);

        TextView newDetailDescription = new TextView(getActivity());
        newDetailDescription.setText(R.string.app_shop_details_expain);
        newDetailDescription.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1.0f);
        newDetailDescription.setTextColor(Color.rgb(34, 34, 34));
        newDetailDescription.setTextSize((int) (12 * activity.getScaleFactor()));
        // Padding here is in raw pixels and is not scaled by normalSpacing.
        newDetailDescription.setPadding(30, 22, 0, 0);
        newDetailDescription.setLayoutParams(layout5Params);
        layout5.addView(newDetailDescription);
        layout4.addView(layout5);

        content.addView(layout4);

        //お気に入りに登録
        boolean isRegistered = args.getBoolean("REGISTER");
        // Four images are possible: default or coupon folder, each in a plain or registered
        // version chosen by the REGISTER argument. These two buttons come from getUrlCommon, while
        // the icons use getUrlCommonCommon.
        baseFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/shop_btn_favorite.png");
        if (isRegistered) {
            baseFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/shop_btn_favorite_registered.png");

        }
        if (activity.isCouponMode) {
            baseFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/shop_btn_favorite.png");
            if (isRegistered) {
                baseFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/shop_btn_favorite_registered.png");
            }
        }
        Bitmap bitmap2 = scaleBitmap(ResourceUtil.loadBitmap(baseFile.getAbsolutePath()));
        ImageView favoriteView = new ImageView(getActivity());
        LinearLayout.LayoutParams refButtonPrams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        refButtonPrams.setMargins(normalSpacing * 20, normalSpacing * 15, normalSpacing * 20, normalSpacing * 30);
        favoriteView.setLayoutParams(refButtonPrams);
        favoriteView.setBackground(new BitmapDrawable(getResources(), bitmap2));
        layout4.addView(favoriteView);
        // Registers the shop with its id and the SHOP_CODE argument. It then bumps navigationCount
        // and navigates to "load_app_solvilix", passing the APP_ID argument under the key SHOP_ID.
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionInProgress) {
                    activity.forceReload = false;
                    actionInProgress = true;
                    activity.registerShop(shop.getId(), args.getString("SHOP_CODE"));
                    activity.navigationCount++;

                    Bundle shopLoadParameters = new Bundle();
                    shopLoadParameters.putInt("SHOP_ID", args.getInt("APP_ID"));
                    activity.navigate(fragmentTag, "load_app_solvilix", shopLoadParameters);
                    actionInProgress = false;
                }
            }
        });
        // Bordered table holding the category, note, reservation, phone, hours and day-off rows,
        // each followed by a divider.
        LinearLayout layout12 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout12Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout12.setLayoutParams(layout12Params);
        layout12.setOrientation(LinearLayout.VERTICAL);
        // This still takes effect after setLayoutParams, because the view keeps this same params
        // object and has not been laid out yet.
        layout12Params.setMargins(normalSpacing * 20, normalSpacing * 15, normalSpacing * 20, 0);
        layout12.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

        // Top
        LinearLayout layout7 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout7Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout7.setOrientation(LinearLayout.HORIZONTAL);
        layout7Params.topMargin = (int) normalSpacing * 10;
        layout7.setLayoutParams(layout7Params);
        categoryView = new TextView(getActivity());
        categoryView.setText(R.string.app_shop_details_category);
        categoryView.setTextColor(Color.rgb(60, 60, 60));
        categoryView.setTextSize((int) (13 * activity.getScaleFactor()));
        categoryView.setPadding(40, 0, 0, 0);
        // Every label column in the table is a quarter of activity.getTouchX() wide, so the value
        // columns line up from row to row.
        LinearLayout.LayoutParams categoryViewParams = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryView.setLayoutParams(categoryViewParams);
        layout7.addView(categoryView);
        //txt to the right of categoryView(LinearLayout2)
        LinearLayout layout8 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout8Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout8.setOrientation(LinearLayout.VERTICAL);
        layout8.setLayoutParams(layout8Params);


        // Category ids are joined by '+', for example "2+6" for the second and sixth names. An
        // empty field gives one empty part, which is skipped; another non-numeric part throws
        // NumberFormatException from parseInt.
        String categories = shop.getIdCategory();
        String[] categoriesId = categories.split("\\+");
        for (String string : categoriesId) {
            // Only ids from 1 to categoryNames.length are kept, 13 with the built-in array. "0"
            // and "14" are skipped, and the id minus one indexes categoryNames.
            if (string.isEmpty() || Integer.parseInt(string) - 1 >= categoryNames.length || Integer.parseInt(string) - 1 < 0)
                continue;

            File file = null;
            // The else branch is reached only when isCouponMode is true and the other two flags
            // are false, so file is always set before use.
            if (activity.isCommonOnly || activity.ralmeVexEnabled || !activity.isCouponMode) {
                file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/pop_icon_" + string + ".png");
            } else {
                if (activity.isCouponMode) {
                    file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/pop_icon_" + string + ".png");
                }
            }

            Bitmap ic_categoryBmp = ResourceUtil.loadBitmap(file.getAbsolutePath());

            // A category whose icon file gives no bitmap is left out entirely, so no text is shown
            // for it either.
            if (ic_categoryBmp == null)
                continue;

            ic_categoryBmp = scaleBitmap(ic_categoryBmp);

            //アイコンを半分に縮小
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(ic_categoryBmp, (int) (ic_categoryBmp.getWidth() * 0.5), (int) (ic_categoryBmp.getHeight() * 0.5), true);
            // The icon has already been scaled and is then halved; for example, 60x60 becomes
            // 30x30. It is drawn left of the name with normalSpacing * 10 between them.
            LinearLayout.LayoutParams categorPrams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            categorPrams.bottomMargin = normalSpacing * 3;
            TextView newRoundCategoryText = new TextView(getActivity());
            newRoundCategoryText.setText(categoryNames[Integer.parseInt(string) - 1]);
            newRoundCategoryText.setTextColor(Color.rgb(60, 60, 60));
            newRoundCategoryText.setGravity(Gravity.CENTER_VERTICAL);
            newRoundCategoryText.setTextSize((int) (11 * activity.getScaleFactor()));
            newRoundCategoryText.setLayoutParams(categorPrams);
            newRoundCategoryText.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), resizedBitmap), null, null, null);
            newRoundCategoryText.setCompoundDrawablePadding(normalSpacing * 10);
            layout8.addView(newRoundCategoryText);
        }


        // Add view
        layout7.addView(layout8);
        layout12.addView(layout7);

        separatorView = new ImageView(getActivity());
        LinearLayout.LayoutParams seperatorViewParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, normalSpacing * 1);
        seperatorViewParams1.topMargin = normalSpacing * 8;
        separatorView.setLayoutParams(seperatorViewParams1);
        separatorView.setBackgroundColor(Color.rgb(209, 209, 209));
        layout12.addView(separatorView);

        LinearLayout layout9 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout11Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout11Params.topMargin = normalSpacing * 8;
        layout9.setOrientation(LinearLayout.HORIZONTAL);
        layout9.setLayoutParams(layout11Params);
        TextView noteTextView = new TextView(getActivity());
        noteTextView.setText(R.string.app_shop_details_note);
        if (activity.isCouponMode) {
            noteTextView.setText(R.string.ofuro_search_details_note);
        }
        noteTextView.setTextColor(Color.rgb(60, 60, 60));
        noteTextView.setTextSize((int) (13 * activity.getScaleFactor()));
        noteTextView.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams noteTextViewParams = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        noteTextView.setLayoutParams(noteTextViewParams);
        layout9.addView(noteTextView);
        TextView noteContentView = new TextView(getActivity());
        noteContentView.setText(shop.getTextExplain());
        noteContentView.setTextColor(Color.rgb(60, 60, 60));
        noteContentView.setTextSize((int) (13 * activity.getScaleFactor()));
        noteContentView.setPadding(0, 0, 20, 0);
        noteContentView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), 1.0f);
        LinearLayout.LayoutParams noteContentViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteContentView.setLayoutParams(noteContentViewParams);
        layout9.addView(noteContentView);
        layout12.addView(layout9);


        // Kept in its own variable so it can be hidden together with the reservation row.
        ImageView reserveSeparatorView = new ImageView(getActivity());
        LinearLayout.LayoutParams seperatorViewParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, normalSpacing * 1);
        seperatorViewParams2.topMargin = normalSpacing * 8;
        reserveSeparatorView.setLayoutParams(seperatorViewParams2);
        reserveSeparatorView.setBackgroundColor(Color.rgb(209, 209, 209));
        layout12.addView(reserveSeparatorView);

        //Thêm nút đặt chỗ
        //Add button reservation
        LinearLayout layout11 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout10Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout10Params.topMargin = normalSpacing * 8;
        layout11.setOrientation(LinearLayout.HORIZONTAL);
        layout11.setLayoutParams(layout10Params);
        TextView reserveTextView = new TextView(getActivity());
        reserveTextView.setText(R.string.app_shop_details_reserve);
        reserveTextView.setTextColor(Color.rgb(60, 60, 60));
        reserveTextView.setTextSize((int) (13 * activity.getScaleFactor()));
        reserveTextView.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams reserveTextViewParams = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);

        reserveTextView.setLayoutParams(reserveTextViewParams);
        layout11.addView(reserveTextView);

        //Set reserve button icon
        File reserveTextFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/shop_btn_reserve.png");
        if (activity.isCouponMode) {
            reserveTextFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/shop_btn_reserve.png");
        }
        scaledBitmap = scaleBitmap(ResourceUtil.loadBitmap(reserveTextFile.getAbsolutePath()));
        ImageView LV_bt_reserve = new ImageView(getActivity());
        LinearLayout.LayoutParams LV_bt_reserveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LV_bt_reserve.setLayoutParams(LV_bt_reserveParams);
        LV_bt_reserve.setImageBitmap(scaledBitmap);
        //add Listener LV_bt_reserve;
        LV_bt_reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty URL is ignored here. A blank-only URL never reaches this
                // click, because the row is hidden below.
                if (!shop.getUrl().equals("")) {
                    activity.openSolvilixSearchWeb(shop.getUrl());
                }
            }
        });
        layout11.addView(LV_bt_reserve);
        // An empty or whitespace-only URL hides the button, its row and the divider above it.
        if (shop.getUrl().equals("") || shop.getUrl().trim().equals("")) {
            LV_bt_reserve.setVisibility(View.GONE);
            layout11.setVisibility(View.GONE);
            reserveSeparatorView.setVisibility(View.GONE);
        }
        layout12.addView(layout11);

        //add line
        separatorView = new ImageView(getActivity());
        LinearLayout.LayoutParams seperatorViewParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, normalSpacing * 1);
        seperatorViewParams3.topMargin = normalSpacing * 8;
        separatorView.setLayoutParams(seperatorViewParams3);
        separatorView.setBackgroundColor(Color.rgb(209, 209, 209));
        layout12.addView(separatorView);

        //Add phone number
        LinearLayout layout10 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout9Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout9Params.topMargin = normalSpacing * 8;
        layout10.setOrientation(LinearLayout.HORIZONTAL);
        layout10.setLayoutParams(layout9Params);
        phoneNumberView = new TextView(getActivity());
        phoneNumberView.setText(R.string.app_shop_details_phone_number);
        phoneNumberView.setTextColor(Color.rgb(60, 60, 60));
        phoneNumberView.setTextSize((int) (13 * activity.getScaleFactor()));
        phoneNumberView.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams phoneNumberViewParams = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        phoneNumberView.setLayoutParams(phoneNumberViewParams);
        layout10.addView(phoneNumberView);

        TextView phoneNumberNum = new TextView(getActivity());
        // Concatenating with "" passes a String to setText whatever type the getter returns, so
        // the value is never taken as a string resource id.
        phoneNumberNum.setText("" + shop.getPhoneNumber());
        phoneNumberNum.setTextColor(Color.rgb(60, 60, 60));
        phoneNumberNum.setTextSize((int) (13 * activity.getScaleFactor()));


        LinearLayout.LayoutParams phoneNumberNumParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        phoneNumberNum.setLayoutParams(phoneNumberNumParams);
        layout10.addView(phoneNumberNum);
        layout12.addView(layout10);

        separatorView = new ImageView(getActivity());
        LinearLayout.LayoutParams seperatorViewParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, normalSpacing * 1);
        seperatorViewParams4.topMargin = normalSpacing * 8;
        separatorView.setLayoutParams(seperatorViewParams4);
        separatorView.setBackgroundColor(Color.rgb(209, 209, 209));
        layout12.addView(separatorView);

        //Add business hours
        layout11 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout9Params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout9Params2.topMargin = normalSpacing * 8;
        layout11.setOrientation(LinearLayout.HORIZONTAL);
        layout11.setLayoutParams(layout9Params2);
        businessTimeView = new TextView(getActivity());
        businessTimeView.setText(R.string.app_shop_details_business_time);
        businessTimeView.setTextColor(Color.rgb(60, 60, 60));
        businessTimeView.setTextSize((int) (13 * activity.getScaleFactor()));
        businessTimeView.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams businessTimeViewParams = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        businessTimeView.setLayoutParams(businessTimeViewParams);
        layout11.addView(businessTimeView);
        TextView businessTimeNum = new TextView(getActivity());
        businessTimeNum.setText(shop.getWorkTime());
        businessTimeNum.setTextColor(Color.rgb(60, 60, 60));
        businessTimeNum.setTextSize((int) (13 * activity.getScaleFactor()));
        LinearLayout.LayoutParams businessTimeNumParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        businessTimeNum.setLayoutParams(businessTimeNumParams);
        layout11.addView(businessTimeNum);
        layout12.addView(layout11);

        separatorView = new ImageView(getActivity());
        LinearLayout.LayoutParams seperatorViewParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, normalSpacing * 1);
        seperatorViewParams5.topMargin = normalSpacing * 8;
        separatorView.setLayoutParams(seperatorViewParams5);
        separatorView.setBackgroundColor(Color.rgb(209, 209, 209));
        layout12.addView(separatorView);

        //Add day off
        layout11 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layout11Params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout11Params2.topMargin = normalSpacing * 8;
        layout11.setOrientation(LinearLayout.HORIZONTAL);
        layout11.setLayoutParams(layout11Params2);
        dayOffView = new TextView(getActivity());
        dayOffView.setText(R.string.app_shop_details_day_off);
        dayOffView.setTextColor(Color.rgb(60, 60, 60));
        dayOffView.setTextSize((int) (13 * activity.getScaleFactor()));
        dayOffView.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams dayOffViewParams = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        dayOffView.setLayoutParams(dayOffViewParams);
        layout11.addView(dayOffView);
        TextView dayOffNum = new TextView(getActivity());
        dayOffNum.setText(shop.getDayOff());
        dayOffNum.setTextColor(Color.rgb(60, 60, 60));
        dayOffNum.setTextSize((int) (13 * activity.getScaleFactor()));

        LinearLayout.LayoutParams dayOffNumParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dayOffNum.setLayoutParams(dayOffNumParams);
        layout11.addView(dayOffNum);
        layout12.addView(layout11);

        separatorView = new ImageView(getActivity());
        LinearLayout.LayoutParams seperatorViewParams6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, normalSpacing * 1);
        seperatorViewParams6.topMargin = normalSpacing * 8;
        separatorView.setLayoutParams(seperatorViewParams6);
        separatorView.setBackgroundColor(Color.rgb(209, 209, 209));
        layout12.addView(separatorView);

        content.addView(layout12);

        ShopImagePagerAdapter adapter;

        //Image slide
        if (!shop.getImage1().equals("")) imageUrls.add(shop.getImage1());
        if (!shop.getImage2().equals("")) imageUrls.add(shop.getImage2());
        if (!shop.getImage3().equals("")) imageUrls.add(shop.getImage3());
        if (!shop.getImage4().equals("")) imageUrls.add(shop.getImage4());

        // imageUrls now holds the non-empty image1 to image4 values, in that order, so the pager
        // shows between 0 and 4 pages.
        imagePager = new ViewPager(getActivity());
        LinearLayout.LayoutParams LV_img_slideParams = new LinearLayout.LayoutParams(pagerWidth, pagerHeight);
        LV_img_slideParams.setMargins(0, normalSpacing * 15, 0, 0);
        imagePager.setLayoutParams(LV_img_slideParams);
        adapter = new ShopImagePagerAdapter(imageUrls);
        // pageCount and the adapter share the list, which stays unchanged after this point.
        pageCount = imageUrls.size();
        try {
            // Auto scroll images
            if (activity.autoSlideEnabled && pageCount > 1) {
                // Auto slide needs the activity flag and at least two images. Otherwise the else
                // branch attaches the page listener once and leaves paging to the user.
                scroller = new SlideScroller(getActivity(), null);
                imagePager.setAdapter(adapter);
                startAutoScroll(imagePager);
                // Returning false from every branch lets the ViewPager still handle the drag
                // itself.
                imagePager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // The first move event while sliding cancels the pending step and marks
                        // that a user drag is under way.
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE && autoScrolling) {
                            userTouching = true;
                            stopAutoScroll();
                            return false;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP && userTouching) {
                            // The drag is over, so a later tap does not start another slide chain.
                            userTouching = false;
                            // After the drag the next programmatic change animates in 100 ms.
                            scroller.setDuration(100);
                            // From the last page the cycle restarts at page 0; startAutoScroll
                            // then waits 550 ms because pageIndex is 0. From any other page it
                            // continues from the current pageIndex.
                            if (imagePager.getCurrentItem() >= pageCount - 1) {
                                wrapToStart = true;
                                scrollDelay = 100;
                                pageIndex = 0;
                                startAutoScroll(imagePager);
                            } else {
                                startAutoScroll(imagePager);
                            }
                        }

                        return false;
                    }
                });
            } else {
                // Without auto slide the listener is added once here. The auto-slide path adds it
                // from each tick instead.
                imagePager.setAdapter(adapter);
                imagePager.addOnPageChangeListener(pageChangeListener);
            }
            imagePager.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }

        // This is the same test that filled imageUrls, so the pager is added only when it has at
        // least one page.
        if (!shop.getImage1().equals("") || !shop.getImage2().equals("") || !shop.getImage3().equals("") || !shop.getImage4().equals(""))
            content.addView(imagePager);
    }


    @Override
    public void onImageLoaded(Bitmap bitmap, String error) {
        if (bitmap != null) {
            // The bitmap is fit inside a square whose side is 0.44 times activity.getTouchX(), by
            // taking the smaller of the width and height ratios. For example, with a 440 side,
            // 880x440 gives ratios 0.5 and 1.0, so it is scaled by 0.5 to 440x220.
            float finalSideBoder = (int) (activity.getTouchX() * 0.44);
            float scaleBy = finalSideBoder / bitmap.getWidth();
            float scaleHeight = finalSideBoder / bitmap.getHeight();
            if (scaleHeight < scaleBy) {
                scaleBy = scaleHeight;
            }

            BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * scaleBy, bitmap.getHeight() * scaleBy);
        }
    }

    //自動スクロール
    int pageIndex;
    /**
     * Auto-scroll state, all touched only on the main looper. pageIndex is the next item to show,
     * cycleLength is pageCount + 1, autoScrolling is set by the first tick, and userTouching marks
     * a drag in progress.
     */
    int cycleLength;
    boolean autoScrolling = false;
    boolean userTouching = false;
    /**
     * Bound to the main looper, so the slide runnable can change views. Only startAutoScroll posts
     * to it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Runnable autoScrollRunnable;
    boolean wrapToStart = false;
    int scrollDelay;

    /**
     * Posts one step and makes each step schedule the next, so the chain runs until stopAutoScroll
     * clears the handler.
     */
    public void startAutoScroll(final ViewPager pager) {
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                autoScrolling = true;
                int currentPage = pager.getCurrentItem();
                cycleLength = pageCount + 1;
                // With exactly two images pageIndex cycles 0, 1, then resets at 2, so the pager
                // alternates between item 0 and item 1 with a 500 ms animation.
                if (pageCount == 2) {
                    if (pageIndex == pageCount) {
                        pageIndex = 0;
                    }
                    scroller.setDuration(500);
                    pager.setCurrentItem(pageIndex++, true);
                    pager.addOnPageChangeListener(pageChangeListener);
                } else {
                    // When the pager is ahead of the planned index (and not on cycleLength - 1),
                    // or more than one item behind, the plan restarts at the item after the
                    // current one. For example, if pageIndex is 1 but a swipe left the pager on 2,
                    // pageIndex becomes 3.
                    if (currentPage > pageIndex && currentPage != cycleLength - 1) {
                        pageIndex = currentPage + 1;
                    } else if (currentPage < pageIndex - 1) {
                        pageIndex = currentPage + 1;
                    }

                    // Reaching item cycleLength - 1 switches to an instant change instead of a 500
                    // ms animation.
                    if (currentPage == cycleLength - 1) {
                        scroller.setDuration(0);
                    } else {
                        scroller.setDuration(500);
                    }

                    pager.setCurrentItem(pageIndex, true);
                    pager.addOnPageChangeListener(pageChangeListener);
                    pageIndex++;

                    // With 3 images cycleLength is 4. After items 0, 1, 2 and 3 have been
                    // requested, pageIndex reaches 4, so the duration is set to 0 and pageIndex
                    // resets to 0.
                    if (pageIndex >= cycleLength) {
                        scroller.setDuration(0);
                        pageIndex = 0;
                    }
                }

                startAutoScroll(pager);
            }
        };

        // The delay is 550 ms whenever pageIndex is 0 (the first start and after each wrap), and
        // activity.autoSlideInterval otherwise.
        scrollDelay = (pageIndex == 0) ? 550 : activity.autoSlideInterval;
        handler.postDelayed(autoScrollRunnable, scrollDelay);
    }

    /**
     * handler is used only for slide steps, so removing everything cancels exactly the pending
     * step.
     */
    public void stopAutoScroll() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Copies the pager's current item to the dots, both on selection and when scrolling goes idle.
     * The idle update is skipped for guest users.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            if (pageControl != null) {
                pageControl.setSelectedControl(imagePager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && !activity.isGuestUser) {
                if (pageControl == null) {
                    return;
                }

                pageControl.setSelectedControl(imagePager.getCurrentItem());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentTag identifies this fragment in activity.navigate calls and in log entries.
        fragmentTag = "ShopDeatailsRegistered";

        // State is read on every creation, including a restore. It relies on the arguments
        // carrying "SHOP", "REGISTER", "SHOP_CODE" and "APP_ID".
        activity = (RootActivityImpl) getActivity();
        // activity must be a RootActivityImpl; the cast throws otherwise.
        displayMetrics = getResources().getDisplayMetrics();

        args = getArguments();
        shop = (ShopDetail) args.getSerializable("SHOP");

        // Scale pager height for slide show image base on scale factor
        scale = activity.getShakeLevel() * activity.getScaleFactor();
        // pagerWidth and pagerHeight are fixed here, before the layout is built.
        pagerWidth = (int) activity.getTouchX();
        pagerHeight = (int) (scale * 480);

        // In coupon mode the category names come from a resource array, so the valid id range in
        // buildDetailLayout follows that array's length.
        if (activity.isCouponMode) {
            categoryNames = getResources().getStringArray(R.array.ofuro_search_catelogy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Currently in a layout without a container, so no
            // reason to create our view.
            return null;
        }

        // The view is built only once. If the fragment's view is created again it is detached from
        // its old parent and returned as is, so buildDetailLayout does not run twice.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }

            return contentView;
        }
        // Inflate the layout
        if (contentView == null) {
            // The root is inflated without a parent and filled later by the posted build; until
            // then the activity shows progress.
            contentView = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_shop_details_registered, null);
// 背景色を白色に設定
            contentView.setBackgroundColor(Color.WHITE);

            // Start thread
            new Thread(this).start();
            activity.showProgress(true);
        }

        return contentView;
    }

    @Override
    public void onDestroy() {
        // Clearing contentView makes a build posted from run() after destruction skip the layout
        // work.
        if (contentView != null) {
            // Destroy views
            contentView = null;
        }
        // Cancels any pending slide step, so the runnable does not outlive the fragment.
        stopAutoScroll();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The view is only detached here, not dropped, so onCreateView can reuse it.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // activity is set in onCreate, and the null check covers calls before that. The numeric
        // arguments passed to the main fragment's buttons are used as they stand.
        super.onResume();
        if (activity != null) {
            activity.isFirstGuideShown = false;
            activity.resetBusyFlag();
            activity.callRetryCount = 0;

            if (activity.mainFragment != null) {
                activity.mainFragment.updateLeftButton(3);
                activity.mainFragment.setLeftClickListener(3);

                activity.mainFragment.updateRightButton(4);
                activity.mainFragment.setRightClickListener(4);
            }

            if (activity.mainFragment2 != null) {
                activity.setFragmentVisible(false);
            }
        }

        if (activity != null) {
            activity.isAppRunning = true;
        }
    }

    @Override
    public void run() {
        try {
            // Runs on the worker thread started in onCreateView. After the 500 ms wait it hands
            // all view work to the main looper.
            Thread.sleep(500);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // buildDetailLayout must come first, because addPageControl counts the
                    // imageUrls it fills.
                    if (contentView != null) {
                        buildDetailLayout();
                        addPageControl();
                    }
                    // Progress is hidden even when contentView is already gone.
                    activity.showProgress(false);
                }
            });
        } catch (InterruptedException e) {
            // An interrupted sleep posts nothing, so the page stays empty and the progress
            // indicator is not turned off here.
            SentryLogcatAdapter.e(fragmentTag, "InterruptedException occurred:", e);
        }
    }

    /**
     * Serves one page per URL, using the same list object as imageUrls.
     */
    class ShopImagePagerAdapter extends PagerAdapter {
        List urls;

        public ShopImagePagerAdapter(List urls) {
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the wrapper layout itself, so identity comparison matches a
            // page to its key.
            return (view == object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns null when the fragment is detached from its activity.
            Activity localActivity = getActivity();
            if (localActivity != null) {
                String img = (String) urls.get(position);

                ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(layoutParams);

                // Basic authentication header for the image request
                String basicAuth = Base64.encodeToString((AppConfig.getInstance().getBasicAuthUser() + ":" + AppConfig.getInstance().getBasicAuthPassword()).getBytes(), Base64.NO_WRAP);
                // Standard HTTP Basic credentials: "user:password" from AppConfig, encoded as
                // Base64 without line breaks. getBytes uses the platform default charset.
                LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + basicAuth);

                // GlideUrl sends the header with the request, and skipMemoryCache(true) keeps the
                // decoded image out of Glide's memory cache.
                GlideUrl header = new GlideUrl(img, headerBuilder.build());

                ((RequestBuilder) Glide.with(activity.getApplicationContext()).load(header)
                        .skipMemoryCache(true))
                        .into(imageView);

                // The image sits in a full-size vertical layout, centred vertically. This wrapper
                // is the page object that destroyItem later removes.
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.addView(imageView);
                container.addView(linearLayout);
                return linearLayout;
            }

            return null;
        }
    }
}
