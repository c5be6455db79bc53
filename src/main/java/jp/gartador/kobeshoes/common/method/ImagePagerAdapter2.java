package jp.gartador.kobeshoes.common.method;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cache.BitmapCache;
import image.BitmapLoader;

/**
 * Pages of images downloaded from their URLs or, by id, from the image API, cached for the run of
 * the app.
 */
public class ImagePagerAdapter2 extends PagerAdapter {
    private final Context context;
    private final ArrayList<String> urls = new ArrayList<>();
    /**
     * One thread, so downloads run one at a time, in the order the pages are created.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds only the pages now instantiated, keyed by position; destroyItem removes them.
     */
    private final SparseArray<ImageView> images = new SparseArray<>();
    /** Set while the pages are hidden behind the zoomed view or the screen is paused. */
    public boolean paused;

    /** How the pages are shown: DETAIL, the images of a news item. */
    public enum PagerMode { DETAIL }

    public ImagePagerAdapter2(Context context) {
        this.context = context;
    }

    public ImagePagerAdapter2(Activity activity, PagerMode mode) {
        this(activity);
    }

    /** The number of pages about to be added. */
    public void setCount(int count) {
        // Only reserves room; the page count stays the number of items added.
        urls.ensureCapacity(count);
    }

    /** A page of the server's image of this id. */
    public void addImage(int imageId) {
        // The "image:" prefix marks an id. instantiateItem strips its 6 characters and loads by
        // id.
        addItem("image:" + imageId);
    }

    public ImageView getImageAt(int position) {
        return images.get(position);
    }

    /** The pages stop (behind the inline pager) or go on (in the zoomed view). */
    public void pauseImages() {
        paused = true;
    }

    public void resumeImages() {
        paused = false;
    }

    /** The image pages have no timers; the pager's page change needs nothing more of them. */
    public void onPageChanged() {
    }

    public void stopTimers() {
    }

    /** The pages are shown whole before they are zoomed. */
    public void prepareZoom() {
        // Reaches only pages that exist now; pages created later start as CENTER_CROP again.
        for (int i = 0; i < images.size(); i++) images.valueAt(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** Whether the pages take taps (in the zoomed view) or leave them to the pager. */
    public void setTouchEnabled(boolean enabled) {
        for (int i = 0; i < images.size(); i++) images.valueAt(i).setClickable(enabled);
    }

    public void addItem(String url) {
        urls.add(url);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String url = urls.get(position);
        image.setTag(url);
        if (BitmapCache.INSTANCE.contains(url)) {
            image.setImageBitmap(BitmapCache.INSTANCE.get(url));
        } else {
            loader.execute(() -> {
                Bitmap bitmap = url.startsWith("image:") ? BitmapLoader.INSTANCE.loadBitmap(context, url.substring(6))
                        : BitmapLoader.INSTANCE.loadBitmap(url);
                // A failed download caches nothing and leaves the page blank, so the next creation
                // of that page tries again.
                if (bitmap == null) return;
                BitmapCache.INSTANCE.put(url, bitmap);
                // The bitmap is set on the main thread, since views may only be changed there.
                mainHandler.post(() -> image.setImageBitmap(bitmap));
            });
        }
        container.addView(image);
        images.put(position, image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        images.remove(position);
    }

    /** Downloads every page again. */
    public void refresh() {
        for (String url : urls) {
            BitmapCache.INSTANCE.remove(url);
        }
        // With POSITION_NONE every page is destroyed and created again, misses the emptied cache
        // and downloads anew.
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Any change, each addItem included, recreates all pages rather than keeping the existing
        // ones.
        return POSITION_NONE;
    }

    public void release() {
        // Interrupts a running download and drops queued ones. Bitmaps already posted to the main
        // thread are still set.
        loader.shutdownNow();
        urls.clear();
    }
}
