package jp.gartador.kobeshoes;

import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
        activity.navigate("ShopSolvilixSearchAdapter", "load_app_solvilix", shop);
        SolvilixSearchTest.waitFor(activity, "TopFragment");
        waitUntil(() -> AppPreferences.getInstance(activity).getArrayShop().contains("S1002"));
        activity.navigate("MyListShopFragment", "move_edit_shop", null);
        waitUntil(() -> activity.editShopFragment != null && activity.editShopFragment.getView() != null);
        RecyclerView editor = activity.editShopFragment.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> SolvilixEditTest.rows(editor).equals(List.of("Shop 2")));
        View row = editor.getChildAt(0);
        row.findViewById(R.id.img_icon_minus).performClick();
        row.findViewById(R.id.frame_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> editor.getChildCount() == 0);
        assertFalse(AppPreferences.getInstance(activity).getArrayShop().contains("S1002"));
    }
}
