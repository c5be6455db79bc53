package jp.gartador.kobeshoes.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import widget.DrawerItemView;

/**
 * The tab bar below every screen: one tab per main screen; the current screen's tab is marked.
 */
public class FooterFragment extends Fragment {
    private static final String TAG = "FooterFragment";
    /** The tabs: the name screens mark them by, and the target they open. */
    private static final String[][] TABS = {{"HOME", "home"}, {"NEWS", "news"}, {"COUPON", "coupon"},
            {"STAMP", "stamp"}, {"POINT", "point"}, {"SEARCH", "search"}, {"SETTING", "setting"}};
    /**
     * Must stay in the same order as TABS, since both are read with the same index.
     */
    private static final int[] LABELS = {R.string.tab_home, R.string.tab_news, R.string.tab_coupon,
            R.string.tab_stamp, R.string.tab_point, R.string.tab_search, R.string.tab_setting};
    private LinearLayout bar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bar = (LinearLayout) inflater.inflate(R.layout.fragment_footer, container, false);
        for (int i = 0; i < TABS.length; i++) {
            DrawerItemView tab = new DrawerItemView(getActivity());
            // The tag set below is the name selectItem compares; the target is what the tab opens.
            tab.setTarget(TABS[i][1], DrawerItemView.NavigationType.NAVIGATION_NONE);
            tab.setText(LABELS[i]);
            tab.setTag(TABS[i][0]);
            // The host activity must be a RootActivityImpl.
            tab.setOnClickListener(v -> ((RootActivityImpl) getActivity()).openItem(TAG, tab));
            // Width 0 with weight 1, so the seven tabs share the bar's width equally.
            bar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        return bar;
    }

    /** Marks the tab of the given name as the current one. */
    public void selectItem(String name) {
        // Valid only after onCreateView has set the bar. The name must not be null.
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView tab = (TextView) bar.getChildAt(i);
            boolean selected = name.equals(tab.getTag());
            tab.setBackgroundColor(selected ? Color.rgb(0x0D, 0x47, 0xA1) : Color.rgb(0x90, 0xA4, 0xAE));
        }
    }

    /** Marks no tab. */
    public void resetView() {
        // No tab's tag is empty, so every tab gets the unselected colour.
        selectItem("");
    }

    /** Draws the tabs again, keeping the current one marked. */
    public void refresh() {
        // Only redraws the bar; the colours set by selectItem stay as they are.
        bar.invalidate();
    }

    public float getBottomBarHeight() {
        // 0 until the bar has been laid out.
        return bar.getHeight();
    }
}
