/*
 * Robolectric tests that walk the account flows by taps: sign-up with a shop and a mailed code,
 * login, password change, password reset, e-mail change and deletion. Screens are located by
 * fragment tag. views and collect gather the visible views of one kind, fill types values into
 * fields through an input connection and then taps the first button, and tap runs the main looper
 * for 500 ms after each click. Results are checked on the server's accounts and members, in
 * AppPreferences under key "7", and in EncryptedPrefs.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.AppPreferences;
import app.storage.EncryptedPrefs;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest extends AppTest {

    /** Waits for the screen and returns its views of the given kind, in order, that show. */
    static <T extends View> List<T> views(RootActivityImpl activity, String screen, Class<T> kind) {
        // The fragment must exist and must have built its view, or getView below would return
        // null.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(screen) != null
                && activity.getSupportFragmentManager().findFragmentByTag(screen).getView() != null);
        List<T> found = new ArrayList<>();
        collect(activity.getSupportFragmentManager().findFragmentByTag(screen).getView(), kind, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> kind, List<T> found) {
        // A view that is not VISIBLE stops the descent, so nothing under an INVISIBLE or GONE
        // container is collected. The result is depth first, with parents before their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (kind.isInstance(view)) found.add(kind.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), kind, found);
        }
    }

    /** Focuses each of the screen's fields and types its value, as the keyboard does, then taps its button (the first one). */
    static void fill(RootActivityImpl activity, String screen, String... values) {
        List<EditText> fields = views(activity, screen, EditText.class);
        for (int i = 0; i < values.length; i++) {
            // The assertion fails at once if a field cannot take focus. Passing more values than
            // there are fields throws IndexOutOfBoundsException.
            assertTrue(fields.get(i).requestFocus());
            // commitText goes through the input connection as a keyboard would, so text watchers
            // run as they do for typing. The 1 places the cursor after the new text.
            fields.get(i).onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText(values[i], 1);
        }
        // Button 0 in tree order is taken to be the screen's action button, so any button placed
        // earlier in the tree would be tapped instead.
        tap(views(activity, screen, Button.class).get(0));
    }

    /** Taps the account menu's row that shows the text, the list scrolled to its end. */
    static void tapRow(RootActivityImpl activity, String text) {
        androidx.recyclerview.widget.RecyclerView list = views(activity, "UserAccountFragment", androidx.recyclerview.widget.RecyclerView.class).get(0);
        // Scrolling to the last item lays out the lower rows before the text search runs.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil(() -> views(activity, "UserAccountFragment", android.widget.TextView.class).stream().anyMatch(row -> row.getText().toString().equals(text)));
        // The click target is the text's grandparent, so this depends on the row keeping that
        // nesting depth.
        tap((View) views(activity, "UserAccountFragment", android.widget.TextView.class).stream()
                .filter(row -> row.getText().toString().equals(text)).findFirst().get().getParent().getParent());
    }

    static void tap(View view) {
        view.performClick();
        // 500 ms of looper time lets navigation and callbacks finish before the next step reads
        // the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void shown(RootActivityImpl activity, String screen) {
        // The check is isResumed rather than mere presence, because a fragment can be found by its
        // tag before it is on screen.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(screen) != null
                && activity.getSupportFragmentManager().findFragmentByTag(screen).isResumed());
    }

    /** From the first launch by taps: a shop ticked, the confirm screen's register button, then the account sign-up. */
    @Test
    public void signUpActivateAndLogIn() throws Exception {
        server.settings.put("favorite_registration", "1");
        server.settings.put("shop_select", "1");
        // Starts at the registration top screen. The register text, the shop row and the confirm
        // screen depend on the two switches set above.
        RootActivityImpl activity = start("RegistrationTopFragment");
        SettingTest.tap(activity.getWindow().getDecorView(), activity.getString(R.string.registration_register_btn_main));
        tap(FavoriteShopTest.row(activity, "FavoriteShopFragment", "Sannomiya"));
        tap(activity.findViewById(R.id.next_button));
        shown(activity, "RegisterConfirmFragment");
        tap(activity.findViewById(R.id.do_register_button));
        fill(activity, "UserRegisterFragment", "ann@example.com", "secret1");
        // After the first submit the screen keeps a single field, the code field, which the second
        // fill fills.
        waitUntil(() -> views(activity, "UserRegisterFragment", EditText.class).size() == 1);
        // The code is read from the server's account, where a user would read it in the mail.
        String code = server.accounts.account("ann@example.com").getString("code");
        fill(activity, "UserRegisterFragment", code);

        shown(activity, "AccountCompleteFragment");
        tap(activity.findViewById(R.id.do_action_button));
        fill(activity, "UserLoginFragment", "ann@example.com", "secret1");
        shown(activity, "TopFragment");

        AppPreferences preferences = AppPreferences.getInstance(activity);
        // The new account is member 102 with favourite shop 11. The user id is stored padded to
        // seven digits, so 102 becomes 0000102.
        assertEquals("11", server.members.get("102").get("favorite_shops"));
        assertEquals("0000102", preferences.getUserId("7"));
        assertEquals(server.accounts.account("ann@example.com").getString("token"), preferences.getAppToken("7"));
        assertTrue(preferences.isAppUserLogin("7"));
        // After login the password is also kept in EncryptedPrefs.
        assertEquals("secret1", EncryptedPrefs.Companion.getInstance(activity).getString("password"));
    }

    /** An active account of user 42 that the app is logged in to. */
    private RootActivityImpl loggedIn() throws Exception {
        server.accounts.accounts.put(42, new org.json.JSONObject().put("id", 42).put("email", "bo@example.com")
                .put("password", "old-pass").put("token", "token42").put("code", "1042").put("active", true)
                .put("profile", new org.json.JSONObject()).put("answer", new org.json.JSONArray()));
        RootActivityImpl activity = launch();
        // Only the login flag is set here; no token is stored.
        AppPreferences.getInstance(activity).setAppUserLogin("7", true);
        return activity;
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        RootActivityImpl activity = loggedIn();
        activity.navigate("UserAccountChangeFragment", "move_user_account_password_change", null);
        // The two values go to the old-password field and then the new-password field.
        fill(activity, "UserPasswordChangeFragment", "old-pass", "new-pass");
        shown(activity, "AccountCompleteFragment");
        assertEquals("new-pass", server.accounts.account("bo@example.com").getString("password"));
        assertEquals("new-pass", EncryptedPrefs.Companion.getInstance(activity).getString("password"));
    }

    @Test
    public void passwordResetLogsInWithTheTemporaryPasswordAndSetsANewOne() throws Exception {
        RootActivityImpl activity = loggedIn();
        activity.navigate("SettingsFragment", "move_user_account_login", null);
        // Button 1 of the login screen leads to the reset request, which the next line fills with
        // a single value, the address.
        views(activity, "UserLoginFragment", Button.class).get(1).performClick();
        fill(activity, "UserPasswordChangeFragment", "bo@example.com");
        shown(activity, "AccountCompleteFragment");

        tap(activity.findViewById(R.id.do_action_button));
        // The server is expected to accept tmp42 as the temporary password for account 42, and
        // logging in with it leads to the password change screen.
        fill(activity, "UserLoginFragment", "bo@example.com", "tmp42");
        fill(activity, "UserPasswordChangeFragment", "fresh-pass");
        shown(activity, "AccountCompleteFragment");
        assertEquals("fresh-pass", server.accounts.account("bo@example.com").getString("password"));
    }

    @Test
    public void emailChangeTakesTheMailedCode() throws Exception {
        RootActivityImpl activity = loggedIn();
        activity.navigate("UserAccountChangeFragment", "move_user_account_email_change", null);
        fill(activity, "UserEmailChangeFragment", "bo+2@example.com");
        // The field's hint changes to mention a code once the new address is accepted, which marks
        // the second step.
        waitUntil(() -> views(activity, "UserEmailChangeFragment", EditText.class).get(0).getHint().toString().contains("code"));
        // The code is the account's code entry on the server, the value set in loggedIn.
        fill(activity, "UserEmailChangeFragment", server.accounts.accounts.get(42).getString("code"));
        waitUntil(() -> server.accounts.account("bo+2@example.com") != null);
    }

    @Test
    public void deletedAccountSendsItsNoteAndCanNoLongerLogIn() throws Exception {
        RootActivityImpl activity = loggedIn();
        activity.navigate("SettingsFragment", "move_user_account_change", null);
        tapRow(activity, "Delete account");
        fill(activity, "UserDeleteFragment", "moving away");
        // Deletion leaves the stored user id empty, and the note typed above must reach the
        // server.
        waitUntil(() -> AppPreferences.getInstance(activity).getUserId("7").isEmpty());
        assertEquals("moving away", server.accounts.accounts.get(42).getString("note"));
        shown(activity, "TopFragment");

        activity.navigate("SettingsFragment", "move_user_account_login", null);
        fill(activity, "UserLoginFragment", "bo@example.com", "old-pass");
        // A login with the old password must now fail, shown by a text containing "wrong".
        waitUntil(() -> views(activity, "UserLoginFragment", android.widget.TextView.class).stream()
                .anyMatch(view -> view.getText().toString().contains("wrong")));
    }
}
