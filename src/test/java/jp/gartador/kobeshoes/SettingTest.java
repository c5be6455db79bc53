/*
 * Robolectric tests of the settings screen. Each test turns on server switches through
 * server.settings, launches the activity and reaches the screen with openSettings. The helpers
 * views, text and tap walk the view tree recursively, so a test can find fields, seek bars and
 * rows by their type or by their shown text rather than by id; SettingsListTest and
 * UserAccountTest reuse text and tap. Edits to the name, mail, gender, news slider, birthday and
 * profile image are checked on the server's member record 42, and two tests launch a second
 * activity to see the values read back. The FAQ and licence tests tap rows by label and then
 * inspect setting_table_frame.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTest {

    /** Opens the settings from the footer's settings tab and waits for the screen. */
    private static View openSettings(RootActivityImpl activity) {
        // The footer's first child holds the tab buttons, and the last of them is clicked, so this
        // lookup depends on the settings tab staying last.
        ViewGroup footer = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(0);
        footer.getChildAt(footer.getChildCount() - 1).performClick();
        // The frame's content arrives after the frame itself, so the condition also requires at
        // least one child before the frame is returned.
        waitUntil(() -> activity.findViewById(R.id.setting_frame) != null
                && ((ViewGroup) activity.findViewById(R.id.setting_frame)).getChildCount() > 0);
        return activity.findViewById(R.id.setting_frame);
    }

    /**
     * Collects every view of the type that isShown, depth first with the parent before its
     * children. A view under a hidden ancestor is not shown, so nothing below a hidden container
     * is added. Returns an empty list when nothing matches.
     */
    static List<View> views(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The shown text view with the text, or null. */
    static TextView text(View root, String text) {
        for (View view : views(root, TextView.class)) {
            // The whole text must match exactly. The first shown match in tree order is returned,
            // so later duplicates are ignored.
            if (((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        return null;
    }

    /** Taps the row that holds the text: the nearest view around it that takes taps. */
    static void tap(View root, String text) {
        // If the text is not shown, view is null and the loop below throws. Otherwise the loop
        // climbs the parents until it reaches one with a click listener, which is the row.
        View view = text(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    @Test
    public void theMembersNameMailAndNewsChoiceAreSentAndShownAgain() {
        // These switches are set before launch, so the settings screen built at launch includes
        // the fields, picker and slider used below.
        server.settings.put("mail_input", "1");
        server.settings.put("member_registration", "1");
        server.settings.put("attribute", "1");
        server.settings.put("attr_mode", "1");
        RootActivityImpl activity = launch();
        View screen = openSettings(activity);
        // Fields are picked by their order among the shown EditTexts, with 0 as the name and 1 as
        // the mail. A field added above them would shift these indices.
        EditText name = (EditText) views(screen, EditText.class).get(0);
        name.setText("Taro");
        // Each field gets an Enter key down after setText, and the server check at the end relies
        // on the value having been sent.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        EditText mail = (EditText) views(screen, EditText.class).get(1);
        mail.setText("taro@example.com");
        mail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The gender row opens its picker; the pick is sent.
        views(screen, TextView.class).stream().filter(view -> activity.getString(R.string.username_not_selected)
                .equals(String.valueOf(((TextView) view).getHint())) && view.hasOnClickListeners()).findFirst().get().performClick();
        // Idling the main looper lets the picker dialog open before getLatestDialog reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        SeekBar news = (SeekBar) views(screen, SeekBar.class).get(0);
        // Calling onStopTrackingTouch by hand imitates the end of a drag at progress 10. The
        // condition below expects news_publish "0" for it, and the reopened slider reads back
        // progress 0, not 10.
        news.setProgress(10);
        shadowOf(news).getOnSeekBarChangeListener().onStopTrackingTouch(news);
        // All four values are checked together on member 42, the record the server keeps for this
        // launch.
        waitUntil(() -> "Taro".equals(server.members.get("42").get("user_name"))
                && "taro@example.com".equals(server.members.get("42").get("mail_address"))
                && "0".equals(server.members.get("42").get("news_publish"))
                && "Female".equals(server.members.get("42").get("gender")));

        // A new start reads the member's values from the server.
        RootActivityImpl again = launch();
        View reopened = openSettings(again);
        // The second launch must show the stored name and put the slider at 0, which matches the
        // stored news_publish "0".
        assertEquals("Taro", ((EditText) views(reopened, EditText.class).get(0)).getText().toString());
        assertEquals(0, ((SeekBar) views(reopened, SeekBar.class).get(0)).getProgress());
    }

    @Test
    public void theBirthdayIsSetOnceAndRegistered() {
        server.settings.put("setting_banner", "1");
        server.settings.put("profile", "1");
        RootActivityImpl activity = launch();
        View screen = openSettings(activity);
        View hint = null;
        for (View view : views(screen, TextView.class)) {
            // The birthday field is found by its hint, and the loop keeps the last match. With no
            // match, hint stays null and the getParent call below throws.
            if (activity.getString(R.string.birthday_hint).equals(String.valueOf(((TextView) view).getHint()))) hint = view;
        }
        // The calendar icon beside the empty birthday opens the picker.
        ViewGroup row = (ViewGroup) hint.getParent();
        // Every clickable ImageView in the field's parent row is clicked, and for this row that
        // opens the date picker.
        for (View icon : views(row, android.widget.ImageView.class)) {
            if (icon.hasOnClickListeners()) icon.performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 3 is April, and the server is expected to
        // store 1990/04/15.
        picker.updateDate(1990, 3, 15);
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "1990/04/15".equals(server.members.get("42").get("birthday")));
        TextView birthday = (TextView) hint;
        // After registration the field shows the date and is disabled, which is what keeps the
        // birthday from being set a second time.
        waitUntil(() -> "1990/04/15".equals(birthday.getText().toString()) && !birthday.isEnabled());
    }

    /**
     * Native graphics mode encodes and decodes real bitmaps, so the PNG written below keeps its
     * real pixel size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedProfileImageIsShownAndKeptByTheServer() throws Exception {
        server.settings.put("setting_banner", "1");
        server.settings.put("profile", "1");
        RootActivityImpl activity = launch();
        View screen = openSettings(activity);
        File picture = new File(activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 64 by 48 PNG in the cache dir. Only its size matters, because the reopened
            // screen is matched by width and height.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The profile picture's frame opens the gallery; the picture picked there comes back.
        for (View view : views(screen, android.widget.FrameLayout.class)) {
            // Clickable FrameLayouts are clicked in order only until one of them has started an
            // activity for result, so no further frame is clicked once the gallery intent is
            // queued.
            if (view.hasOnClickListeners() && shadowOf(activity).peekNextStartedActivityForResult() == null) view.performClick();
        }
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Handing back the file Uri with RESULT_OK completes the pick. The upload that follows
        // shows up as profile_image_id on member 42.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitUntil(() -> server.members.get("42").containsKey("profile_image_id"));

        RootActivityImpl again = launch();
        View reopened = openSettings(again);
        // An image matches when its width and height equal the picture's size times
        // getScaleFactor, cast to int. For example, a factor of 1.5 gives 96 by 72.
        waitUntil(() -> {
            for (View view : views(reopened, android.widget.ImageView.class)) {
                Drawable image = ((android.widget.ImageView) view).getDrawable();
                // The screen shows it at its scale.
                if (image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == (int) (64 * again.getScaleFactor())
                        && ((BitmapDrawable) image).getBitmap().getHeight() == (int) (48 * again.getScaleFactor())) return true;
            }
            return false;
        });
    }

    @Test
    public void faqRowsOpenToTheirAnswers() {
        RootActivityImpl activity = launch();
        tap(openSettings(activity), "FAQ");
        // The FAQ table counts as ready once the question text is shown inside
        // setting_table_frame.
        waitUntil(() -> activity.findViewById(R.id.setting_table_frame) != null
                && text(activity.findViewById(R.id.setting_table_frame), "What does the app need?") != null);
        View table = activity.findViewById(R.id.setting_table_frame);
        String answer = activity.getString(R.string.faq_spec_text);
        // The answer is absent before the tap, so its later appearance shows that the row opened.
        assertEquals(null, text(table, answer));
        tap(table, "What does the app need?");
        waitUntil(() -> text(table, answer) != null);
    }

    @Test
    public void licencesShowTheLicenceTexts() {
        RootActivityImpl activity = launch();
        tap(openSettings(activity), "Licences");
        waitUntil(() -> activity.findViewById(R.id.setting_table_frame) != null
                && !views(activity.findViewById(R.id.setting_table_frame), TextView.class).isEmpty());
        boolean apache = false;
        for (View view : views(activity.findViewById(R.id.setting_table_frame), TextView.class)) {
            // apache becomes true if any shown text in the table contains the licence name, and it
            // never goes back to false.
            apache |= ((TextView) view).getText().toString().contains("Apache License");
        }
        assertEquals(true, apache);
    }
}
