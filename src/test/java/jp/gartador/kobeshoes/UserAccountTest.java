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
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(screen) != null
                && activity.getSupportFragmentManager().findFragmentByTag(screen).getView() != null);
        List<T> found = new ArrayList<>();
        collect(activity.getSupportFragmentManager().findFragmentByTag(screen).getView(), kind, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> kind, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (kind.isInstance(view)) found.add(kind.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), kind, found);
        }
    }

    /** Types the values into the screen's fields and taps its button (the first one). */
    static void fill(RootActivityImpl activity, String screen, String... values) {
        List<EditText> fields = views(activity, screen, EditText.class);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        tap(views(activity, screen, Button.class).get(0));
    }

    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void shown(RootActivityImpl activity, String screen) {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(screen) != null
                && activity.getSupportFragmentManager().findFragmentByTag(screen).isResumed());
    }

    @Test
    public void signUpActivateAndLogIn() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigate("SettingsFragment", "move_user_account_register", null);
        fill(activity, "UserRegisterFragment", "ann@example.com", "secret1");
        waitUntil(() -> views(activity, "UserRegisterFragment", EditText.class).size() == 1);
        String code = server.accounts.account("ann@example.com").getString("code");
        fill(activity, "UserRegisterFragment", code);

        shown(activity, "AccountCompleteFragment");
        tap(activity.findViewById(R.id.do_action_button));
        fill(activity, "UserLoginFragment", "ann@example.com", "secret1");
        shown(activity, "TopFragment");

        AppPreferences preferences = AppPreferences.getInstance(activity);
        assertEquals("0000042", preferences.getUserId("7"));
        assertEquals(server.accounts.account("ann@example.com").getString("token"), preferences.getAppToken("7"));
        assertTrue(preferences.isAppUserLogin("7"));
        assertEquals("secret1", EncryptedPrefs.Companion.getInstance(activity).getString("password"));
    }
}
