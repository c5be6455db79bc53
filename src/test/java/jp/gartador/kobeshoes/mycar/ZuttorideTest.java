/*
 * Covers member login for the ride service and the member car list that follows. The tests list a
 * car, add a second member, refuse an empty field or a repeated login, and post the list's
 * notification. Each test seeds server.myCars.rideCars with rows of phone number, name, model and
 * plate before launch. Each then logs in through the two fields of MemberLoginFragment. Native
 * graphics mode is turned on for this class.
 */
package jp.gartador.kobeshoes.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.fragment.ListMemberCardFragment;
import app.storage.AppPreferences;
import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZuttorideTest extends AppTest {

    /**
     * Returns null unless the fragment with that tag exists and is resumed. Waits then end once a
     * screen is really shown, or once it has gone.
     */
    private static View screen(RootActivityImpl activity, String tag) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return shown == null || !shown.isResumed() ? null : shown.getView();
    }

    /**
     * Fills the phone number and name, then taps the first clickable ImageView after the name
     * field in tree order.
     */
    private static void logIn(RootActivityImpl activity, String mobile, String name) {
        waitUntil(() -> screen(activity, "MemberLoginFragment") != null
                && Views.fields(screen(activity, "MemberLoginFragment")).size() == 2);
        View login = screen(activity, "MemberLoginFragment");
        List<EditText> fields = Views.fields(login);
        fields.get(0).setText(mobile);
        fields.get(1).setText(name);
        List<View> all = Views.all(login);
        for (int i = all.indexOf(fields.get(1)); i < all.size(); i++) {
            if (all.get(i) instanceof ImageView && all.get(i).hasOnClickListeners()) {
                all.get(i).performClick();
                return;
            }
        }
    }

    @Test
    public void aMembersCarsAreListedAndAnotherMemberCanBeAdded() {
        // Each row holds phone number, name, car model and plate, the values the list later shows.
        server.myCars.rideCars.add(new String[]{"09012345678", "ヤマダ", "Hayabusa", "品川 あ 12-34"});
        server.myCars.rideCars.add(new String[]{"08011112222", "スズキ", "Katana", "横浜 い 56-78"});
        RootActivityImpl activity = launch();
        Bundle args = new Bundle();
        // ICON_MENU is set to true for this way into the login screen.
        args.putBoolean("ICON_MENU", true);
        activity.navigate("TopFragment", "move_zuttoride_member_login", args);

        logIn(activity, "", "ヤマダ");
        // A blank phone number is refused with a dialog. The dialog is read right after the tap,
        // with no wait.
        assertEquals(activity.getString(R.string.dialog_not_input_zuttoride),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        logIn(activity, "09012345678", "ヤマダ");
        waitUntil(() -> screen(activity, "ListMemberCardFragment") != null
                && Views.texts(screen(activity, "ListMemberCardFragment")).contains("Hayabusa"));
        // The stored ride token is "ride-" plus the phone number, kept under that number.
        assertEquals("ride-09012345678", AppPreferences.getInstance(activity).getRideToken("09012345678"));

        // btn_add_car returns to the login screen so a second member can be added to the same
        // list.
        activity.findViewById(R.id.btn_add_car).performClick();
        logIn(activity, "08011112222", "スズキ");
        waitUntil(() -> screen(activity, "ListMemberCardFragment") != null
                && Views.texts(screen(activity, "ListMemberCardFragment")).contains("Katana"));
        assertEquals(2, ((ListMemberCardFragment) activity.getSupportFragmentManager().findFragmentByTag("ListMemberCardFragment")).adapter.getCount());
        // The server saw both logins in the order they were made.
        assertEquals(List.of("09012345678", "08011112222"), server.myCars.rideLogins);
    }

    @Test
    public void aLoggedInMemberCannotLogInTwice() {
        server.myCars.rideCars.add(new String[]{"09012345678", "ヤマダ", "Hayabusa", "品川 あ 12-34"});
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_zuttoride_member_login", new Bundle());
        logIn(activity, "09012345678", "ヤマダ");
        waitUntil(() -> screen(activity, "ListMemberCardFragment") != null);
        // Login is opened again from the list, and the same number is entered a second time.
        activity.navigate("ListMemberCardFragment", "move_zuttoride_member_login", new Bundle());
        logIn(activity, "09012345678", "ヤマダ");
        assertEquals(activity.getString(R.string.dialog_member_duplicate),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The duplicate is caught without a second login reaching the server.
        assertEquals(1, server.myCars.rideLogins.size());
    }

    @Test
    public void theCarListsNotificationIsPostedAndRemembered() {
        // Gives every media source an empty MediaInfo, so the shadow MediaPlayer accepts any
        // source the notification path sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        server.myCars.rideCars.add(new String[]{"09012345678", "ヤマダ", "Hayabusa", "品川 あ 12-34"});
        RootActivityImpl activity = launch();
        activity.navigate("TopFragment", "move_zuttoride_member_login", new Bundle());
        logIn(activity, "09012345678", "ヤマダ");
        waitUntil(() -> screen(activity, "ListMemberCardFragment") != null);
        ((ListMemberCardFragment) activity.getSupportFragmentManager().findFragmentByTag("ListMemberCardFragment")).showNotification(0);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.notification_zuttoride),
                shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));
        // The posted notification's channel must be registered with the NotificationManager.
        assertTrue(manager.getNotificationChannel(shadowOf(manager).getAllNotifications().get(0).getChannelId()) != null);
        // The push state for index 0 is remembered in the preferences.
        assertTrue(AppPreferences.getInstance(activity).isOnPush(0));
    }
}
