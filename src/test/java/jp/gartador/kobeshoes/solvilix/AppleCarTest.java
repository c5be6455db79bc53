/*
 * Runs the app under Robolectric through the apple-car shop list and its map, after changing the
 * server's apple-car shop data for the case at hand. Each test launches the activity and opens the
 * list from home with openList, or the map with openMap, which opens the list first. Tests then
 * wait on screen tags and on the texts shown, using waitUntil. Where timing matters, such as the
 * pager that appears after the markers, the main looper's clock is moved explicitly with idleFor.
 * The check on pictures sliding is shared with ShopDetailsTest.
 */
package jp.gartador.kobeshoes.solvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;

@RunWith(RobolectricTestRunner.class)
public class AppleCarTest extends AppTest {

    /**
     * The first page holds 10 shops, and scrolling past its end must bring the count to 12. The
     * first shop has had its category emptied, yet the test still expects it to open the
     * registered details.
     */
    @Test
    public void listLoadsTheNextPageAtItsEnd() throws Exception {
        // The shop opened at the end has no category.
        server.shopSearch.appleCarShops.get(0).put("ID_CATEGORY", "");
        RootActivityImpl activity = launch();
        RecyclerView list = openList(activity);
        assertEquals(10, list.getAdapter().getItemCount());
        // Bringing the last loaded row (9) into view and then dragging 2000 px further past it is
        // what asks the list for its next page.
        list.scrollToPosition(9);
        list.scrollBy(0, 2000);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        // findViewHolderForAdapterPosition gives null until a layout pass has bound the row, so
        // the scroll back is followed by a wait for row 0's holder.
        list.scrollToPosition(0);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        SolvilixSearchTest.waitFor(activity, "ShopDeatailsRegistered");
        // The trailing newline ends the name, so texts such as "Apple Car 10" to "Apple Car 12" do
        // not satisfy a check for "Apple Car 1".
        waitUntil(() -> Views.texts(activity.findViewById(R.id.content)).contains("Apple Car 1\n"));
    }

    /**
     * The third shop (index 2), with its category emptied, must open the screen tagged
     * "ShopDeatails" and not "ShopDeatailsRegistered".
     */
    @Test
    public void shopWithoutCodeOrCategoryShowsItsUnregisteredDetails() throws Exception {
        server.shopSearch.appleCarShops.get(2).put("ID_CATEGORY", "");
        RootActivityImpl activity = launch();
        RecyclerView list = openList(activity);
        list.scrollToPosition(2);
        waitUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        SolvilixSearchTest.waitFor(activity, "ShopDeatails");
        waitUntil(() -> Views.texts(activity.findViewById(R.id.content)).contains("Apple Car 3\n"));
    }

    /**
     * Giving the first shop two picture URLs puts a two-page picture pager on its details. The
     * shared check then expects the list screen to be shown again once the details close.
     */
    @Test
    public void picturesSlideAtTheirPaceAfterADragAndATapAndStopWhenTheScreenCloses() throws Exception {
        server.shopSearch.appleCarShops.get(0).put("IMAGE1", "https://localhost/img/1.png").put("IMAGE2", "https://localhost/img/2.png");
        RootActivityImpl activity = launch();
        RecyclerView list = openList(activity);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShopDetailsTest.slidesAtTheirPaceAndStopWhenTheScreenCloses(activity, "AppleCarListShopFragment");
    }

    /**
     * All 12 shops get a marker, the first titled "Apple Car 1", and the pager below the map has
     * one page per shop. Tapping the banner on the first page opens that shop.
     */
    @Test
    public void mapMarksTheShopsAndItsPagerOpensAShop() throws Exception {
        // A shop's icon download fails; the shops keep their markers.
        server.shopSearch.appleCarShops.get(1).put("APP_ICON", "https://localhost/missing.png");
        RootActivityImpl activity = openMap();
        MapView map = activity.findViewById(R.id.map_view);
        waitUntil(() -> map.getMap().getMarkers().size() == 12);
        assertEquals("Apple Car 1", map.getMap().getMarkers().get(0).getTitle());
        // The pager shows 300 ms after the markers (the looper's clock moves only when told).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // getChildAt(0) below needs at least one page view attached, so the wait covers
        // visibility, the adapter and a child.
        waitUntil(() -> pager.getVisibility() == View.VISIBLE && pager.getAdapter() != null && pager.getChildCount() > 0);
        assertEquals(12, pager.getAdapter().getCount());
        // The tap goes to the banner view inside the page, not to the page view itself.
        pager.getChildAt(0).findViewById(R.id.shop_banner).performClick();
        SolvilixSearchTest.waitFor(activity, "ShopDeatailsRegistered");
        waitUntil(() -> Views.texts(activity.findViewById(R.id.content)).contains("Apple Car 1\n"));
    }

    /**
     * With a single shop, the map screen must stay and keep its pager visible. The shop is not
     * opened until the pager is tapped.
     */
    @Test
    public void withOneShopInViewTheMapStaysUntilItsPagerIsTapped() {
        // Clearing the subList view removes every shop after the first from the backing list,
        // leaving one.
        server.shopSearch.appleCarShops.subList(1, server.shopSearch.appleCarShops.size()).clear();
        RootActivityImpl activity = openMap();
        MapView map = activity.findViewById(R.id.map_view);
        waitUntil(() -> map.getMap().getMarkers().size() == 1);
        // The pager shows 300 ms after the markers; its one page must wait for a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The wait also ends if the map screen has been replaced, so an early jump to the shop is
        // caught by the assertions below and not by this wait.
        waitUntil(() -> !(SolvilixSearchTest.shown(activity) instanceof app.map.AppleCarMapFragment)
                || ((ViewPager) activity.findViewById(R.id.viewpager)).getChildCount() > 0);
        // A further second of looper time lets any delayed step run before the screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("AppleCarMapFragment", SolvilixSearchTest.shown(activity).getTag());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
    }

    /** Opens the apple-car shop list from home. */
    private static RecyclerView openList(RootActivityImpl activity) {
        // Asks the home screen to handle the apple-car search action, which shows the list screen.
        activity.navigate("TopFragment", "search_all_app_apple_car", null);
        SolvilixSearchTest.waitFor(activity, "AppleCarListShopFragment");
        return activity.findViewById(R.id.recycler_view);
    }

    /** Opens the apple-car shop list from home, then its map. */
    private RootActivityImpl openMap() {
        RootActivityImpl activity = launch();
        openList(activity);
        // The map is reached through the second tappable view in the navigation frame, so
        // reordering those buttons changes which screen opens here.
        Views.buttons(activity.findViewById(R.id.frame_navigation)).get(1).performClick();
        SolvilixSearchTest.waitFor(activity, "AppleCarMapFragment");
        return activity;
    }
}
