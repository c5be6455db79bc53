/*
 * Checks that the birthday registration screen shows its coupon text. Entering a date, tapping
 * register and confirming the alert must send the date for user 42 to the test server and lock the
 * date field. The hidden registration button row is the sign that the exchange has finished.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BirthdayTest extends AppTest {

    @Test
    public void theCouponShowsAndTheConfirmedBirthdayIsRegistered() {
        RootActivityImpl activity = launch();
        activity.navigate("SettingsFragment", "move_user_birthday_registration", null);
        String screen = "BirthdayRegistrationFragment";
        waitUntil(() -> UserAccountTest.views(activity, screen, TextView.class).stream()
                .anyMatch(view -> view.getText().toString().equals("Birthday coupon: 10% off")));

        UserAccountTest.views(activity, screen, EditText.class).get(0).setText("1990/01/15");
        UserAccountTest.tap(UserAccountTest.views(activity, screen, Button.class).get(0));
        // The register tap opens a confirmation AlertDialog, taken here as the latest dialog
        // shown.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        UserAccountTest.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // The register buttons being gone marks the reply as handled; the server's stored date and
        // the field's state are checked only after that.
        waitUntil(() -> activity.findViewById(R.id.registration_button_linearLayout).getVisibility() == View.GONE);
        assertEquals("1990/01/15", server.birthdays.get("42"));
        assertFalse(UserAccountTest.views(activity, screen, EditText.class).get(0).isEnabled());
    }
}
