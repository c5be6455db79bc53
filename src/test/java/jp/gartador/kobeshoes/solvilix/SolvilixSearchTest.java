/*
 * Robolectric tests of the Solvilix shop search in the launched root activity: paging of the full
 * shop list, and the advanced search that refuses to search until a category is chosen. The static
 * helpers find the fragment in the content container, wait for a tagged screen to be built with
 * the progress view hidden, and open the list, so each test starts from a loaded first page.
 */
package jp.gartador.kobeshoes.solvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;

@RunWith(RobolectricTestRunner.class)
public class SolvilixSearchTest extends AppTest {

    /**
     * Null until a fragment has been placed in the content container.
     */
    static Fragment shown(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Ready means the tagged fragment has its view and the progress view is no longer visible, so
     * any loading it showed is over.
     */
    public static void waitFor(RootActivityImpl activity, String tag) {
        waitUntil(() -> shown(activity) != null && tag.equals(shown(activity).getTag()) && shown(activity).getView() != null
                && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    /** Opens the Solvilix shop search, all categories, as the my-list screen's button does. */
    public static RecyclerView openList(RootActivityImpl activity) {
        activity.navigate("SolvilixSearchAdvancedFragment", "search_app_shop_solvilix_search", null);
        // The screen waited for is the shop list, not the fragment named in the navigate call.
        waitFor(activity, "SolvilixSearchListShopFragment");
        return activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void listLoadsTheNextPageAtItsEnd() {
        RootActivityImpl activity = launch();
        RecyclerView list = openList(activity);
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(Views.texts(list).contains("Shop 1\n"));
        // Scrolling past the last of the ten rows should fetch the second page, bringing the count
        // from 10 to 20.
        list.scrollToPosition(9);
        list.scrollBy(0, 2000);
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        // Row 20 is scrolled to so that its view exists before its text is looked for.
        list.scrollToPosition(19);
        waitUntil(() -> Views.texts(list).contains("Shop 20\n"));
    }

    @Test
    public void advancedSearchAsksForACategoryThenListsItsShops() {
        RootActivityImpl activity = launch();
        openList(activity);
        activity.findViewById(R.id.img_search).performClick();
        waitFor(activity, "SolvilixSearchAdvancedSearchFragment");
        // The category grid is filled later, so both its presence and its 13 entries are awaited.
        waitUntil(() -> activity.findViewById(R.id.grid_cate) != null && ((GridView) activity.findViewById(R.id.grid_cate)).getCount() == 13);
        // Searching with nothing selected must bring up the no-selection alert, which its positive
        // button then closes.
        activity.findViewById(R.id.search).performClick();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.solvilix_search_no_selected),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        GridView grid = activity.findViewById(R.id.grid_cate);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        activity.findViewById(R.id.search).performClick();
        // No progress check here; the awaited Shop 2 row below shows that the filtered results
        // have arrived.
        waitUntil(() -> shown(activity).getTag().equals("SolvilixSearchListShopFragment") && shown(activity).getView() != null);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> Views.texts(list).contains("Shop 2\n"));
        // Shops of category 1 or 3 only: shop 1 is of categories 2 and 6.
        assertFalse(Views.texts(list).contains("Shop 1\n"));
        // The filtered first page also holds ten shops.
        assertEquals(10, list.getAdapter().getItemCount());
    }
}
