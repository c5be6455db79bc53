/*
 * Tests the shop search and favourites screens by walking the view tree directly. Private helpers
 * collect the shown texts, find a view by its exact text, climb from it to its tappable row, and
 * pick out a row's star buttons and picture. Tests open the search tab's category list, enter a
 * category, and then tap stars or rows. They check the favourites the test server stores per
 * member, the ids the app keeps in its preferences, and the dialogs shown on refusal or at the
 * limit. Server settings such as favorite_enabled, max_shop and shop_select switch which behaviour
 * a test exercises.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopTest extends AppTest {

    /** The texts the current screen shows. */
    private static List<String> texts(View view) {
        // Walks the tree depth-first in child order, so a row's texts come out together and in
        // screen order. Only views that are shown count, so text inside hidden parents is left
        // out.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static TextView text(View view, String text) {
        // Unlike texts, this ignores visibility. It returns the first exact match in tree order,
        // or null when nothing matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the shop list or category list that shows the text. */
    private static View row(RootActivityImpl activity, String text) {
        // Climbs from the text through its parents to the nearest table row or clickable view. The
        // text must be present, since a null view fails on the first hasOnClickListeners call.
        View view = text(activity.findViewById(R.id.content), text);
        while (!(view instanceof TableRow || view.hasOnClickListeners())) view = (View) view.getParent();
        return view;
    }

    /** The row's stars, which take taps: the "off" one, then the "on" one. */
    private static List<ImageView> stars(View view) {
        List<ImageView> stars = new ArrayList<>();
        // Only image views with click listeners count, which leaves the shop picture out of the
        // list.
        if (view instanceof ImageView && view.hasOnClickListeners()) stars.add((ImageView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            stars.addAll(stars(((ViewGroup) view).getChildAt(i)));
        }
        return stars;
    }

    /** The shop's picture: the first view of the frame its stars are in. */
    private static ImageView picture(View row) {
        // stars(row).get(0) is the off star, and the first child of its parent frame is the
        // picture.
        return (ImageView) ((ViewGroup) stars(row).get(0).getParent()).getChildAt(0);
    }

    private RootActivityImpl openCategories() {
        RootActivityImpl activity = launch();
        // The search tab is found by its tag on the second main fragment's view.
        activity.mainFragment2.getView().findViewWithTag("SEARCH").performClick();
        // Each category label is the name with its shop count in brackets, and "Boots (1)"
        // appearing shows the list is built.
        waitUntil(() -> texts(activity.findViewById(R.id.content)).contains("Boots (1)"));
        return activity;
    }

    private static void openCategory(RootActivityImpl activity, String category, String shop) {
        row(activity, category).performClick();
        // The wait only needs the shop's text to exist in the tree, since text ignores visibility.
        waitUntil(() -> text(activity.findViewById(R.id.content), shop) != null);
    }

    @Test
    public void theSearchTabListsCategoriesWithTheirShopCountsAndACategoryOpensItsShops() {
        // favorite_enabled adds the favourites entry to the category list.
        server.settings.put("favorite_enabled", "1");
        RootActivityImpl activity = openCategories();
        assertTrue(texts(activity.findViewById(R.id.content)).containsAll(List.of("Favourite shops", "Sneakers (2)", "Boots (1)")));

        openCategory(activity, "Boots (1)", "Harborland");
        List<String> shown = texts(activity.findViewById(R.id.content));
        assertTrue(shown.containsAll(List.of("Boots", "Harborland", "21 Sannomiya-cho, Kobe", "078-000-0021")));
        // Motomachi is not a boots shop, so it must not be listed under that category.
        assertTrue(!shown.contains("Motomachi"));
    }

    @Test
    public void theStarAddsAndRemovesAFavouriteOnTheServerAndRowsShowTheShopImages() {
        server.settings.put("favorite_enabled", "1");
        RootActivityImpl activity = openCategories();
        openCategory(activity, "Sneakers (2)", "Sannomiya");
        // The server's pictures are wider than high; the placeholder is square.
        waitUntil(() -> picture(row(activity, "Motomachi")).getDrawable() instanceof BitmapDrawable
                && picture(row(activity, "Motomachi")).getDrawable().getIntrinsicWidth()
                > picture(row(activity, "Motomachi")).getDrawable().getIntrinsicHeight());

        // The same two star views are reused from here on; their visibilities swap as the
        // favourite state changes.
        List<ImageView> stars = stars(row(activity, "Sannomiya"));
        stars.get(0).performClick();
        waitUntil(() -> stars.get(1).getVisibility() == View.VISIBLE && stars.get(0).getVisibility() == View.GONE);
        // The server keeps member 42's favourites as a comma-separated id list, and Sannomiya is
        // shop 11.
        assertEquals("11", server.members.get("42").get("favorite_shops"));
        // The adding check runs every 200 ms until it sees the favourite: let it end first.
        long settled = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settled);

        stars.get(1).performClick();
        waitUntil(() -> stars.get(0).getVisibility() == View.VISIBLE && stars.get(1).getVisibility() == View.GONE);
        // Removing the only favourite leaves an empty string.
        assertEquals("", server.members.get("42").get("favorite_shops"));
    }

    @Test
    public void aFavouriteTheServerRefusesLeavesTheStarOffAndTheScreenFree() throws Exception {
        server.settings.put("favorite_enabled", "1");
        RootActivityImpl activity = openCategories();
        openCategory(activity, "Sneakers (2)", "Sannomiya");
        // Without member 42 on the server the favourite cannot be stored, so the app's check will
        // run until it gives up.
        server.members.remove("42");

        List<ImageView> stars = stars(row(activity, "Sannomiya"));
        stars.get(0).performClick();
        // A dialog shows right after the tap while the app waits for the store to confirm.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The check polls the store for 20 s before it gives up.
        Thread.sleep(20500);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After giving up, the star is reset: the off star is visible and the on star gone.
        assertEquals(View.VISIBLE, stars.get(0).getVisibility());
        assertEquals(View.GONE, stars.get(1).getVisibility());
    }

    @Test
    public void pastTheOneFavouriteAllowedTheLimitDialogShows() {
        server.settings.put("favorite_enabled", "1");
        // max_shop of 1 allows a single favourite.
        server.settings.put("max_shop", "1");
        RootActivityImpl activity = openCategories();
        openCategory(activity, "Sneakers (2)", "Sannomiya");

        List<ImageView> stars = stars(row(activity, "Sannomiya"));
        stars.get(0).performClick();
        // Waits for the first favourite to finish, with its dialog closed, before the second tap.
        waitUntil(() -> stars.get(1).getVisibility() == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing());
        stars(row(activity, "Motomachi")).get(0).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The second shop is refused, so the server list still holds only 11.
        assertEquals("11", server.members.get("42").get("favorite_shops"));
    }

    @Test
    public void favouritesListOnlyFavouritesARowOpensItsAccessAndBackShowsTheListRefiltered() {
        server.settings.put("favorite_enabled", "1");
        // Harborland (21) and Sannomiya (11) start as favourites, so the favourites entry lists
        // only those two shops.
        server.members.get("42").put("favorite_shops", "21,11");
        RootActivityImpl activity = openCategories();
        openCategory(activity, "Favourite shops", "Harborland");
        assertTrue(texts(activity.findViewById(R.id.content)).contains("Sannomiya"));
        assertTrue(!texts(activity.findViewById(R.id.content)).contains("Motomachi"));

        row(activity, "Sannomiya").performClick();
        // Tapping a favourite row opens that shop's access screen with its name, address, parking
        // and map link.
        waitUntil(() -> texts(activity.findViewById(R.id.content)).containsAll(
                List.of("Sannomiya shoe shop", "11 Sannomiya-cho, Kobe", "10 cars", "Show on map")));

        // Harborland stops being a favourite while the access screen shows; back on the list it is gone.
        android.os.Bundle change = new android.os.Bundle();
        change.putInt("FAVORITE_ID", 21);
        // Sends the access screen's favourite change for shop 21 and waits until the locator
        // store's ids drop to [11].
        activity.navigate("ShopAccessFragment", "FAVORITE_CHANGE", change);
        waitUntil(() -> RootActivityImpl.storeLocatorStore.getFavoriteIds().equals(List.of(11)));
        activity.navigate("ShopAccessFragment", "page_back", null);
        waitUntil(() -> !texts(activity.findViewById(R.id.content)).contains("Harborland")
                && texts(activity.findViewById(R.id.content)).contains("Sannomiya"));
        // There must be exactly one Sannomiya row: the rebuilt list replaces the old rows rather
        // than adding to them.
        assertEquals(1, texts(activity.findViewById(R.id.content)).stream().filter("Sannomiya"::equals).count());
    }

    @Test
    public void theMemberChoosesOneShopAndItIsStored() {
        // shop_select lets the member pick a single shop; the screens are reached from the member
        // screen with memberToShop set.
        server.settings.put("shop_select", "1");
        RootActivityImpl activity = launch();
        android.os.Bundle fromMember = new android.os.Bundle();
        fromMember.putBoolean("memberToShop", true);
        activity.navigate("MemberFragment", "move_category", fromMember);
        waitUntil(() -> texts(activity.findViewById(R.id.content)).contains("Sneakers (2)"));
        openCategory(activity, "Sneakers (2)", "Motomachi");

        stars(row(activity, "Motomachi")).get(0).performClick();
        // The choice is stored at once on the tap as id and name joined by a comma, here 12 and
        // Motomachi.
        assertEquals("12,Motomachi", app.storage.AppPreferences.getInstance(activity).getFavouriteMemberShop());
        assertEquals(View.VISIBLE, stars(row(activity, "Motomachi")).get(1).getVisibility());

        // A second shop cannot be chosen: an alert shows and the stored choice stays the same.
        stars(row(activity, "Sannomiya")).get(0).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("12,Motomachi", app.storage.AppPreferences.getInstance(activity).getFavouriteMemberShop());
    }

    @Test
    public void fromTheMemberScreensTheStarRemovesOnlyThatShopFromTheStoredFavourites() {
        server.settings.put("favorite_enabled", "1");
        // Adds a third shop, Kitano with id 2, so the sneaker count reads 3.
        server.shop("2", "1", "Kitano", "");
        RootActivityImpl activity = launch();
        // Favourite ids are stored per app as a comma list with a trailing comma, here 12 and 2.
        app.storage.AppPreferences.getInstance(activity).setFavoriteShopIds(activity.appId, "12,2,");
        android.os.Bundle fromMember = new android.os.Bundle();
        fromMember.putBoolean("memberToShop", true);
        activity.navigate("MemberFragment", "move_category", fromMember);
        waitUntil(() -> texts(activity.findViewById(R.id.content)).contains("Sneakers (3)"));
        openCategory(activity, "Sneakers (3)", "Kitano");

        // Tapping Kitano's on star removes only its "2," entry, which leaves "12,".
        stars(row(activity, "Kitano")).get(1).performClick();
        assertEquals("12,", app.storage.AppPreferences.getInstance(activity).getFavoriteShopIds(activity.appId));
        assertEquals(View.VISIBLE, stars(row(activity, "Kitano")).get(0).getVisibility());
    }

    @Test
    public void leavingTheSearchTabAtOnceGoesBackHome() {
        RootActivityImpl activity = launch();
        activity.mainFragment2.getView().findViewWithTag("SEARCH").performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CategoryFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("CategoryFragment").getView() != null);
        // Back is pressed before the category list's delayed build has run.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The category list is built 400 ms after it opened.
        long built = System.currentTimeMillis() + 800;
        // Waits 800 ms of wall time, past that build, so a late build cannot leave the progress
        // view shown or the top screen covered.
        waitUntil(() -> System.currentTimeMillis() > built);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TopFragment").isResumed());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
