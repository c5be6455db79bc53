/*
 * Checks in-app message dialogs served by the test server, shown at launch for the start trigger,
 * for a screen trigger when TopFragment is asked, and for a notification's message id. In each
 * test the dialog is awaited until its single button and image are ready. The test then waits
 * until the server has the show report and the app's database holds the user's copy of the
 * message. Finally a button click must lead to a click report or load the button's address in the
 * web view.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.messagedialog.MessageDialog;
import jp.gartador.kobeshoes.fragment.TopFragment;
import jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest extends AppTest {

    /**
     * Builds one message as the server returns it: pattern 4 with image 12, a title, a body, and
     * button 1 leading to the given destination with destination type 1, while button 2 is left
     * null. Tests then overwrite single fields, such as the destination type or which button is
     * filled.
     */
    private static JSONObject message(int id, String trigger, String destination) throws Exception {
        return new JSONObject().put("id", id).put("app_id", 7).put("pattern", 4).put("event_trigger", trigger)
                .put("image_id", 12).put("title", "Sale").put("body", "Shoes 20% off")
                .put("button1_text", "Open").put("button1_background_color", "#0D47A1")
                .put("button1_text_color", "#FFFFFF").put("button1_destination_type", "1")
                .put("button1_destination", destination).put("button2_text", JSONObject.NULL)
                .put("button2_background_color", JSONObject.NULL).put("button2_text_color", JSONObject.NULL)
                .put("button2_destination_type", JSONObject.NULL).put("button2_destination", JSONObject.NULL)
                .put("updated_at", "2026-12-01 10:00:00");
    }

    /** Whether the server heard that the message was shown and the app stored its user's copy. */
    private boolean shown(int id) {
        // The DAO lookup runs on a pooled thread and is joined, which keeps the query off the
        // test's main thread; both the server's show entry and the stored copy must be present.
        return server.received.contains("show " + id) && CompletableFuture.supplyAsync(
                () -> SolvilixAppApplication.database.messageShowDao().findByMessageId(id)).join() != null;
    }

    private static MessageDialog dialog(RootActivityImpl activity, String tag) {
        // The dialog fragment is added asynchronously, so it is found by tag first; it counts as
        // ready only once it holds one button and its image has a drawable.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        MessageDialog dialog = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Exactly one button is expected because each test message fills only one of its two
        // buttons.
        waitUntil(() -> dialog.buttonLayout.getChildCount() == 1 && ((ImageView) dialog.image).getDrawable() != null);
        return dialog;
    }

    @Test
    public void startMessageShowsAndReportsItsClick() throws Exception {
        server.messages.add(message(3, RootActivityImpl.TRIGGER_START, "coupon"));
        RootActivityImpl activity = launch();
        // Start-trigger and notification messages show under the tag simple, while the
        // screen-trigger message shows under message_dialog.
        MessageDialog dialog = dialog(activity, "simple");

        assertEquals("Sale", ((TextView) dialog.getDialog().findViewById(R.id.message_title)).getText().toString());
        assertEquals("Shoes 20% off", dialog.content.getText().toString());
        Button open = (Button) dialog.buttonLayout.getChildAt(0);
        assertEquals("Open", open.getText().toString());
        // The click is made only after the show is both reported and stored.
        waitUntil(() -> shown(3));

        open.performClick();
        // The server gave the user's copy of message 3 the id 103.
        waitUntil(() -> server.received.contains("click 103"));
        // After the click the dialog is dismissed, so it is either being removed or already gone.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }

    @Test
    public void webMessageButtonOpensTheBrowserOnItsAddress() throws Exception {
        server.messages.add(message(4, RootActivityImpl.TRIGGER_START, StandInServer.BASE + "web/sale")
                .put("button1_destination_type", "3"));
        RootActivityImpl activity = launch();
        MessageDialog dialog = dialog(activity, "simple");
        waitUntil(() -> shown(4));

        dialog.buttonLayout.getChildAt(0).performClick();
        assertTrue(shadowOf(WebTest.webViewShown(activity)).getLastLoadedUrl().startsWith(StandInServer.BASE + "web/sale?"));
        // The awaited click id is again the message id plus 100, here 104.
        waitUntil(() -> server.received.contains("click 104"));
    }

    @Test
    public void aMessageWithOnlyTheSecondButtonShowsItAndOpensItsAddress() throws Exception {
        // Only button 2 is filled in: button 1's text, colours and destination are all null.
        server.messages.add(message(6, RootActivityImpl.TRIGGER_START, "").put("button1_text", JSONObject.NULL)
                .put("button1_background_color", JSONObject.NULL).put("button1_text_color", JSONObject.NULL)
                .put("button1_destination_type", JSONObject.NULL).put("button1_destination", JSONObject.NULL)
                .put("button2_text", "Visit").put("button2_background_color", "#0D47A1").put("button2_text_color", "#FFFFFF")
                .put("button2_destination_type", "3").put("button2_destination", StandInServer.BASE + "web/sale"));
        RootActivityImpl activity = launch();
        MessageDialog dialog = dialog(activity, "simple");
        waitUntil(() -> shown(6));

        // Only button 2 is filled, yet it becomes the layout's only child, at index 0.
        Button visit = (Button) dialog.buttonLayout.getChildAt(0);
        assertEquals("Visit", visit.getText().toString());
        visit.performClick();
        assertTrue(shadowOf(WebTest.webViewShown(activity)).getLastLoadedUrl().startsWith(StandInServer.BASE + "web/sale?"));
    }

    @Test
    public void screenMessageForTriggerReportsItsClick() throws Exception {
        server.messages.add(message(5, "1", "news"));
        RootActivityImpl activity = launch();
        TopFragment top = (TopFragment) activity.getSupportFragmentManager().findFragmentByTag("TopFragment");
        // Asks the home fragment to show messages for trigger 1, which message 5 carries as its
        // event_trigger.
        top.showDialogAsync(activity, List.of("1"));
        MessageDialog dialog = dialog(activity, "message_dialog");
        waitUntil(() -> shown(5));

        dialog.buttonLayout.getChildAt(0).performClick();
        // The click id follows the same rule: message 5 is reported as 105.
        waitUntil(() -> server.received.contains("click 105"));
    }

    @Test
    public void notifiedMessageShowsAndReportsItsClick() throws Exception {
        server.messages.add(message(8, "push", "stamp"));
        RootActivityImpl activity = launch();
        // The notification task is given message id 8 as a string and run on the UI thread.
        activity.runOnUiThread(new RootActivityImpl$NotificationDialogTask(activity, "8"));
        MessageDialog dialog = dialog(activity, "simple");
        waitUntil(() -> shown(8));

        dialog.buttonLayout.getChildAt(0).performClick();
        // Message 8's click is reported as 108, its id plus 100.
        waitUntil(() -> server.received.contains("click 108"));
    }
}
