/*
 * Checks that logging out through the settings tab and the account menu clears the stored login
 * flag, e-mail and password, and blanks user 42's token on the test server. The saved credentials
 * and the server account are set up before the taps, so each can be seen cleared afterwards.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTest {

    /** By taps: the settings tab, the account row of the settings list, the account menu's logout row and its Yes. */
    @Test
    public void logoutClearsTheSavedCredentials() throws Exception {
        // The server holds account 42 with token42, the same token registered() stores, so the
        // logout call can be seen to blank it.
        server.accounts.accounts.put(42, new org.json.JSONObject().put("id", 42).put("token", "token42"));
        RootActivityImpl activity = launch();
        app.storage.EncryptedPrefs.Companion.getInstance(activity).putString("email", "bo@example.com");
        app.storage.EncryptedPrefs.Companion.getInstance(activity).putString("password", "pass");
        app.storage.AppPreferences.getInstance(activity).setAppUserLogin("7", true);
        ViewGroup footer = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(0);
        // The settings tab is taken as the last tab in the footer.
        footer.getChildAt(footer.getChildCount() - 1).performClick();
        String account = activity.getString(R.string.change_customer_information_text);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment") != null
                && SettingTest.text(activity.findViewById(R.id.content), account) != null);
        SettingTest.tap(activity.findViewById(R.id.content), account);
        // The account row opens the account menu, where the logout row is found by its text.
        UserAccountTest.tapRow(activity, activity.getString(R.string.change_user_logout_text));
        // The logout row asks for confirmation, and the positive button of the latest alert is the
        // Yes that goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the login flag of app 7 to clear marks the logout as done before the stored
        // values and the server token are checked.
        waitUntil(() -> !app.storage.AppPreferences.getInstance(activity).isAppUserLogin("7"));
        assertTrue(app.storage.EncryptedPrefs.Companion.getInstance(activity).getString("password").isEmpty());
        assertTrue(app.storage.EncryptedPrefs.Companion.getInstance(activity).getString("email").isEmpty());
        assertEquals("", server.accounts.accounts.get(42).getString("token"));
    }
}
