package jp.gartador.kobeshoes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.StandInServer;

/** Starts the stand-in server and the app as Android would, and waits on the main looper. */
public abstract class AppTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test, so its recorded searches start empty.
        server = new StandInServer().start();
        // The app keeps one preferences object for the whole run: start each test with none stored.
        app.storage.AppPreferences.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).clearAll();
        // The tracker is static, like the preferences, so its stored data would otherwise leak
        // from test to test.
        RootActivityImpl.primaryTracker.clearStoredData();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores the registration of user 42, as the app keeps it after registering. */
    public static void registered() {
        app.storage.AppPreferences preferences = app.storage.AppPreferences.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication());
        preferences.setUserId("7", "42");
        preferences.setAppToken("7", "token42");
    }

    /** Launches the app for registered user 42 and waits for the home screen. */
    protected RootActivityImpl launch() {
        registered();
        return start("TopFragment");
    }

    /** Launches the app's main activity and waits for its first screen. */
    protected static RootActivityImpl start(String firstScreen) {
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        // The first screen counts as shown only once its fragment exists and the progress view is
        // hidden.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(firstScreen) != null
                && activity.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Work posted to the main looper runs only when the looper is idled, so the condition
            // is checked after each idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // The pause lets background threads and the server answer before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Failing rather than returning lets callers assume the condition holds.
        fail("timed out");
    }
}
