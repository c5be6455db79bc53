/*
 * Tests the point-card flows. The test server's point_service setting chooses the point service,
 * and each service has its own login screen. A correct login leads to a card screen with points
 * and a barcode; a wrong one leads to an error dialog. The login helper handles the shared launch,
 * tab navigation and form filling, and each test then waits for the expected card screen by its
 * fragment tag. It checks the texts, the barcodes drawn and the lines the server logged for each
 * request. Other tests cover the point tab's marking, a configurable top-screen button,
 * pull-to-refresh, a client-side password length check and new-member registration.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The point cards: each service's login leads to its card, with points and barcode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointTest extends AppTest {

    /**
     * Throws NullPointerException when no fragment has the tag. For that reason, wait conditions
     * call it only after the && that checks the fragment exists.
     */
    private static View screen(RootActivityImpl activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Opens the point tab, types the login into the two fields and taps the first button. */
    private RootActivityImpl login(String loginScreen, String login, String password) {
        // Which login screen appears depends on the server's point_service setting, so callers
        // pass its tag. The helper returns right after the tap and leaves waiting for the outcome
        // to the test.
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_point", null);
        // Both halves of the condition matter: the fragment can be added before its view holds the
        // two fields.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(loginScreen) != null
                && Views.fields(screen(activity, loginScreen)).size() >= 2);
        View form = screen(activity, loginScreen);
        Views.fields(form).get(0).setText(login);
        Views.fields(form).get(1).setText(password);
        Views.buttons(form).get(0).performClick();
        return activity;
    }

    @Test
    public void pointTabOpensThePointLoginAndIsMarked() {
        RootActivityImpl activity = launch();
        // The footer's tabs are found by tag; POINT is the point tab.
        View tab = activity.findViewById(R.id.footer).findViewWithTag("POINT");
        tab.performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PointFragment") != null
                && Views.fields(screen(activity, "PointFragment")).size() >= 2);
        // After the tap, the tab's background must be a plain colour drawable of exactly this
        // colour, which marks the tab as the current one.
        assertEquals(Color.rgb(0x0D, 0x47, 0xA1), ((ColorDrawable) tab.getBackground()).getColor());
    }

    @Test
    public void serverButtonOfTypePointOpensThePointLogin() throws Exception {
        // The button configuration is a JSON string that places button1, of type point, at
        // fractional x and y positions on the top screen.
        server.settings.put("button_config", new JSONObject().put("button1", new JSONObject().put("type", "point")
                .put("x_position", 0.05).put("y_position", 0.2)).toString());
        RootActivityImpl activity = launch();
        activity.findViewById(R.id.top_frame).findViewWithTag("button1").performClick();
        // Moves the main looper's clock 250 ms ahead, so any delayed work the tap posted within
        // that time runs before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PointFragment") != null);
    }

    @Test
    public void pointSystemLoginShowsPointsRankAndBarcode() {
        RootActivityImpl activity = login("PointFragment", "taro@example.com", "ヤマダタロウ");
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PointDetailFragment") != null
                && Views.texts(screen(activity, "PointDetailFragment")).contains("1200"));
        View card = screen(activity, "PointDetailFragment");
        // The server logs each login as a line of the word point, the service name, the login and
        // either ok or refused.
        assertTrue(server.received.contains("point point taro@example.com ok"));
        assertTrue(Views.texts(card).contains("Gold"));
        assertTrue(Views.texts(card).contains("2027/3/31"));
        // The barcode strip's popup shows member 42's number, 1042, as a barcode.
        assertTrue(Views.barcodes(card).contains("1042"));
        List<View> strips = Views.buttons(card);
        // Only the strip whose own subtree draws the member's barcode is tapped, so no other
        // button can open a different popup.
        strips.stream().filter(v -> Views.barcodes(v).contains("1042")).findFirst().get().performClick();
        waitUntil(() -> Views.dialog(activity, "Tag") != null);
        // The popup's barcode holds the same number left-padded with zeros to seven digits: 1042
        // becomes 0001042.
        assertEquals(List.of("0001042"), Views.barcodes(Views.dialog(activity, "Tag")));
    }

    @Test
    public void wrongPointLoginShowsTheErrorAndLeadsBack() {
        RootActivityImpl activity = login("PointFragment", "taro@example.com", "wrong");
        waitUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        // Besides bringing up the error dialog, the wrong password must still reach the server,
        // which logs the refusal.
        assertTrue(server.received.contains("point point taro@example.com refused"));
    }

    @Test
    public void univaLoginShowsPointsAndCardNumber() {
        server.settings.put("point_service", "univa");
        // This service has its own login and card screens, and the waits below use their tags.
        RootActivityImpl activity = login("PointUnivaFragment", "12345678", "pass1");
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PointUnivaDetailFragment") != null
                && Views.texts(screen(activity, "PointUnivaDetailFragment")).contains("350P"));
        // The card screen shows the point total with a P suffix, together with the member's card
        // number.
        assertTrue(Views.texts(screen(activity, "PointUnivaDetailFragment")).contains("9100000012345"));
    }

    @Test
    public void cartPlusLoginShowsTheCardWithPointsAndBarcode() {
        server.settings.put("point_service", "cart_plus");
        // With card type 3, the screen reached after login is the card showing points with a
        // thousands separator and the member's barcode.
        server.settings.put("point_card_type", "3");
        RootActivityImpl activity = login("CartPlusLoginFragment", "hanako@example.com", "secret123456789");
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CartPointFragment") != null
                && Views.texts(screen(activity, "CartPointFragment")).contains("8,800"));
        assertTrue(Views.barcodes(screen(activity, "CartPointFragment")).contains("2000000000046"));
    }

    @Test
    public void membersCardWithoutItsOwnPictureShowsTheFirstCard() {
        server.settings.put("point_service", "cart_plus");
        server.settings.put("point_card_type", "2");
        // The account is given card number 7, and the card screen must then show the first
        // members' card picture.
        server.pointAccounts.get("cart_plus:hanako@example.com").put("card_number", "7");
        RootActivityImpl activity = login("CartPlusLoginFragment", "hanako@example.com", "secret123456789");
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CartPointFragment") != null
                && Views.barcodes(screen(activity, "CartPointFragment")).contains("2000000000046"));
        // The first card's image is decoded from its file under the app's common path. Some image
        // view on the card screen must hold a bitmap equal to it, and Bitmap.sameAs compares size,
        // configuration and pixel data.
        android.graphics.Bitmap first = android.graphics.BitmapFactory.decodeFile(app.storage.AppPreferences
                .getInstance(activity).getUrlCommon() + "point/members_card_01.png");
        assertTrue(Views.all(screen(activity, "CartPointFragment")).stream().anyMatch(v -> v instanceof android.widget.ImageView
                && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap().sameAs(first)));
    }

    @Test
    public void fenledexLoginShowsTheRankCardAndItsBarcodePopup() {
        server.settings.put("point_service", "fenledex");
        // The member number used to log in is also the barcode value checked below.
        RootActivityImpl activity = login("LoginFenledexFragment", "2900000000017", "1234");
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PointCardFragment") != null
                && Views.texts(screen(activity, "PointCardFragment")).contains("15,300"));
        View card = screen(activity, "PointCardFragment");
        assertTrue(Views.barcodes(card).contains("2900000000017"));
        Views.buttons(card).stream().filter(v -> Views.barcodes(v).contains("2900000000017")).findFirst().get().performClick();
        waitUntil(() -> Views.dialog(activity, "Tag") != null);
        // Unlike the first service's popup, this one keeps the 13-digit number as it is, with no
        // padding.
        assertEquals(List.of("2900000000017"), Views.barcodes(Views.dialog(activity, "Tag")));
    }

    @Test
    public void pointCardRefreshShowsTheServersNewPoints() throws Exception {
        RootActivityImpl activity = login("PointFragment", "taro@example.com", "ヤマダタロウ");
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PointDetailFragment") != null
                && Views.texts(screen(activity, "PointDetailFragment")).contains("1200"));
        // The server's stored points change after the first card is shown, so the card can only
        // show 1500 by fetching again.
        server.pointAccounts.get("point:taro@example.com").put("point", "1500");
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = screen(activity, "PointDetailFragment")
                .findViewById(R.id.refresh_point);
        // The refresh layout keeps its listener in the private mListener field. Calling onRefresh
        // on it starts the reload without simulating a pull gesture.
        java.lang.reflect.Field listener = refresh.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Polls for up to 15 s of wall time, running 200 ms of main-looper work on each pass, then
        // leaves the verdict to the assertions below.
        long end = System.currentTimeMillis() + 15000;
        while (!Views.texts(screen(activity, "PointDetailFragment")).contains("1500") && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        assertTrue(Views.texts(screen(activity, "PointDetailFragment")).contains("1500"));
        // The card built before the refresh is gone, not left under the new one.
        assertFalse(Views.texts(screen(activity, "PointDetailFragment")).contains("1200"));
    }

    @Test
    public void membersPasswordShorterThanSixIsRefusedBeforeSending() {
        server.settings.put("point_service", "cart_plus");
        server.settings.put("point_card_type", "2");
        // The password is five characters long, one short of six.
        login("CartPlusLoginFragment", "hanako@example.com", "abc12");
        waitUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        // The refusal happens in the app: the alert shows, and no request line starting with the
        // service's point prefix may appear on the server.
        assertTrue(server.received.stream().noneMatch(line -> line.startsWith("point cart_plus")));
    }

    @Test
    public void fenledexRegistrationGivesANewCardAndTheLoginPopupExplainsTheId() {
        server.settings.put("point_service", "fenledex");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_point", null);
        // At least four buttons must be present, since the ID popup button is the third and the
        // new-entry button the fourth.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("LoginFenledexFragment") != null
                && Views.buttons(screen(activity, "LoginFenledexFragment")).size() >= 4);
        // The "where is my member ID" button opens the popup; the new-entry button registers.
        Views.buttons(screen(activity, "LoginFenledexFragment")).get(2).performClick();
        waitUntil(() -> Views.dialog(activity, "Tag") != null);
        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag")).dismiss();
        Views.buttons(screen(activity, "LoginFenledexFragment")).get(3).performClick();
        // Registration ends on the completion screen, which shows the new card number; the server
        // also logs that number as registered.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("RegisterCompleteFragment") != null
                && Views.texts(screen(activity, "RegisterCompleteFragment")).contains("2900000000034"));
        assertTrue(server.received.contains("fenledex register 2900000000034 ok"));
    }
}
