/*
 * Robolectric test of the member timeline in native graphics mode. openTimeline navigates to the
 * member screen, clicks its timeline button, and polls until the first GridView in content has as
 * many children as sharedPrefs holds timeline items. photos narrows an entry's ImageViews down to
 * clickable bitmaps 320 pixels wide. The test checks a post's two photos, the zoom dialog a photo
 * opens, and the timeline id passed by the edit button.
 */
package jp.gartador.kobeshoes;

import static jp.gartador.kobeshoes.NewsTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.gartador.kobeshoes.common.fragment.ImageDialogFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest extends AppTest {

    /** Opens the timeline from the member card's timeline button and waits for its entries. */
    public static GridView openTimeline(AppTest test, RootActivityImpl activity) {
        activity.navigate("TopFragment", "move_member", null);
        // timelineButton is null until the member fragment has built its view, so the click has to
        // wait for it.
        waitUntil(() -> activity.memberFragment.timelineButton != null);
        activity.memberFragment.timelineButton.performClick();
        waitUntil(() -> {
            // Each poll advances the main looper by 50 ms, so loading and layout can move forward
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<GridView> grids = views(activity.findViewById(R.id.content), GridView.class);
            // The grid's child count is compared with the item count stored in sharedPrefs, so the
            // condition holds only once a GridView exists and shows exactly the stored entries.
            return !grids.isEmpty() && grids.get(0).getChildCount() == RootActivityImpl.sharedPrefs.getTimelineItems().size();
        });
        return views(activity.findViewById(R.id.content), GridView.class).get(0);
    }

    /** The photos shown in an entry: the pictures the server sent for its photo ids. */
    static List<ImageView> photos(View entry) {
        // An ImageButton is also an ImageView, so it is excluded to leave out the entry's buttons.
        // The 320 pixel width separates the server's photos from other images in the entry.
        return views(entry, ImageView.class).stream().filter(image -> image.isShown() && !(image instanceof ImageButton)
                && image.hasOnClickListeners() && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void memberCardOpensTheTimelineWithPhotosZoomAndEditor() {
        server.settings.put("timeline", "1");
        RootActivityImpl activity = launch();
        GridView timeline = openTimeline(this, activity);
        // There are two entries, and child 1 is the member's post that carries photos.
        assertEquals(2, timeline.getChildCount());
        // The server must record the read-all request once the timeline has opened.
        waitUntil(() -> server.received.contains("read all timeline"));

        // The member's post shows its two photos, loaded from the server.
        View post = timeline.getChildAt(1);
        waitUntil(() -> photos(post).size() == 2);
        ImageView photo = photos(post).get(0);
        photo.performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ImageDialogFragment") != null);
        ImageDialogFragment zoom = (ImageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ImageDialogFragment");
        assertTrue(zoom.getDialog().isShowing());
        zoom.dismiss();

        // The post's first shown ImageButton opens the editor, which must receive the post's id
        // 901 under TIMELINE_ID.
        views(post, ImageButton.class).stream().filter(View::isShown).findFirst().get().performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TimelineEditFragment") != null);
        assertEquals(901, activity.getSupportFragmentManager().findFragmentByTag("TimelineEditFragment")
                .getArguments().getInt("TIMELINE_ID"));
    }
}
