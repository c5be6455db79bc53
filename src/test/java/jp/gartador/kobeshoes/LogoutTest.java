package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTest {

    /** The account menu shows no logout row while use_account_login is 0: the menu's view model is asked directly. */
    @Test
    public void logoutClearsTheSavedCredentials() throws Exception {
        server.accounts.accounts.put(42, new org.json.JSONObject().put("id", 42).put("token", "token42"));
        RootActivityImpl activity = launch();
        app.storage.EncryptedPrefs.Companion.getInstance(activity).putString("email", "bo@example.com");
        app.storage.EncryptedPrefs.Companion.getInstance(activity).putString("password", "pass");
        app.storage.AppPreferences.getInstance(activity).setAppUserLogin("7", true);
        new androidx.lifecycle.ViewModelProvider(activity, new jp.gartador.kobeshoes.omiseapp.viewmodel.LogoutViewModel
                .LogoutViewModelFactory(activity)).get(jp.gartador.kobeshoes.omiseapp.viewmodel.LogoutViewModel.class)
                .logout("7", "42");
        waitUntil(() -> !app.storage.AppPreferences.getInstance(activity).isAppUserLogin("7"));
        assertTrue(app.storage.EncryptedPrefs.Companion.getInstance(activity).getString("password").isEmpty());
        assertTrue(app.storage.EncryptedPrefs.Companion.getInstance(activity).getString("email").isEmpty());
        assertEquals("", server.accounts.accounts.get(42).getString("token"));
    }
}
