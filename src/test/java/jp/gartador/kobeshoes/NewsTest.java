/*
 * Robolectric test of the news tab. It waits for the list, checks the page size, opens a detail,
 * then goes back and reads all. views and shows are helpers shared with NewsPagesTest and
 * ReserveTest, which search the view tree for a type or for an exact text.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTest {

    /** The views under a view, depth first, that are of a type. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        // The loop checks for ViewGroup before casting, so a leaf view ends the recursion; the
        // view is added before its children, giving pre-order, so a table comes before the text
        // views in its rows.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static boolean shows(View view, String text) {
        // The whole text must match, so "News 1" does not match "News 10".
        return views(view, TextView.class).stream().anyMatch(t -> t.getText().toString().equals(text));
    }

    @Test
    public void newsTabShowsEightPerPageOpensDetailAndReadsAll() {
        RootActivityImpl activity = launch();
        activity.findViewById(R.id.footer).findViewWithTag("NEWS").performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("NewsFragment") != null
                && !views(activity.findViewById(R.id.content), TableLayout.class).isEmpty()
                && ((TableLayout) views(activity.findViewById(R.id.content), TableLayout.class).get(0)).getChildCount() > 0);
        View list = activity.findViewById(R.id.content);
        TableLayout table = views(list, TableLayout.class).get(0);
        assertEquals(8, table.getChildCount());
        assertTrue(shows(list, "News 1"));
        assertFalse(shows(list, "News 9"));

        table.getChildAt(0).performClick();
        // The detail counts as ready only when the date shows and the server has logged both the
        // read call and the tracking record for news 1; these arrive asynchronously, so all three
        // are waited for together.
        waitUntil(() -> shows(activity.findViewById(R.id.content), "2026/12/19")
                && server.received.contains("read news 1")
                && server.received.stream().anyMatch(line -> line.startsWith("tracking retention/news {news_id=1")));
        assertTrue(shows(activity.findViewById(R.id.content), "News 1"));

        activity.navigate("NavigationFragment", "page_back", null);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("NewsDetailFragment") == null);
        // Read-all is the last enabled image button in tree order, because reduce keeps the second
        // of each pair; get() throws if no button is enabled.
        ImageButton readAll = views(activity.findViewById(R.id.content), ImageButton.class).stream()
                .filter(View::isEnabled).reduce((first, second) -> second).get();
        readAll.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog sends the read-all request, after which the button is disabled and
        // the shared unread set is empty.
        waitUntil(() -> server.received.contains("read all news"));
        assertFalse(readAll.isEnabled());
        assertTrue(RootActivityImpl.newsData.unreadNewsIds.isEmpty());
    }
}
