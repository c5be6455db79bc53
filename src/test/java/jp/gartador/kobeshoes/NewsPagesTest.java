/*
 * Robolectric tests that drive the news list and its detail screen through the running activity:
 * each test launches, opens the list with openNews, clicks views and advances the main looper
 * before checking what the views show. openNews taps the footer's NEWS tab and returns the first
 * table under the content area once it has rows. The paging buttons, the detail's image pager and
 * the body text are all found by walking the view tree with NewsTest.views. The zoom test sends
 * hand-built touch events to the pager and the zoom layer, the link test sends one straight to the
 * body's movement method, and the browser check reads the WebView that WebTest.webViewShown
 * returns.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.kobeshoes.common.method.ImagePager;

/** The news list's second page and favourite tab, and the detail's image zoom. */
@RunWith(RobolectricTestRunner.class)
public class NewsPagesTest extends AppTest {

    private static TableLayout openNews(RootActivityImpl activity) {
        activity.findViewById(R.id.footer).findViewWithTag("NEWS").performClick();
        // The wait needs both a table and at least one row, because the table can be on screen
        // before its rows are added; returning it earlier would hand the test an empty table.
        waitUntil(() -> !NewsTest.views(activity.findViewById(R.id.content), TableLayout.class).isEmpty()
                && NewsTest.views(activity.findViewById(R.id.content), TableLayout.class).get(0).getChildCount() > 0);
        return NewsTest.views(activity.findViewById(R.id.content), TableLayout.class).get(0);
    }

    @Test
    public void nextPageShowsTheLastTwoAndTheFavouriteTabOnlyFavourites() {
        RootActivityImpl activity = launch();
        TableLayout table = openNews(activity);
        // The tabs (new, favourite), then back and next.
        List<ImageButton> buttons = NewsTest.views(activity.findViewById(R.id.content), ImageButton.class);
        // Index 3 is the next button, in the order the comment above gives; the looper is idled so
        // the click's posted work runs before the row count is read.
        buttons.get(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Page two holds only the last two items, News 9 and News 10, since the first page holds
        // eight.
        assertEquals(2, table.getChildCount());
        assertTrue(NewsTest.shows(table, "News 9"));
        assertTrue(NewsTest.shows(table, "News 10"));
        // Back, at index 2, is enabled once the list is past its first page.
        assertTrue(buttons.get(2).isEnabled());

        // Index 1 is the favourite tab: two rows without News 3 show it lists only favourites, and
        // back turns disabled because the tab opens on its first page.
        buttons.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, table.getChildCount());
        assertTrue(NewsTest.shows(table, "News 1"));
        assertTrue(NewsTest.shows(table, "News 2"));
        assertFalse(NewsTest.shows(table, "News 3"));
        assertFalse(buttons.get(2).isEnabled());
    }

    /**
     * Builds a one-pointer event at (20, 20) with the given action, down time and event time, and
     * sends it through the view's normal dispatch so its listeners and gesture detectors see it;
     * the event is recycled afterwards because obtain takes it from a pool.
     */
    private static void touch(View view, int action, long down, long at) {
        MotionEvent event = MotionEvent.obtain(down, at, action, 20, 20, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aTapZoomsTheDetailImagesAndADoubleTapPutsThemBack() {
        RootActivityImpl activity = launch();
        openNews(activity).getChildAt(0).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("NewsDetailFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("NewsDetailFragment").getView() != null);
        View detail = activity.getSupportFragmentManager().findFragmentByTag("NewsDetailFragment").getView();
        ImagePager pager = NewsTest.views(detail, ImagePager.class).get(0);
        View frame = detail.findViewById(R.id.news_image_frame);
        // News 1 has two images.
        assertEquals(2, pager.getAdapter().getCount());
        // The tap is sent only after the first page's image has a drawable, because the zoom check
        // below reads the zoomed image's drawable.
        waitUntil(() -> ((jp.gartador.kobeshoes.common.method.ImagePagerAdapter2) pager.getAdapter()).getImageAt(0).getDrawable() != null);

        // A down and an up 50 ms apart make one tap; idling 500 ms lets any double-tap timeout
        // pass, so the tap counts as single and the zoom layer opens.
        long now = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, now, now);
        touch(pager, MotionEvent.ACTION_UP, now, now + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // On this wide screen the page on show opens in the zoom layer over the detail.
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertNotNull(((ImageView) frame.findViewById(R.id.zoom_imageView)).getDrawable());
        // A null parent shows the pager was taken out of the detail layout while zoomed; the
        // double tap below must put it back.
        assertNull(pager.getParent());

        View zoom = frame.findViewById(R.id.zoom_linear_layout);
        now = SystemClock.uptimeMillis();
        touch(zoom, MotionEvent.ACTION_DOWN, now, now);
        touch(zoom, MotionEvent.ACTION_UP, now, now + 50);
        // A second down 120 ms after the first falls inside the double-tap window, so the pair
        // counts as a double tap.
        touch(zoom, MotionEvent.ACTION_DOWN, now + 120, now + 120);
        touch(zoom, MotionEvent.ACTION_UP, now + 120, now + 170);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, frame.getVisibility());
        // After closing, the zoom layout is removed from the frame rather than only hidden, and
        // the frame itself is INVISIBLE.
        assertNull(frame.findViewById(R.id.zoom_linear_layout));
        assertNotNull(pager.getParent());
    }
    @Test
    public void aLinkInTheBodyOpensInTheInAppBrowser() {
        RootActivityImpl activity = launch();
        openNews(activity).getChildAt(0).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("NewsDetailFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("NewsDetailFragment").getView() != null);
        View detail = activity.getSupportFragmentManager().findFragmentByTag("NewsDetailFragment").getView();
        android.widget.TextView body = NewsTest.views(detail, android.widget.TextView.class).stream()
                .filter(t -> t.getText().toString().startsWith("Body of news 1")).findFirst().get();
        waitUntil(() -> body.getLayout() != null);
        // A tap on the link's first letter.
        int offset = body.getText().toString().indexOf("https") + 1;
        // The offset is one past where "https" starts, so the point lands inside the link's text
        // rather than on its edge; if "https" were absent, indexOf gives -1 and the offset becomes
        // 0.
        int line = body.getLayout().getLineForOffset(offset);
        float x = body.getTotalPaddingLeft() + body.getLayout().getPrimaryHorizontal(offset);
        // y is the middle of the line that holds the offset, and both coordinates add the view's
        // padding because Layout positions are relative to the text area.
        float y = body.getTotalPaddingTop() + (body.getLayout().getLineTop(line) + body.getLayout().getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        // The up event goes straight to the movement method, which looks for a click span at that
        // point; the cast only holds if the body's text is a Spannable.
        body.getMovementMethod().onTouchEvent(body, (android.text.Spannable) body.getText(), up);
        android.webkit.WebView web = WebTest.webViewShown(activity);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://localhost/web/news1"));
    }
}
