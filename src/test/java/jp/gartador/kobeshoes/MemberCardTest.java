package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberCardTest extends AppTest {

    /** The view of the widest picture on the screen: the barcode. */
    private static ImageView barcodeView(View view) {
        ImageView widest = null;
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            widest = (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView child = barcodeView(((ViewGroup) view).getChildAt(i));
                if (child != null && (widest == null || barcode(child).getWidth() > barcode(widest).getWidth())) {
                    widest = child;
                }
            }
        }
        return widest;
    }

    private static Bitmap barcode(View view) {
        ImageView image = view instanceof ImageView ? (ImageView) view : barcodeView(view);
        return image == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The text of the first picture in the view that is a barcode. */
    private static String readAny(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            try {
                return read(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
            } catch (Exception notABarcode) {
                return null;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = readAny(((ViewGroup) view).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void memberCardShowsTheMemberNumberAsABarcode() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_member", null);
        waitUntil(() -> activity.findViewById(R.id.member_card_frame) != null
                && barcode(activity.findViewById(R.id.member_card_frame)) != null
                && barcode(activity.findViewById(R.id.member_card_frame)).getWidth() > 1000);
        // Member 42's number, 1042, in CODE_128 (the settings' barcode type 0).
        assertEquals("0001042", read(barcode(activity.findViewById(R.id.member_card_frame))));
    }

    @Test
    public void tappingTheCardNumberShowsItsBarcodeFullScreen() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_member", null);
        waitUntil(() -> activity.findViewById(R.id.member_card_frame) != null
                && barcode(activity.findViewById(R.id.member_card_frame)) != null
                && barcode(activity.findViewById(R.id.member_card_frame)).getWidth() > 1000);
        ((View) barcodeView(activity.findViewById(R.id.member_card_frame)).getParent()).performClick();

        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog() != null);
        View popup = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog()
                .getWindow().getDecorView();
        waitUntil(() -> barcode(popup) != null);
        assertEquals("0001042", readAny(popup));
    }

    @Test
    public void renamingTheCardReachesTheServer() {
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_member", null);
        waitUntil(() -> activity.findViewById(R.id.member_card_frame) != null
                && nameField(activity.findViewById(R.id.member_card_frame)) != null);
        EditText name = nameField(activity.findViewById(R.id.member_card_frame));
        name.setText("My shoes card");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> "My shoes card".equals(server.members.get("42").get("custom_name")));
    }

    private static EditText nameField(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = nameField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
