/*
 * Drives the footer's COUPON tab to the coupon list, opens a coupon and reads its detail text. It
 * then presses the detail screen's first button and waits for the test server to log the usage
 * report for coupon 1 and user 42. Each step waits until the fragment is found by tag and has a
 * view, because screens are swapped asynchronously on the main looper.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coupon tab lists the member's coupons; a coupon opens with its details and code, and its use is reported. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest extends AppTest {

    @Test
    public void couponTabListsCouponsAndOpensOneWhoseUseIsReported() {
        RootActivityImpl activity = launch();
        activity.findViewById(R.id.footer).findViewWithTag("COUPON").performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CouponListFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("CouponListFragment").getView() != null);
        View list = activity.getSupportFragmentManager().findFragmentByTag("CouponListFragment").getView();
        assertTrue(Views.texts(list).contains("Welcome coupon"));
        // The first button in the list opens the detail screen of a coupon.
        Views.buttons(list).get(0).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CouponDetailFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("CouponDetailFragment").getView() != null);
        String detail = Views.texts(activity.getSupportFragmentManager().findFragmentByTag("CouponDetailFragment").getView());
        assertTrue(detail.contains("10% off your next purchase"));
        assertTrue(detail.contains("C0001"));

        Views.buttons(activity.getSupportFragmentManager().findFragmentByTag("CouponDetailFragment").getView()).get(0).performClick();
        // The awaited entry must match the server's log text exactly, so any change in the
        // report's parameters ends this wait in a timeout.
        waitUntil(() -> server.received.contains("tracking revenue/using_coupon {coupon_id=1, user_id=42}"));
    }
}
