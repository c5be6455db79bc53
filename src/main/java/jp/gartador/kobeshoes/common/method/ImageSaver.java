package jp.gartador.kobeshoes.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Saves images the user keeps (a long press on a magnified image) into the device's pictures.
 */
public class ImageSaver {
    private final Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    /** The saved picture's address, or null when it could not be saved. */
    public String saveBitmap(Bitmap bitmap) {
        // Titled with the current time in milliseconds, so two saves in the same millisecond get
        // the same title.
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "image_" + System.currentTimeMillis(), null);
    }
}
