/*
 * Robolectric test of the reservation screen, opened by open() for reservation 1 on a fixed date;
 * open() returns the screen's image buttons once a text field shows. The test edits the title,
 * saves with the first button and checks the start and end times the server stored for user 42. It
 * then reopens the screen and removes the reservation with the second button.
 */
package jp.gartador.kobeshoes;

import static jp.gartador.kobeshoes.NewsTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReserveTest extends AppTest {

    private static List<ImageButton> open(RootActivityImpl activity) {
        Bundle reservation = new Bundle();
        reservation.putString("RESERVE_DATE", "2026/12/24");
        reservation.putInt("RESERVE_ID", 1);
        activity.navigate("TimelineDetailFragment", "move_reserve", reservation);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ReserveFragment") != null
                && !views(activity.findViewById(R.id.content), EditText.class).isEmpty());
        return views(activity.findViewById(R.id.content), ImageButton.class);
    }

    @Test
    public void reservationIsSavedWithItsTimesAndRemoved() {
        RootActivityImpl activity = launch();
        List<ImageButton> buttons = open(activity);
        EditText title = views(activity.findViewById(R.id.content), EditText.class).get(0);
        assertEquals("Fitting", title.getText().toString());
        title.setText("Fitting again");
        buttons.get(0).performClick();
        // The save is complete once the server has logged the new title and the screen has closed.
        waitUntil(() -> server.received.contains("reserve 1 Fitting again")
                && activity.getSupportFragmentManager().findFragmentByTag("ReserveFragment") == null);
        Map<String, String> saved = server.reserves.get("42").get(0);
        // The server keeps each time as date plus time, here 10:00 to 11:00 on the date passed in.
        assertEquals("2026/12/24 10:00", saved.get("start"));
        assertEquals("2026/12/24 11:00", saved.get("end"));

        open(activity).get(1).performClick();
        // After the second button, the server's list for user 42 is expected to be empty.
        waitUntil(() -> server.received.contains("reserve 1 "));
        assertTrue(server.reserves.get("42").isEmpty());
    }
}
