/*
 * One Robolectric test checks the home screen right after launch: the banner pager, the buttons in
 * top_frame, the web area, the header and the footer. It reads DrawerItemView targets from the
 * direct children of top_frame in order, and compares the WebView's last loaded URL with the
 * server's BASE plus web/home.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;
import widget.DrawerItemView;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startShowsHomeWithBannersButtonsHeaderAndWebArea() {
        RootActivityImpl activity = launch();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Three banners and the first one again at the end, for the slider's loop.
        assertEquals(4, pager.getAdapter().getCount());
        // Waits until the pager has laid out a page whose ImageView has its banner image set.
        waitUntil(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);

        FrameLayout frame = activity.findViewById(R.id.top_frame);
        List<String> buttons = new ArrayList<>();
        WebView web = null;
        // Only the direct children of top_frame are checked, and if there are several WebViews the
        // last one found is kept.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof DrawerItemView) buttons.add(((DrawerItemView) child).getTarget());
            if (child instanceof WebView) web = (WebView) child;
        }
        // The targets must match this list exactly and in this order.
        assertEquals(List.of("news", "coupon", "stamp", "setting"), buttons);
        assertNotNull(web);
        assertEquals(StandInServer.BASE + "web/home", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());
        // The footer's first child is the tab bar that the settings tests also click through.
        assertEquals(View.VISIBLE, ((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(0).getVisibility());
    }
}
