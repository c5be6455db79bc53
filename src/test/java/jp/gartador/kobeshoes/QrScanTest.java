/*
 * Robolectric tests that feed a generated QR image to the camera screen and check what the app
 * does with the decoded text. qrFrame draws the code into a one-byte-per-pixel frame, scannerShown
 * waits for the scanner fragment to be resumed, and ProcessCameraProvider.showFrame is then called
 * with the frame. One test follows a stamp code to the server and the stamp card; the other
 * follows a scan started from the web page's script bridge back to the page. Both grant the camera
 * permission before launch.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.webkit.WebView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandInServer;

/** QR codes read by the camera: a stamp for the stamp card, and a code for the web page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest extends AppTest {

    /** A white 600-pixel camera frame with a 200-pixel QR code of the text in its middle. */
    private static byte[] qrFrame(String text) throws Exception {
        // The frame has one byte per pixel and is filled with 255, white, and each set module
        // becomes 0, black. Offsetting by 200 on both axes centres the 200-pixel code, so code
        // pixel (x, y) goes to index (200 + y) × 600 + 200 + x; for example, (0, 0) lands at
        // 120200.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[600 * 600];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(200 + y) * 600 + 200 + x] = 0;
            }
        }
        return frame;
    }

    private static void scannerShown(RootActivityImpl activity) {
        // The fragment must be resumed, not only added, before the test sends a frame.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("BarCodeCameraFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("BarCodeCameraFragment").isResumed());
    }

    @Test
    public void aStampsQrCodeReadByTheCameraIsSentAndAppears() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_stamp", null);
        waitUntil(() -> activity.stampFragment != null && activity.stampFragment.getView() != null
                && activity.stampFragment.getView().findViewWithTag("STAMP_1") != null);
        // The QR button comes first.
        Views.buttons(activity.stampFragment.getView()).get(0).performClick();
        scannerShown(activity);
        // The size passed is 600 by 600, matching the layout that qrFrame writes.
        ProcessCameraProvider.showFrame(600, 600, qrFrame("https://kobeshoes.example/stamp?qr=12"));
        View root = activity.findViewById(android.R.id.content);
        waitUntil(() -> Views.all(root).stream().anyMatch(v -> "You got a stamp!".equals(v.getContentDescription())));
        // The server log holds the stamp request for user 42 with the code's qr value.
        assertTrue(server.received.contains("stamp 42 qr 12"));
        // The stamp notice is found by its content description and tapped, after which the card is
        // expected to show STAMP_2.
        Views.all(root).stream().filter(v -> "You got a stamp!".equals(v.getContentDescription())).findFirst().get().performClick();
        waitUntil(() -> activity.stampFragment.getView().findViewWithTag("STAMP_2") != null);
    }

    @Test
    public void aPagesQrScanGetsTheCodeBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RootActivityImpl activity = launch();
        WebView web = WebTest.openWeb(activity, StandInServer.BASE + "web/shop");
        ((app.model.WebBridge.JsInterface) shadowOf(web).getJavascriptInterface("android")).launchQRcodeScanner();
        scannerShown(activity);
        ProcessCameraProvider.showFrame(600, 600, qrFrame("SHOP-0042"));
        // The decoded text comes back to the page as a JavaScript call that quotes it, read as the
        // WebView's last evaluated script.
        waitUntil(() -> "javascript:window.solvilix.qrcodeScanCompleted('SHOP-0042')".equals(shadowOf(web).getLastEvaluatedJavascript()));
    }
}
