/*
 * Exercises home-screen behaviour that depends on timers, tab taps, header layout and back
 * navigation. Each test launches for registered user 42 and triggers the behaviour by clicks,
 * navigate calls or by running the activity's tasks directly. It then either idles the main looper
 * for a set time, where the app posts delayed work, or waits on a condition.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.gartador.kobeshoes.common.method.PageControl;
import widget.DrawerItemView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTest {

    /**
     * The dots are taken as the second child of the top image frame; the cast fails if that child
     * order changes.
     */
    private static PageControl dots(RootActivityImpl activity) {
        ViewGroup frame = activity.findViewById(R.id.top_image_frame);
        return (PageControl) frame.getChildAt(1);
    }

    @Test
    public void bannerDotsFollowTheSliderAndMoveIt() {
        RootActivityImpl activity = launch();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        PageControl dots = dots(activity);
        assertEquals(3, dots.getChildCount());

        // The slider moves on by itself, and the dots follow it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550 + 3000));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, dots.getSelectedControl());

        // Clicking the third dot moves the pager to index 2, and the dots then report the same
        // page.
        dots.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, dots.getSelectedControl());
    }

    @Test
    public void homeTabShowsTheHomeScreenAgain() {
        RootActivityImpl activity = launch();
        Object first = activity.getSupportFragmentManager().findFragmentByTag("TopFragment");
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(0);
        tabs.findViewWithTag("HOME").performClick();
        // A tap on HOME puts a new TopFragment instance in place of the old one, so the wait
        // compares object identity rather than looking for the tag.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TopFragment") != first);
        assertNotSame(first, activity.getSupportFragmentManager().findFragmentByTag("TopFragment"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guestHomesServiceButtonOpensRoadService() {
        // Server settings for a guest session without a custom layout give the guest home, whose
        // buttons are DrawerItemViews.
        server.settings.put("guest_session", "1");
        server.settings.put("custom_layout", "0");
        RootActivityImpl activity = launch();
        // The service button is the first of the guest home's buttons.
        Views.all(activity.findViewById(R.id.top_frame)).stream().filter(v -> v instanceof DrawerItemView)
                .findFirst().get().performClick();
        // 250 ms of looper time lets the delayed work posted by the click run before the wait for
        // the road service screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("LoadServiceFragment") != null);
    }

    @Test
    public void headerHidesAndShowsWithTheContentBelowIt() {
        RootActivityImpl activity = launch();
        View content = activity.findViewById(R.id.drawer_layout);

        // The task is run directly rather than posted, then the looper is idled so any layout work
        // it queued also runs.
        new RootActivityImpl$HeaderLayoutTask(activity, false).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.mainFragment.getView().getVisibility());
        // With the header hidden, the BELOW rule reads 0 and the content starts at the top;
        // showing the header sets the rule back to R.id.header.
        assertEquals(0, ((RelativeLayout.LayoutParams) content.getLayoutParams()).getRule(RelativeLayout.BELOW));

        new RootActivityImpl$HeaderLayoutTask(activity, true).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.mainFragment.getView().getVisibility());
        assertEquals(R.id.header, ((RelativeLayout.LayoutParams) content.getLayoutParams()).getRule(RelativeLayout.BELOW));
    }

    @Test
    public void pageBackReturnsToThePreviousScreen() {
        RootActivityImpl activity = launch();
        Bundle card = new Bundle();
        card.putInt("MEMBER_ID", 1);
        activity.navigate("TopFragment", "move_member", card);
        // The member frame is filled after the navigate call, so more than one child shows that
        // the member screen has been built.
        waitUntil(() -> activity.findViewById(R.id.member_frame) != null
                && ((ViewGroup) activity.findViewById(R.id.member_frame)).getChildCount() > 1);

        activity.navigate("MemberFragment", "page_back", null);
        // page_back removes MemberFragment, and the home screen's view must be visible again once
        // it is gone.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("MemberFragment") == null);
        assertEquals(View.VISIBLE, activity.getSupportFragmentManager().findFragmentByTag("TopFragment").getView()
                .getVisibility());
    }
}
