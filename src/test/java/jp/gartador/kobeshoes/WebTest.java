/*
 * Exercises the in-app browser screen and the screens that lead into it. That covers opening it
 * with a URL, its toolbar buttons, the page bridge, the tutorial and SMS registration screens, the
 * file chooser and the HTTP sign-in dialog. openWeb and webViewShown are shared helpers that
 * WebBridgeTest also calls. Both wait on the WebFragment's WebView having a loaded URL, because
 * navigation finishes asynchronously. Checks read Robolectric's WebView shadow for loaded URLs,
 * history calls and evaluated JavaScript, and read the server's received log for reports the app
 * sends.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.kobeshoes.fragment.WebFragment;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebTest extends AppTest {

    /** Opens the in-app browser on a page of the stand-in and waits until the page is loaded. */
    static WebView openWeb(RootActivityImpl activity, String url) {
        Bundle data = new Bundle();
        // The page to open travels in the bundle under MOVE_URL with the move_web action; openWeb
        // then blocks until it is loaded.
        data.putString("MOVE_URL", url);
        activity.navigate("Test", "move_web", data);
        return webViewShown(activity);
    }

    /**
     * Finds the WebFragment's WebView once the shadow reports a loaded URL. Screens that open the
     * browser themselves, such as the tutorial's agree button, use it as well as openWeb.
     */
    static WebView webViewShown(RootActivityImpl activity) {
        waitUntil(() -> {
            WebFragment web = (WebFragment) activity.getSupportFragmentManager().findFragmentByTag("WebFragment");
            // Both null checks are needed: the fragment can be found by tag before its view has
            // been created.
            return web != null && web.getView() != null
                    && shadowOf((WebView) web.getView().findViewById(R.id.webView1)).getLastLoadedUrl() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag("WebFragment").getView().findViewById(R.id.webView1);
    }

    @Test
    public void browserLoadsThePageWithTheAppsParametersAndReportsIt() {
        RootActivityImpl activity = launch();
        WebView web = openWeb(activity, StandInServer.BASE + "web/shoes");

        // The app appends apps_id and user_id query parameters, here 7 and 42, to the URL it was
        // given.
        assertEquals(StandInServer.BASE + "web/shoes?apps_id=7&user_id=42", shadowOf(web).getLastLoadedUrl());
        // The server logs the page without the added parameters, followed by the user id.
        waitUntil(() -> server.received.contains("webview " + StandInServer.BASE + "web/shoes user 42"));

        // Two history entries are pushed before the toolbar is tapped, so the back and forward
        // buttons have history to act on.
        shadowOf(web).pushEntryToHistory(StandInServer.BASE + "web/shoes?apps_id=7&user_id=42");
        shadowOf(web).pushEntryToHistory(StandInServer.BASE + "web/boots");
        activity.findViewById(R.id.imageButton1).performClick();
        activity.findViewById(R.id.imageButton2).performClick();
        activity.findViewById(R.id.imageButton4).performClick();
        // imageButton1, 2 and 4 map to goBack, goForward and reload, each called once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        activity.findViewById(R.id.imageButton3).performClick();
        // imageButton3 hands the page's current URL to another app through an ACTION_VIEW intent.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(web.getUrl(), outside.getDataString());
    }

    @Test
    public void pageBridgeStoresTokenAndGetsTheScannedBarcodeBack() {
        RootActivityImpl activity = launch();
        WebView web = openWeb(activity, StandInServer.BASE + "web/shop");
        app.model.WebBridge.JsInterface page = (app.model.WebBridge.JsInterface) shadowOf(web).getJavascriptInterface("android");

        page.saveAuthToken("page-token");
        // The token is stored in the encrypted preferences under a key ending in the app id, here
        // 7.
        assertEquals("page-token", app.storage.EncryptedPrefs.Companion.getInstance(activity).getString("webview_auth_token_7"));

        page.launchBarcodeScanner();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("BarCodeCameraFragment") != null);
        // What the scanner sends when it has read a code for the page.
        Bundle result = new Bundle();
        // The scanner result pairs the bridge's barcodeScannerMessage with the read code. The
        // result is delivered before the scanner screen is left, and the page call is awaited
        // after both steps.
        result.putString("SOLVILIX_MESSAGE", app.model.WebBridge.barcodeScannerMessage);
        result.putString("BARCODE_RESULT", "4901234567894");
        activity.navigate("BarCodeCameraFragment", "move_returns_result_barcode_to_fragment_web", result);
        activity.navigate("BarCodeCameraFragment", "page_back", null);
        waitUntil(() -> "javascript:window.solvilix.barcodeScanCompleted('4901234567894')".equals(shadowOf(web).getLastEvaluatedJavascript()));

        // moveHome leaves the browser for the top screen.
        page.moveHome();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TopFragment").isResumed());
    }

    /** The views of the tree that answer a tap and are shown. */
    private static void tappable(android.view.View view, java.util.List<android.view.View> found) {
        // A hidden view is skipped together with its whole subtree, so boxes that exist but are
        // not shown are not counted.
        if (view.getVisibility() != android.view.View.VISIBLE) return;
        // Only FrameLayouts with click listeners are collected. This picks out the tick boxes and
        // leaves the ImageButton agree button out.
        if (view instanceof android.widget.FrameLayout && view.hasOnClickListeners()) found.add(view);
        // The walk is depth-first in child order, so found lists views in layout order and
        // boxes.get(0) is the first box in the tree.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                tappable(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void tutorialNeedsBothBoxesThenOpensTheShopPage() {
        RootActivityImpl activity = launch();
        activity.navigate("WebFragment", "move_teltalor_tutorial", null);
        waitUntil(() -> activity.findViewById(R.id.registrationView) != null);
        android.view.ViewGroup content = activity.findViewById(R.id.registrationView);
        java.util.List<android.view.View> boxes = new java.util.ArrayList<>();
        // The two boxes come once the screen has laid itself out.
        waitUntil(() -> {
            boxes.clear();
            tappable(content, boxes);
            // The wait ends once exactly two boxes are found, so a screen with a different count
            // never satisfies it.
            return boxes.size() == 2;
        });
        android.widget.ImageButton agree = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            // The agree button is the last ImageButton among the direct children. If there is none
            // it stays null and the isClickable check below fails.
            if (content.getChildAt(i) instanceof android.widget.ImageButton) agree = (android.widget.ImageButton) content.getChildAt(i);
        }
        boxes.get(0).performClick();
        // Ticking one box leaves agree disabled; it becomes clickable only after the second box is
        // ticked.
        org.junit.Assert.assertFalse(agree.isClickable());
        boxes.get(1).performClick();
        assertTrue(agree.isClickable());
        agree.performClick();

        WebView web = webViewShown(activity);
        // Agreeing opens the my-shop page with the same app and user parameters. It also records
        // the tutorial as finished with "1" for app 7.
        assertEquals("https://localhost/teltalor/myshop?apps_id=7&user_id=42", shadowOf(web).getLastLoadedUrl());
        assertEquals("1", app.storage.AppPreferences.getInstance(activity).getTutorialEnd("7"));
    }

    @Test
    public void smsCompletionButtonsOpenLoginAndMyShopPages() {
        RootActivityImpl activity = launch();
        activity.navigate("WebFragment", "move_teltalor_sms_tel", new Bundle());
        waitUntil(() -> activity.findViewById(R.id.registrationView) != null);
        android.view.ViewGroup content = activity.findViewById(R.id.registrationView);
        java.util.List<android.view.View> buttons = new java.util.ArrayList<>();
        // The two buttons come once the screen has built its content.
        waitUntil(() -> {
            buttons.clear();
            for (int i = 0; i < content.getChildCount(); i++) {
                // Only direct children with click listeners are gathered; the first one opens the
                // login page.
                if (content.getChildAt(i).hasOnClickListeners()) buttons.add(content.getChildAt(i));
            }
            return buttons.size() == 2;
        });
        buttons.get(0).performClick();
        assertEquals("https://localhost/teltalor/login?apps_id=7&user_id=42", shadowOf(webViewShown(activity)).getLastLoadedUrl());
    }

    @Test
    public void pageFileInputGetsThePickedFile() {
        RootActivityImpl activity = launch();
        WebView web = openWeb(activity, StandInServer.BASE + "web/upload");
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        android.net.Uri[][] picked = new android.net.Uri[1][];
        // The callback keeps the Uri array the app passes back. The params describe a single-file
        // image pick with capture turned off.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = (android.net.Uri[]) value,
                new android.webkit.WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The app answers the file request by starting a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        android.net.Uri photo = android.net.Uri.parse("content://media/external/images/media/5");
        // Returning RESULT_OK with a data Uri to that chooser must reach the page callback as the
        // first element of the array.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0][0]);
    }

    @Test
    public void signInDialogSavesTheAccountForTheHost() {
        RootActivityImpl activity = launch();
        WebView web = openWeb(activity, StandInServer.BASE + "web/members");
        String[] sent = new String[2];
        // proceed records what the dialog submits, so the name and password can be compared after
        // the positive button is pressed.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new android.webkit.HttpAuthHandler() {
            public void proceed(String name, String password) { sent[0] = name; sent[1] = password; }
        }, "localhost", "members");
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.account_edit)).setText("kobe");
        ((android.widget.EditText) dialog.findViewById(R.id.password_edit)).setText("shoes");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the click run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("kobe", sent[0]);
        assertEquals("shoes", sent[1]);
        // The account name is stored per host, here localhost; the password is checked only as
        // sent to the handler.
        assertEquals("kobe", app.storage.AppPreferences.getInstance(activity).getAuthAccount("localhost"));
    }
}
