/*
 * Shows one shop's name, address, company and category list in views built in code inside a layout
 * inflated from resources. onCreate reads the ShopDetail from the arguments and, in coupon mode,
 * replaces the category names with a resource array. onCreateView inflates the root view once,
 * shows progress and starts a worker thread. That thread waits 500 ms, then posts buildLayout to
 * the main thread, which loads icon files from the common storage path and adds views under the
 * navi and content containers. Each icon comes from the "ofurosearch/" or the "omiseapp/" folder,
 * depending on the activity's mode flags. onResume resets several activity flags and sets up the
 * main fragment's buttons.
 */
package app.solvilix.search;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.model.ShopDetail;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

public class ShopDetailsFragment extends AbstractCommonFragment implements
        ImageAccessor.ImageCallback,Runnable {
    /**
     * Set in onCreate from the "SHOP" argument; buildLayout reads its name, address, company name
     * and category id string.
     */
    ShopDetail shop = null;
    /**
     * Holds 13 names, indexed by category id minus one in buildLayout; in coupon mode onCreate
     * replaces the whole array, so the bounds check there follows the new length.
     */
    public String[] categories = {"リラク・ボディケア","ビューティー","医療","趣味・教育","暮らし・生活","グルメ","お出かけ・レジャー",
            "ショッピング", "ビジネス", "ファッション", "ペット", "エンターテーメント", "アプリのあるお店"};
    protected RootActivityImpl activity;
    DisplayMetrics metrics;
    public Bundle arguments;

    /**
     * Kept across onCreateView calls so the built views survive a view recreation; onDestroy
     * clears it, which also stops a pending buildLayout from running.
     */
    LinearLayout rootView;

    protected TextView naviTitleView,nameView,categoryView;
    /**
     * Reused for the divider line, the pin icon and the company icon in turn, so after buildLayout
     * it refers to the company icon.
     */
    ImageView iconView;
    /**
     * Reassigned for the address, the company name and each category row, so after buildLayout it
     * refers to the last of these created.
     */
    TextView detailView;
    /**
     * Must run on the main thread after onCreate has set activity, metrics and shop, and after
     * rootView has been inflated, because it looks up the navi and content containers inside
     * rootView.
     */
    private void buildLayout(){
        File photoFile;

        // one dip in pixels, adjusted by the app's scale factor and density
        int scale;
        // applyDimension for 1 dip gives metrics.density, so with density 2.0, a scale factor of
        // 1.5 and activity.density of 2.0 this is 2.0*1.5/2.0 = 1.5, cast down to 1. Every margin
        // below is a multiple of this truncated whole number.
        scale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics)*activity.getScaleFactor()/activity.density);

        //region layout
        FrameLayout fLayout = (FrameLayout) this.rootView.findViewById(R.id.navi);
        LinearLayout lLayout = (LinearLayout) this.rootView.findViewById(R.id.content);

        //nav bar background
        String curPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/" + "nav_bar_bg.png";
        photoFile = new File(curPath);
        // Coupon mode swaps only the folder; the file name stays the same. The back button and the
        // pin and company icons below follow the same pattern.
        if(activity.isCouponMode)
            photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/" + "nav_bar_bg.png");

        Bitmap thisBitmap = ResourceUtil.loadBitmap(photoFile.getAbsolutePath());
        // The nav bar background is resized by the app scale factor before it becomes the
        // FrameLayout's background drawable.
        thisBitmap = scaleBitmap(thisBitmap);
        Drawable bgCustomProgressBar = new BitmapDrawable(getResources(), thisBitmap);
        fLayout.setBackground(bgCustomProgressBar);

        //Navi-bar Text Title
        naviTitleView = new TextView(getActivity());
        naviTitleView.setText(R.string.app_shop_details_registered_navi);
        naviTitleView.setTextSize((int) (12 * activity.getScaleFactor()));
        naviTitleView.setBackgroundColor(Color.rgb(255, 255, 255));
        naviTitleView.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams dParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dParams.gravity = Gravity.CENTER;
        naviTitleView.setLayoutParams(dParams);
        fLayout.addView(naviTitleView);

        //Navi-bar Back button
        curPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/" + "nav_icon_back.png";
        photoFile = new File(curPath);
        if(activity.isCouponMode)
            photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/" + "nav_icon_back.png");

        // Unlike the other icons, the back button bitmap is not passed through scaleBitmap, so it
        // keeps the size of the file.
        thisBitmap = ResourceUtil.loadBitmap(photoFile.getAbsolutePath());
        ImageView iView_btn = new ImageView(getActivity());
        iView_btn.setImageBitmap(thisBitmap);
        FrameLayout.LayoutParams dParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dParams2.gravity = Gravity.CENTER_VERTICAL;
        dParams2.leftMargin = 7*scale;
        iView_btn.setLayoutParams(dParams2);

        iView_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands navigation back to the activity, using this fragment's tag and the
                // "page_back" action.
                activity.navigate(fragmentTag, "page_back", null);
            }
        });

        fLayout.addView(iView_btn);
        //region content

        // shop name container
        LinearLayout lLayout1 = new LinearLayout(getActivity());
        ViewGroup.LayoutParams l1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) l1Params).topMargin = 10*scale;
        ((LinearLayout.LayoutParams) l1Params).leftMargin = 10*scale;
        ((LinearLayout.LayoutParams) l1Params).bottomMargin = 8*scale;
        lLayout1.setLayoutParams(l1Params);
        lLayout1.setOrientation(LinearLayout.VERTICAL);
        lLayout1.setBackgroundColor(Color.rgb(255,255,255));

        //shop-name
        nameView = new TextView(getActivity());
        nameView.setText(shop.getShopName());
        nameView.setTextSize((int)(20 * activity.getScaleFactor()));
        nameView.setTextColor(Color.rgb(34, 34, 34));
        nameView.setTypeface(null, Typeface.BOLD);
        // The name view reuses the container's params object, so it gets the same 10, 10 and 8
        // scaled margins inside its container.
        nameView.setLayoutParams(l1Params);
        lLayout1.addView(nameView);
        lLayout.addView(lLayout1);

        //line border
        iconView = new ImageView(getActivity());
        // A 1*scale-high gray view spanning the width between 20*scale side margins acts as the
        // divider under the name.
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*scale);
        layoutParams6.leftMargin = 20*scale;
        layoutParams6.rightMargin = 20*scale;
        iconView.setLayoutParams(layoutParams6);
        iconView.setBackgroundColor(Color.rgb(209,209,209));
        lLayout.addView(iconView);

        //shop address
        LinearLayout lLayout2 = new LinearLayout(getActivity());
        ViewGroup.LayoutParams l2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) l2Params).leftMargin = 20*scale;
        lLayout2.setLayoutParams(l2Params);
        lLayout2.setOrientation(LinearLayout.HORIZONTAL);

        //icon

        curPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/" + "shop_icon-pin.png";
        photoFile = new File(curPath);
        if(activity.isCouponMode)
            photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/" + "shop_icon-pin.png");

        thisBitmap = ResourceUtil.loadBitmap(photoFile.getAbsolutePath());
        thisBitmap = scaleBitmap(thisBitmap);
        // A new ImageView replaces the divider in the iconView field; the divider has already been
        // added to lLayout, so it stays on screen.
        iconView= new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = 12*scale;
        iconView.setLayoutParams(layoutParams2);
        iconView.setImageBitmap(thisBitmap);
        lLayout2.addView(iconView);

        //address
        detailView = new TextView(getActivity());
        detailView.setText(shop.getAddress());
        detailView.setTextColor(Color.rgb(34, 34, 34));
        detailView.setTextSize((int) (14 * activity.getScaleFactor()));
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.leftMargin = 8*scale;
        layoutParams1.topMargin = 10*scale;
        detailView.setLayoutParams(layoutParams1);
        lLayout2.addView(detailView);

        lLayout.addView(lLayout2);

        //company
        LinearLayout lLayout3 = new LinearLayout(getActivity());
        ViewGroup.LayoutParams l3Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) l3Params).leftMargin = 20*scale;
        lLayout3.setLayoutParams(l3Params);
        lLayout3.setOrientation(LinearLayout.HORIZONTAL);

        // icon
        curPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/" + "shop_icon-co.png";
        photoFile = new File(curPath);
        if(activity.isCouponMode)
            photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/" + "shop_icon-co.png");

        thisBitmap = ResourceUtil.loadBitmap(photoFile.getAbsolutePath());
        thisBitmap = scaleBitmap(thisBitmap);
        iconView= new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.topMargin = 10*scale;
        iconView.setLayoutParams(layoutParams3);
        iconView.setImageBitmap(thisBitmap);
        lLayout3.addView(iconView);

        //company name
        detailView = new TextView(getActivity());
        detailView.setText(shop.getCompanyName());
        detailView.setTextColor(Color.rgb(34, 34, 34));
        detailView.setTextSize((int) (14 * activity.getScaleFactor()));
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams4.leftMargin = 8*scale;
        layoutParams4.bottomMargin = 15*scale;
        layoutParams4.topMargin = 5*scale;
        detailView.setLayoutParams(layoutParams4);
        lLayout3.addView(detailView);

        lLayout.addView(lLayout3);

        //category content (category description)
        LinearLayout lLayout4 = new LinearLayout(getActivity());
        ViewGroup.LayoutParams l4Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The params object is attached before its margins are set, but it is the same object, so
        // the margins set next still apply at layout time.
        lLayout4.setLayoutParams(l4Params);
        lLayout4.setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout.LayoutParams) l4Params).leftMargin = 20*scale;
        ((LinearLayout.LayoutParams) l4Params).rightMargin = 20*scale;

        lLayout4.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

        //title -left
        LinearLayout lLayout5 = new LinearLayout(getActivity());
        ViewGroup.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        lLayout5.setOrientation(LinearLayout.HORIZONTAL);
        ((LinearLayout.LayoutParams) layoutParams5).topMargin = 10*scale;
        ((LinearLayout.LayoutParams) layoutParams5).bottomMargin = 10*scale;
        lLayout5.setLayoutParams(layoutParams5);

        categoryView = new TextView(getActivity());
        categoryView.setText("カテゴリ");
        categoryView.setTextColor(Color.rgb(60, 60, 60));
        categoryView.setTextSize((int) (13 * activity.getScaleFactor()));
        // These padding values are raw pixels and are not multiplied by scale, unlike the margins
        // around them.
        categoryView.setPadding(40, 0, 20, 0);
        // Gives the "カテゴリ" label a fixed width of 120*scale, so the category rows line up in a
        // column to its right.
        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(120*scale, ViewGroup.LayoutParams.WRAP_CONTENT);
        categoryView.setLayoutParams(layoutParams8);

        lLayout5.addView(categoryView);

        //category linear layout
        LinearLayout lLayoutCat = new LinearLayout(getActivity());
        ViewGroup.LayoutParams lp_cat = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lLayoutCat.setOrientation(LinearLayout.VERTICAL);
        lLayoutCat.setLayoutParams(lp_cat);

        String curIDCategory = shop.getIdCategory();
        // The "+" is escaped because split takes a regular expression, where a bare + is a
        // quantifier.
        String[] eachIDCategory = curIDCategory.split("\\+");
        for (String eachIdCate :eachIDCategory) {
            // Category ids are 1-based and joined by "+", e.g. "3+6" shows categories[2] and
            // categories[5]; ids of 0 or beyond the array length, and the one empty part of an
            // empty field, are skipped without a row. Another part that is not an integer makes
            // parseInt throw.
            if(!eachIdCate.isEmpty() && Integer.parseInt(eachIdCate)-1 < categories.length && Integer.parseInt(eachIdCate)-1 >= 0) {
                // The icon file name uses the id text as it appears, e.g. id "3" loads
                // "pop_icon_3.png".
                String popIconName = "pop_icon_" + eachIdCate + ".png";

                // coupon mode picks the "ofurosearch/" icon; every other mode the "omiseapp/" one
                photoFile = null;
                if(activity.isCouponMode)
                    photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/" + popIconName);

                // This check runs after the coupon-mode check, so when both apply the "omiseapp/"
                // icon wins. If neither mode is set, the "omiseapp/" icon is used too.
                if (activity.isCommonOnly || activity.ralmeVexEnabled || !activity.isCouponMode) {
                    photoFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/" + popIconName);
                }

                // Given the two checks above, photoFile is set in every case by this point: coupon
                // mode sets it first, and any non-coupon case sets it in the second check.
                thisBitmap = ResourceUtil.loadBitmap(photoFile.getAbsolutePath());
                // A category whose icon file cannot be loaded gets no row at all, not even its
                // name.
                if(thisBitmap != null) {
                    thisBitmap = scaleBitmap(thisBitmap);
                    // Halves the icon after app scaling, truncating: a 40x40 file with scale
                    // factor 1.5 becomes 60x60, then 30x30; an odd width of 41 gives 20.
                    thisBitmap = Bitmap.createScaledBitmap(thisBitmap, (int) (thisBitmap.getWidth() * 0.5), (int) (thisBitmap.getHeight() * 0.5), true);

                    LinearLayout.LayoutParams layoutParamsCat = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsCat.bottomMargin = 3*scale;

                    detailView = new TextView(getActivity());
                    detailView.setText(categories[Integer.parseInt(eachIdCate) - 1]);
                    detailView.setTextColor(Color.rgb(60, 60, 60));
                    detailView.setGravity(Gravity.CENTER_VERTICAL);
                    detailView.setTextSize((int) (11 * activity.getScaleFactor()));
                    detailView.setLayoutParams(layoutParamsCat);

                    Drawable mdrawable = new BitmapDrawable(getResources(), thisBitmap);
                    // The icon is set as a left compound drawable at its own size, so each row is
                    // a single TextView with the icon beside the name.
                    detailView.setCompoundDrawablesWithIntrinsicBounds(mdrawable, null, null, null);
                    detailView.setCompoundDrawablePadding(10 * scale);
                    lLayoutCat.addView(detailView);
                }
            }
        }


        lLayout5.addView(lLayoutCat);
        lLayout4.addView(lLayout5);

        lLayout.addView(lLayout4);

    }

    /**
     * With scale factor 1.5, a 40x30 bitmap is resized to 60x45. With a factor of exactly 1, the
     * same bitmap object is returned untouched.
     */
    private Bitmap scaleBitmap(Bitmap bm){
        if (activity.getScaleFactor() != 1)
            return BitmapScaler.scaleBitmap(bm, bm.getWidth()*activity.getScaleFactor(), bm.getHeight()*activity.getScaleFactor());
        return bm;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String cacheKey) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Other calls pass this tag along, as the back button's navigate call and the log tag in
        // run do.
        fragmentTag = "ShopDeatails";

        // Fields are set up on every creation, including a restore, because the later layout
        // build and onResume code depend on activity, metrics and shop.
        activity = (RootActivityImpl) getActivity();
        metrics = getResources().getDisplayMetrics();
        arguments = getArguments();
        // Requires arguments holding a ShopDetail under "SHOP"; with no arguments at all, this
        // line throws.
        shop = (ShopDetail) arguments.getSerializable("SHOP");

        if (activity.isCouponMode){
            // In coupon mode, category ids are looked up in this resource array and no longer in
            // the 13 built-in names.
            categories = getResources().getStringArray(R.array.ofuro_search_catelogy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nowhere to attach the view, so no view is created and no
        // loading thread starts.
        if(container == null){
            return null;
        }
        // On a view recreation the existing tree is detached from its old parent and returned as
        // is, so buildLayout is not run a second time and views are not duplicated.
        if (rootView != null){
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
            return rootView;
        }

        if (rootView == null){
            //Create View
            rootView = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_shop_details, null);

            rootView.setBackgroundColor(Color.WHITE);
            // The worker thread only waits and then posts buildLayout to the main thread; the
            // progress shown here is hidden by that posted task.
            new Thread(this).start();
            activity.showProgress(true);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        // Clearing rootView makes a buildLayout task still pending from run skip its work, while
        // it still hides the progress.
        if(rootView != null)
            rootView =null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null){
            // The meanings of these flags and button codes are defined by the activity and main
            // fragment; here they are only reset or passed on each time this screen resumes.
            activity.isFirstGuideShown = false;
            activity.resetBusyFlag();
            activity.callRetryCount = 0;
            if(activity.mainFragment != null) {
                activity.mainFragment.updateLeftButton(3);
                activity.mainFragment.setLeftClickListener(3);
                activity.mainFragment.updateRightButton(4);
                activity.mainFragment.setRightClickListener(4);
            }

            if( activity.mainFragment2 != null ) {
                // While mainFragment2 exists, the activity's fragment visibility is turned off
                // each time this screen resumes.
                activity.setFragmentVisible(false);
            }
        }
        // Like the block above, this line is guarded by the null check on activity.
        if (activity != null)
            activity.isAppRunning    = true;
    }
    @Override
    public void run() {
        // builds the layout on the main thread after a short delay
        try {
            // Waits on the worker thread, not the main thread, so the UI stays responsive while
            // the progress indicator shows.
            Thread.sleep(500);
            // Views may only be changed on the main thread, so the layout work is posted to the
            // main looper rather than run here.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (rootView != null)
                        buildLayout();
                    // Runs even when rootView was cleared, so progress is hidden whether or not
                    // the layout was built.
                    activity.showProgress(false);
                }
            };
            mainHandler.post(myRunnable);
        } catch (InterruptedException e) {
            SentryLogcatAdapter.e(fragmentTag, "InterruptedException occurred:", e);
        }
    }
}
