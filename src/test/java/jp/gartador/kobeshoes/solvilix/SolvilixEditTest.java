/*
 * Tests the two shop edit lists reached from the top screen. Rows come from the shop array in
 * preferences. They can be reordered by item moves and removed after a confirm dialog. The done
 * button writes the result back to the array and returns to TopFragment.
 * SolvilixSearchTest.waitFor is used to wait for each screen by its tag.
 */
package jp.gartador.kobeshoes.solvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.shopedit.ItemActionListener;
import app.storage.AppPreferences;
import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;

@RunWith(RobolectricTestRunner.class)
public class SolvilixEditTest extends AppTest {

    /**
     * Reads text_shop_name from each attached child in display order. Only rows that are laid out
     * are seen, not the adapter's whole data.
     */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text_shop_name)).getText().toString());
        }
        return rows;
    }

    /**
     * Builds one shop's JSON from its id. For example, shop(2) has ID 2, APP_ID 502, name "Shop 2"
     * and code S1002, so saved ids and codes can be traced back to their row.
     */
    private static String shop(int id) {
        return "{\"ID\":" + id + ",\"APP_ID\":" + (500 + id) + ",\"SHOP_NAME\":\"Shop " + id + "\",\"SHOP_CODE\":\"S" + (1000 + id) + "\"}";
    }

    @Test
    public void theEditListReordersDeletesAfterTheConfirmAndSavesOnDone() {
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The array is stored before launch, so the edit list is built from these three shops.
        preferences.setArrayShop("[" + shop(1) + "," + shop(2) + "," + shop(3) + "]");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_edit_shop_solvilix", null);
        SolvilixSearchTest.waitFor(activity, "SolvilixSearchEditShopFragment");
        RecyclerView editor = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> rows(editor).size() == 3);
        // A drag from the top to the bottom moves the row one place at a time.
        ((ItemActionListener) editor.getAdapter()).onItemMove(0, 1);
        ((ItemActionListener) editor.getAdapter()).onItemMove(1, 2);
        waitUntil(() -> rows(editor).equals(List.of("Shop 2", "Shop 3", "Shop 1")));
        // The sorted id list holds APP_IDs in the new order: Shop 2, 3 and 1 give [502,503,501].
        assertEquals("[502,503,501]", preferences.getListSortedDataId());

        View row = editor.getChildAt(1);
        row.findViewById(R.id.img_icon_minus).performClick();
        // The minus icon is tapped before the delete frame. The dialog that follows names the shop
        // as "APP :" plus its name, here the second row, Shop 3.
        row.findViewById(R.id.frame_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("APP :Shop 3"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes the row from the list on screen, but the stored array is written only
        // when done is pressed.
        waitUntil(() -> rows(editor).equals(List.of("Shop 2", "Shop 1")));

        Views.buttons(activity.findViewById(R.id.frame_navigation)).stream()
                .filter(b -> b instanceof TextView && ((TextView) b).getText().toString().equals("完了")).findFirst().get().performClick();
        SolvilixSearchTest.waitFor(activity, "TopFragment");
        String saved = preferences.getArrayShop();
        // Shop codes show the saved order: S1002 comes before S1001, and S1003 is gone.
        assertTrue(saved, saved.indexOf("S1002") < saved.indexOf("S1001") && !saved.contains("S1003"));
    }

    @Test
    public void theAppleCarEditListDeletesAfterTheConfirmAndSavesOnDone() {
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setArrayShop("[" + shop(1) + "," + shop(2) + "]");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_edit_shop_apple_car", null);
        SolvilixSearchTest.waitFor(activity, "AppleCarEditShopFragment");
        RecyclerView editor = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> rows(editor).equals(List.of("Shop 1", "Shop 2")));
        View row = editor.getChildAt(0);
        row.findViewById(R.id.img_icon_minus).performClick();
        row.findViewById(R.id.frame_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(editor).equals(List.of("Shop 2")));
        // On this screen the first navigation button acts as done.
        Views.buttons(activity.findViewById(R.id.frame_navigation)).get(0).performClick();
        SolvilixSearchTest.waitFor(activity, "TopFragment");
        String saved = preferences.getArrayShop();
        // The saved array keeps Shop 2 and no longer holds Shop 1.
        assertTrue(saved, saved.contains("S1002") && !saved.contains("S1001"));
    }
}
