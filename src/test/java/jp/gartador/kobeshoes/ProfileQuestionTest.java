/*
 * Robolectric test of the profile questions on the user info edit screen. The test server's config
 * gets five questions, one of each type 1 to 5, with only the first required, and account 42
 * starts with no answers; open() then navigates to the edit screen. The test saves with the
 * required field empty, then fills in every kind of answer and saves again. Finally it reopens the
 * screen to see the answers restored, checking both the server's stored JSON and the device's Room
 * rows through savedAnswers.
 */
package jp.gartador.kobeshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.kobeshoes.fragment.ui.cells.CheckBoxTextCell;
import jp.gartador.kobeshoes.fragment.ui.cells.RadioButtonTextCell;

@RunWith(RobolectricTestRunner.class)
public class ProfileQuestionTest extends AppTest {

    /**
     * Builds one question object; the caller adds any extra keys, such as options, choices or
     * unit, to the returned object.
     */
    private static JSONObject question(int id, int type, String title, int required) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("title", title).put("required", required);
    }

    private RootActivityImpl open() {
        RootActivityImpl activity = launch();
        Bundle edit = new Bundle();
        edit.putBoolean("USER_INFO_EDIT", true);
        activity.navigate("UserAccountFragment", "move_user_info_edit", edit);
        return activity;
    }

    @Test
    public void answersAreCheckedSavedAndShownAgain() throws Exception {
        server.accounts.config.put("questions", new JSONArray()
                .put(question(1, 1, "Nickname", 1))
                .put(question(2, 2, "Colour", 0).put("options", new JSONArray().put("Red").put("Blue")))
                .put(question(3, 3, "Sports", 0).put("choices", new JSONArray().put("Run").put("Swim")))
                .put(question(4, 4, "Wedding day", 0))
                .put(question(5, 5, "Height", 0).put("unit", "cm")));
        server.accounts.accounts.put(42, new JSONObject().put("id", 42).put("token", "token42").put("answer", new JSONArray()));
        RootActivityImpl activity = open();
        String screen = "UserInfoEditFragment";

        // Saving with the first button while the required nickname is empty shows the error text
        // and sends nothing, so the stored answer list stays empty.
        UserAccountTest.tap(UserAccountTest.views(activity, screen, Button.class).get(0));
        assertTrue(UserAccountTest.views(activity, screen, TextView.class).stream()
                .anyMatch(view -> view.getText().toString().equals("Please fill this in.")));
        assertEquals(0, server.accounts.accounts.get(42).getJSONArray("answer").length());

        List<EditText> fields = UserAccountTest.views(activity, screen, EditText.class);
        // The three text fields come in tree order as nickname, date and height, which answer
        // questions 1, 4 and 5.
        fields.get(0).setText("Ann");
        fields.get(1).setText("2001/2/3");
        fields.get(2).setText("170");
        // Index 1 among the radio cells and among the check cells is the second option, Blue and
        // Swim.
        UserAccountTest.tap(UserAccountTest.views(activity, screen, RadioButtonTextCell.class).get(1));
        UserAccountTest.tap(UserAccountTest.views(activity, screen, CheckBoxTextCell.class).get(1));
        UserAccountTest.tap(UserAccountTest.views(activity, screen, Button.class).get(0));
        waitUntil(() -> server.accounts.accounts.get(42).optJSONArray("answer").length() == 5);
        // The expected JSON lists answers by question id. The check-box answer is an array, and
        // the date's slashes are escaped as org.json writes them.
        assertEquals("[{\"question_id\":1,\"value\":\"Ann\"},{\"question_id\":2,\"value\":\"Blue\"},"
                + "{\"question_id\":3,\"value\":[\"Swim\"]},{\"question_id\":4,\"value\":\"2001\\/2\\/3\"},"
                + "{\"question_id\":5,\"value\":\"170\"}]", server.accounts.accounts.get(42).getJSONArray("answer").toString());
        // The server copy and the device copy are written separately, so the local row is waited
        // for as well.
        waitUntil(() -> savedAnswers() == 1);

        // Popping the back stack leaves the edit screen, so navigating again builds it afresh from
        // the saved answers.
        activity.getSupportFragmentManager().popBackStack();
        Bundle edit = new Bundle();
        edit.putBoolean("USER_INFO_EDIT", true);
        activity.navigate("UserAccountFragment", "move_user_info_edit", edit);
        waitUntil(() -> UserAccountTest.views(activity, screen, EditText.class).get(0).getText().toString().equals("Ann"));
        fields = UserAccountTest.views(activity, screen, EditText.class);
        assertEquals("2001/2/3", fields.get(1).getText().toString());
        assertEquals("170", fields.get(2).getText().toString());
        assertTrue(UserAccountTest.views(activity, screen, RadioButtonTextCell.class).get(1).isChecked());
        assertTrue(UserAccountTest.views(activity, screen, CheckBoxTextCell.class).get(1).isChecked());
    }

    /** The number of answer rows the app keeps on the device for user 42 (read off the main thread, as Room asks). */
    private static int savedAnswers() {
        // The count lives in a one-element array because a lambda can only write through a final
        // reference. join makes the caller wait for the read, and an interrupt is rethrown as an
        // unchecked exception so callers need not handle it.
        int[] count = new int[1];
        Thread read = new Thread(() -> count[0] = jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication.Companion
                .getDatabase().userAnswerDao().countAnswers(42));
        read.start();
        try {
            read.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return count[0];
    }
}
