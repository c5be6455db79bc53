/*
 * Feeds the pager under the Apple-car map one card per entry of shops, taking the marker icon from
 * the same position in mapShops. Both a card tap here and a row tap in ShopListAdapter3 go through
 * the static openShop, which fills a Bundle and chooses the detail screen. Distances are measured
 * from the activity's latitude and longitude fields when a card is built. Because getItemPosition
 * answers POSITION_NONE, notifyDataSetChanged rebuilds every card from the current lists.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.map.AppleCarMapFragment;
import app.model.ShopAppInfoParser;
import app.model.ShopSummary;
import app.storage.AppPreferences;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BaseAdapter2;

/**
 * The Apple-car map's bottom pager: one card for each shop in view (name, company, distance and the
 * icon its marker shows); a tap on a card opens the shop's details.
 */
public class ShopPagerAdapter extends BaseAdapter2 {
    private final RootActivityImpl activity;
    /**
     * Raw lists: shops must hold ShopSummary and mapShops AppleCarMapFragment.MapShop, aligned by
     * index; mapShops may be shorter.
     */
    private final List shops;
    private final List mapShops;

    public ShopPagerAdapter(Context context, List shops, List mapShops) {
        this.activity = (RootActivityImpl) context;
        this.shops = shops;
        this.mapShops = mapShops;
    }

    /**
     * Opens a shop's details: a shop with a shop code as registrable (REGISTER when the member's
     * saved shops hold its code), one without as not registered.
     */
    public static void openShop(RootActivityImpl activity, String senderTag, ShopSummary shop) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("SHOP", shop);
        // A null or empty code returns here, before any of the register keys are put.
        if (shop.getShopCode() == null || shop.getShopCode().equals("")) {
            activity.navigate(senderTag, "move_shop_details_not_registered_apple_car", bundle);
            return;
        }
        // Starts false so the details screen always finds the key, even when nothing is saved.
        bundle.putBoolean("REGISTER", false);
        bundle.putString("SHOP_CODE", shop.getShopCode());
        bundle.putInt("APP_ID", shop.getAppId());
        // The saved shops are a JSON string turned into ShopAppInfoParser objects by Gson; a null
        // result skips the loop and leaves REGISTER false.
        List<ShopAppInfoParser> saved = new Gson().fromJson(AppPreferences.getInstance(activity).getArrayShop(),
                new TypeToken<List<ShopAppInfoParser>>() {}.getType());
        // No break: a later match only sets true again, so duplicates give the same answer.
        for (int i = 0; saved != null && i < saved.size(); i++) {
            if (shop.getShopCode().equals(saved.get(i).getShopCode())) bundle.putBoolean("REGISTER", true);
        }
        activity.navigate(senderTag, "move_shop_details_apple_car", bundle);
    }

    @Override
    public int getCount() {
        return shops.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager width, so the next card shows at the edge.
        return 0.9f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.map_shop_banner, container, false);
        ShopSummary shop = (ShopSummary) shops.get(position);
        ((TextView) view.findViewById(R.id.shop_name)).setText(shop.getShopName());
        ((TextView) view.findViewById(R.id.shop_company_name)).setText(shop.getCompanyName());
        // distanceBetween writes the metres into meters[0]; 12345 m becomes 12.345 and is shown as
        // "12.3km".
        float[] meters = new float[1];
        Location.distanceBetween(activity.latitude, activity.longitude, shop.getLatitude(), shop.getLongitude(), meters);
        ((TextView) view.findViewById(R.id.shop_distance)).setText(String.format("%.1fkm", meters[0] / 1000));
        // With no MapShop at this position the icon keeps the layout's own image.
        if (position < mapShops.size()) {
            ((ImageView) view.findViewById(R.id.shop_icon)).setImageBitmap(((AppleCarMapFragment.MapShop) mapShops.get(position)).getPinBitmap());
        }
        view.setBackgroundColor(Color.WHITE);
        // Only the shop_banner view takes the tap, not the whole page.
        view.findViewById(R.id.shop_banner).setOnClickListener(v -> openShop(activity, "ShopBannerAppleCarAdapter", shop));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager drop and recreate every page on each data change instead of keeping old
        // ones.
        return POSITION_NONE;
    }
}
