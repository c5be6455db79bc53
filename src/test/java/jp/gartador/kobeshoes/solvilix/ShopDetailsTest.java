/*
 * Checks the shop details screens opened from the search list. On a registered shop, its reserve
 * button loads a web page and its favourite button records the shop with the server and in the
 * app's stored preferences. A shop with an emptied category gets the unregistered details. The
 * seven-page search guide can be skipped, even when its first picture is missing. Buttons are told
 * apart by their kind of image, not by id: an ImageView with a drawable versus one with only a
 * bitmap background. slidesAtTheirPaceAndStopWhenTheScreenCloses is shared with AppleCarTest and
 * takes the tag of the screen expected once the details close.
 */
package jp.gartador.kobeshoes.solvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;

@RunWith(RobolectricTestRunner.class)
public class ShopDetailsTest extends AppTest {

    /** The list row that shows the shop's name. */
    private static View row(RecyclerView list, int position, String name) {
        // Scrolls to the row and waits for its holder, since one is bound only after layout. It
        // checks that the row's first text is the name, then returns the frame inside the row that
        // takes the tap.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // name + "\n" keeps "Shop 1" from matching a row named "Shop 10".
        assertTrue(Views.texts(row).startsWith(name + "\n"));
        return row.findViewById(R.id.list_shop_frame);
    }

    @Test
    public void registeredShopIsSavedFromItsFavouriteButtonAndReservesOnTheWeb() {
        RootActivityImpl activity = launch();
        RecyclerView list = SolvilixSearchTest.openList(activity);
        row(list, 0, "Shop 1").performClick();
        SolvilixSearchTest.waitFor(activity, "ShopDeatailsRegistered");
        View content = activity.findViewById(R.id.content);
        waitUntil(() -> Views.texts(content).contains("Shop 1\n"));
        assertTrue(Views.texts(content).contains("078-000-1\n"));

        List<View> buttons = Views.buttons(content);
        // reduce((a, b) -> b) keeps the last ImageView that has a drawable among the tappable
        // views, taken as the reserve button. get() throws if there is none.
        View reserve = buttons.stream().filter(b -> b instanceof ImageView && ((ImageView) b).getDrawable() != null).reduce((a, b) -> b).get();
        reserve.performClick();
        SolvilixSearchTest.waitFor(activity, "WebFragment");
        WebView web = activity.findViewById(R.id.webView1);
        // Robolectric's WebView shadow records the last URL passed to load, so this waits for shop
        // 1's reservation page.
        waitUntil(() -> "https://localhost/web/reserve_1".equals(shadowOf(web).getLastLoadedUrl()));

        activity.navigate("WebFragment", "page_back", null);
        SolvilixSearchTest.waitFor(activity, "ShopDeatailsRegistered");
        // The favourite button is the first tappable ImageView with no drawable whose background
        // is a bitmap.
        Views.buttons(activity.findViewById(R.id.content)).stream().filter(b -> b instanceof ImageView
                && ((ImageView) b).getDrawable() == null && b.getBackground() instanceof BitmapDrawable).findFirst().get().performClick();
        // The registration must first be recorded by the server with this exact line, then the
        // shop's JSON must appear in the stored shop list.
        waitUntil(() -> server.shopSearch.registrations.contains("42 1 S1001"));
        waitUntil(() -> app.storage.AppPreferences.getInstance(activity).getArrayShop().contains("\"SHOP_NAME\":\"Shop 1\""));
        // After saving the favourite, the app is expected to return to the home screen.
        SolvilixSearchTest.waitFor(activity, "TopFragment");
    }

    @Test
    public void shopWithoutCodeOrCategoryShowsItsUnregisteredDetails() throws Exception {
        // Index 4 is the fifth row, named "Shop 5", since positions start at 0 and shop names at
        // 1.
        server.shopSearch.shops.get(4).put("ID_CATEGORY", "");
        RootActivityImpl activity = launch();
        RecyclerView list = SolvilixSearchTest.openList(activity);
        row(list, 4, "Shop 5").performClick();
        SolvilixSearchTest.waitFor(activity, "ShopDeatails");
        waitUntil(() -> Views.texts(activity.findViewById(R.id.content)).contains("Shop 5\n"));
        assertTrue(Views.texts(activity.findViewById(R.id.content)).contains("Kobe 5\n"));
    }

    @Test
    public void guidePagesThroughSevenImagesAndSkipGoesBack() {
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_solvilix_search_guide", null);
        SolvilixSearchTest.waitFor(activity, "SolvilixSearchGuideFragment");
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The guide must have exactly 7 pages before the test jumps to the last one, index 6.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 7);
        pager.setCurrentItem(6);
        // setCurrentItem can take effect only after layout, so the wait confirms the last page is
        // really current before the skip.
        waitUntil(() -> pager.getCurrentItem() == 6);
        // The dots and the skip button take taps; the skip button is the picture.
        Views.buttons(activity.findViewById(R.id.guide_frame)).stream().filter(b -> b instanceof ImageView).findFirst().get().performClick();
        SolvilixSearchTest.waitFor(activity, "TopFragment");
    }

    /**
     * NATIVE graphics mode makes Robolectric decode and draw bitmaps with real native graphics
     * rather than its simplified shadows.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void guideWithoutItsFirstPictureStillPagesAndSkips() {
        RootActivityImpl activity = launch();
        // assertTrue on delete() makes the test fail if the file did not exist, so the guide
        // really opens without its first picture. getUrlCommon is used as the folder path prefix.
        assertTrue(new java.io.File(app.storage.AppPreferences.getInstance(activity).getUrlCommon() + "omiseapp/appguide_1.png").delete());
        activity.navigate("TopFragment", "move_solvilix_search_guide", null);
        SolvilixSearchTest.waitFor(activity, "SolvilixSearchGuideFragment");
        ViewPager pager = activity.findViewById(R.id.viewPager);
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 7);
        // This skips from the first page without paging, unlike the test above.
        Views.buttons(activity.findViewById(R.id.guide_frame)).stream().filter(b -> b instanceof ImageView).findFirst().get().performClick();
        SolvilixSearchTest.waitFor(activity, "TopFragment");
    }

    @Test
    public void picturesSlideAtTheirPaceAfterADragAndATapAndStopWhenTheScreenCloses() throws Exception {
        // The shop has no category, too.
        server.shopSearch.shops.get(1).put("IMAGE1", "https://localhost/img/1.png").put("IMAGE2", "https://localhost/img/2.png")
                .put("ID_CATEGORY", "");
        RootActivityImpl activity = launch();
        RecyclerView list = SolvilixSearchTest.openList(activity);
        row(list, 1, "Shop 2").performClick();
        // The search list screen is the one expected again once the details close.
        slidesAtTheirPaceAndStopWhenTheScreenCloses(activity, "SolvilixSearchListShopFragment");
    }

    /**
     * On the opened shop details with two pictures: after a drag and then a tap the pictures still
     * slide one each four seconds, and once the screen closes they slide no more.
     */
    static void slidesAtTheirPaceAndStopWhenTheScreenCloses(RootActivityImpl activity, String below) {
        SolvilixSearchTest.waitFor(activity, "ShopDeatailsRegistered");
        // The picture pager is built only after the details load, so the test waits until a
        // ViewPager exists anywhere under the content.
        waitUntil(() -> Views.all(activity.findViewById(R.id.content)).stream().anyMatch(ViewPager.class::isInstance));
        ViewPager pager = (ViewPager) Views.all(activity.findViewById(R.id.content)).stream().filter(ViewPager.class::isInstance).findFirst().get();
        // A one-element array lets the anonymous listener change the count, since captured locals
        // must be effectively final.
        int[] slides = {0};
        // Every page selection counts, whatever caused it, so the count measures how often the
        // pictures slide.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                slides[0]++;
            }
        });
        // 600 ms of looper time lets the pager settle before the touches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        long now = SystemClock.uptimeMillis();
        // Down, move, up makes a drag, and the following down, up makes a tap. All five events
        // share one time and the point (20, 20), so the move covers no distance.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 20, 20, 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
        }
        // The count restarts so only slides after the gestures count.
        slides[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // At one slide each four seconds, 20 s gives 5 slides, and the bound 6 allows one more. A
        // pace twice as fast, about 10, fails. The message reports the count seen.
        assertTrue(String.valueOf(slides[0]), slides[0] <= 6);

        // Closing the details with page_back must bring back the screen named by below.
        activity.navigate("ShopDeatailsRegistered", "page_back", null);
        SolvilixSearchTest.waitFor(activity, below);
        slides[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Another 20 s after the close must give no slide at all, so a slide timer left running
        // after the screen closes fails here.
        assertEquals(0, slides[0]);
    }
}
