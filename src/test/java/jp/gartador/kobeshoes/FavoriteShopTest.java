/*
 * Checks the two favourite-shop screens. In the settings screen, user 42's saved shops start
 * ticked and a new tick is saved to the test server. In the registration screen, ticks are kept in
 * the activity's view model and sent when the member signs up through the skip button. Rows are
 * found by the shop name shown in the first text of each TextCheckCell.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.kobeshoes.fragment.ui.cells.TextCheckCell;

@RunWith(RobolectricTestRunner.class)
public class FavoriteShopTest extends AppTest {

    /** The screen's tickable row of the shop. */
    static TextCheckCell row(RootActivityImpl activity, String screen, String shop) {
        // Waits until the screen holds exactly three TextCheckCell rows, so a lookup never runs on
        // a partly filled list.
        waitUntil(() -> UserAccountTest.views(activity, screen, TextCheckCell.class).size() == 3);
        // The shop name is read from the first child of the cell's first child; get throws if no
        // row has that name.
        return UserAccountTest.views(activity, screen, TextCheckCell.class).stream()
                .filter(cell -> ((TextView) ((ViewGroup) cell.getChildAt(0)).getChildAt(0)).getText().toString().equals(shop))
                .findFirst().get();
    }

    @Test
    public void theMembersTickedShopsAreSavedAsFavourites() {
        // The server settings and member 42's saved shop 21 are set before launch so the app reads
        // them when it starts.
        server.settings.put("favorite_enabled", "1");
        server.members.get("42").put("favorite_shops", "21");
        RootActivityImpl activity = launch();
        activity.navigate("SettingsFragment", "move_user_favorite_shop", null);
        assertTrue(row(activity, "UserFavoriteShopFragment", "Harborland").isChecked());
        assertFalse(row(activity, "UserFavoriteShopFragment", "Sannomiya").isChecked());

        UserAccountTest.tap(row(activity, "UserFavoriteShopFragment", "Sannomiya"));
        // Ticking Sannomiya appends its id to the saved list: 21 followed by 11 gives 21,11.
        waitUntil(() -> server.members.get("42").get("favorite_shops").equals("21,11"));
        assertTrue(row(activity, "UserFavoriteShopFragment", "Sannomiya").isChecked());
    }

    @Test
    public void registrationKeepsTheTickedShopsForTheSignUp() {
        server.settings.put("shop_select", "1");
        RootActivityImpl activity = launch();
        activity.navigate("UserInfoEditFragment", "move_user_register_favorite_shop", null);
        UserAccountTest.tap(row(activity, "FavoriteShopFragment", "Sannomiya"));
        UserAccountTest.tap(row(activity, "FavoriteShopFragment", "Harborland"));
        // Harborland is tapped twice, so it ends unticked and only Sannomiya's id 11 stays
        // selected.
        UserAccountTest.tap(row(activity, "FavoriteShopFragment", "Harborland"));
        assertTrue(row(activity, "FavoriteShopFragment", "Sannomiya").isChecked());
        assertEquals(java.util.Set.of(11), activity.viewModel.getSelectedIds());

        // The screen's plain button, not a tickable CompoundButton, moves on to the confirmation
        // screen.
        UserAccountTest.tap(UserAccountTest.views(activity, "FavoriteShopFragment", Button.class).stream()
                .filter(button -> !(button instanceof android.widget.CompoundButton)).findFirst().get());
        UserAccountTest.shown(activity, "RegisterConfirmFragment");
        // The sign-up without an account (skip) sends the ticked shops with the member.
        UserAccountTest.tap(activity.findViewById(R.id.skip_button));
        waitUntil(() -> "11".equals(server.members.get("42").get("favorite_shops")));
    }
}
