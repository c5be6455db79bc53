/*
 * Robolectric tests of the settings list for a signed-in member, whose rows depend on whether the
 * server accepts the stored token. signedIn registers account 42 on the server, launches, writes
 * the login flag and a token into AppPreferences under key "7", and then opens the settings tab.
 * row scrolls the RecyclerView in steps and searches each step with SettingTest.text. One test
 * stores the account's own token and sees the account rows; the other stores a token the server
 * does not hold and sees the guest rows.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.AppPreferences;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings list of a member signed in to an account: its rows follow the server's check of the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest extends AppTest {

    /** Launches for member 42 signed in with the token, the server keeping the account's own token. */
    private RootActivityImpl signedIn(String token) throws Exception {
        // The server keeps token42 for this account, so signedIn("token42") matches and any other
        // token does not.
        server.accounts.accounts.put(42, new JSONObject().put("id", 42).put("email", "bo@example.com")
                .put("password", "pass").put("token", "token42").put("code", "1042").put("active", true));
        RootActivityImpl activity = launch();
        // The preferences are written after launch but before the settings tab is clicked, so the
        // settings screen reads them when it opens.
        AppPreferences.getInstance(activity).setAppUserLogin("7", true);
        AppPreferences.getInstance(activity).setAppToken("7", token);
        ViewGroup footer = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(0);
        footer.getChildAt(footer.getChildCount() - 1).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment") != null
                && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return activity;
    }

    /** The list's row that shows the text, scrolled to; null when it has none. */
    private static View row(RootActivityImpl activity, String text) {
        ViewGroup screen = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment").getView();
        RecyclerView list = (RecyclerView) screen.getChildAt(0);
        // Scrolls in steps of five positions and searches the laid-out rows after each scroll.
        // With 12 items it looks at 0, 5 and 10, and returns null if none of them shows the text.
        for (int position = 0; position < list.getAdapter().getItemCount(); position += 5) {
            list.scrollToPosition(position);
            waitUntil(() -> true);
            if (SettingTest.text(list, text) != null) return SettingTest.text(list, text);
        }
        return null;
    }

    @Test
    public void aMemberTheServerKnowsGetsTheAccountRowAndTheRowsLeadOn() throws Exception {
        server.settings.put("registered", "1");
        server.members.get("42").put("favorite_shops", "11");
        RootActivityImpl activity = signedIn("token42");
        waitUntil(() -> row(activity, activity.getString(R.string.change_customer_information_text)) != null);
        // Opened before any shop screen, the favourite rows name the shops.
        assertNotNull(row(activity, "Sannomiya"));
        // The Licences text has no listener of its own, so the loop climbs to the row that has
        // one.
        View licences = row(activity, "Licences");
        while (!licences.hasOnClickListeners()) licences = (View) licences.getParent();
        licences.performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("LicenseFragment") != null);
    }

    @Test
    public void aTokenTheServerNoLongerTakesGetsTheGuestRows() throws Exception {
        RootActivityImpl activity = signedIn("stale");
        waitUntil(() -> row(activity, activity.getString(R.string.change_user_information_text)) != null);
        assertNull(row(activity, activity.getString(R.string.change_customer_information_text)));
        // A rejected token changes only the rows to the guest set; the stored login flag is still
        // true.
        assertEquals(true, AppPreferences.getInstance(activity).isAppUserLogin("7"));
    }
}
