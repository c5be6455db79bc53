/*
 * Drives the page-to-app JavaScript bridge the way a page would. Each test opens the in-app
 * browser on a server page and takes the object the WebView registered under the name "android".
 * It then calls that object's methods directly. Results are read from the fragments that come up,
 * the stored preferences, and the WebView shadow's last evaluated JavaScript or reload count.
 * Server settings are put before launch so they are in place when the app starts.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.WebBridge;
import stubs.StandInServer;

/** The page's calls through the JavaScript bridge lead where they say. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest extends AppTest {

    /**
     * Returns the shop page's bridge object and hands the WebView back through the one-element
     * array, so a test can later read the JavaScript evaluated on it or count its reloads.
     */
    private WebBridge.JsInterface page(RootActivityImpl activity, WebView[] web) {
        web[0] = WebTest.openWeb(activity, StandInServer.BASE + "web/shop");
        return (WebBridge.JsInterface) shadowOf(web[0]).getJavascriptInterface("android");
    }

    /** Shows a second page, then goes back to the first, whose screen is then the bridge's listener again. */
    private static void visitSecondPage(RootActivityImpl activity) {
        WebTest.openWeb(activity, StandInServer.BASE + "web/boots");
        activity.navigate("WebFragment", "page_back", null);
        // Waiting for the resume, not just the back navigation, gives the first page's screen time
        // to take its place again before the test calls the bridge.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("WebFragment").isResumed());
    }

    @Test
    public void biometricsAuthAnswersThePageWithTheResultCodeAfterASecondPage() {
        server.settings.put("biometric", "1");
        RootActivityImpl activity = launch();
        WebView[] web = new WebView[1];
        WebBridge.JsInterface page = page(activity, web);
        // The second page comes between opening and calling, so the answer is checked on the first
        // page's WebView, not on the one shown in between.
        visitSecondPage(activity);
        page.launchBiometricsAuth();
        waitUntil(() -> org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The user's finger is recognised: the page is told "success" (0).
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The string is compared whole, so the function path and the quotes around 0 must match
        // exactly what the app evaluates.
        waitUntil(() -> "javascript:window.solvilix.biometricsAuthCompleted('0')".equals(shadowOf(web[0]).getLastEvaluatedJavascript()));
    }

    @Test
    public void pointMemberOpensTheMemberCardAndForgetsTheCartPlusToken() {
        RootActivityImpl activity = launch();
        // A cart token is stored for app id 7 beforehand, so its removal can be seen.
        app.storage.AppPreferences.getInstance(activity).setTokenCartPlus("7", "cart-token");
        page(activity, new WebView[1]).movePointMember();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("MemberCardFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("MemberCardFragment").isResumed());
        // Once the token is forgotten, the preferences return an empty string rather than null.
        assertEquals("", app.storage.AppPreferences.getInstance(activity).getTokenCartPlus("7"));
    }

    @Test
    public void smsTelOpensTheSmsCompletion() {
        RootActivityImpl activity = launch();
        // The phone number is sent as a JSON object string, the form the page passes. The wait
        // also needs the registration view to exist.
        page(activity, new WebView[1]).moveTeltaLorSmsTel("{\"tel\":\"09012345678\"}");
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("SmsCompleteFragment") != null
                && activity.findViewById(R.id.registrationView) != null);
    }

    @Test
    public void aChangedCreditCardReloadsThePageOnceWhenItComesBack() {
        server.settings.put("web_reload", "1");
        RootActivityImpl activity = launch();
        WebView[] web = new WebView[1];
        WebBridge.JsInterface page = page(activity, web);
        // A change_credit_card_info message with param "0" leaves the refresh flag down, while "1"
        // raises it. Raising the flag does not reload the page at that moment.
        page.syncAppOnSiteChange("{\"type\":\"change_credit_card_info\",\"param\":\"0\"}");
        assertEquals(false, activity.needsWebRefresh);
        page.syncAppOnSiteChange("{\"type\":\"change_credit_card_info\",\"param\":\"1\"}");
        assertTrue(activity.needsWebRefresh);
        assertEquals(0, shadowOf(web[0]).getReloadInvocations());
        visitSecondPage(activity);
        // Two returns from the second page give one reload. The first return consumes the flag, so
        // the second finds it false and does not reload again.
        visitSecondPage(activity);
        assertEquals(1, shadowOf(web[0]).getReloadInvocations());
        assertEquals(false, activity.needsWebRefresh);
    }
}
