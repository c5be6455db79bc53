/*
 * Robolectric tests that drive the registration and member screens of a live activity and check
 * what reaches the server. Each test sets flags in server.settings, opens a screen with start,
 * launch or navigate, and fills fields or taps buttons. It then waits for a request line in
 * server.received, a value in server.members, a user id in AppPreferences or text on the member
 * card. The helpers member and form return only once their screen's button exists, so tests call
 * them before touching any view.
 */
package app.registration;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.storage.AppPreferences;
import app.widget.InputBoxView;
import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.Views;
import widget.OptionPicker;

/**
 * Native graphics mode lets Bitmap.getPixel return drawn pixel values, which the invite-screen
 * test compares against an exact colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest extends AppTest {

    /**
     * Looks only at direct children, not nested ones, and never stops early, so a later match
     * replaces an earlier one: for children [ImageButton A, TextView, ImageButton B] it returns B.
     * It returns null for an empty group or when no child matches; the tests rely on the screen's
     * forward button being its last ImageButton.
     */
    private static <T extends View> T last(ViewGroup group, Class<T> type) {
        T found = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) found = type.cast(group.getChildAt(i));
        }
        return found;
    }

    /** Opens the member screen of the given mode and waits for its button. */
    private static ViewGroup member(RootActivityImpl activity, int memberId) {
        // MEMBER_ID picks which member screen opens: 2 is the invite screen and 3 the attributes
        // screen in the tests below.
        Bundle arguments = new Bundle();
        arguments.putInt("MEMBER_ID", memberId);
        activity.navigate("test", "move_member", arguments);
        // The frame can exist before its button is added, so the wait checks both; returning
        // earlier would leave last() returning null to the caller.
        waitUntil(() -> activity.findViewById(R.id.member_frame) != null
                && last(activity.findViewById(R.id.member_frame), ImageButton.class) != null);
        return activity.findViewById(R.id.member_frame);
    }

    @Test
    public void aRefusedTransferCodeCanBeCorrectedThenBringsItsMemberAndShowsTheirCard() {
        server.settings.put("transfer", "1");
        RootActivityImpl activity = start("RegistrationTopFragment");
        RegistrationTopFragment top = (RegistrationTopFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RegistrationTopFragment");
        // The transfer button leads to the member frame, and the wait below repeats the one in
        // member() because this path does not pass a MEMBER_ID.
        top.transferButton.performClick();
        waitUntil(() -> activity.findViewById(R.id.member_frame) != null
                && last(activity.findViewById(R.id.member_frame), ImageButton.class) != null);

        ImageButton next = last(activity.findViewById(R.id.member_frame), ImageButton.class);
        ((EditText) activity.findViewById(R.id.member_move_text)).setText("TR99");
        // The server refuses "TR99", which should bring up the generic error dialog.
        next.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.dialog_error_mes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // After a refused code the button must stay clickable so the user can correct the code and
        // retry.
        assertTrue(next.isClickable());

        ((EditText) activity.findViewById(R.id.member_move_text)).setText("TR77");
        waitUntil(() -> true);
        next.performClick();

        // Request lines read "regist <user id> transfer=<code> invite=<code>"; with no invite code
        // the invite part is "-", so this expects user 77 with transfer code TR77.
        waitUntil(() -> server.received.contains("regist 77 transfer=TR77 invite=-"));
        // The stored user id under key "7" switches to 77, the member the transfer code brought.
        waitUntil(() -> "77".equals(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserId("7")));
        // The member card shows the member's 7-digit number.
        waitUntil(() -> texts(activity.findViewById(R.id.member_frame)).contains("0001077"));
    }

    @Test
    public void inviteScreenShowsItsPictureAndSendsTheCodeThenAsksTheAttributes() {
        RootActivityImpl activity = launch();
        ViewGroup frame = member(activity, 2);
        // The exact class check leaves out ImageButton, a subclass of ImageView, so the first
        // plain ImageView is the picture and not the forward button.
        ImageView picture = (ImageView) Views.all(frame).stream().filter(view -> view.getClass() == ImageView.class).findFirst().get();
        // The pixel at (5, 5) must have the colour rgb(214, 228, 240), which shows the picture has
        // been drawn.
        assertEquals(Color.rgb(214, 228, 240), ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(5, 5));

        // The invite code goes into the second editable field of the frame.
        Views.fields(frame).get(1).setText("INV1234");
        last(frame, ImageButton.class).performClick();
        // Here the transfer part is blank and the invite part carries the code, the reverse of the
        // transfer test.
        waitUntil(() -> server.received.contains("regist 42 transfer=  invite=INV1234"));
        // Once the code is sent, the member fragment is reopened with MEMBER_ID 3, the attributes
        // mode.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("MemberFragment").getArguments().getInt("MEMBER_ID") == 3);
    }

    @Test
    public void aChangedAttributeIsSentRatherThanTheOneTheServerKept() {
        // The server starts out holding "Male" for member 42, so the form should show that value
        // first.
        server.members.get("42").put("gender", "Male");
        RootActivityImpl activity = launch();
        ViewGroup frame = member(activity, 3);
        // Each OptionPicker is followed directly by the TextView that shows its value, so gender +
        // 1 is the gender display field.
        int gender = frame.indexOfChild(Views.all(frame).stream().filter(OptionPicker.class::isInstance).findFirst().get());
        assertEquals("Male", ((TextView) frame.getChildAt(gender + 1)).getText().toString());

        // The display field is tapped before the selection is set; selection 1 is expected to be
        // "Female".
        frame.getChildAt(gender + 1).performClick();
        ((OptionPicker) frame.getChildAt(gender)).setSelection(1);
        last(frame, ImageButton.class).performClick();
        // The server's stored gender must change to Female, which shows the new choice is sent in
        // place of the kept "Male".
        waitUntil(() -> "Female".equals(server.members.get("42").get("gender")));
        // Then the member's card shows again.
        waitUntil(() -> texts(activity.findViewById(R.id.member_frame)).contains("0001042"));
    }

    @Test
    public void attributesAreRequiredThenKeptUnderTheirOwnKeysAndSent() {
        server.settings.put("guest", "1");
        server.settings.put("attributes_required", "1");
        // With these lists, selection 0 gives prefecture Hyogo and region Kobe.
        server.settings.put("prefectures", "Hyogo,Osaka");
        server.settings.put("regions", "Kobe,Himeji");
        RootActivityImpl activity = launch();
        ViewGroup frame = member(activity, 3);
        ImageButton register = last(frame, ImageButton.class);

        // With nothing chosen yet and attributes required, registering must be refused with the
        // attribute-required dialog.
        register.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.dialog_attribute_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Gender, age, prefecture and region: the user taps each field and picks its first option.
        for (int i = 0; i < frame.getChildCount(); i++) {
            // This relies on every picker having its display field right after it, so i + 1 is
            // always a valid child.
            if (frame.getChildAt(i) instanceof OptionPicker) {
                frame.getChildAt(i + 1).performClick();
                ((OptionPicker) frame.getChildAt(i)).setSelection(0);
            }
        }
        register.performClick();
        // Once the prefecture arrives, the other attributes are read from the same member map.
        waitUntil(() -> "Hyogo".equals(server.members.get("42").get("prefecture")));

        Map<String, String> member = server.members.get("42");
        // The first option of each picker gives Male, Teens and Kobe.
        assertEquals("Male Teens Kobe", member.get("gender") + " " + member.get("age") + " " + member.get("region"));
        AppPreferences preferences = AppPreferences.getInstance(activity);
        // The prefecture and work are also kept locally under key "7"; work is stored as "1".
        assertEquals("Hyogo", preferences.getPrefecture("7"));
        assertEquals("1", preferences.getWork("7"));
    }

    @Test
    public void aJapaneseGuestMustPickAnOccupationWhichIsThenSent() {
        server.settings.put("guest", "1");
        // The guest_user flag adds an occupation picker, which is the second picker on the screen.
        server.settings.put("guest_user", "1");
        server.settings.put("attributes_required", "1");
        server.settings.put("prefectures", "Hyogo,Osaka");
        server.settings.put("regions", "Kobe,Himeji");
        RootActivityImpl activity = start("RegistrationTopFragment");
        ViewGroup frame = member(activity, 3);
        ImageButton register = last(frame, ImageButton.class);
        List<View> pickers = Views.all(frame).stream().filter(OptionPicker.class::isInstance).collect(Collectors.toList());
        // Gender, occupation, prefecture and region: all but the occupation are picked.
        for (View picker : pickers) {
            // The occupation is skipped on purpose so the first register attempt lacks one
            // required attribute.
            if (picker == pickers.get(1)) continue;
            frame.getChildAt(frame.indexOfChild(picker) + 1).performClick();
            ((OptionPicker) picker).setSelection(0);
        }
        register.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.dialog_attribute_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        frame.getChildAt(frame.indexOfChild(pickers.get(1)) + 1).performClick();
        ((OptionPicker) pickers.get(1)).setSelection(4);
        register.performClick();
        // Then the new member's card shows.
        waitUntil(() -> texts(activity.findViewById(R.id.member_frame)).contains("0001102"));
        assertEquals("Student", server.members.get("102").get("work"));
    }

    /**
     * Opens the registration form and waits for its start button. With account login on, the top's
     * register button leads to the account confirm screen; the form is what it opens when account
     * login is off.
     */
    private static RegistrationFragment form(RootActivityImpl activity) {
        // The form is opened by navigating straight to it, so the account confirm screen never
        // appears.
        activity.navigate("RegistrationTopFragment", "move_registration", null);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("RegistrationFragment") != null);
        RegistrationFragment form = (RegistrationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RegistrationFragment");
        // The fragment can be found before its view is built, so the start button is waited for
        // separately.
        waitUntil(() -> form.userStartButton != null);
        return form;
    }

    @Test
    public void registrationFormNeedsNameAndBirthdayThenRegistersTheMember() {
        server.settings.put("member", "1");
        server.settings.put("attr_mode", "1");
        server.settings.put("register_name", "1");
        RootActivityImpl activity = start("RegistrationTopFragment");
        RegistrationFragment form = form(activity);

        // Starting with an empty name and birthday must show a dialog and register no one.
        form.userStartButton.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The server begins with two members, so a size of two means no member was added.
        assertEquals(0, server.members.size() - 2);

        // The ampersand checks that the name reaches the server unchanged.
        form.nameBox.getEditBox().setText("Kobe & Taro");
        form.birthBox.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 4 is May and the date sent becomes
        // "1990-05-03".
        picker.updateDate(1990, 4, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "1990-05-03".equals(form.birthBox.getSendDate()));
        form.userStartButton.performClick();

        // The top screen opening marks that registration finished; the new member's id is 102.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TopFragment") != null);
        Map<String, String> member = server.members.get("102");
        assertEquals("Kobe & Taro 1990-05-03", member.get("name") + " " + member.get("birthday"));
        assertEquals("102", AppPreferences.getInstance(activity).getUserId("7"));
    }

    @Test
    public void requiredAttributesFollowTheUserPageAndRegisterTheMember() {
        server.settings.put("member", "1");
        server.settings.put("attr_mode", "1");
        server.settings.put("attributes_required", "1");
        server.settings.put("attr_slide_button", "1");
        server.settings.put("property1_items", "Walking,Running");
        server.settings.put("property2_items", "Shop,Web");
        RootActivityImpl activity = start("RegistrationTopFragment");
        RegistrationFragment form = form(activity);
        // Idling the main looper for 500 ms lets the page show before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, form.userView.getVisibility());

        form.nameBox.getEditBox().setText("Kobe Hanako");
        form.birthBox.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !form.birthBox.getSendDate().isEmpty());
        form.userStartButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Starting moves from the user page, which becomes invisible rather than gone, to the
        // attribute page.
        assertEquals(View.INVISIBLE, form.userView.getVisibility());
        assertEquals(View.VISIBLE, form.attrView.getVisibility());

        // Gender, age and the two properties: the user taps each and picks the first item.
        for (InputBoxView box : new InputBoxView[]{form.genderBox, form.ageBox, form.property1Box, form.property2Box}) {
            // Each box opens a list dialog, and item 0 is chosen from it.
            box.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        form.attrStartButton.performClick();
        waitUntil(() -> "102".equals(AppPreferences.getInstance(activity).getUserId("7")));
        // The first property1 item, Walking, is stored on the server under property_param1.
        assertEquals("Walking", server.members.get("102").get("property_param1"));
    }

    @Test
    public void firstLaunchGuideLeadsToTheConfirmScreenThatRegisters() {
        // The introduction guide flag puts a guide with a skip button between the register button
        // and the confirm screen.
        server.settings.put("introduction_guide", "1");
        RootActivityImpl activity = start("RegistrationTopFragment");
        ((RegistrationTopFragment) activity.getSupportFragmentManager().findFragmentByTag("RegistrationTopFragment"))
                .registerButton.performClick();
        waitUntil(() -> activity.findViewById(R.id.skip_button) != null);

        activity.findViewById(R.id.skip_button).performClick();
        // The confirm fragment's view is waited for as well, since looking up its skip button on a
        // null view would throw.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("RegisterConfirmFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("RegisterConfirmFragment").getView() != null);
        // Without an account: the confirm screen's skip registers the member.
        activity.getSupportFragmentManager().findFragmentByTag("RegisterConfirmFragment").getView().findViewById(R.id.skip_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Reaching the top screen with user id 102 stored shows the confirm screen's skip
        // registered a new member.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TopFragment") != null);
        assertEquals("102", AppPreferences.getInstance(activity).getUserId("7"));
    }

    /**
     * Walks the tree depth-first and appends each TextView's text followed by a newline. For a
     * group holding TextViews "A" and "B" it returns "A\nB\n". EditText subclasses TextView, so
     * field contents are included too. The result is used with contains, so the card number can
     * appear anywhere in the frame.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
