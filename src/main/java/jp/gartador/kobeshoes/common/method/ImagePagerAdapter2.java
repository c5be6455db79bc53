package jp.gartador.kobeshoes.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cache.BitmapCache;
import image.BitmapLoader;

/**
 * Pages of images downloaded from their URLs, cached for the run of the app.
 */
public class ImagePagerAdapter2 extends PagerAdapter {
    private final Context context;
    private final ArrayList<String> urls = new ArrayList<>();
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImagePagerAdapter2(Context context) {
        this.context = context;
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
                Bitmap bitmap = BitmapLoader.INSTANCE.loadBitmap(url);
                if (bitmap == null) return;
                BitmapCache.INSTANCE.put(url, bitmap);
                mainHandler.post(() -> image.setImageBitmap(bitmap));
            });
        }
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Downloads every page again. */
    public void refresh() {
        for (String url : urls) {
            BitmapCache.INSTANCE.remove(url);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void release() {
        loader.shutdownNow();
        urls.clear();
    }
}
