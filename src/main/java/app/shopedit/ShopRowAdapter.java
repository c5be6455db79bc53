/*
 * Renders each ShopDetail in a RecyclerView list as a row showing an icon, name, address, optional
 * shop code, distance from the activity's position, company name and an add/open button.
 * onCreateViewHolder inflates the row, caches the Context, the RootActivityImpl, the display
 * metrics and the registered-shop list parsed from AppPreferences, and bindShop then reads those
 * fields for every row. Taps go back to the activity through navigate or registerShop, gated by a
 * busy flag shared by every row. Because bindShop depends on fields set in onCreateViewHolder, it
 * must not run before at least one holder has been created.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.model.ShopDetail;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class ShopRowAdapter extends RecyclerView.Adapter {
    /**
     * Raw list of ShopDetail objects; bindShop casts each element, so any other element type fails
     * with ClassCastException at bind time.
     */
    private List shops;
    public Context context;
    /**
     * One flag shared by all rows and all three click handlers; a handler ignores the tap while it
     * is true and clears it after its navigate call returns, so if navigate or registerShop
     * throws, busy stays true and every later tap is ignored.
     */
    public boolean busy;
    /**
     * Parsed ShopAppInfoParser entries, replaced on every onCreateViewHolder; Gson returns null
     * for a null or empty stored string, which is why each reader checks for null before looping.
     */
    private List registeredShops;
    /**
     * Recomputed at the start of every bindShop and used as the multiplier for all margins and the
     * divider height.
     */
    int unit;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;

    /**
     * Keeps the caller's list without copying it, so later changes to that list show up in
     * getItemCount and bindShop; registeredShops stays null until the first holder is created.
     */
    public ShopRowAdapter(List catItems) {
        this.shops = catItems;
        registeredShops = null;
        busy = false;
    }
    @NonNull
    @Override
    public ShopRowHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView adds the row itself; passing parent still
        // lets the inflater apply the row's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row_solvilix_search,parent,false);
        context = parent.getContext();
        // The cast means this adapter only works inside a RootActivityImpl; any other host throws
        // ClassCastException here.
        activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
        // app登録済みの店舗一覧を取得する
        String arrayString = AppPreferences.getInstance(context).getArrayShop();
        Gson gson = new Gson();
        // Re-reading preferences here keeps the registered state fresh only as of the last holder
        // creation; rows bound later from recycled holders use this cached list.
        registeredShops = gson.fromJson(arrayString, new com.google.gson.reflect.TypeToken<List<ShopAppInfoParser>>() {}.getType());
        busy = false;

        return new ShopRowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShopRowHolder rowHolder = (ShopRowHolder) holder;
        bindShop(rowHolder, position);
    }

    public void bindShop(ShopRowHolder shopRowHolder, int position) {

        // Every view property below is reset on each bind, because holders are recycled and would
        // otherwise keep values from the shop they showed before.
        final ShopDetail shop = (ShopDetail) shops.get(position);

        // Reassigned for each child view below; a new instance is created each time so no two
        // views share one params object.
        LinearLayout.LayoutParams lp; 	// レイアウト動的設定

        // unitの値を画面密度を元に動的に算出する
        unit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.density);

        // 行のクリック領域（横幅いっぱい）
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Full-width row container; reapplied every bind so a recycled holder keeps the expected
        // size.
        shopRowHolder.rowFrame.setLayoutParams(lp);

        // コンテンツ部分（周りに余白）
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With unit 1 this gives a 10 px margin on every side of the content block.
        lp.setMargins(unit * 10,unit * 10,unit * 10,unit * 10);
        // frame takes the tap for the whole content block, while shopImage and button below have
        // their own listeners.
        shopRowHolder.frame.setLayoutParams(lp);

        // タップ時のイベント
        // 店舗画像をタップした場合と同じ処理（変更時は両方の修正が必要）
        shopRowHolder.frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closure captures the final shop from this bind, so a recycled holder gets a
                // fresh listener with the new shop each time it is rebound.
                if(busy == false) {
                    busy = true;
                    // shopcodeがne_blankの場合のみ店舗詳細へ
                    if(!shop.getShopCode().equals("")){
                        Bundle arguments = new Bundle();
                        arguments.putBoolean("REGISTER", false);
                        arguments.putSerializable("SHOP", shop);
                        arguments.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        arguments.putInt("APP_ID", shop.getAppId());
                        //登録済みの店舗だったら登録の履歴を残しとく
                        if(registeredShops != null && !registeredShops.equals("")){
                            for(int i = 0; i < registeredShops.size(); i++){
                                if(shop.getShopCode().equals(((ShopAppInfoParser)registeredShops.get(i)).getShopCode()))
                                    arguments.putBoolean("REGISTER", true);
                            }
                        }
                        // The "ShopSolvilix2Adapter" tag is shared with the image click handler
                        // below. Both handlers must keep the same keys and event names.
                        activity.navigate("ShopOmise2Adapter", "move_shop_details", arguments);
                        busy = false;
                    }
                    else{
                        Bundle arguments = new Bundle();
                        arguments.putSerializable("SHOP", shop);
                        // Same tag as the registered branch but a different event name, so the
                        // activity can tell the two cases apart.
                        activity.navigate("ShopOmise2Adapter", "move_shop_details_not_registered", arguments);
                        busy = false;
                    }
                }
            }
        });

        // 店舗画像配置
        Bitmap shopImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png").getAbsolutePath());
        // Scales to a square 24% of getTouchX, e.g. getTouchX 1080 gives 1080 × 0.24 = 259.2,
        // truncated to 259 px on each side.
        shopImage = BitmapScaler.scaleBitmap(shopImage, (int)(activity.getTouchX()*0.24), (int)(activity.getTouchX()*0.24));
        lp = new LinearLayout.LayoutParams(shopImage.getWidth(), shopImage.getHeight());
        lp.gravity = Gravity.CENTER;
        shopRowHolder.shopImage.setLayoutParams(lp);
        shopRowHolder.shopImage.setBackgroundColor(Color.WHITE);

        // A null icon string would throw here; an empty one shows the local default image instead
        // of loading from the network.
        if(!shop.getAppIcon().equals("")) {
            String shopUrl = shop.getAppIcon();
            String userName = AppConfig.getInstance().getBasicAuthUser();
            String password = AppConfig.getInstance().getBasicAuthPassword();
            String credentials = userName + ":" + password;
            // The header value is "Basic " plus Base64 of user:password; NO_WRAP keeps the encoded
            // text free of line breaks, which an HTTP header value must not contain.
            String basic = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            com.bumptech.glide.load.model.GlideUrl glideHeaderUrl = new com.bumptech.glide.load.model.GlideUrl( shopUrl, new com.bumptech.glide.load.model.LazyHeaders.Builder()
                    .addHeader("Authorization", basic)
                    .build() );
            // Glide caches both the source and the resized result on disk, and override makes it
            // decode to the same size as the default image so the slot size does not change when
            // the icon arrives.
            Glide.with(context).load(glideHeaderUrl)
                    .skipMemoryCache( false )
                    .diskCacheStrategy( com.bumptech.glide.load.engine.DiskCacheStrategy.ALL )
                    .priority(Priority.IMMEDIATE)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(1))
                    .override(shopImage.getWidth(), shopImage.getHeight())
                    .into( shopRowHolder.shopImage );
        } else {
            // Cancels any icon request still pending for this recycled view, so a late download
            // from an earlier shop cannot replace the default image set next.
            Glide.with(context).clear(shopRowHolder.shopImage);
            shopRowHolder.shopImage.setImageBitmap(shopImage);
        }

        // タップ時のイベント
        shopRowHolder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(busy == false) {
                    busy = true;
                    // shopcodeがne_blankの場合のみ店舗詳細へ
                    if(!shop.getShopCode().equals("")){
                        Bundle arguments = new Bundle();
                        arguments.putBoolean("REGISTER", false);
                        arguments.putSerializable("SHOP", shop);
                        arguments.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        arguments.putInt("APP_ID", shop.getAppId());
                        //登録済みの店舗だったら登録の履歴を残しとく
                        if(registeredShops != null && !registeredShops.equals("")){
                            for(int i = 0; i < registeredShops.size(); i++){
                                if(shop.getShopCode().equals(((ShopAppInfoParser)registeredShops.get(i)).getShopCode()))
                                    arguments.putBoolean("REGISTER", true);
                            }
                        }
                        activity.navigate("ShopOmise2Adapter", "move_shop_details", arguments);
                        busy = false;
                    }
                    else{
                        Bundle arguments = new Bundle();
                        arguments.putSerializable("SHOP", shop);
                        activity.navigate("ShopOmise2Adapter", "move_shop_details_not_registered", arguments);
                        busy = false;
                    }
                }
            }
        });

        // 店舗情報フレーム
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = unit * 10;
        shopRowHolder.textFrame.setLayoutParams(lp);

        // 店舗名（最大2行）
        String detailText = shop.getShopName();
        // setTextSize(float) is in sp, and the int cast truncates, e.g. scaleFactor 1.5 gives 14 ×
        // 1.5 = 21, while 1.25 gives 17.5, truncated to 17.
        shopRowHolder.detailText.setTextSize((int)(14 * activity.getScaleFactor()));
        shopRowHolder.detailText.setTypeface(null, Typeface.BOLD);
        shopRowHolder.detailText.setTextColor(Color.rgb(34, 34, 34));
        shopRowHolder.detailText.setText(detailText);
        shopRowHolder.detailText.setMaxLines(2);
        // With maxLines 2, a longer name is cut at the end of the second line with an ellipsis
        // rather than growing the row.
        shopRowHolder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopRowHolder.detailText.setLayoutParams(lp);
        shopRowHolder.detailText.invalidate();

        // 店舗住所（最大2行）
        String addressText = shop.getAddress();
        // Address uses the same two-line ellipsis rule at 11 sp before scaling.
        shopRowHolder.addressText.setTextSize((int)(11 * activity.getScaleFactor()));
        shopRowHolder.addressText.setTypeface(null, Typeface.NORMAL);
        shopRowHolder.addressText.setTextColor(Color.rgb(34, 34, 34));
        shopRowHolder.addressText.setText(addressText);
        shopRowHolder.addressText.setMaxLines(2);
        shopRowHolder.addressText.setEllipsize(TextUtils.TruncateAt.END);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopRowHolder.addressText.setLayoutParams(lp);
        shopRowHolder.addressText.invalidate();

        // 店舗コード（空文字の場合表示しない）
        if(!shop.getShopCode().equals("")) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = unit * 4;
            shopRowHolder.shopCodeFrame.setLayoutParams(lp);

            // The title image path differs by mode: coupon mode takes the ofurosearch file,
            // otherwise the omiseapp one.
            File fileShopCode = new File (AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/shopcode-ttl_ver3.png");
            if(activity.isCouponMode){
                fileShopCode = new File (AppPreferences.getInstance(context).getUrlCommon() + "ofurosearch/shopcode-ttl.png");
            }
            Bitmap shopCodeImage = ResourceUtil.loadBitmap(fileShopCode.getAbsolutePath());
            // Images are loaded at their file size and only rescaled when the factor differs from
            // 1, e.g. a 60 × 20 image at factor 1.5 becomes 90 × 30.
            if(activity.getScaleFactor() != 1) {
                shopCodeImage = BitmapScaler.scaleBitmap(shopCodeImage, (shopCodeImage.getWidth() * activity.getScaleFactor()), shopCodeImage.getHeight() * activity.getScaleFactor());
            }
            shopRowHolder.shopCodeImage.setImageBitmap(shopCodeImage);

            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            shopRowHolder.shopCodeImage.setLayoutParams(lp);

            String shopCodeText = String.valueOf(shop.getShopCode());
            // The leading space separates the code from the title image on its left.
            shopRowHolder.shopCodeText.setText(" " + shopCodeText);
            // Text color also depends on the mode and is set on every bind, so switching modes
            // takes effect for recycled rows.
            shopRowHolder.shopCodeText.setTextColor(Color.rgb(53,141,174));
            if(activity.isCouponMode){
                shopRowHolder.shopCodeText.setTextColor(Color.rgb(58,88,138));
            }
            shopRowHolder.shopCodeText.setTextSize((int)(13 * activity.getScaleFactor()));
            shopRowHolder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            shopRowHolder.shopCodeText.setLayoutParams(lp);
            //空文字の場合。
        }else{
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            shopRowHolder.shopCodeFrame.setLayoutParams(lp);
            // Clearing the image and setting size 0 with empty text collapses the code line while
            // the frame stays in place.
            shopRowHolder.shopCodeImage.setImageBitmap(null);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            shopRowHolder.shopCodeText.setText("");
            shopRowHolder.shopCodeText.setTextSize(0);
            shopRowHolder.shopCodeText.setLayoutParams(lp);
        }

        // 距離
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Same margin rule as the other blocks: unit × 3 pixels above the distance line.
        lp.topMargin = unit * 3;
        shopRowHolder.distanceFrame.setLayoutParams(lp);

        File fileDistance = new File (AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/distance-ttl.png");
        if(activity.isCouponMode){
            fileDistance = new File (AppPreferences.getInstance(context).getUrlCommon() + "ofurosearch/distance-ttl.png");
        }
        Bitmap distanceImage = ResourceUtil.loadBitmap(fileDistance.getAbsolutePath());
        if(activity.getScaleFactor() != 1) {
            distanceImage = BitmapScaler.scaleBitmap(distanceImage, (distanceImage.getWidth() * activity.getScaleFactor()), distanceImage.getHeight() * activity.getScaleFactor());
        }
        shopRowHolder.distanceImage.setImageBitmap(distanceImage);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        shopRowHolder.distanceImage.setLayoutParams(lp);

        float[] results = new float[1];
        // Location.distanceBetween writes the distance in metres into results[0]; with only one
        // element it skips the bearing values.
        Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), results);
        double distance = results[0];

        String distanceHTML = "";
        // Below 1000 m the value is rounded to whole metres, e.g. 850.4 becomes "850m"; from 1000
        // m it switches to km with two decimals, e.g. 12345 m becomes "12.35km".
        if(distance < 1000) {
            // The comma flag adds grouping separators of the default locale, which only matters
            // for the km branch at 1,000 km or more, e.g. "1,234.57km".
            String distanceValue = String.format("%,.0f", distance);
            if(activity.ralmeVexEnabled) {
                distanceHTML = "<b>" + distanceValue + "</b>m";
            }
            else {
                // The leading non-breaking space only applies when ralmeVexEnabled is off. In that
                // same case the whole text is also set in bold below.
                distanceHTML = "&nbsp;<b>" + distanceValue + "</b>m";
            }
        }
        else {
            String distanceValue = String.format("%,.2f", distance / 1000);
            if(activity.ralmeVexEnabled) {
                distanceHTML = "<b>" + distanceValue + "</b>km";
            }
            else {
                distanceHTML = "&nbsp;<b>" + distanceValue + "</b>km";
            }
        }
        // Html.fromHtml turns the bold tags and the &nbsp; entity into styled text. Setting the
        // raw string would show the tags literally.
        shopRowHolder.distanceText.setText(Html.fromHtml(distanceHTML));
        // When ralmeVexEnabled is on, the typeface is not set here, so a recycled view keeps
        // whatever typeface it already had, and only the <b> span bolds the number.
        if(!activity.ralmeVexEnabled){
            shopRowHolder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // The color is set on every bind and overwritten in coupon mode, so both modes get an
        // explicit color.
        shopRowHolder.distanceText.setTextColor(Color.rgb(235,104,104));
        if(activity.isCouponMode){
            shopRowHolder.distanceText.setTextColor(Color.rgb(242,31,2));
        }
        shopRowHolder.distanceText.setTextSize((int)(13 * activity.getScaleFactor()));
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopRowHolder.distanceText.setLayoutParams(lp);


        // カテゴリ
        shopRowHolder.categoryText.setText(shop.getCompanyName());
        shopRowHolder.categoryText.setTextSize((int)(10 * activity.getScaleFactor()));
        shopRowHolder.categoryText.setTextColor(Color.rgb(171, 171, 171));
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = unit * 6;
        lp.rightMargin = unit * 3;
        shopRowHolder.categoryText.setLayoutParams(lp);

        // ＋ボタン
        if(!shop.getShopCode().equals("")) {
            shopRowHolder.button.setVisibility(View.VISIBLE);

            File fileButton = new File (AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_add.png");
            if(activity.isCouponMode){
                fileButton = new File (AppPreferences.getInstance(context).getUrlCommon() + "ofurosearch/btn_add.png");
            }
            // Starts with the add image and swaps to the open image if the shop code is found in
            // the registered list, so the button shows whether the shop is already saved.
            Bitmap buttonImage = ResourceUtil.loadBitmap(fileButton.getAbsolutePath());

            // This check runs when the row is bound, so a shop registered through this button
            // still shows the add image until the row is bound again with a freshly read list.
            if(registeredShops != null && !registeredShops.equals("")) {
                for(int i = 0; i < registeredShops.size(); i++){
                    if(shop.getShopCode().equals(((ShopAppInfoParser)registeredShops.get(i)).getShopCode())) {
                        fileButton = new File (AppPreferences.getInstance(context).getUrlCommon() + "omiseapp/btn_open.png");
                        if(activity.isCouponMode){
                            fileButton = new File (AppPreferences.getInstance(context).getUrlCommon() + "ofurosearch/btn_open.png");
                        }
                        buttonImage = ResourceUtil.loadBitmap(fileButton.getAbsolutePath());
                    }
                }
            }
            if(activity.getScaleFactor() != 1) {
                buttonImage = BitmapScaler.scaleBitmap(buttonImage, (buttonImage.getWidth() * activity.getScaleFactor()), buttonImage.getHeight() * activity.getScaleFactor());
            }
            shopRowHolder.button.setImageBitmap(buttonImage);

            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if(activity.ralmeVexEnabled) {
                // Only when ralmeVexEnabled is on the button is pushed down, e.g. unit 1 and
                // scaleFactor 1.5 give 20 × 1 × 1.5 = 30 px.
                lp.topMargin = (int)(20 * unit * activity.getScaleFactor());
            }
            shopRowHolder.button.setLayoutParams(lp);

            // タップ時のイベント
            shopRowHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(busy == false) {
                        busy = true;
                        // Registration runs before navigation, and navigationCount is raised
                        // before navigate is called, so the activity sees the new count when it
                        // handles load_app_solvilix.
                        activity.registerShop(shop.getId(), String.valueOf(shop.getShopCode()));
                        activity.navigationCount++;
                        Bundle arguments = new Bundle();
                        // SHOP_ID carries the app id, not getId(), which was passed to
                        // registerShop above.
                        arguments.putInt("SHOP_ID", shop.getAppId());
                        activity.navigate("ShopSolvilixSearchAdapter", "load_app_solvilix", arguments);
                        busy = false;
                    }
                }
            });
        } else {
            // INVISIBLE keeps the button's space so text columns line up across rows with and
            // without a code.
            shopRowHolder.button.setVisibility(View.INVISIBLE);
        }

        // 下線
        Bitmap lineImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(context).getUrlCommonCommon() + "common/common_dot_line.png").getAbsolutePath());
        if(activity.getScaleFactor() != 1) {
            lineImage = BitmapScaler.scaleBitmap(lineImage, activity.getTouchX(), lineImage.getHeight());
        }
        shopRowHolder.lineImage.setImageBitmap(lineImage);

        // Every row first gets params without a bottom margin, so a holder that was last in the
        // list loses its extra margin when recycled for a middle row.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 2);
        lp.gravity = Gravity.BOTTOM;
        shopRowHolder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        shopRowHolder.lineImage.setLayoutParams(lp);

        // Only the final row gets a large bottom margin, adding empty space after the end of the
        // list.
        if(shops.size() == (position + 1)){
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 2);
            lp.gravity = Gravity.BOTTOM;
            // The default is 120 units; getTouchX at or below 540 raises it to 160 and at or above
            // 1440 to 150, e.g. 1080 with unit 1 stays at 120 px.
            lp.bottomMargin = unit*(120);
            if(activity.getTouchX() <= 540)
                lp.bottomMargin = unit*(160);
            else if(activity.getTouchX() >= 1440 )
                lp.bottomMargin = unit*(150);
            shopRowHolder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            shopRowHolder.lineImage.setLayoutParams(lp);
        }

    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so changes to the caller's list must be followed by a notify
        // call before RecyclerView binds again.
        return shops.size();
    }

    /**
     * This holder resolves every child view once, by its id in shop_list_row_solvilix_search.
     * bindShop assumes that all of them are present.
     */
    public class ShopRowHolder extends RecyclerView.ViewHolder {
        LinearLayout rowFrame;
        LinearLayout frame;
        LinearLayout shopCodeFrame;
        LinearLayout distanceFrame;
        LinearLayout textFrame;
        ImageView shopImage;
        ImageView shopCodeImage;
        ImageView distanceImage;
        ImageView button;
        ImageView lineImage;
        TextView detailText;
        TextView addressText;
        TextView shopCodeText;
        TextView distanceText;
        TextView categoryText;


        /**
         * Each findViewById cast assumes the id belongs to a view of that type in the row layout;
         * a different type would throw ClassCastException when the holder is created.
         */
        public ShopRowHolder(View view) {
            super(view);
            rowFrame = (LinearLayout)view.findViewById(R.id.list_shop_frame_row);
            frame = (LinearLayout)view.findViewById(R.id.list_shop_frame);
            shopCodeFrame = (LinearLayout)view.findViewById(R.id.frame_shopcode);
            distanceFrame = (LinearLayout)view.findViewById(R.id.frame_shop_distance);
            textFrame = (LinearLayout)view.findViewById(R.id.frame_text);
            detailText = (TextView)view.findViewById(R.id.text_detail);
            addressText = (TextView)view.findViewById(R.id.text_address);
            shopCodeText = (TextView)view.findViewById(R.id.text_shop_code);
            distanceText = (TextView)view.findViewById(R.id.text_distance);
            categoryText = (TextView)view.findViewById(R.id.text_category);
            shopImage = (ImageView)view.findViewById(R.id.img_shop);
            shopCodeImage = (ImageView)view.findViewById(R.id.img_shopcode);
            distanceImage = (ImageView)view.findViewById(R.id.img_shop_distance);
            button = (ImageView)view.findViewById(R.id.img_button);
            lineImage = (ImageView)view.findViewById(R.id.img_line);
        }
    }

}
