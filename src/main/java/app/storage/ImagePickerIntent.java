package app.storage;

import android.content.Intent;
import android.provider.MediaStore;

/**
 * The intent that lets the user pick an image from the gallery.
 */
public class ImagePickerIntent {

    public static Intent createIntent() {
        // The picked image comes back as the result intent's data Uri.
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }
}
