package jp.gartador.kobeshoes.solvilix;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;

@RunWith(RobolectricTestRunner.class)
public class AppleCarTest extends AppTest {

    @Test
    public void listLoadsTheNextPageAtItsEnd() {
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "search_all_app_apple_car", null);
        SolvilixSearchTest.waitFor(activity, "AppleCarListShopFragment");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(9);
        list.scrollBy(0, 2000);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(0);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        SolvilixSearchTest.waitFor(activity, "ShopDeatailsRegistered");
        waitUntil(() -> Views.texts(activity.findViewById(R.id.content)).contains("Apple Car 1\n"));
    }
}
