/*
 * Checks the market login screen. A wrong password leaves the screen up with the error text and no
 * login on the server. The right password closes the screen and stores the token the server
 * issued. A later member-info request then fills the member session with the login id. The
 * screen's fields and button are found by type and position, not by id.
 */
package jp.gartador.kobeshoes.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.AppPreferences;
import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;

@RunWith(RobolectricTestRunner.class)
public class MarketLoginTest extends AppTest {

    /**
     * Returns null unless the fragment exists and is resumed, so a wait on it also notices the
     * screen going away.
     */
    private static View screen(RootActivityImpl activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("ZuttorideMarketLoginFragment");
        return shown == null || !shown.isResumed() ? null : shown.getView();
    }

    /** Types the login id and password and taps the login button (the first tappable image after them). */
    private static void logIn(RootActivityImpl activity, String id, String password) {
        waitUntil(() -> screen(activity) != null && Views.fields(screen(activity)).size() == 2);
        List<EditText> fields = Views.fields(screen(activity));
        fields.get(0).setText(id);
        fields.get(1).setText(password);
        List<View> all = Views.all(screen(activity));
        // The search starts at the password field in the flattened view list and taps the first
        // clickable ImageView from there. If there is none, nothing is tapped.
        for (int i = all.indexOf(fields.get(1)); i < all.size(); i++) {
            if (all.get(i) instanceof ImageView && all.get(i).hasOnClickListeners()) {
                all.get(i).performClick();
                return;
            }
        }
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndTheRightOneKeepsTheTokenTheMemberInfoIsAskedWith() {
        server.myCars.marketAccounts.put("rider01", "secret");
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_zuttoride_login", null);
        String error = activity.getString(R.string.error_mybike_login);

        logIn(activity, "rider01", "wrong");
        waitUntil(() -> Views.texts(screen(activity)).contains(error));
        // After the wrong password the server's list of market logins stays empty.
        assertTrue(server.myCars.marketLogins.isEmpty());

        logIn(activity, "rider01", "secret");
        waitUntil(() -> screen(activity) == null);
        assertEquals(List.of("rider01"), server.myCars.marketLogins);
        // The stored token is "market-" plus the login id, kept under the activity's app id.
        assertEquals("market-rider01", AppPreferences.getInstance(activity).getRideMarketToken(activity.appId));

        // the guest's service button clears the member session and asks the market for the member
        RootActivityImpl.memberSession.clearStoredData();
        // The session is cleared first, so the member number can only come back through this
        // request.
        activity.navigate("TopFragment", "get_zuttoride_member_info", null);
        waitUntil(() -> "rider01".equals(RootActivityImpl.memberSession.getMemberNumber()));
    }
}
