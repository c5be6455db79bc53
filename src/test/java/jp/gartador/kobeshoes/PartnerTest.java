/*
 * Drives the partner-service screens end to end under Robolectric. Each test launches the app,
 * navigates from the top screen by an action name, then types, taps and waits on the views and on
 * the test server's partner records. The open helper is the common entry point: it issues the
 * navigation and blocks until the tagged screen exists and the progress overlay has gone, so later
 * lookups see loaded content. Assertions read either what the screens show, through the shared
 * Views helpers, or what the server stored, such as a card flagged activated or a member's
 * registered card number.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The partners' screens: road service, SolvaRen card, CTC my page, reserved shops and area links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartnerTest extends AppTest {

    /**
     * Returns the screen's fragment, found by its tag; it is non-null once the wait has passed.
     * Waiting also for the progress view to leave VISIBLE keeps callers from reading fields and
     * buttons of a screen that is still loading its data.
     */
    private static Fragment open(RootActivityImpl activity, String action, Bundle data, String screen) {
        activity.navigate("TopFragment", action, data);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(screen) != null
                && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return activity.getSupportFragmentManager().findFragmentByTag(screen);
    }

    /**
     * Every view search in these tests starts at the activity's content container.
     */
    private static View content(RootActivityImpl activity) {
        return activity.findViewById(R.id.content);
    }

    @Test
    public void accidentButtonOpensItsRoadServicePage() {
        RootActivityImpl activity = launch();
        open(activity, "move_loadservice", null, "LoadServiceFragment");
        // At least two buttons means the service list is built; the first button is the entry this
        // test follows.
        waitUntil(() -> Views.buttons(content(activity)).size() >= 2);
        Views.buttons(content(activity)).get(0).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("RoadServiceFragment") != null);
        // The road-service page must open with its expected heading on a line of its own, so the
        // collected text starts with that heading and a newline.
        waitUntil(() -> Views.texts(content(activity)).startsWith("\u4e8b\u6545\n"));
    }

    @Test
    public void solvarenInquiryShowsTheErrorThenSavesTheCardNumber() {
        RootActivityImpl activity = launch();
        open(activity, "move_solvaren_detail", null, "SolvaRenRegistFragment");
        // The screen must show exactly two input fields; the card number goes in the first.
        waitUntil(() -> Views.fields(content(activity)).size() == 2);
        List<EditText> fields = Views.fields(content(activity));
        fields.get(0).setText("6000111122223333");
        // The server refuses this second value, so the first inquiry must end in the error dialog
        // checked below.
        fields.get(1).setText("9999");
        ImageButton inquire = NewsTest.views(content(activity), ImageButton.class).get(0);
        inquire.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.future_pay_regist_user_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissing the dialog before the retry leaves nothing open over the screen when the same
        // inquire button is tapped again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // With the second value corrected, the same inquiry succeeds and the card number ends up
        // in the static tracker on RootActivityImpl.
        fields.get(1).setText("1234");
        inquire.performClick();
        waitUntil(() -> "6000111122223333".equals(RootActivityImpl.primaryTracker.getCardNumber()));
    }

    @Test
    public void solvarenActivationActivatesTheMembersCardAndGoesHome() {
        RootActivityImpl activity = launch();
        // The tracker already holds the card number, as it would after a successful inquiry. The
        // REGISTRATION flag opens the screen for activating that card.
        RootActivityImpl.primaryTracker.setCardNumber("6000111122223333");
        Bundle registration = new Bundle();
        registration.putBoolean("REGISTRATION", true);
        open(activity, "move_solvaren_detail", registration, "SolvaRenRegistFragment");
        waitUntil(() -> !NewsTest.views(content(activity), ImageButton.class).isEmpty());
        NewsTest.views(content(activity), ImageButton.class).get(0).performClick();
        // Both conditions must hold: the server's card record has activated set to "1", and the
        // registration screen has left the fragment manager.
        waitUntil(() -> "1".equals(server.partners.solvarenCards.get("6000111122223333").get("activated"))
                && activity.getSupportFragmentManager().findFragmentByTag("SolvaRenRegistFragment") == null);
    }

    @Test
    public void ctcMemberLogsInSeesPointsAndRegistersCard() {
        RootActivityImpl activity = launch();
        open(activity, "move_ctc_mypage", null, "CtcMypageFragment");
        waitUntil(() -> Views.fields(content(activity)).size() >= 2);
        List<EditText> fields = Views.fields(content(activity));
        fields.get(0).setText("10012345");
        fields.get(1).setText("coop1234");
        View login = Views.buttons(content(activity)).get(0);
        login.performClick();
        // The point total is accepted with or without a thousands separator, so the test does not
        // depend on how the screen formats the number.
        waitUntil(() -> Views.texts(content(activity)).contains("1,520")
                || Views.texts(content(activity)).contains("1520"));
        assertTrue(Views.texts(content(activity)).contains("Hanako Kobe"));

        // Once the member page has loaded, the card field is the last field on it and its register
        // button is the last button.
        EditText card = Views.fields(content(activity)).get(Views.fields(content(activity)).size() - 1);
        card.setText("4900123456789");
        List<View> buttons = Views.buttons(content(activity));
        buttons.get(buttons.size() - 1).performClick();
        // The card number must arrive under card_no in the server's record for the member who
        // logged in.
        waitUntil(() -> "4900123456789".equals(server.partners.ctcMembers.get("10012345").get("card_no")));
    }

    @Test
    public void ctcMemberWithoutPointsStillSeesTheirPage() {
        // Adds a second member whose last value is empty, the no-points case, so the page must
        // still show the member once they log in.
        server.partners.ctcMember("10012346", "coop5678", "Taro Kobe", "");
        RootActivityImpl activity = launch();
        open(activity, "move_ctc_mypage", null, "CtcMypageFragment");
        waitUntil(() -> Views.fields(content(activity)).size() >= 2);
        Views.fields(content(activity)).get(0).setText("10012346");
        Views.fields(content(activity)).get(1).setText("coop5678");
        Views.buttons(content(activity)).get(0).performClick();
        waitUntil(() -> Views.texts(content(activity)).contains("Taro Kobe"));
    }

    @Test
    public void ctcReservedShopsAndAreaLinksAreShown() {
        RootActivityImpl activity = launch();
        open(activity, "move_ctc_favorite", null, "CTCFavoriteFragment");
        waitUntil(() -> Views.texts(content(activity)).contains("Sannomiya")
                && Views.texts(content(activity)).contains("Motomachi"));

        // A second screen is opened with the same helper. Its area links are views tagged with
        // their area code, here 302.
        open(activity, "move_ctc_linkpage", null, "CTCLinkPageFragment");
        waitUntil(() -> content(activity).findViewWithTag("302") != null);
        content(activity).findViewWithTag("302").performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("WebFragment") != null);
        // The web screen receives the link's URL in its MOVE_URL argument, and that URL ends in
        // the tapped area code.
        assertEquals("https://localhost/web/ctc/area/302", activity.getSupportFragmentManager()
                .findFragmentByTag("WebFragment").getArguments().getString("MOVE_URL"));
    }

    @Test
    public void oricoCardShowsTheDefaultCardOnItsDesignOnceLoggedIn() {
        RootActivityImpl activity = launch();
        open(activity, "move_orico_card", null, "OricoCardFragment");
        // Without a stored login token, the card screen shows the logged-out text.
        waitUntil(() -> Views.texts(content(activity)).contains(activity.getString(R.string.orico_logged_out)));

        // The token is stored in the encrypted preferences, and the screen is popped and reopened,
        // so a fresh screen is built that finds the token.
        app.storage.EncryptedPrefs.Companion.getInstance(activity).putString("webview_auth_token_7", "orico-token-42");
        activity.getSupportFragmentManager().popBackStack();
        open(activity, "move_orico_card", null, "OricoCardFragment");
        // Once logged in, the card shows the holder's name on one line and, below it, the number
        // with all but the last four digits masked.
        waitUntil(() -> Views.texts(content(activity)).contains("Orico Kobe\n**** **** **** 4321"));
        // The first image view, which holds the card design, must end up with a drawable once the
        // design has loaded.
        waitUntil(() -> NewsTest.views(content(activity), android.widget.ImageView.class).get(0).getDrawable() != null);
    }

    @Test
    public void oricoCardWithoutACustomStyleIsStillShownOnceLoggedIn() throws Exception {
        // The design the server returns names only a template and has a JSON null logo, so the
        // screen must still show the card with no logo given.
        server.partners.oricoDesign = new org.json.JSONObject().put("cardTemplate", "card-green").put("logo", org.json.JSONObject.NULL);
        RootActivityImpl activity = launch();
        // Here the token is stored before the first opening, so no logged-out round is needed.
        app.storage.EncryptedPrefs.Companion.getInstance(activity).putString("webview_auth_token_7", "orico-token-42");
        open(activity, "move_orico_card", null, "OricoCardFragment");
        waitUntil(() -> Views.texts(content(activity)).contains("Orico Kobe\n**** **** **** 4321"));
        waitUntil(() -> NewsTest.views(content(activity), android.widget.ImageView.class).get(0).getDrawable() != null);
    }

    @Test
    public void ctcCodeLinkOpensThePopupThatCloses() {
        RootActivityImpl activity = launch();
        app.ctc.CtcMypageFragment mypage = (app.ctc.CtcMypageFragment) open(activity, "move_ctc_mypage", null, "CtcMypageFragment");
        waitUntil(() -> Views.texts(content(activity)).contains(activity.getString(R.string.ctc_mypage_login_explain4_link)));
        // Calls the screen's link handler directly with the URI that the explanation text's link
        // uses, passing null as the view.
        mypage.onLinkClick(null, android.net.Uri.parse("OpenDialog"));
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CTCDetail") != null);
        androidx.fragment.app.DialogFragment popup = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("CTCDetail");
        // The dialog fragment is added before its dialog exists and shows, so both are awaited
        // before its buttons are searched.
        waitUntil(() -> popup.getDialog() != null && popup.getDialog().isShowing());
        // The popup's first button closes it; the test passes once the CTCDetail fragment has been
        // removed.
        Views.buttons(popup.getDialog().getWindow().getDecorView()).get(0).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CTCDetail") == null);
    }
}
