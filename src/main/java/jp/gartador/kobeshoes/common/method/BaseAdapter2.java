package jp.gartador.kobeshoes.common.method;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The base of the app's pager adapters.
 */
public abstract class BaseAdapter2 extends PagerAdapter {
}
