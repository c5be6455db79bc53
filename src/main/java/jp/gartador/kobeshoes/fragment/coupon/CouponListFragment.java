/*
 * Lists the member's coupons from RootActivityImpl.couponList as tappable rows under a heading,
 * built in code rather than from a layout. Each row shows the coupon's title and, when the use has
 * one, its expiry date in the device's default date format. A tap passes the use id as COUPON_ID
 * through callback.navigate with move_coupon_detail, the argument CouponDetailFragment reads.
 */
package jp.gartador.kobeshoes.fragment.coupon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;

import app.model.CouponListParser;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;

/** The member's coupons (RootActivityImpl.couponList): title and expiry; a tap opens the coupon. */
public class CouponListFragment extends AbstractCommonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentTag = "CouponListFragment";
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(getActivity());
        title.setText(R.string.coupon_title);
        title.setTextSize(22);
        list.addView(title);
        for (Object item : RootActivityImpl.couponList.getCouponUses()) {
            CouponListParser.CouponUse use = (CouponListParser.CouponUse) item;
            // Uses with no coupon get no row.
            if (use.getCoupon() == null) continue;
            TextView row = new TextView(getActivity());
            // Without an expiry date the row is only the title; with one, the coupon_expires text
            // goes on a second line.
            row.setText(use.getCoupon().getTitle() + (use.getExpirationDate() == null ? "" : "\n"
                    + getString(R.string.coupon_expires, DateFormat.getDateInstance().format(use.getExpirationDate()))));
            row.setTextSize(18);
            row.setPadding(0, padding, 0, padding);
            row.setOnClickListener(v -> {
                Bundle data = new Bundle();
                data.putInt("COUPON_ID", use.getId());
                callback.navigate(fragmentTag, "move_coupon_detail", data);
            });
            list.addView(row);
        }
        // One child means only the heading was added, so no coupon got a row and the empty note is
        // shown.
        if (list.getChildCount() == 1) {
            TextView empty = new TextView(getActivity());
            empty.setText(R.string.coupon_empty);
            list.addView(empty);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(list);
        return scroll;
    }
}
