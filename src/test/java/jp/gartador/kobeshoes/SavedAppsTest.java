/*
 * Robolectric tests that load shops' apps through the navigate route and then change them in two
 * editors. The first waits until the saved shop list holds S1002, deletes its row in the my-list
 * editor through the minus icon, the delete frame and the confirm dialog, and checks that the
 * entry is gone from the preferences. The second loads shops 501 and 502, swaps them in the
 * Solvilix editor through the adapter's move callback, presses done, and checks that the my-list
 * screen shows them in the new order.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.shopedit.ItemActionListener;
import app.storage.AppPreferences;
import jp.gartador.kobeshoes.solvilix.SolvilixEditTest;
import jp.gartador.kobeshoes.solvilix.SolvilixSearchTest;

/** The saved apps are one list: an app loaded from a Solvilix shop is in the my-list editor, which removes it. */
@RunWith(RobolectricTestRunner.class)
public class SavedAppsTest extends AppTest {

    @Test
    public void anAppLoadedFromAShopIsEditedAndRemovedInMyList() {
        RootActivityImpl activity = launch();
        Bundle shop = new Bundle();
        shop.putInt("SHOP_ID", 502);
        // Loading returns the app to TopFragment, which is waited for before the saved list is
        // read.
        activity.navigate("ShopSolvilixSearchAdapter", "load_app_solvilix", shop);
        SolvilixSearchTest.waitFor(activity, "TopFragment");
        waitUntil(() -> AppPreferences.getInstance(activity).getArrayShop().contains("S1002"));
        activity.navigate("MyListShopFragment", "move_edit_shop", null);
        waitUntil(() -> activity.editShopFragment != null && activity.editShopFragment.getView() != null);
        RecyclerView editor = activity.editShopFragment.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> SolvilixEditTest.rows(editor).equals(List.of("Shop 2")));
        View row = editor.getChildAt(0);
        // The minus icon is clicked before the delete frame, and the dialog's positive button then
        // confirms the removal.
        row.findViewById(R.id.img_icon_minus).performClick();
        row.findViewById(R.id.frame_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> editor.getChildCount() == 0);
        assertFalse(AppPreferences.getInstance(activity).getArrayShop().contains("S1002"));
    }

    @Test
    public void appsReorderedInTheSolvilixEditorShowInMyList() {
        RootActivityImpl activity = launch();
        // Each shop is loaded in turn, waiting for TopFragment each time, so the second load
        // starts after the first is done and the editor lists Shop 1 then Shop 2.
        for (int id : new int[] {501, 502}) {
            Bundle shop = new Bundle();
            shop.putInt("SHOP_ID", id);
            activity.navigate("ShopSolvilixSearchAdapter", "load_app_solvilix", shop);
            SolvilixSearchTest.waitFor(activity, "TopFragment");
        }
        activity.navigate("TopFragment", "move_edit_shop_solvilix", null);
        SolvilixSearchTest.waitFor(activity, "SolvilixSearchEditShopFragment");
        RecyclerView editor = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> SolvilixEditTest.rows(editor).equals(List.of("Shop 1", "Shop 2")));
        ((ItemActionListener) editor.getAdapter()).onItemMove(0, 1);
        // The done button is found by its label among the navigation frame's buttons; get() throws
        // if no button has that text.
        Views.buttons(activity.findViewById(R.id.frame_navigation)).stream()
                .filter(b -> b instanceof TextView && ((TextView) b).getText().toString().equals("完了")).findFirst().get().performClick();
        SolvilixSearchTest.waitFor(activity, "TopFragment");
        activity.navigate("AppSearchSolvilixFragment", "move_my_list_shop", null);
        SolvilixSearchTest.waitFor(activity, "MyListShopFragment");
        String shown = Views.texts(activity.historyFragment.getView());
        // Passing shown as the message prints the whole text if the check fails; order is judged
        // by where each description first occurs.
        assertTrue(shown, shown.contains("About Shop 2") && shown.indexOf("About Shop 2") < shown.indexOf("About Shop 1"));
    }
}
