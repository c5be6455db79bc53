/*
 * Shows one shop's details, taken from a ShopSummary passed in the fragment arguments under
 * "SHOP": its name, address, company and a list of categories with icons. onCreateView inflates a
 * mostly empty layout, caches it for reuse, and starts a worker thread running this class's run.
 * That thread waits 500 ms and then posts buildContent to the main thread, which adds the
 * navigation bar and content rows and hides the progress indicator. buildContent depends on the
 * fields set in onCreate (activity, displayMetrics, shop, categoryNames) and is skipped if
 * onDestroy has already cleared rootLayout. Images are read from files under the activity's common
 * root path, and all but the back icon are scaled by the activity's scale factor.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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

import app.model.ShopSummary;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

/**
 * Implements Runnable so the fragment itself can be handed to the worker thread started in
 * onCreateView.
 */
public class ShopDetailsFragment extends AbstractCommonFragment implements ImageAccessor.ImageCallback, Runnable {
    RootActivityImpl activity;
    LinearLayout rootLayout;
    public Bundle args;
    /**
     * Set in onCreate from the "SHOP" argument; buildContent reads its name, address, company name
     * and category ids.
     */
    ShopSummary shop = null;
    /**
     * imageView and titleView are reassigned for every image and text view that buildContent
     * creates, so afterwards they hold only the last ones made.
     */
    ImageView imageView;
    TextView titleView;
    DisplayMetrics displayMetrics;
    /**
     * Category display names indexed by category id minus one, so id 1 maps to element 0.
     */
    private String[] categoryNames;


    /**
     * Bitmaps delivered through this callback are ignored.
     */
    @Override
    public void onImageLoaded(Bitmap source, String imageId) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Used as the navigate source and as the log tag when the worker thread is interrupted.
        fragmentTag = "ShopDeatails";
        // Arguments and fields are read on every create, including a restore.
        args = getArguments();
        activity = (RootActivityImpl) getActivity();
        displayMetrics = getResources().getDisplayMetrics();
        // Precondition: the fragment must be created with arguments that hold a ShopSummary under
        // "SHOP". With no arguments, args is null and this line throws.
        shop = (ShopSummary) args.getSerializable("SHOP");
        categoryNames = getResources().getStringArray(R.array.array_catelogy);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is built and no worker
        // thread starts.
        if (container == null) {
            return null;
        }
        // 以前にインスタンスが生成されている場合、複数生成されるのを防ぐ
        if(rootLayout != null){
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            // 表示されている場合、削除する
            if (parent != null){
                // The cached view must lose its old parent before it is returned, because Android
                // throws when a view that already has a parent is added to another.
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        if(rootLayout == null){
            // The layout is inflated with no parent, so the root element's layout_ attributes from
            // XML are not applied.
            rootLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details, null);
            rootLayout.setBackgroundColor(Color.WHITE);
            // The content is built later: the worker thread calls run, which posts buildContent to
            // the main thread.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Clearing rootLayout also makes a pending buildContent post skip its work.
        if(rootLayout != null){
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null){
            activity.isFirstGuideShown = false;
            activity.resetBusyFlag();
            // Resets the activity's retry counter each time this screen becomes visible.
            activity.callRetryCount = 0;
            // Sets the shared main fragment's header and footer modes for this screen.
            if( activity.mainFragment != null ) {
                activity.mainFragment.setHeaderLeftMode(3);
                activity.mainFragment.setHeaderRightMode(3);
                activity.mainFragment.setFooterLeftMode(4);
                activity.mainFragment.setFooterRightMode(4);
            }
                if(activity.mainFragment2 != null){
                    activity.setFragmentVisible(false);
                }
        }
        activity.isAppRunning=true;
    }

    /**
     * Returns the input unchanged when the scale factor is exactly 1.0. Otherwise both sides are
     * multiplied by the factor; for example, a 40x40 bitmap at factor 1.5 becomes 60x60.
     */
    private Bitmap scaleBitmap(Bitmap bitmap){
        Bitmap scaledBitmap = bitmap;
        if (activity.getScaleFactor() != 1.0f) {
            scaledBitmap = BitmapScaler.scaleBitmap(scaledBitmap, scaledBitmap.getWidth() * activity.getScaleFactor(), scaledBitmap.getHeight() * activity.getScaleFactor());
        }
        return scaledBitmap;
    }

    private void buildContent(){
        // Adds views, so it must run on the main thread; run reaches it through a Handler on the
        // main looper.
        FrameLayout nav = (FrameLayout) rootLayout.findViewById(R.id.navi);
        LinearLayout content = rootLayout.findViewById(R.id.content);
        int margin = 1;
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, displayMetrics);
        // The pixel size of 1 dp divided by activity.density, truncated. For example, 3.0 / 1.5
        // gives 2, so "finalMargin * 10" is 20 pixels.
        int finalMargin = (int)(scale/activity.density);
        Bitmap navigationImage = ResourceUtil.loadBitmap(new File(activity.getCommonRootPath() + "omiseapp/"+"nav_bar_bg.png").getAbsolutePath());
        navigationImage = scaleBitmap(navigationImage);
        nav.setBackground(new BitmapDrawable(getResources(), navigationImage));
        titleView = new TextView(getActivity());
        titleView.setText(R.string.app_shop_details_registered_navi);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(12*activity.getScaleFactor());
        titleView.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams optionParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        optionParams.gravity = Gravity.CENTER;
        titleView.setLayoutParams(optionParams);
        nav.addView(titleView);
        // The back icon is used at its file size, with no call to scaleBitmap.
        String mapPath = activity.getCommonRootPath() + "omiseapp/"+"nav_icon_back.png";
        Bitmap mapImage = ResourceUtil.loadBitmap(new File(mapPath).getAbsolutePath());
        ImageView mapView= new ImageView(getActivity());
        mapView.setImageBitmap(mapImage);
        FrameLayout.LayoutParams mapParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mapParams.gravity = Gravity.CENTER_VERTICAL;
        mapParams.leftMargin = finalMargin * 7;
        mapView.setLayoutParams(mapParams);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the back icon sends "page_back" with this screen's tag and no arguments.
                activity.navigate(fragmentTag, "page_back", null);
            }
        });
        nav.addView(mapView);
        LinearLayout layoutHeader = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutHeaderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins (10 left and top, 8 bottom) are shared: the same params object is given to
        // the shop name below.
        layoutHeaderParams.setMargins(finalMargin * 10, finalMargin * 10, 0, finalMargin * 8);
        layoutHeader.setLayoutParams(layoutHeaderParams);
        layoutHeader.setOrientation(LinearLayout.VERTICAL);
        layoutHeader.setBackgroundColor(Color.rgb(255, 255, 255));
        titleView = new TextView(getActivity());
        titleView.setText(shop.getShopName());
        titleView.setTextSize(20 * activity.getScaleFactor());
        titleView.setTextColor(Color.rgb(237, 2, 2));
        titleView.setTypeface(null, Typeface.BOLD);
        // Reuses the header's params object, so the name gets the same margins inside the header,
        // and changing one changes both.
        titleView.setLayoutParams(layoutHeaderParams);
        layoutHeader.addView(titleView);
        content.addView(layoutHeader);
        imageView = new ImageView(getActivity());
        // A divider drawn as a grey view finalMargin pixels tall, inset 20 units on each side.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalMargin * 1);
        imageParams.leftMargin = finalMargin * 20;
        imageParams.rightMargin = finalMargin * 20;
        imageView.setLayoutParams(imageParams);
        imageView.setBackgroundColor(Color.rgb(209,209,209));
        content.addView(imageView);
        LinearLayout layoutIconNa = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutIconNaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutIconNaParams.leftMargin = finalMargin * 20;
        layoutIconNa.setLayoutParams(layoutIconNaParams);
        layoutIconNa.setOrientation(LinearLayout.HORIZONTAL);
        String iconPinPath = activity.getCommonRootPath() + "omiseapp/"+"shop_icon-pin.png";
        Bitmap iconPin = ResourceUtil.loadBitmap(new File(iconPinPath).getAbsolutePath());
        iconPin = scaleBitmap(iconPin);
        imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams iconPinParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The pin icon's top margin of 12 units is close to the address text's 10, so the icon and
        // text line up.
        iconPinParams.topMargin = finalMargin*12;
        imageView.setLayoutParams(iconPinParams);
        imageView.setImageBitmap(iconPin);
        layoutIconNa.addView(imageView);
        titleView = new TextView(getActivity());
        titleView.setText(shop.getAddress());
        titleView.setTextColor(Color.rgb(34, 34, 34));
        titleView.setTextSize(14 * activity.getScaleFactor());
        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleViewParams.setMargins(finalMargin * 8, finalMargin * 10, 0, 0);
        titleView.setLayoutParams(titleViewParams);
        layoutIconNa.addView(titleView);
        content.addView(layoutIconNa);
        LinearLayout layoutIconCompany = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutIconCompanyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutIconCompanyParams.leftMargin = finalMargin * 20;
        layoutIconCompany.setLayoutParams(layoutIconCompanyParams);
        layoutIconCompany.setOrientation(LinearLayout.HORIZONTAL);
        String iconPath = activity.getCommonRootPath() + "omiseapp/"+"shop_icon-co.png";
        Bitmap iconCo = ResourceUtil.loadBitmap(new File(iconPath).getAbsolutePath());
        iconCo = scaleBitmap(iconCo);
        imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams iconPathParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The company icon's top margin of 10 units is paired with the company text's 5.
        iconPathParams.topMargin = finalMargin * 10;
        imageView.setLayoutParams(iconPathParams);
        imageView.setImageBitmap(iconCo);
        layoutIconCompany.addView(imageView);
        titleView = new TextView(getActivity());
        titleView.setText(shop.getCompanyName());
        titleView.setTextColor(Color.rgb(34, 34, 34));
        titleView.setTextSize(14 * activity.getScaleFactor());
        LinearLayout.LayoutParams titleViewParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleViewParams1.setMargins(finalMargin * 8, finalMargin * 5, 0, finalMargin * 15);
        titleView.setLayoutParams(titleViewParams1);
        layoutIconCompany.addView(titleView);
        content.addView(layoutIconCompany);
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The side margins are set after the params object is attached to the view. They still
        // take effect because the view holds that same object and no layout has run yet.
        layoutParams.leftMargin = finalMargin * 20;
        layoutParams.rightMargin = finalMargin * 20;
        // Draws the border around the category box.
        layout.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));
        LinearLayout layouts = new LinearLayout(getActivity());
        LinearLayout.LayoutParams paramss = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layouts.setOrientation(LinearLayout.HORIZONTAL);
        paramss.topMargin = finalMargin * 10;
        paramss.bottomMargin = finalMargin * 10;
        layouts.setLayoutParams(paramss);
        titleView = new TextView(getActivity());
        titleView.setText(R.string.apple_car_category);
        titleView.setTextColor(Color.rgb(60, 60, 60));
        titleView.setTextSize(13*activity.getScaleFactor());
        // This padding is in raw pixels and, unlike the margins, is not multiplied by finalMargin.
        titleView.setPadding(40,0,20,0);
        // The category label column is a fixed 120 units wide, so the icon list starts at the same
        // x in every shop.
        LinearLayout.LayoutParams titleViewParams2 = new LinearLayout.LayoutParams(finalMargin * 120, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleViewParams2);
        layouts.addView(titleView);
        LinearLayout layoutImages = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutImagesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutImages.setOrientation(LinearLayout.VERTICAL);
        layoutImages.setLayoutParams(layoutImagesParams);
        // Category ids are separated by "+", e.g. "2+5" gives icons pop_icon_2.png and
        // pop_icon_5.png. An empty field gives one empty id, which is skipped.
        String[] categoryImages = shop.getIdCategory().split("\\+");
        for (String categoryImage : categoryImages) {
            if (categoryImage.isEmpty()) continue;
            String categoryIconPath = activity.getCommonRootPath() + "omiseapp/pop_icon_" + categoryImage + ".png";
            Bitmap iconBitmap = ResourceUtil.loadBitmap(new File(categoryIconPath).getAbsolutePath());
            iconBitmap = scaleBitmap(iconBitmap);
            // Scale down the pop-image to a smaller size.
            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 0.5), (int) (iconBitmap.getHeight() * 0.5), true);
            LinearLayout.LayoutParams iconBitmapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconBitmapParams.bottomMargin = finalMargin * 3;
            titleView = new TextView(getActivity());
            // Precondition: every non-empty id must parse as an integer from 1 to
            // categoryNames.length. For example, "5" reads element 4; a non-numeric id throws
            // NumberFormatException, and an id out of range throws ArrayIndexOutOfBoundsException.
            titleView.setText(categoryNames[Integer.parseInt(categoryImage) - 1]);
            titleView.setTextColor(Color.rgb(60, 60, 60));
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextSize(11 * activity.getScaleFactor());
            titleView.setLayoutParams(iconBitmapParams);
            // Display the pop-image alongside the corresponding category text.
            titleView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), iconBitmap), null, null, null);
            // Gap between each category icon and its name.
            titleView.setCompoundDrawablePadding(finalMargin * 10);
            layoutImages.addView(titleView);
        }
        layouts.addView(layoutImages);
        layout.addView(layouts);
        content.addView(layout);
    }

    @Override
    public void run() {
        try {
            // Sleeps on the worker thread, not the main thread, so the UI stays responsive during
            // the 500 ms wait.
            Thread.sleep(500);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // rootLayout is null when onDestroy ran during the wait; the content is then
                    // skipped, but the progress indicator is still hidden.
                    if (rootLayout != null)
                        buildContent();
                    activity.showProgress(false);
                }
            });

        } catch (InterruptedException e) {
            // If the sleep is interrupted, nothing is posted: buildContent does not run, and this
            // method does not hide the progress indicator.
            SentryLogcatAdapter.e(fragmentTag, "InterruptedException occurred:", e);
        }
    }
}
