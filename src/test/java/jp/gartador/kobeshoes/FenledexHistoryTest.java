/*
 * Checks that after signing in to a Fenledex point card with its number and a second field, the
 * card screen shows the balance. The button that follows the card's barcode must then open the
 * card's point history, which the test server reports fetching for that number. Each screen is
 * found by fragment tag and awaited until its view holds the expected content.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Fenledex card's history button lists the card's point history from the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FenledexHistoryTest extends AppTest {

    @Test
    public void historyButtonListsTheCardsPointEntries() {
        // With point_service set to fenledex, move_point leads to the LoginFenledexFragment form
        // that is awaited below.
        server.settings.put("point_service", "fenledex");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_point", null);
        // The form's fields appear only once its view is built, so at least two must exist before
        // the card number and the second field are filled.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("LoginFenledexFragment") != null
                && Views.fields(activity.getSupportFragmentManager().findFragmentByTag("LoginFenledexFragment").getView()).size() >= 2);
        View form = activity.getSupportFragmentManager().findFragmentByTag("LoginFenledexFragment").getView();
        Views.fields(form).get(0).setText("2900000000017");
        Views.fields(form).get(1).setText("1234");
        Views.buttons(form).get(0).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PointCardFragment") != null
                && Views.texts(activity.getSupportFragmentManager().findFragmentByTag("PointCardFragment").getView()).contains("15,300"));
        // The card's buttons: the barcode, then the history.
        List<View> buttons = Views.buttons(activity.getSupportFragmentManager().findFragmentByTag("PointCardFragment").getView());
        // Finds the button whose barcode encodes the card number, then presses the one after it in
        // view order; get throws if no button shows that barcode.
        int barcode = buttons.indexOf(buttons.stream().filter(v -> Views.barcodes(v).contains("2900000000017")).findFirst().get());
        buttons.get(barcode + 1).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("FenledexHistoryFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("FenledexHistoryFragment").getView() != null);
        String shown = Views.texts(activity.getSupportFragmentManager().findFragmentByTag("FenledexHistoryFragment").getView());
        // The server entry confirms that the history was fetched for this card number, not just
        // that the entries appear on screen.
        assertTrue(server.received.contains("fenledex history 2900000000017 ok"));
        assertTrue(shown.contains("2026/11/03 15,000 pt"));
        assertTrue(shown.contains("2026/12/01 300 pt"));
    }
}
