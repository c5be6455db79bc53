/*
 * Drives the app search screens through RootActivityImpl under Robolectric. The tests cover
 * keyword search with adding a result to my list, the genre picker, a nearby search that loads a
 * second page on scroll, and my list's category filter and editor. They rely on launch, waitUntil
 * and the stub server from AppTest; server.appSearch.searches records each query as kind, term and
 * page. Screen work is asynchronous, so every check waits for a fragment, adapter count or row
 * text before reading it. The rows helper reads only laid-out children, which is why the tall
 * screen qualifier matters.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.search.SelectAppDialog;
import app.shopedit.ItemActionListener;
import app.storage.AppPreferences;
import jp.gartador.kobeshoes.solvilix.SolvilixSearchTest;

/** A tall screen, so that the lists show all their rows. */
@Config(qualifiers = "w360dp-h2400dp")
@RunWith(RobolectricTestRunner.class)
public class AppSearchTest extends AppTest {

    /** The app search's top screen, opened as the edit screen's home icon opens it. */
    private RootActivityImpl openAppSearch() {
        // Launches a fresh activity and opens the search top screen on it.
        return openAppSearch(launch());
    }

    private static RootActivityImpl openAppSearch(RootActivityImpl activity) {
        activity.navigate("EditShopFragment", "move_app_solvilix", null);
        // Done only when the fragment exists, has a view and that view holds at least one text
        // field, so the keyword box is ready to type into.
        waitUntil(() -> activity.wagamachiSearchFragment != null && activity.wagamachiSearchFragment.getView() != null
                && !Views.fields(activity.wagamachiSearchFragment.getView()).isEmpty());
        return activity;
    }

    /** The top screen's buttons: the keyword box, genre, nearby, two banners, my list. */
    private static List<View> topButtons(RootActivityImpl activity) {
        // The tests index this list by position: 0 runs the keyword search, 1 opens the genre
        // picker, 2 runs the nearby search, and the last opens my list.
        return Views.buttons(activity.wagamachiSearchFragment.getView());
    }

    private static RecyclerView list(RootActivityImpl activity, String screen) {
        // Each list screen is found by its fragment tag, and its view must exist before the
        // recycler can be looked up.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(screen) != null
                && activity.getSupportFragmentManager().findFragmentByTag(screen).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(screen).getView().findViewById(R.id.recycler_view);
    }

    /** The apps' details the list shows, in order. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // getChildCount counts laid-out rows, not adapter items, so rows holds only what is on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.text_detail);
            // Rows without a detail text, such as the editor's, fall back to the shop name.
            if (name == null) name = list.getChildAt(i).findViewById(R.id.text_shop_name);
            rows.add(((TextView) name).getText().toString());
        }
        return rows;
    }

    /** Picks a category in the open picker and searches. */
    private static void pickCategory(RootActivityImpl activity, int icon) {
        // The picker is shown under the tag "Tag".
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof SelectAppDialog);
        SelectAppDialog picker = (SelectAppDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        View window = picker.getDialog().getWindow().getDecorView();
        // Clicks the view with the given id in the dialog's window, then treats the window's last
        // button as the search button.
        window.findViewById(icon).performClick();
        List<View> buttons = Views.buttons(window);
        buttons.get(buttons.size() - 1).performClick();
    }

    @Test
    public void aKeywordSearchListsTheMatchingAppsAndOneIsAddedToMyListBesideAShopsApp() {
        RootActivityImpl activity = launch();
        // Adds the first shop's app from the shop list, which becomes the first entry of my list
        // ("About Shop 1" below).
        SolvilixSearchTest.openList(activity).getChildAt(0).findViewById(R.id.img_button).performClick();
        SolvilixSearchTest.waitFor(activity, "TopFragment");
        openAppSearch(activity);
        // Field 0 of the top screen is the keyword box.
        Views.fields(activity.wagamachiSearchFragment.getView()).get(0).setText("Bakery");
        topButtons(activity).get(0).performClick();
        RecyclerView list = list(activity, "ShopListFragment");
        // Rows are read only once the adapter holds all three results, since the search answers
        // asynchronously.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("Kobe Bakery 6 in Kobe", "Kobe Bakery 15 in Kobe", "Kobe Bakery 24 in Kobe"), rows(list));
        // The stub records this as kind "keyword", term "Bakery" and page 1.
        assertTrue(server.appSearch.searches.contains("keyword Bakery 1"));

        // Adds the second result, "Kobe Bakery 15", to my list; it returns to the top screen with
        // no alert dialog.
        list.getChildAt(1).findViewById(R.id.img_button).performClick();
        SolvilixSearchTest.waitFor(activity, "TopFragment");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        openAppSearch(activity);
        List<View> top = topButtons(activity);
        top.get(top.size() - 1).performClick();
        // My list keeps adding order: the shop's app first, then the bakery.
        waitUntil(() -> rows(list(activity, "MyListShopFragment")).equals(List.of("About Shop 1", "Kobe Bakery 15 in Kobe")));
    }

    @Test
    public void theGenrePickerSearchesItsCategoryAndNothingPickedIsRefused() {
        RootActivityImpl activity = openAppSearch();
        topButtons(activity).get(1).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof SelectAppDialog);
        View window = ((SelectAppDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog().getWindow().getDecorView();
        List<View> buttons = Views.buttons(window);
        // Searching with no category picked shows an alert with the no-selection message instead
        // of searching.
        buttons.get(buttons.size() - 1).performClick();
        assertEquals(activity.getString(R.string.app_search_no_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The alert is closed so the picker can be used again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        pickCategory(activity, 6);
        RecyclerView list = list(activity, "ShopListFragment");
        waitUntil(() -> rows(list).size() == 3);
        // The result screen shows the picked category's label, the same label the stub recorded.
        assertTrue(Views.texts(activity.getSupportFragmentManager().findFragmentByTag("ShopListFragment").getView()).contains("グルメ"));
        assertTrue(server.appSearch.searches.contains("industry_category グルメ 1"));
    }

    @Test
    public void theNearbySearchListsTheNearestAppsAndScrollingLoadsTheNextPage() {
        // The granted permission and last known position give the nearby search a location to
        // send.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.69);
        here.setLongitude(135.19);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        RootActivityImpl activity = openAppSearch();
        topButtons(activity).get(2).performClick();
        RecyclerView list = list(activity, "ShopListFragment");
        // At least 10 rows must load from the first page before the first row is checked.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 10);
        assertEquals("Kobe Relax 1 in Kobe", rows(list).get(0));

        // Scrolling to the last item makes the list ask for the next page, which lifts the count
        // to 20 or more.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil(() -> list.getAdapter().getItemCount() >= 20);
        // By the pattern of the other recorded searches, the double space is the empty term
        // between the kind and page 2.
        assertTrue(server.appSearch.searches.contains("nearby  2"));
    }

    @Test
    public void myListFiltersByCategoryAndItsEditorReordersDeletesAfterConfirmingAndSavesOnDone() {
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // My list is seeded in preferences as a JSON array of three apps with different categories
        // before the screens open.
        preferences.setArrayShop("[{\"id\":101,\"appName\":\"Kobe Relax 1\",\"appDetail\":\"Relax\",\"industryType\":\"リラク・ボディケア\",\"shopCode\":\"S0001\",\"distance\":\"0\"},"
                + "{\"id\":106,\"appName\":\"Kobe Bakery 6\",\"appDetail\":\"Bakery\",\"industryType\":\"グルメ\",\"shopCode\":\"S0006\",\"distance\":\"0\"},"
                + "{\"id\":108,\"appName\":\"Shoe Store 8\",\"appDetail\":\"Shoes\",\"industryType\":\"ショッピング\",\"shopCode\":\"S0008\",\"distance\":\"0\"}]");
        RootActivityImpl activity = openAppSearch();
        List<View> top = topButtons(activity);
        top.get(top.size() - 1).performClick();
        RecyclerView myList = list(activity, "MyListShopFragment");
        waitUntil(() -> rows(myList).size() == 3);
        // The search icon on my list opens the same category picker; after picking, only the
        // bakery's detail text remains.
        activity.historyFragment.getView().findViewById(R.id.img_search).performClick();
        pickCategory(activity, 6);
        waitUntil(() -> rows(myList).equals(List.of("Bakery")));

        activity.historyFragment.getView().findViewById(R.id.img_edit).performClick();
        RecyclerView editor = list(activity, "EditShopFragment");
        waitUntil(() -> rows(editor).size() == 3);
        // A drag from the top to the bottom moves the row one place at a time.
        ((ItemActionListener) editor.getAdapter()).onItemMove(0, 1);
        ((ItemActionListener) editor.getAdapter()).onItemMove(1, 2);
        waitUntil(() -> rows(editor).equals(List.of("Kobe Bakery 6", "Shoe Store 8", "Kobe Relax 1")));
        // The moved order is saved as ids right away, before Done is pressed.
        assertEquals("[106,108,101]", preferences.getListSortedDataId());
        // After the moves, child 1 is Shoe Store 8.
        View row = editor.getChildAt(1);
        // The minus icon shows the delete area, and tapping it asks for confirmation with a
        // message naming the app.
        row.findViewById(R.id.img_icon_minus).performClick();
        row.findViewById(R.id.frame_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("APP :Shoe Store 8"));
        // The row disappears only after the positive button is pressed.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(editor).equals(List.of("Kobe Bakery 6", "Kobe Relax 1")));

        View done = null;
        // The Done button is found by its label among the editor's buttons; the loop keeps the
        // last match.
        for (View view : Views.buttons(activity.editShopFragment.getView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals("完了")) done = view;
        }
        done.performClick();
        // After Done, the content area shows my list again, and its rows follow the edited order.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) == activity.historyFragment
                && rows(myList).equals(List.of("Bakery", "Relax")));
        String saved = preferences.getArrayShop();
        // The saved array keeps the edited order (S0006 before S0001) and no longer holds the
        // deleted S0008.
        assertTrue(saved, saved.indexOf("S0006") < saved.indexOf("S0001") && !saved.contains("S0008"));
    }
}
