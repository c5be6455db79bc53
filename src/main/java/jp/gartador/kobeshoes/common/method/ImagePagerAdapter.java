/*
 * Makes one ImageView page per stored file path when the pager asks for it. Each image is decoded
 * through ResourceUtil, and the view is removed again when the page is destroyed. Paths are
 * appended in order by addImagePath and cleared by resetPager.
 */
package jp.gartador.kobeshoes.common.method;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.storage.ResourceUtil;

/** A pager of images read from files, one page each, in the order their paths were added. */
public class ImagePagerAdapter extends PagerAdapter {
    private final List<String> paths = new ArrayList<>();
    private int pagerId;

    public ImagePagerAdapter(FragmentManager manager) {
    }

    public void setPagerId(int id) {
        pagerId = id;
    }

    public void addImagePath(String path) {
        paths.add(path);
    }

    /** Drops the pages and shows the pager empty, ready for new paths. */
    public void resetPager(ViewPager pager) {
        paths.clear();
        // Setting the adapter again makes the pager discard its current pages and read the count
        // anew, which is now zero.
        pager.setAdapter(this);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(container.getContext());
        image.setImageBitmap(ResourceUtil.loadBitmap(paths.get(position)));
        // The description is the text after the last slash, so "/a/b/shoe.png" gives "shoe.png". A
        // path with no slash gives the whole path, because lastIndexOf returns -1 and the
        // substring starts at 0.
        image.setContentDescription(paths.get(position).substring(paths.get(position).lastIndexOf('/') + 1));
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
