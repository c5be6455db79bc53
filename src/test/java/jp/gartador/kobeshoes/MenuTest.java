/*
 * Checks the menu's drill-down. A category row opens its items, a phone row asks for confirmation
 * and then dials, and an item row opens an alert with the item's title and description. Rows are
 * found as TableRows in the content view that show the given text.
 */
package jp.gartador.kobeshoes;

import static jp.gartador.kobeshoes.NewsTest.shows;
import static jp.gartador.kobeshoes.NewsTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

    private static View row(RootActivityImpl activity, String text) {
        // Returns the first TableRow that shows the text; get throws if none does.
        return views(activity.findViewById(R.id.content), TableRow.class).stream()
                .filter(row -> shows(row, text)).findFirst().get();
    }

    @Test
    public void categoryOpensItemsAPhoneRowAsksAndAnItemOpensItsDetail() {
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_menu", null);
        waitUntil(() -> shows(activity.findViewById(R.id.content), "Drinks"));
        assertTrue(shows(activity.findViewById(R.id.content), "Shoes"));

        row(activity, "Drinks").performClick();
        waitUntil(() -> shows(activity.findViewById(R.id.content), "Delivery"));
        TextView phone = views(activity.findViewById(R.id.content), TextView.class).stream()
                .filter(text -> text.getText().toString().equals(" 0312345678")).findFirst().get();
        ((View) phone.getParent()).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("0312345678", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dial intent starts from the dialog button's handler, so it is awaited rather than
        // read at once.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off Robolectric's queue, whereas
        // peekNextStartedActivity in the wait leaves it there.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());

        row(activity, "Coffee").performClick();
        // The item detail is a new alert, so the wait is for the latest dialog to differ from the
        // phone prompt.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != ask);
        AlertDialog detail = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Coffee", shadowOf(detail).getTitle().toString());
        assertTrue(shadowOf(detail).getMessage().toString().startsWith("Beans from our roaster"));
    }
}
