/*
 * Tests the app's Firebase messaging service. Pushes are built as RemoteMessage bundles and passed
 * straight to onMessageReceived, and the tests check what follows. That can be a started activity
 * intent that the activity turns into the message dialog, a posted notification while the dialog
 * is already up, or nothing when the message names another app. Token tests call onNewToken and
 * check the token in the app's preferences and in the test server's device-token map, which is
 * keyed by member id. A FirebaseApp must exist before the service runs, so the @Before method
 * creates one when none exists.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.gartador.kobeshoes.network.service.MyFirebaseMessagingService;
import stubs.StandInServer;

/** Receiving a push: the dialog or a notification for this app, nothing for another app; a new token is registered, an early one once the member is. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    /**
     * The Robolectric application serves as the context for Firebase, permissions, started
     * activities and the notification manager.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void firebase() {
        // initializeApp fails if the default app already exists, hence the check.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                    .setApiKey("AIza" + "0".repeat(35)).setProjectId("kobeshoes").build());
        }
    }

    /**
     * Builds a message the way FCM delivers it: gcm.n.e set to 1 marks a notification payload, the
     * gcm.notification keys carry its title and image, and the app's own fields sit beside them.
     * app_id picks the target app, and user_notification_id becomes the notification's id, so push
     * 502 is posted as notification 502.
     */
    static RemoteMessage push(String appId, String userNotificationId) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", "Kobe Shoes");
        bundle.putString("gcm.notification.image", StandInServer.BASE + "images/9.png");
        bundle.putString("app_id", appId);
        bundle.putString("app_name", "Kobe");
        bundle.putString("title", "News");
        bundle.putString("message", "Sale today");
        bundle.putString("user_notification_id", userNotificationId);
        bundle.putString("notification_id", "3");
        return new RemoteMessage(bundle);
    }

    @Test
    public void aMessageOpensTheDialogThenPostsNotificationsAndAnotherAppsIsIgnored() {
        RootActivityImpl activity = launch();
        shadowOf(context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(push("99", "500"));
        // App id 99 is not this app, so no activity is started for it.
        assertNull(shadowOf(context).getNextStartedActivity());

        service.onMessageReceived(push("7", "501"));
        // Robolectric records started activities instead of delivering them, so the test hands the
        // intent to onNewIntent itself.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("push_notification_received", started.getType());
        activity.onNewIntent(started);
        // Opening the dialog also reports the opening to the server, which logs the notification
        // id and the member id.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PushMessageDialog") != null
                && server.received.contains("push open 501 by 42"));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PushMessageDialog");
        // The dialog text is the app name in brackets, two spaces, then the message.
        assertEquals("[Kobe]  Sale today", ((TextView) dialog.getDialog().findViewById(R.id.message_textView)).getText().toString());

        // While the dialog is up, the next push becomes a notification with its image.
        service.onMessageReceived(push("7", "502"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getNotification(502);
        assertEquals("Sale today", notification.extras.getString(Notification.EXTRA_TEXT));
        // The picture extra is present, so the image named in the push was fetched and attached.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // Android 8+ shows a notification only on a channel that exists.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void theDialogKeepsItsMessageWhenTheScreenTurns() {
        registered();
        // Built through an ActivityController so that recreate can rebuild the activity, as a
        // screen rotation does.
        org.robolectric.android.controller.ActivityController<RootActivityImpl> screen = Robolectric.buildActivity(RootActivityImpl.class).setup();
        waitUntil(() -> screen.get().getSupportFragmentManager().findFragmentByTag("TopFragment") != null);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(push("7", "501"));
        screen.get().onNewIntent(shadowOf(context).getNextStartedActivity());
        waitUntil(() -> screen.get().getSupportFragmentManager().findFragmentByTag("PushMessageDialog") != null);
        screen.recreate();
        // After recreation, the dialog fragment must be back and show the same message.
        waitUntil(() -> screen.get().getSupportFragmentManager().findFragmentByTag("PushMessageDialog") != null);
        DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("PushMessageDialog");
        assertEquals("[Kobe]  Sale today", ((TextView) dialog.getDialog().findViewById(R.id.message_textView)).getText().toString());
    }

    @Test
    public void aNewTokenIsStoredAndRegistered() {
        launch();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-new");
        // The new token must reach the server under member 42 and also be kept in the app's
        // preferences.
        waitUntil(() -> "token-new".equals(server.deviceTokens.get("42")));
        assertEquals("token-new", app.storage.AppPreferences.getInstance(context).getDeviceFcm());
    }

    @Test
    public void aTokenThatCameBeforeRegistrationIsRegisteredWithTheNewMember() {
        RootActivityImpl activity = start("RegistrationTopFragment");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-early");
        // The condition already holds, so this only passes once through waitUntil, letting work
        // posted by onNewToken run before checking that no token was sent.
        waitUntil(() -> true);
        // With no member yet, the token has nothing to be registered against.
        assertTrue(server.deviceTokens.isEmpty());
        // The registration screen's first button leads to the confirm screen, whose skip registers without an account.
        Views.buttons(activity.getSupportFragmentManager().findFragmentByTag("RegistrationTopFragment").getView()).get(0).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("RegisterConfirmFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("RegisterConfirmFragment").getView() != null);
        activity.getSupportFragmentManager().findFragmentByTag("RegisterConfirmFragment").getView().findViewById(R.id.skip_button).performClick();
        // The skip creates member 102, and the token kept from earlier is sent under that id.
        waitUntil(() -> "token-early".equals(server.deviceTokens.get("102")));
    }
}
