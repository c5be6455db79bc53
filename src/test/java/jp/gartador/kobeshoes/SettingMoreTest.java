/*
 * Robolectric tests of the settings screen that put values on the server before launch, so the
 * screen builds the matching rows. openSettings taps the last item of the footer's first child and
 * returns the setting frame once it has content, and pick opens a picker and chooses a row in the
 * dialog it shows. The tests cover the age and attribute picks being sent, the favourite shops
 * list and its link to the categories, the ticks on favourites when settings is the first screen
 * opened, and the how-to table leading to the questions table.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen's pickers of age and attributes, its favourite shops, and the how-to table's detail rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingMoreTest extends AppTest {

    private static View openSettings(RootActivityImpl activity) {
        ViewGroup footer = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(0);
        // The settings entry is taken to be the footer's last child, so adding a later footer item
        // would change which screen opens.
        footer.getChildAt(footer.getChildCount() - 1).performClick();
        waitUntil(() -> activity.findViewById(R.id.setting_frame) != null
                && ((ViewGroup) activity.findViewById(R.id.setting_frame)).getChildCount() > 0);
        return activity.findViewById(R.id.setting_frame);
    }

    /** Taps the picker's text and picks the item at the position. */
    private static void pick(View picker, int position) {
        picker.performClick();
        // Idling runs the click's posted work so the dialog exists before getLatestDialog is read;
        // the cast requires the picker to show an AppCompat dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    @Test
    public void theAgeAndAttributePicksAreSentAndShown() {
        server.settings.put("attribute", "1");
        server.settings.put("attr_mode", "1");
        server.settings.put("property1_title", "Sport");
        server.settings.put("property1_items", "Walking,Running");
        RootActivityImpl activity = launch();
        View screen = openSettings(activity);
        String placeholder = activity.getString(R.string.username_not_selected);
        List<View> pickers = SettingTest.views(screen, TextView.class);
        // Pickers are the text views whose hint is the not-selected string and which have a click
        // listener; removeIf drops the rest, so indices 1 and 2 count only pickers, here the age
        // picker and the Sport attribute picker.
        pickers.removeIf(view -> !placeholder.equals(String.valueOf(((TextView) view).getHint())) || !view.hasOnClickListeners());
        // Position 2 is the third age entry, compared below with array_age_attr[2]; position 1 in
        // the next pick is Running, the second item of "Walking,Running".
        pick(pickers.get(1), 2);
        pick(pickers.get(2), 1);
        String age = activity.getResources().getStringArray(R.array.array_age_attr)[2];
        // Both values must reach the server's record for member 42 before the pickers' text is
        // compared.
        waitUntil(() -> age.equals(server.members.get("42").get("age")) && "Running".equals(server.members.get("42").get("property1")));
        assertEquals(age, ((TextView) pickers.get(1)).getText().toString());
        assertEquals("Running", ((TextView) pickers.get(2)).getText().toString());
    }

    @Test
    public void theFavouriteShopsAreListedAndTheButtonLeadsToTheCategories() {
        server.settings.put("favorite_enabled", "1");
        server.settings.put("favorite_list_mode", "1");
        server.members.get("42").put("favorite_shops", "11");
        RootActivityImpl activity = launch();
        View screen = openSettings(activity);
        // Opened before any shop screen, the list names the favourite shop.
        waitUntil(() -> SettingTest.text(activity.findViewById(R.id.setting_frame), "Sannomiya") != null);
        // Each clickable image view is clicked in turn until CategoryFragment appears; the
        // always-true wait lets each click's work run before the next check.
        for (View view : SettingTest.views(screen, android.widget.ImageView.class)) {
            if (view.hasOnClickListeners() && activity.getSupportFragmentManager().findFragmentByTag("CategoryFragment") == null) {
                view.performClick();
                waitUntil(() -> true);
            }
        }
        // The progress view must also be hidden, so the categories finish loading before the test
        // goes back.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CategoryFragment") != null
                && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        // Going back must show the settings frame with the favourite shop listed again.
        activity.getSupportFragmentManager().popBackStack();
        waitUntil(() -> activity.findViewById(R.id.setting_frame) != null
                && SettingTest.text(activity.findViewById(R.id.setting_frame), "Sannomiya") != null);
    }

    @Test
    public void settingsOpenedFirstTickTheMembersFavourites() {
        server.settings.put("favorite_enabled", "1");
        server.members.get("42").put("favorite_shops", "21");
        RootActivityImpl activity = launch();
        openSettings(activity);
        waitUntil(() -> SettingTest.text(activity.findViewById(R.id.setting_frame), "Harborland") != null);
        // With favourite_shops set to 21, Harborland is ticked and Sannomiya is not; the row found
        // by each name is a CheckBox, so the cast holds.
        assertEquals(true, ((android.widget.CheckBox) SettingTest.text(activity.findViewById(R.id.setting_frame), "Harborland")).isChecked());
        assertEquals(false, ((android.widget.CheckBox) SettingTest.text(activity.findViewById(R.id.setting_frame), "Sannomiya")).isChecked());
    }

    @Test
    public void theHowToDetailRowsOpenTheirDetailTable() {
        RootActivityImpl activity = launch();
        SettingTest.tap(openSettings(activity), activity.getString(R.string.setting_howto_app));
        waitUntil(() -> activity.findViewById(R.id.setting_table_frame) != null
                && SettingTest.text(activity.findViewById(R.id.setting_table_frame), activity.getString(R.string.howto_history_title)) != null);
        View table = activity.findViewById(R.id.setting_table_frame);
        // Each tap opens a deeper row, and each step waits for the text it needs before the next
        // tap.
        SettingTest.tap(table, activity.getString(R.string.howto_history_title));
        waitUntil(() -> SettingTest.text(table, activity.getString(R.string.howto_history_reserve_text)) != null);
        SettingTest.tap(table, activity.getString(R.string.howto_history_reserve_text));
        // The reservations' detail is the questions table, with the question on reservations.
        waitUntil(() -> activity.findViewById(R.id.setting_table_frame) != table
                && SettingTest.text(activity.findViewById(R.id.setting_table_frame), activity.getString(R.string.faq_reserve_title)) != null);
    }
}
