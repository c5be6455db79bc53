/*
 * Checks the timeline entry editor end to end. It covers opening the editor from the timeline
 * grid, refusing a blank entry with an alert, attaching a picked photo, and saving text and image
 * ids to the server. It then reopens the editor to delete the entry. The server's timeline setting
 * is turned on before launch, and its received log shows what the app sent. Native graphics mode
 * lets a real PNG be written and decoded as the picked photo.
 */
package jp.gartador.kobeshoes.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.kobeshoes.AppTest;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.TimelineTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineEditTest extends AppTest {

    /**
     * Taps the first shown ImageButton on the timeline's second grid item and waits for the
     * editor. The fragment is returned so a test can reach its fields directly.
     */
    private TimelineEditFragment openEditor(RootActivityImpl activity) {
        android.widget.GridView timeline = TimelineTest.openTimeline(this, activity);
        jp.gartador.kobeshoes.NewsTest.views(timeline.getChildAt(1), android.widget.ImageButton.class).stream()
                .filter(android.view.View::isShown).findFirst().get().performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TimelineEditFragment") != null);
        return (TimelineEditFragment) activity.getSupportFragmentManager().findFragmentByTag("TimelineEditFragment");
    }

    @Test
    public void editorSendsTextAndAPickedPhotoRefusesAnEmptyEntryAndDeletes() throws Exception {
        server.settings.put("timeline", "1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        RootActivityImpl activity = launch();
        TimelineEditFragment editor = openEditor(activity);

        // Text made only of spaces counts as empty. The alert appears and no "timeline save" line
        // reaches the server.
        editor.editText.setText("  ");
        activity.findViewById(R.id.header_right).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.timeline_edit_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(server.received.stream().anyMatch(line -> line.startsWith("timeline save")));

        File picture = new File(activity.getCacheDir(), "shoes.png");
        // A 40x30 PNG written to the cache dir is the file the picker hands back, through
        // Uri.fromFile.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.editText.setText("Nice shoes");
        // The stored read/write permission flag is set first, so the photo button goes to the
        // content picker.
        app.storage.AppPreferences.getInstance(activity).setReadWritePermission(true);
        editor.photoButton1.performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(editor.hasAnyImage());
        activity.findViewById(R.id.header_right).performClick();
        waitUntil(() -> server.received.stream().anyMatch(line -> line.startsWith("timeline save")));
        // The picked image is uploaded and gets id 1000. The save line must then carry the text,
        // 1000 as image1_id and 702 as image2_id.
        assertTrue(server.received.contains("upload 1000"));
        String saved = server.received.stream().filter(line -> line.startsWith("timeline save")).findFirst().get();
        assertTrue(saved, saved.contains("content=Nice shoes") && saved.contains("image1_id=1000") && saved.contains("image2_id=702"));

        // The editor closes after saving, so a new one is opened for the delete check.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TimelineEditFragment") == null);
        editor = openEditor(activity);
        // The first ImageButton in the editor deletes the entry, which the server logs as removal
        // of entry 901.
        jp.gartador.kobeshoes.NewsTest.views(editor.getView(), android.widget.ImageButton.class).get(0).performClick();
        waitUntil(() -> server.received.contains("timeline remove 901"));
    }
}
