/*
 * Checks that navigating from the home screen with a beacon's NEWS_UUID and NEWS_ID shows the
 * beacon notice with its text and that the test server logs the beacon report. The test waits for
 * both the dialog fragment and the server's entry, and only then checks that the dialog is
 * showing.
 */
package jp.gartador.kobeshoes;

import static jp.gartador.kobeshoes.NewsTest.shows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconNoticeTest extends AppTest {

    @Test
    public void beaconShowsItsNoticeAndIsReported() {
        RootActivityImpl activity = launch();
        Bundle beacon = new Bundle();
        beacon.putString("NEWS_UUID", "B9407F30-F5F8-466E-AFF9-25556B57FE6D-1");
        beacon.putString("NEWS_ID", "1");
        activity.navigate("TopFragment", "move_beacon", beacon);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("BeaconNoticeDialogFragment") != null
                && server.received.contains("beacon 5"));
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BeaconNoticeDialogFragment");
        // The fragment is found before its dialog has shown, so this wait is needed before the
        // decor view can be read.
        waitUntil(() -> notice.getDialog().isShowing());
        assertTrue(shows(notice.getDialog().getWindow().getDecorView(), "Welcome to the shop"));
    }
}
