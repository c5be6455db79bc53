package jp.gartador.kobeshoes.network.accessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CompletableFuture;

import cache.BitmapCache;
import image.BitmapLoader;

/**
 * Loads the server's image of an id in the background and hands it to the screen that asked.
 */
public class ImageAccessor {

    public interface ImageCallback {
        /** The image (null when it could not be loaded) and the key the request named. */
        void onImageLoaded(Bitmap image, String key);
    }

    private final Context context;
    private ImageCallback callback;
    /** Images once loaded are kept for the run of the app and not asked for again. */
    public boolean useCache;

    public ImageAccessor(Context context) {
        this.context = context;
    }

    public void setCallback(ImageCallback callback) {
        this.callback = callback;
    }

    public void requestImage(Context activity, String imageId, String key) {
        // Image id 12 is cached under "image:12".
        String cacheKey = "image:" + imageId;
        CompletableFuture.supplyAsync(() -> {
                    // useCache is read on the background thread, when the task runs.
                    if (useCache && BitmapCache.INSTANCE.contains(cacheKey)) return BitmapCache.INSTANCE.get(cacheKey);
                    Bitmap image = BitmapLoader.INSTANCE.loadBitmap(activity, imageId);
                    // A null image is not cached, so a failed load is tried again on the next
                    // request.
                    if (useCache && image != null) BitmapCache.INSTANCE.put(cacheKey, image);
                    return image;
                })
                .thenAccept(image -> new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onImageLoaded(image, key);
                }));
    }

    /** Drops the callback: answers that arrive later are not handed on. */
    public void release() {
        callback = null;
    }
}
