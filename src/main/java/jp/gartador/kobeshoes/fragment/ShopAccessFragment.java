/*
 * Builds the screen in code from the shop the shared banner store finds for the shop_id argument,
 * and wraps it in a ScrollView so long texts scroll. Each field goes through addLine, which drops
 * null and empty values, so only filled-in rows appear. The map button hands a geo URI to whatever
 * app handles ACTION_VIEW. On each resume it sets the header's left button to type 1 and gives it
 * that type's action.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import app.model.ShopCategory;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;

/**
 * A shop's access screen (argument shop_id): its name, description, address, phone, opening
 * hours, holidays and extension fields, with a link that opens its position in a map app.
 */
public class ShopAccessFragment extends AbstractCommonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentTag = "ShopAccessFragment";
        // getInt gives 0 when shop_id is missing; when no shop is found, shop is null and the
        // screen is an empty white column.
        ShopCategory shop = RootActivityImpl.bannerStore.findShopById(getArguments().getInt("shop_id"));
        LinearLayout column = new LinearLayout(getActivity());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        // 16 dp in pixels: at a density of 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        if (shop != null) {
            // Only the name is larger, at 22 sp; the other fields are 16 sp.
            addLine(column, shop.getShopName(), 22);
            for (String text : new String[]{shop.getExplain(), shop.getZip(), shop.getAddress(), shop.getTel(),
                    shop.getOpenHours(), shop.getHoliday()}) {
                addLine(column, text, 16);
            }
            if (shop.getExtension() != null) {
                for (Iterator<String> keys = shop.getExtension().keys(); keys.hasNext(); ) {
                    // Each extension key becomes one line, as text produced by the shop model for
                    // this shop id; empty results are skipped by addLine.
                    addLine(column, shop.getExtensionString(shop.getId(), keys.next()), 16);
                }
            }
            Button map = new Button(getActivity());
            map.setText(R.string.shop_access_map);
            // For latitude 34.5, longitude 135.2 and the name A Shop the URI reads
            // geo:34.5,135.2?q=34.5,135.2(A%20Shop), a query point labelled with the encoded name.
            map.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
                    + shop.getLatitude() + "," + shop.getLongitude() + "?q=" + shop.getLatitude() + ","
                    + shop.getLongitude() + "(" + Uri.encode(shop.getShopName()) + ")"))));
            column.addView(map);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(column);
        return scroll;
    }

    private void addLine(LinearLayout column, String text, float size) {
        if (text == null || text.isEmpty()) return;
        TextView line = new TextView(getActivity());
        line.setText(text);
        line.setTextSize(size);
        line.setTextColor(Color.rgb(0x40, 0x40, 0x40));
        column.addView(line);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, not only at creation, so returning to this screen sets the left
        // button and its action again.
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        activity.mainFragment.updateLeftButton(1);
        activity.mainFragment.setLeftClickListener(1);
    }
}
