package app.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads the app's image files from its storage folders.
 */
public class ResourceUtil {

    /** The image of a file, or null when the file is missing or unreadable. */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The image of a file, decoded with the given options. */
    public static Bitmap loadBitmapWithOptions(String path, BitmapFactory.Options options) {
        // With inJustDecodeBounds set in the options, this returns null and only fills the
        // options' size fields.
        return BitmapFactory.decodeFile(path, options);
    }
}
