/*
 * Builds the swipeable shop cards shown over a map. Each page inflates a banner layout and sizes
 * it from the host activity's scale factor and getTouchX() value. It fills the card from the
 * ShopDetail at that index and adds it to the container, and destroyItem later removes it. The
 * activity's shared state is read on every page: its coupon and common-only flags pick the card
 * artwork and the distance colour, and its latitude and longitude are the origin for the distance
 * label. Tapping a card hands the shop to activity.navigate, marked as registered when its shop
 * code appears in the shop list saved in AppPreferences.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import app.model.ShopAppInfoParser;
import app.model.ShopDetail;
import app.solvilix.search.ShopImages;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import com.google.gson.reflect.TypeToken;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BaseAdapter2;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class ShopBannerAdapter extends BaseAdapter2 {
    /**
     * Items are ShopDetail objects, and the page index is the list index.
     */
    private List shops;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read by the same index as shops, so once it has any entries it needs one for every position
     * whose shop has an app icon, or get(position) throws IndexOutOfBoundsException.
     */
    private List shopImages;
    private RootActivityImpl activity;

    public ShopBannerAdapter(Context context, List shops, List shopImages) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shops = shops;
        this.shopImages = shopImages;
        // The context must be a RootActivityImpl, since every page reads sizing, flags and
        // location from it; any other Context throws ClassCastException here.
        activity = (RootActivityImpl) this.context;
    }

    @Override
    public int getCount () {
        return shops.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager width, so part of the next card shows beside the
        // current one.
        return (float) 0.90;
    }

    @Override
    public boolean isViewFromObject(View v, Object object) {
        // instantiateItem returns the inflated View itself as the page key, so an identity
        // comparison is enough.
        return v == object;
    }

    @Override
    public Object instantiateItem (ViewGroup container, int position) {
        // 画像情報をViewに表示
        final View view = inflater.inflate(R.layout.map_shop_banner, container,false);
        CardView shopCardView = (CardView)view.findViewById(R.id.shop_banner);
        ImageView shopImage = (ImageView)view.findViewById(R.id.shop_icon);
        TextView shopName = (TextView)view.findViewById(R.id.shop_name);
        TextView shopDistance = (TextView)view.findViewById(R.id.shop_distance);
        TextView shopCompanyName = (TextView)view.findViewById(R.id.shop_company_name);
        final ShopDetail shop = (ShopDetail)this.shops.get(position);
        // One dip in pixels, truncated to int, used as the unit for the margins below; at density
        // 2.625 it is 2.
        int marginSize = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
        // Card artwork comes from the common asset folder; coupon mode swaps in the image of the
        // same name under ofurosearch.
        File cardImgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"omiseapp/map_float-btn.png");
        if(activity.isCouponMode) {
            cardImgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"ofurosearch/map_float-btn.png");
        }
        Bitmap cardImage = ResourceUtil.loadBitmap(cardImgFile.getAbsolutePath());
        // 画像縮小
        if (activity.getScaleFactor() != 1.0f) {
            // Scales both sides by the activity's factor, e.g. a 600x200 bitmap at factor 1.5
            // becomes 900x300; at exactly 1.0 the loaded bitmap is used as is.
            cardImage = BitmapScaler.scaleBitmap(cardImage, (cardImage.getWidth()) * activity.getScaleFactor(), cardImage.getHeight() * activity.getScaleFactor());
        }
        // The card's width wraps its content and it is centred; its height is 20% of getTouchX(),
        // e.g. 1080 gives 216 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // カードの高さ指定
        params.height = (int) (activity.getTouchX() * 0.20);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        shopCardView.setLayoutParams(params);

        // Elevation is two margin units, so the shadow grows with screen density.
        shopCardView.setCardElevation(marginSize * 2);

        shopCardView.setPreventCornerOverlap(false);
        shopCardView.setBackground(new BitmapDrawable(activity.getResources(), cardImage));
        shopCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty shop code opens the details screen with REGISTER true only if the
                // code matches an entry in the JSON shop list from AppPreferences. That list is
                // re-read on each tap, so it reflects changes made after the page was built. An
                // empty code opens the not-registered screen carrying only the shop.
                if(!shop.getShopCode().equals("")) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("REGISTER", false);
                    bundle.putSerializable("SHOP", shop);
                    bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    bundle.putInt("APP_ID", shop.getAppId());
                    Gson gson = new Gson();
                    String json = AppPreferences.getInstance(activity.getApplicationContext()).getArrayShop();
                    List<ShopAppInfoParser> arrayList = gson.fromJson(json, new TypeToken<List<ShopAppInfoParser>>() {
                    }.getType());
                    if (arrayList != null && !arrayList.equals("")) {
                        for (int i = 0; i < arrayList.size(); i++) {
                            if (shop.getShopCode().equals(arrayList.get(i).getShopCode())) {
                                bundle.putBoolean("REGISTER", true);
                            }
                        }
                    }
                    activity.navigate("ShopBannerMapAdapter", "move_shop_details", bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOP", shop);
                    activity.navigate("ShopBannerMapAdapter", "move_shop_details_not_registered", bundle);
                }

            }
        });
        File noImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"news/news_list_no_img.png");
        Bitmap noImage = ResourceUtil.loadBitmap(noImageFile.getAbsolutePath());
        // 画像縮小
        if (activity.getScaleFactor() != -1.0f) {
            noImage = BitmapScaler.scaleBitmap(noImage, (noImage.getWidth()) * activity.getScaleFactor(), noImage.getHeight() * activity.getScaleFactor());
        }

        // The icon is a square of 11.5% of getTouchX(), e.g. 1080 gives 124 px (124.2 truncated),
        // inset 5 units from the top-left corner.
        FrameLayout.LayoutParams shopImageLayout = new FrameLayout.LayoutParams((int)(activity.getTouchX() * 0.115),(int)(activity.getTouchX() * 0.115));
        shopImageLayout.leftMargin = marginSize * 5;
        shopImageLayout.topMargin = shopImageLayout.leftMargin;
        shopImage.setLayoutParams(shopImageLayout);
        // Uses the preloaded bitmap at the same index only when the shop has an app icon and
        // shopImages is non-empty; otherwise the no-image placeholder is shown.
        if(!shop.getAppIcon().equals("") && shopImages.size() > 0) {
            shopImage.setImageBitmap(((ShopImages.ShopImage) shopImages.get(position)).getBitmap());
        } else {
            shopImage.setImageBitmap(noImage);
        }
        FrameLayout.LayoutParams shopLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The left margin clears the icon width plus 15 units so the name starts right of the
        // icon; with a 124 px icon and a unit of 2 that is 154 px.
        shopLayout.leftMargin = (int)(activity.getTouchX() * 0.115) + marginSize * 15;
        shopLayout.rightMargin = marginSize * 10;
        shopLayout.topMargin = marginSize * 5;
        shopName.setLayoutParams(shopLayout);
        shopName.setTextColor(Color.rgb(34,34,34));
        shopName.setTypeface(null, Typeface.BOLD);
        shopName.setMaxLines(1);
        // Text sizes (in sp) are multiplied by the scale factor, e.g. 14 at factor 1.5 gives 21.
        shopName.setTextSize(14 * activity.getScaleFactor());
        shopName.setEllipsize(TextUtils.TruncateAt.END);
        shopName.setText(shop.getShopName());
        FrameLayout.LayoutParams companyNameLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        companyNameLayout.gravity = Gravity.BOTTOM | Gravity.START;
        companyNameLayout.leftMargin = marginSize * 6;
        companyNameLayout.rightMargin = marginSize * 6;
        companyNameLayout.bottomMargin = marginSize * 5;
        shopCompanyName.setLayoutParams(companyNameLayout);
        shopCompanyName.setTextColor(Color.rgb(255,255,255));
        shopCompanyName.setTextSize(11 * activity.getScaleFactor());
        shopCompanyName.setMaxLines(1);
        shopCompanyName.setText(shop.getCompanyName());

        FrameLayout.LayoutParams layout_distance = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layout_distance.gravity = Gravity.TOP | Gravity.END;
        layout_distance.rightMargin = marginSize * 25;
        // Distance sits top-right, its top offset set to 8.5% of getTouchX() so it keeps pace with
        // the card height.
        layout_distance.topMargin = (int)(activity.getTouchX() * 0.085);
        shopDistance.setLayoutParams(layout_distance);
        // When none of the three activity flags is set, the text colour from the layout stays.
        if(activity.isCommonOnly || activity.ralmeVexEnabled){
            shopDistance.setTextColor(Color.rgb(235, 104, 104));
        }else if(activity.isCouponMode){
            shopDistance.setTextColor(Color.rgb(242,31,2));
        }
        shopDistance.setTextSize(14 * activity.getScaleFactor());
        shopDistance.setTypeface(null, Typeface.BOLD);
        float[] dist = new float[1];
        // distanceBetween writes the distance in metres from the activity's current latitude and
        // longitude into dist[0].
        Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), dist);
        // Below 1000 m the value is rounded to whole metres, e.g. 850.4 shows "850m". From 1000 m
        // it shows kilometres with two decimals, e.g. 2345.6 shows "2.35km". Both use the default
        // locale, so the grouping and decimal marks follow the device.
        if(dist[0] < 1000) {
            String distanceStr = String.format("%,.0fm", dist[0]);
            shopDistance.setText(distanceStr);
        } else {
            String distanceStr = String.format("%,.2fkm", dist[0] / 1000.0);
            shopDistance.setText(distanceStr);
        }
        // コンテナにViewを追加
        container.addView(view);
        // The added view is returned as the page key that isViewFromObject and destroyItem later
        // receive.
        return view;
    }

    @Override
    public int getItemPosition (Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so after a data change every existing page counts as
        // gone and is rebuilt through instantiateItem.
        return -2;
    }

    @Override
    public void destroyItem (ViewGroup container, int position, Object object) {
        // コンテナからViewを削除
        container.removeView((View)object);
    }
}
