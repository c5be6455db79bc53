/*
 * Drives the stamp screen in Robolectric against AppTest's test server. Each test launches the
 * activity and opens the stamp card with openStamps. It then waits, with waitUntil or a bounded
 * idle loop, until the server's received log and the card's STAMP_n tagged views agree. Stamps are
 * found by zero-based tag, so a card holding n stamps shows STAMP_0 to STAMP_(n-1). After a stamp
 * is added, the tests close the overlay with closeOverlay before they check the server or the
 * card. The NFC tests mark the hardware before launch, and set the system feature and the enabled
 * state afterwards.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import dialog.NfcDialogManager;
import jp.gartador.kobeshoes.fragment.StampFragment;
import jp.gartador.kobeshoes.fragment.necstamp.NECStampView;

/** The stamp card: the server's stamps on the card's grid, new stamps by NFC tag and Echoss stamp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampTest extends AppTest {

    /**
     * True only while the fragment has a view that holds a view tagged STAMP_ plus the zero-based
     * index; index 2 is the third stamp.
     */
    private static boolean stampShown(StampFragment stamps, int index) {
        return stamps.getView() != null && stamps.getView().findViewWithTag("STAMP_" + index) != null;
    }

    private static StampFragment openStamps(RootActivityImpl activity, int stampCount) {
        activity.navigate("TopFragment", "move_stamp", null);
        // Waits for the last expected stamp, index stampCount - 1, not just for the fragment, so
        // the server's stamps are on the card before the test reads it; with stampCount 2 it waits
        // for STAMP_1.
        waitUntil(() -> activity.stampFragment != null && stampShown(activity.stampFragment, stampCount - 1));
        return activity.stampFragment;
    }

    /** Taps the stamp overlay's close button, once it shows. */
    private static void closeOverlay(RootActivityImpl activity) {
        View root = activity.findViewById(android.R.id.content);
        // The overlay can appear late, so the search by content description repeats until it
        // matches; the next line's findFirst().get() relies on this wait, because get() throws on
        // an empty result.
        waitUntil(() -> Views.all(root).stream().anyMatch(v -> "You got a stamp!".equals(v.getContentDescription())));
        Views.all(root).stream().filter(v -> "You got a stamp!".equals(v.getContentDescription())).findFirst().get().performClick();
    }

    /** An NFC tag holding an NDEF message of the given records. */
    private static Tag tag(NdefRecord... records) throws Exception {
        // The bundle holds the NDEF message and its extras under the keys that the platform's Ndef
        // technology reads from a tag.
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(records));
        ndef.putInt("ndefmaxlength", 1024);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        // createMockTag is a hidden Tag factory, so it is reached by reflection with a null
        // receiver for a static call; the single tech entry pairs with the single extras bundle at
        // the same array index.
        return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{6}, new Bundle[]{ndef}, 0L);
    }

    @Test
    public void nfcTagStampIsSentAndAppearsOnTheCardAfterTheOverlay() throws Exception {
        // Set before launch; the system feature and the enabled state are set afterwards, on the
        // launched activity's own package manager and adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        RootActivityImpl activity = launch();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        StampFragment stamps = openStamps(activity, 2);
        assertTrue(Views.texts(stamps.getView()).contains("Six stamps give a coupon."));
        // Two stamps exist, STAMP_0 and STAMP_1, so the third slot must still be empty before the
        // tag is read.
        assertNull(stamps.getView().findViewWithTag("STAMP_2"));
        // The QR button, then the NFC button.
        Views.buttons(stamps.getView()).get(1).performClick();
        // The tag is dispatched only once the dialog is shown and the adapter is in reader mode,
        // because dispatchTagDiscovered hands the tag to the reader-mode callback.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("NFCDialog") != null
                && shadowOf(adapter).isInReaderMode());
        // The tag's text records are read in order and joined; its URI record is no text.
        shadowOf(adapter).dispatchTagDiscovered(tag(NdefRecord.createTextRecord("en", "https://kobeshoes.example/stamp?qr="),
                NdefRecord.createUri("https://kobeshoes.example/"), NdefRecord.createTextRecord("ja", "12")));
        closeOverlay(activity);
        // The request for member 42 carries qr 12, taken from the tag's text records.
        assertTrue(server.received.contains("stamp 42 qr 12"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NFCDialog"));
        // The new stamp shows as index 2 only after the card reloads, so the test waits instead of
        // asserting at once.
        waitUntil(() -> stampShown(stamps, 2));
    }

    @Test
    public void anNfcDialogRestoredWithoutItsListenerClosesWhenNfcIsOff() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        RootActivityImpl activity = launch();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // A fragment manager restores the dialog through its empty constructor: it has no listener.
        NfcDialogManager dialog = new NfcDialogManager();
        dialog.showDialog(activity.getSupportFragmentManager().beginTransaction().addToBackStack(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NFCDialog"));
        assertNull(dialog.getDialog());
    }

    @Test
    public void theLastSlotCompletesTheCardIntoACoupon() {
        // Both values are set before launch, so the app gets them together with the member's data.
        server.settings.put("nec_stamp", "1");
        server.members.get("42").put("stamp_type", "silver");
        RootActivityImpl activity = launch();
        StampFragment stamps = openStamps(activity, 2);
        // A valid Echoss stamp pressed on the screen fills the third and last slot of the 3×1 card.
        ((NECStampView) stamps.getView().findViewById(R.id.necView)).pressStamp("0000");
        closeOverlay(activity);
        // A 15-second wall-clock bound, stepping the main looper 100 ms at a time, gives the
        // completion request room to run; the loop stops early once complete 42 is logged.
        long end = System.currentTimeMillis() + 15000;
        while (!server.received.contains("complete 42") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(server.received.contains("stamp 42 nec"));
        assertTrue(server.received.contains("complete 42"));
        // Index 1 means the coupon from the completed card is the second entry in member 42's
        // coupon list.
        assertEquals("Stamp card coupon", server.coupons.get("42").get(1).get("title"));
        // The completed card is cleared, so even STAMP_0 must disappear after the reload.
        waitUntil(() -> !stampShown(stamps, 0));
    }

    @Test
    public void pullToRefreshShowsStampsAddedMeanwhile() throws Exception {
        RootActivityImpl activity = launch();
        StampFragment stamps = openStamps(activity, 2);
        // The QR stamp's picture comes from the server; the refresh starts once it is on the card.
        waitUntil(() -> ((android.widget.ImageView) stamps.getView().findViewWithTag("STAMP_1")).getDrawable() != null);
        // Added on the server after the card loaded, so only a refresh can bring it onto the card
        // as STAMP_2.
        server.stamp("42", "introduce", "");
        SwipeRefreshLayout refresh = stamps.getView().findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, which runs the app's refresh without a swipe gesture; a rename of that
        // field in the library would break this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Same bounded loop as the coupon test: at most 15 seconds in 100 ms looper steps, ending
        // as soon as STAMP_2 appears.
        long end = System.currentTimeMillis() + 15000;
        while (!stampShown(stamps, 2) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(stampShown(stamps, 2));
    }
}
