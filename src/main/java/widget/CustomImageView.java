package widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that knows whether it is shown in the magnify dialog.
 */
public class CustomImageView extends AppCompatImageView {
    /**
     * False until a caller sets it.
     */
    public boolean inDialog;

    public CustomImageView(Context context) {
        super(context);
    }
}
