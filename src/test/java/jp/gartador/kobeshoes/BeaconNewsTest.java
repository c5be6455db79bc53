/*
 * Checks that a news item opened through the activity's navigate call with the move_beacon action
 * shows the beacon notice dialog, and that tapping the link in its text loads that address in the
 * in-app web view. The test computes the link's on-screen position from the TextView's layout. It
 * then hands a synthetic touch straight to the view's movement method, the way a real tap would
 * reach it.
 */
package jp.gartador.kobeshoes;

import static jp.gartador.kobeshoes.NewsTest.shows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The promo notice of a news item, and its link opening in the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class BeaconNewsTest extends AppTest {

    @Test
    public void aNewsItemsNoticeShowsAndItsLinkOpensTheBrowser() {
        RootActivityImpl activity = launch();
        Bundle news = new Bundle();
        // NEWS_UUID is -1 here, where BeaconNoticeTest passes a beacon UUID; both tests use the
        // same move_beacon action and NEWS_ID 1.
        news.putString("NEWS_UUID", "-1");
        news.putString("NEWS_ID", "1");
        activity.navigate("TopFragment", "move_beacon", news);
        // The dialog fragment is added before its Dialog exists and before that Dialog shows, so
        // all three conditions are checked before the decor view is read.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("BeaconNoticeDialogFragment") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BeaconNoticeDialogFragment")).getDialog() != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BeaconNoticeDialogFragment")).getDialog().isShowing());
        android.view.View shown = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BeaconNoticeDialogFragment"))
                .getDialog().getWindow().getDecorView();
        assertTrue(shows(shown, "Welcome to the shop"));

        // Picks the TextView whose text holds the link and is Spannable, because the movement
        // method call below needs the Spannable to find the span under the touch.
        TextView note = NewsTest.views(shown, TextView.class).stream()
                .filter(t -> t.getText().toString().contains("https://localhost/web/shop") && t.getText() instanceof Spannable)
                .findFirst().get();
        // The Layout exists only once the view has been measured and laid out; until then
        // getLayout returns null and the offsets below cannot be computed.
        waitUntil(() -> note.getLayout() != null);
        // One character past the start of the link, so the touch lands inside the link span rather
        // than on its edge.
        int offset = note.getText().toString().indexOf("https") + 1;
        int line = note.getLayout().getLineForOffset(offset);
        float x = note.getTotalPaddingLeft() + note.getLayout().getPrimaryHorizontal(offset);
        // The vertical centre of that line, shifted by the top padding into view coordinates, as x
        // is by the left padding.
        float y = note.getTotalPaddingTop() + (note.getLayout().getLineTop(line) + note.getLayout().getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // For a link movement method, lifting the finger over a clickable span is what runs its
        // click, so a single ACTION_UP event is enough.
        note.getMovementMethod().onTouchEvent(note, (Spannable) note.getText(), MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(shadowOf(WebTest.webViewShown(activity)).getLastLoadedUrl().startsWith("https://localhost/web/shop"));
    }
}
