package app.registration;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import app.storage.AppPreferences;
import app.widget.InputBoxView;
import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import widget.OptionPicker;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTest {

    private static <T extends View> T last(ViewGroup group, Class<T> type) {
        T found = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) found = type.cast(group.getChildAt(i));
        }
        return found;
    }

    @Test
    public void transferCodeBringsItsMemberAndShowsTheirCard() {
        server.settings.put("transfer", "1");
        RootActivityImpl activity = start("RegistrationTopFragment");
        RegistrationTopFragment top = (RegistrationTopFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RegistrationTopFragment");
        top.transferButton.performClick();
        waitUntil(() -> activity.findViewById(R.id.member_frame) != null
                && last(activity.findViewById(R.id.member_frame), ImageButton.class) != null);

        ((EditText) activity.findViewById(R.id.member_move_text)).setText("TR77");
        waitUntil(() -> true);
        last(activity.findViewById(R.id.member_frame), ImageButton.class).performClick();

        waitUntil(() -> server.received.contains("regist 77 transfer=TR77 invite=-"));
        waitUntil(() -> "77".equals(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserId("7")));
        // The member card shows the member's 7-digit number.
        waitUntil(() -> texts(activity.findViewById(R.id.member_frame)).contains("0001077"));
    }

    @Test
    public void attributesAreRequiredThenKeptUnderTheirOwnKeysAndSent() {
        server.settings.put("guest", "1");
        server.settings.put("attributes_required", "1");
        server.settings.put("prefectures", "Hyogo,Osaka");
        server.settings.put("regions", "Kobe,Himeji");
        RootActivityImpl activity = launch();
        Bundle attributes = new Bundle();
        attributes.putInt("MEMBER_ID", 3);
        activity.navigate("test", "move_member", attributes);
        waitUntil(() -> activity.findViewById(R.id.member_frame) != null
                && last(activity.findViewById(R.id.member_frame), ImageButton.class) != null);
        ViewGroup frame = activity.findViewById(R.id.member_frame);
        ImageButton register = last(frame, ImageButton.class);

        register.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.dialog_attribute_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Gender, age, prefecture and region: the user taps each field and picks its first option.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof OptionPicker) {
                frame.getChildAt(i + 1).performClick();
                ((OptionPicker) frame.getChildAt(i)).setSelection(0);
            }
        }
        register.performClick();
        waitUntil(() -> "Hyogo".equals(server.members.get("42").get("prefecture")));

        Map<String, String> member = server.members.get("42");
        assertEquals("Male Teens Kobe", member.get("gender") + " " + member.get("age") + " " + member.get("region"));
        AppPreferences preferences = AppPreferences.getInstance(activity);
        assertEquals("Hyogo", preferences.getPrefecture("7"));
        assertEquals("1", preferences.getWork("7"));
    }

    @Test
    public void registrationFormNeedsNameAndBirthdayThenRegistersTheMember() {
        server.settings.put("member", "1");
        server.settings.put("attr_mode", "1");
        server.settings.put("register_name", "1");
        RootActivityImpl activity = start("RegistrationTopFragment");
        RegistrationTopFragment top = (RegistrationTopFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RegistrationTopFragment");
        top.registerButton.performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("RegistrationFragment") != null);
        RegistrationFragment form = (RegistrationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RegistrationFragment");
        waitUntil(() -> form.userStartButton != null);

        form.userStartButton.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(0, server.members.size() - 2);

        form.nameBox.getEditBox().setText("Kobe Taro");
        form.birthBox.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "1990-05-03".equals(form.birthBox.getSendDate()));
        form.userStartButton.performClick();

        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TopFragment") != null);
        Map<String, String> member = server.members.get("102");
        assertEquals("Kobe Taro 1990-05-03", member.get("name") + " " + member.get("birthday"));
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
        ((RegistrationTopFragment) activity.getSupportFragmentManager().findFragmentByTag("RegistrationTopFragment"))
                .registerButton.performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("RegistrationFragment") != null);
        RegistrationFragment form = (RegistrationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RegistrationFragment");
        waitUntil(() -> form.userStartButton != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, form.userView.getVisibility());

        form.nameBox.getEditBox().setText("Kobe Hanako");
        form.birthBox.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !form.birthBox.getSendDate().isEmpty());
        form.userStartButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, form.userView.getVisibility());
        assertEquals(View.VISIBLE, form.attrView.getVisibility());

        // Gender, age and the two properties: the user taps each and picks the first item.
        for (InputBoxView box : new InputBoxView[]{form.genderBox, form.ageBox, form.property1Box, form.property2Box}) {
            box.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        form.attrStartButton.performClick();
        waitUntil(() -> "102".equals(AppPreferences.getInstance(activity).getUserId("7")));
        assertEquals("Walking", server.members.get("102").get("property_param1"));
    }

    @Test
    public void firstLaunchGuideLeadsToTheConfirmScreenThatRegisters() {
        server.settings.put("introduction_guide", "1");
        RootActivityImpl activity = start("RegistrationTopFragment");
        ((RegistrationTopFragment) activity.getSupportFragmentManager().findFragmentByTag("RegistrationTopFragment"))
                .registerButton.performClick();
        waitUntil(() -> activity.findViewById(R.id.skip_button) != null);

        activity.findViewById(R.id.skip_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.start_button) != null);
        activity.findViewById(R.id.start_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TopFragment") != null);
        assertEquals("102", AppPreferences.getInstance(activity).getUserId("7"));
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
