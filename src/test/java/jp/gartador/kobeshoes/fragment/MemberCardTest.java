/*
 * Checks the member card screen by decoding the barcodes it draws. Helpers walk the view tree
 * depth first, take the bitmap of each ImageView that holds a BitmapDrawable, and decode it with
 * ZXing's MultiFormatReader, so assertions compare decoded text rather than pixels. Each test
 * seeds settings and cards on the test server, launches, opens move_member, and waits for a
 * barcode or name field before acting. Names are submitted by typing and pressing Enter, then the
 * server's stored values are polled until they match. The scan test pushes hand-built luminance
 * frames through ProcessCameraProvider.showFrame and expects only one of them to be added.
 */
package jp.gartador.kobeshoes.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;
import jp.gartador.kobeshoes.fragment.codescanner.BarCodeCameraFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberCardTest extends AppTest {

    /** The view of the widest picture on the screen: the barcode. */
    private static ImageView barcodeView(View view) {
        // Depth first: the view itself counts when it holds a bitmap, and a child's result
        // replaces it only when strictly wider, so on equal widths the earlier one wins.
        ImageView widest = null;
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            widest = (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView child = barcodeView(((ViewGroup) view).getChildAt(i));
                // barcode(child) returns child's own bitmap because child is an ImageView; widths
                // compare bitmap pixels, not view sizes.
                if (child != null && (widest == null || barcode(child).getWidth() > barcode(widest).getWidth())) {
                    widest = child;
                }
            }
        }
        return widest;
    }

    private static Bitmap barcode(View view) {
        // Takes an ImageView directly or searches any other view; a null result means no
        // bitmap-backed picture yet, which the waits treat as not ready.
        ImageView image = view instanceof ImageView ? (ImageView) view : barcodeView(view);
        return image == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The text of the first picture in the view that is a barcode. */
    private static String readAny(View view) {
        // A decode failure returns null for this view only; the parent's loop then tries the next
        // child, so the first decodable picture in depth-first order wins.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            try {
                return read(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
            } catch (Exception notABarcode) {
                return null;
            }
        }
        // The loop condition also tests for ViewGroup, so a view that is neither an image nor a
        // group ends with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = readAny(((ViewGroup) view).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    /** The texts of all the barcodes in the view. */
    private static List<String> readAll(View view) {
        // Texts are gathered in depth-first order, and the delete test's
        // equals(List.of("0001042")) depends on that order and on there being exactly one barcode.
        List<String> texts = new ArrayList<>();
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            try {
                texts.add(read(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap()));
            } catch (Exception notABarcode) {
                // a picture that is no barcode
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(readAll(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static String read(Bitmap bitmap) throws Exception {
        // getPixels fills a packed ARGB array row by row with a stride equal to the width, which
        // is the layout RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns luminance into black and white; decode throws when it finds no
        // barcode, and readAny and readAll catch that.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void memberCardShowsTheMemberNumberAsABarcode() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_member", null);
        // The width check waits for a bitmap more than 1000 pixels wide before decoding.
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

        // The full-screen barcode lives in a DialogFragment tagged "Tag"; waiting for getDialog()
        // keeps the test from reading a window that has not been created.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog() != null);
        View popup = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog()
                .getWindow().getDecorView();
        // readAny takes the first picture that decodes, so other pictures in the popup do not
        // affect the result.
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
        // The name is submitted with a single Enter key-down event; no key-up is sent.
        name.setText("My shoes card");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Passes once the server stores custom_name for member 42.
        waitUntil(() -> "My shoes card".equals(server.members.get("42").get("custom_name")));
    }

    @Test
    public void severalCardsEachShowTheirBarcodeAndRenamingOneReachesTheServer() {
        server.settings.put("multi_card", "1");
        server.settings.put("barcode_white", "1");
        // The returned map is the server's own record for this card, so the later wait sees its
        // name change.
        Map<String, String> card = server.card("42", "5550001", "Shoe club");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_member", null);
        // Waits until both the added card's number and the member's own number, 0001042, decode
        // from the screen.
        waitUntil(() -> activity.findViewById(R.id.member_card_frame) != null
                && readAll(activity.findViewById(R.id.member_card_frame)).containsAll(List.of("5550001", "0001042")));

        // The first page is the other card: its name field renames it.
        EditText name = nameField(activity.memberFragment.cardPager);
        // Same submit path as the single-card test, but the field is taken from the pager.
        name.setText("Running club");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The app reloads the cards once the server has the name: that ends within this test.
        waitUntil(() -> "Running club".equals(card.get("name"))
                && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void renamingTheOwnCardInThePagerShowsWhenTheAppIsOpenedAgain() {
        server.settings.put("multi_card", "1");
        server.settings.put("barcode_white", "1");
        server.card("42", "5550001", "Shoe club");
        server.members.get("42").put("user_name", "Taro");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_member", null);
        // named matches a pager field whose whole text equals the name, so it finds the own card's
        // field by its current name.
        waitUntil(() -> activity.findViewById(R.id.member_card_frame) != null && named(activity, "Taro") != null);

        EditText name = named(activity, "Taro");
        name.setText("Kobe Taro");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> "Kobe Taro".equals(server.members.get("42").get("user_name")));

        // A second activity is started; its pager must show the stored new name.
        RootActivityImpl reopened = start("TopFragment");
        reopened.navigate("TopFragment", "move_member", null);
        waitUntil(() -> reopened.findViewById(R.id.member_card_frame) != null && named(reopened, "Kobe Taro") != null);
    }

    /** The card pager's name field that shows the name. */
    private static EditText named(RootActivityImpl activity, String name) {
        // Returns null until the member fragment and its pager exist, which lets waitUntil poll it
        // safely from the first frame.
        return activity.memberFragment == null || activity.memberFragment.cardPager == null ? null
                : Views.fields(activity.memberFragment.cardPager).stream()
                .filter(field -> name.equals(field.getText().toString())).findFirst().orElse(null);
    }

    @Test
    public void deletingACardAfterTheConfirmDialogRemovesIt() {
        server.settings.put("multi_card", "1");
        server.settings.put("barcode_white", "1");
        server.settings.put("delete_card", "1");
        server.card("42", "5550001", "Shoe club");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_member", null);
        waitUntil(() -> activity.findViewById(R.id.member_card_frame) != null
                && readAll(activity.findViewById(R.id.member_card_frame)).contains("5550001"));

        // The delete button opens a confirm dialog, which is the latest dialog shown; its positive
        // button confirms the delete.
        activity.memberFragment.deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // First the server's card list for member 42 must empty, then the screen must show exactly
        // one barcode, the member's own.
        waitUntil(() -> server.cards.get("42").isEmpty());
        waitUntil(() -> activity.findViewById(R.id.member_card_frame) != null
                && readAll(activity.findViewById(R.id.member_card_frame)).equals(List.of("0001042")));
    }

    @Test
    public void theOwnCardFirstInTheServersListCannotBeDeletedButTheOtherCan() {
        server.settings.put("multi_card", "1");
        server.settings.put("barcode_white", "1");
        server.settings.put("delete_card", "1");
        // Cards are added in this order, so the own number 1042 is first in the server's list and
        // becomes page 0.
        server.card("42", "1042", "Kobe shoes");
        server.card("42", "5550001", "Shoe club");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_member", null);
        waitUntil(() -> activity.findViewById(R.id.member_card_frame) != null
                && Views.texts(activity.memberFragment.cardPager).contains("5550001"));

        // The first page is the member's own card.
        assertEquals(0, activity.memberFragment.cardPager.getCurrentItem());
        assertEquals(View.GONE, activity.memberFragment.deleteButton.getVisibility());
        activity.memberFragment.cardPager.setCurrentItem(1);
        // On page 1, the other card, the delete button must turn visible.
        waitUntil(() -> activity.memberFragment.deleteButton.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aScannedCardInsideTheGuideBandIsAddedAndOneOutsideIsIgnored() throws Exception {
        server.settings.put("multi_card", "1");
        server.settings.put("barcode_white", "1");
        server.settings.put("scan", "1");
        // Camera permission is granted before launch so that the scan button can open the camera
        // fragment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_member", null);
        waitUntil(() -> activity.memberFragment.scanButton != null && activity.memberFragment.scanButton.isShown());
        activity.memberFragment.scanButton.performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("BarCodeCameraFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("BarCodeCameraFragment").isResumed());

        // Frames are analysed in turn: the left one first, then the centred one.
        ProcessCameraProvider.showFrame(600, 600, frame("5550003", 20));
        ProcessCameraProvider.showFrame(600, 600, frame("5550002", 200));
        // Exactly one card must be added: the first frame's barcode spans x 20 to 219, near the
        // left edge, while the second spans 200 to 399 around the centre 300 of the 600-pixel
        // width, so only 5550002 is stored.
        waitUntil(() -> server.cards.containsKey("42") && server.cards.get("42").size() == 1);
        assertEquals("5550002", server.cards.get("42").get(0).get("number"));
        waitUntil(() -> activity.findViewById(R.id.member_card_frame) != null
                && readAll(activity.findViewById(R.id.member_card_frame)).contains("5550002"));
        // After a successful scan the camera fragment must no longer be added.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("BarCodeCameraFragment") instanceof BarCodeCameraFragment
                && activity.getSupportFragmentManager().findFragmentByTag("BarCodeCameraFragment").isAdded());
    }

    /** A white 600-pixel camera frame with a CODE_128 barcode of the text, 200 pixels wide, from the given left edge. */
    private static byte[] frame(String text, int left) throws Exception {
        // The loops below use the matrix's own width and height, so a matrix wider than the
        // requested size is still copied whole.
        BitMatrix bars = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 200, 100);
        // One byte per pixel in row-major order, 600 by 600; 255 is white.
        byte[] frame = new byte[600 * 600];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Rows start at 250, so a 100-row code covers rows 250 to 349 around the middle,
                // and each dark module becomes 0; for example x 0, y 0 with left 200 lands at
                // 250*600+200 = 150200.
                if (bars.get(x, y)) frame[(250 + y) * 600 + left + x] = 0;
            }
        }
        return frame;
    }

    private static EditText nameField(View view) {
        // Returns the first EditText in depth-first order; the callers rely on the name field
        // coming first in the frame or the pager.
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
