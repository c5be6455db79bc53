package jp.gartador.kobeshoes;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

/** What a screen shows, read as a user would: its texts, fields, buttons and barcodes. */
public final class Views {
    private Views() {
    }

    /** The views of the tree, depth first. */
    public static List<View> all(View view) {
        // Parent before children, in child order.
        List<View> views = new ArrayList<>();
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** The shown texts of the tree, joined by newlines. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        for (View child : all(view)) {
            // isShown needs the view and every ancestor visible. Every text, including the last,
            // ends with a newline.
            if (child instanceof TextView && child.isShown()) texts.append(((TextView) child).getText()).append('\n');
        }
        return texts.toString();
    }

    public static List<EditText> fields(View view) {
        List<EditText> fields = new ArrayList<>();
        // Unlike texts, this includes hidden fields.
        for (View child : all(view)) if (child instanceof EditText) fields.add((EditText) child);
        return fields;
    }

    /** The views that react to a tap, in order. */
    public static List<View> buttons(View view) {
        List<View> buttons = new ArrayList<>();
        // Any view with a click listener counts, so an index like get(1) depends on layout order.
        for (View child : all(view)) if (child.hasOnClickListeners()) buttons.add(child);
        return buttons;
    }

    /** The texts of the barcodes the tree shows. */
    public static List<String> barcodes(View view) {
        List<String> texts = new ArrayList<>();
        for (View child : all(view)) {
            if (!(child instanceof ImageView) || !(((ImageView) child).getDrawable() instanceof BitmapDrawable)) continue;
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap();
            // getPixels fills ARGB ints row by row with the width as stride, the layout
            // RGBLuminanceSource reads.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            try {
                // decode throws when it finds no code, so each image adds at most one text.
                texts.add(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
            } catch (Exception notABarcode) {
                // a picture that is no barcode
            }
        }
        return texts;
    }

    /** The content of the dialog shown under the tag, or null. */
    public static View dialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag or its dialog is not yet created.
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView();
    }
}
