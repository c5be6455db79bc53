/*
 * Builds the coupon screen in code from RootActivityImpl.couponList, showing each use entry whose
 * id matches the COUPON_ID argument that CouponListFragment sets when a row is tapped. For each
 * match, the non-empty texts are stacked with a use button below them. Tapping the button disables
 * it and sends the use report on a new thread, with the activity's app id and the user id stored
 * for it.
 */
package jp.gartador.kobeshoes.fragment.coupon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.CouponListParser;
import app.storage.AppPreferences;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.omiseapp.data.repository.TrackingRepository;

/** One coupon of the member (argument COUPON_ID): its title, content, requirement, notes and code; its use button reports the use. */
public class CouponDetailFragment extends AbstractCommonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentTag = "CouponDetailFragment";
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        // getInt gives 0 when the argument is missing; with no matching entry the page stays
        // empty.
        int id = getArguments().getInt("COUPON_ID");
        for (Object item : RootActivityImpl.couponList.getCouponUses()) {
            CouponListParser.CouponUse use = (CouponListParser.CouponUse) item;
            // Entries with another id or no coupon are skipped; if several entries share the id,
            // each gets its own block and button.
            if (use.getId() != id || use.getCoupon() == null) continue;
            CouponListParser.Coupon coupon = use.getCoupon();
            for (String text : new String[]{coupon.getTitle(), coupon.getContent(), coupon.getRequirement(),
                    coupon.getAttention(), use.getBarcode1()}) {
                if (text == null || text.isEmpty()) continue;
                TextView line = new TextView(getActivity());
                line.setText(text);
                // Only the first line added to the page is large: the title, or the first
                // non-empty field when the title is empty.
                line.setTextSize(page.getChildCount() == 0 ? 22 : 16);
                line.setPadding(0, 0, 0, padding);
                page.addView(line);
            }
            Button useButton = new Button(getActivity());
            useButton.setText(R.string.coupon_use);
            useButton.setOnClickListener(v -> {
                // Disabled first, so another tap on this view cannot send the report again; it
                // stays disabled until the screen is rebuilt.
                v.setEnabled(false);
                // The application context is passed because the report thread may outlive this
                // fragment and its activity.
                android.content.Context context = v.getContext().getApplicationContext();
                String appId = ((RootActivityImpl) getActivity()).appId;
                String userId = AppPreferences.getInstance(context).getUserId(appId);
                // The report runs on its own thread named coupon_use, off the main thread; nothing
                // on this screen waits for it or shows its result.
                new Thread(() -> TrackingRepository.INSTANCE.reportCouponUse(context, appId, userId, String.valueOf(coupon.getId())),
                        "coupon_use").start();
            });
            page.addView(useButton);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(page);
        return scroll;
    }
}
