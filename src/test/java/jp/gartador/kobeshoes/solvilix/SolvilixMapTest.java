/*
 * Opens the shop search list and switches to its map with the second navigation button. It then
 * checks that the map has ten markers, the first titled Shop 1. Finally it taps the first banner
 * in the pager and checks that Shop 1's details screen opens.
 */
package jp.gartador.kobeshoes.solvilix;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;

@RunWith(RobolectricTestRunner.class)
public class SolvilixMapTest extends AppTest {

    @Test
    public void theListsMapMarksItsShopsAndABannerOpensOne() {
        RootActivityImpl activity = launch();
        SolvilixSearchTest.openList(activity);
        Views.buttons(activity.findViewById(R.id.frame_navigation)).get(1).performClick();
        SolvilixSearchTest.waitFor(activity, "SolvilixSearchMapFragment");
        MapView map = activity.findViewById(R.id.map_view);
        waitUntil(() -> map.getMap().getMarkers().size() == 10);
        assertEquals("Shop 1", map.getMap().getMarkers().get(0).getTitle());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager is used once it is visible and has at least one page child.
        waitUntil(() -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0);
        pager.getChildAt(0).findViewById(R.id.shop_banner).performClick();
        SolvilixSearchTest.waitFor(activity, "ShopDeatailsRegistered");
        // On the details screen the shop name is followed by a newline in one of the shown texts.
        waitUntil(() -> Views.texts(activity.findViewById(R.id.content)).contains("Shop 1\n"));
    }
}
