/*
 * Checks the paging of the menu category list. With ten extra categories added to the test server,
 * the first page stops at Category 10, and the last image button moves to a page showing
 * Categories 11 and 12 but not Drinks. A second test checks that leaving and reopening the menu
 * does not duplicate categories, which are recognised by their visible names.
 */
package jp.gartador.kobeshoes;

import static jp.gartador.kobeshoes.NewsTest.shows;
import static jp.gartador.kobeshoes.NewsTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu categories come ten a page, each once however often the menu opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest extends AppTest {

    @Test
    public void theNextPageShowsTheCategoriesAfterTheFirstTen() {
        // Adds ten categories, ids 3 to 12, each sorted by its id and with no items; with ten to a
        // page, Category 10 is the last on page one and 11 and 12 fall on page two.
        for (int id = 3; id <= 12; id++) {
            // The copy into a LinkedHashMap makes the map mutable so items can be put, which the
            // Map.of result does not allow.
            Map<String, Object> category = new LinkedHashMap<>(Map.of("id", String.valueOf(id), "name", "Category " + id,
                    "sort_order", String.valueOf(id), "image_id", "601"));
            category.put("items", List.of());
            server.menus.add(category);
        }
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_menu", null);
        // Drinks appearing shows that the category list has come from the server and its first
        // page is drawn.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("MenuCategoryFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("MenuCategoryFragment").getView() != null
                && shows(activity.getSupportFragmentManager().findFragmentByTag("MenuCategoryFragment").getView(), "Drinks"));
        View list = activity.getSupportFragmentManager().findFragmentByTag("MenuCategoryFragment").getView();
        assertTrue(shows(list, "Category 10"));
        assertFalse(shows(list, "Category 11"));

        // The last image button in the list is used as the next-page control.
        List<ImageButton> buttons = views(list, ImageButton.class);
        buttons.get(buttons.size() - 1).performClick();
        // A single idle of the main looper is enough here for the second page to show, as the
        // checks that follow rely on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(list, "Category 11"));
        assertTrue(shows(list, "Category 12"));
        assertFalse(shows(list, "Drinks"));
    }

    @Test
    public void aSecondVisitShowsEachCategoryOnce() {
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_menu", null);
        waitUntil(() -> shows(activity.findViewById(R.id.content), "Drinks"));
        // Back leaves the menu, and the wait confirms Drinks is gone, so the second navigate
        // builds the list anew.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> !shows(activity.findViewById(R.id.content), "Drinks"));
        activity.navigate("TopFragment", "move_menu", null);
        waitUntil(() -> shows(activity.findViewById(R.id.content), "Drinks"));
        // Exactly one Drinks label in the content means the reopened list did not add its
        // categories to those kept from the first visit.
        assertEquals(1, views(activity.findViewById(R.id.content), TextView.class).stream()
                .filter(text -> text.getText().toString().equals("Drinks")).count());
    }
}
