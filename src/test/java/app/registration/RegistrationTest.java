package app.registration;


import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.AppPreferences;
import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;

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

    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
