/*
 * Robolectric test that opens the how-to-use guide through the settings route with IS_HOW_TO_USE
 * set. It presses next through the guide's four pages and checks that a press on the last page
 * closes the onboarding fragment.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends AppTest {

    @Test
    public void howToUseGuidePagesOnAndGoesBackAfterItsLastPage() {
        RootActivityImpl activity = launch();
        Bundle howToUse = new Bundle();
        howToUse.putBoolean("IS_HOW_TO_USE", true);
        activity.navigate("SettingFragment", "move_introduction_guide", howToUse);
        waitUntil(() -> activity.findViewById(R.id.next_button) != null);
        ViewPager2 pages = activity.findViewById(R.id.viewPager);
        View next = activity.findViewById(R.id.next_button);
        assertEquals(4, pages.getAdapter().getItemCount());

        // Each press moves one page, so after presses 1, 2 and 3 the current item is 1, 2 and 3;
        // the 500 ms idle lets the page change settle before it is read.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(page, pages.getCurrentItem());
        }
        // On the last page the skip button is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.skip_button).getVisibility());

        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A fourth press, made on the last page, removes OnboardingFragment instead of paging.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("OnboardingFragment") == null);
    }
}
