/*
 * Builds the Fenledex point history screen in code: a white vertical list inside a scroll view,
 * with a title and one row for each entry of RootActivityImpl.fenledexHistory. Text sizes scale
 * with the activity's getScaleFactor.
 */
package app.fenledex.login;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.FenledexHistory;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;

/**
 * The Fenledex card's point history (the screen that the card's history button asks for): one row a
 * history entry of RootActivityImpl.fenledexHistory, its date and its points.
 */
public class FenledexHistoryFragment extends AbstractCommonFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "FenledexHistoryFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a RootActivityImpl, or this cast throws ClassCastException.
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(activity);
        title.setText(R.string.fenledex_history_title);
        title.setTextSize(16.0f * activity.getScaleFactor());
        list.addView(title);
        // Reads the shared static history only when the view is created, so later changes appear
        // only when the view is made again; each raw entry is cast to HistoryItem.
        for (Object entry : RootActivityImpl.fenledexHistory.getHistories()) {
            FenledexHistory.HistoryItem item = (FenledexHistory.HistoryItem) entry;
            TextView row = new TextView(activity);
            // The row format string takes the date and the points as its two arguments.
            row.setText(getString(R.string.fenledex_history_row, item.getDate(), item.getPoint()));
            row.setTextSize(14.0f * activity.getScaleFactor());
            row.setTextColor(Color.rgb(32, 32, 32));
            list.addView(row);
        }
        // The scroll view wraps the list so that a long history can scroll.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        return scroll;
    }
}
