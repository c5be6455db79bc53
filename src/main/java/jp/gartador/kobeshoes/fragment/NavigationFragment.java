/*
 * Builds the header view and keeps its title and two buttons, which screens reconfigure as they
 * appear. Each button's label and its action are set separately: show() picks the label from
 * LABELS or hides the button, and listen() installs a click handler that asks RootActivityImpl to
 * go back, go home or open the settings target. The many public setters only forward to these two
 * helpers for the left or the right button, so a screen must call one of each kind to change both
 * label and action. Every method reads fields set in onCreateView, so calls must come after the
 * view exists.
 */
package jp.gartador.kobeshoes.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import widget.DrawerItemView;

/**
 * The header above every screen: a title and a left and a right button. A button's type says
 * what it shows and does: 0 none, 1 back, 2 home, 3 close, 4 settings.
 */
public class NavigationFragment extends Fragment {
    private static final String TAG = "NavigationFragment";
    /**
     * Indexed by button type; index 0 holds no label because type 0 hides the button, so show()
     * never reads it.
     */
    private static final int[] LABELS = {0, R.string.header_back, R.string.header_home, R.string.header_close,
            R.string.header_setting};
    private View header;
    private Button leftButton;
    private Button rightButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header and both buttons are kept for later calls; the title is looked up again on
        // each title change.
        header = inflater.inflate(R.layout.fragment_navigation, container, false);
        leftButton = header.findViewById(R.id.header_left);
        rightButton = header.findViewById(R.id.header_right);
        return header;
    }

    public void updateLeftButton(int type) {
        show(leftButton, type);
    }

    public void updateRightButton(int type) {
        show(rightButton, type);
    }

    public void setLeftClickListener(int type) {
        listen(leftButton, type);
    }

    public void setRightClickListener(int type) {
        listen(rightButton, type);
    }

    /** The button of a side (0 left, 1 right) shows the given type. */
    public void updateNavIcon(int type, int side) {
        // Any side other than 0 picks the right button, so side 5 acts like side 1.
        show(side == 0 ? leftButton : rightButton, type);
    }

    public void setNavClickListener(int type, int side) {
        listen(side == 0 ? leftButton : rightButton, type);
    }

    /**
     * From here to setFooterRightMode each method forwards to one helper: the button, left, right
     * and header modes set the label only, while the sub-button, top, bottom and footer modes set
     * the action only.
     */
    public void setLeftButtonMode(int type) {
        show(leftButton, type);
    }

    public void setLeftSubButtonMode(int type) {
        listen(leftButton, type);
    }

    public void setRightButtonMode(int type) {
        show(rightButton, type);
    }

    public void setRightSubButtonMode(int type) {
        listen(rightButton, type);
    }

    public void setLeftMode(int type) {
        updateLeftButton(type);
    }

    public void setRightMode(int type) {
        updateRightButton(type);
    }

    /**
     * Top means the left button's action and bottom the right one's; neither changes a label.
     */
    public void setTopMode(int type) {
        setLeftClickListener(type);
    }

    public void setBottomMode(int type) {
        setRightClickListener(type);
    }

    public void setHeaderLeftMode(int type) {
        updateLeftButton(type);
    }

    public void setHeaderRightMode(int type) {
        updateRightButton(type);
    }

    public void setFooterLeftMode(int type) {
        setLeftClickListener(type);
    }

    public void setFooterRightMode(int type) {
        setRightClickListener(type);
    }

    /** Hides both buttons. */
    public void hideButtons() {
        // Type 0 hides the buttons but leaves their click listeners in place, so a button shown
        // again keeps its old action.
        show(leftButton, 0);
        show(rightButton, 0);
    }

    /** A screen's own title in the header, in its size (px), colour and weight. */
    public void setTitle(String text, int textSize, int textColor, boolean bold) {
        android.widget.TextView title = header.findViewById(R.id.header_title);
        title.setText(text);
        // The size is in pixels: a value of 48 stays 48 px on every density, unlike resetTitle's
        // 18 sp.
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        title.setTextColor(textColor);
        title.setTypeface(null, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    /** The app's name again, as the layout has it. */
    public void resetTitle() {
        android.widget.TextView title = header.findViewById(R.id.header_title);
        title.setText(R.string.app_name);
        // Scaled pixels, so this default follows the user's font scale.
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(android.graphics.Color.WHITE);
        title.setTypeface(null, android.graphics.Typeface.NORMAL);
    }

    public float getBarHeight() {
        // View.getHeight gives 0 until the header has been laid out.
        return header.getHeight();
    }

    public void setContentVisible(boolean visible) {
        // GONE hides the whole header and frees its space, while hidden buttons use INVISIBLE and
        // keep theirs.
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void show(Button button, int type) {
        // Only types 1 to 4 get a label; for 5 or -1 the button turns invisible and keeps its old
        // text.
        boolean shown = type > 0 && type < LABELS.length;
        button.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        if (shown) button.setText(LABELS[type]);
    }

    private void listen(Button button, int type) {
        // The type is fixed when the listener is set, but the activity is looked up at each click.
        button.setOnClickListener(v -> {
            RootActivityImpl activity = (RootActivityImpl) getActivity();
            switch (type) {
                case 1:
                case 3:
                    // Back and close both send page_back.
                    activity.navigate(TAG, "page_back", null);
                    break;
                case 2:
                    activity.navigate(TAG, "move_home", null);
                    break;
                case 4:
                    // Settings opens through the same openItem path as the footer's setting tab,
                    // with a one-off item whose target is setting.
                    DrawerItemView item = new DrawerItemView(activity);
                    item.setTarget("setting", DrawerItemView.NavigationType.NAVIGATION_NONE);
                    activity.openItem(TAG, item);
                    break;
                // Type 0 or an unknown type leaves clicks doing nothing.
                default:
            }
        });
    }
}
