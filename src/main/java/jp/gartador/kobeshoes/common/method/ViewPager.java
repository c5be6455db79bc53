package jp.gartador.kobeshoes.common.method;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pager of cards: its pages are kept ready on both sides of the current one.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps a page on each side of the current one ready. */
    public void initPages() {
        // One page is kept on each side. Pages further away are built again when they are reached.
        setOffscreenPageLimit(1);
    }

    /** Shows the page at once, with its neighbours beside it. */
    public void setCurrentItemInCenter(int position) {
        // false jumps straight to the page, without the slide.
        setCurrentItem(position, false);
    }
}
