package app.fenledex.login;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * A simple {@link Fragment} subclass.
 */
public class LoginPopupFragment extends DialogFragment {

    private RootActivityImpl activity;

    private Dialog dialog;

    Resources resources;

    public LoginPopupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds activity for further use
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // Creates a new full screen Dialog
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // Indicates that the Dialog window should not show a title, removes the white space
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The dialog window does not show the status bar
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keep the screen on and show the dialog over the lock screen
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Make the dialog window background transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Sets the content to be displayed in the dialog based on the xml file
        dialog.setContentView(R.layout.dialog_login_fenledex);

        // Đây là vị trí thêm các Views cần hiển thị vào dialog
        buildPopupViews();
    }

    // Returns the dialog built in onCreate()
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog must already exist here; onCreate builds it because it runs before
        // onCreateDialog.
        return dialog;
    }

    /**
     * Fills the layout's frame in order: overlay first, then the centred popup, so the popup draws
     * above the overlay.
     */
    private void buildPopupViews() {
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout linear = (FrameLayout) scrollView.findViewById(R.id.layout_dialog_frame);

        // Add background color to overlay
        RelativeLayout basicLayoutR = new RelativeLayout(getActivity());
        // The overlay is sized to the activity's touch-area width and height, so it covers that
        // area rather than relying on MATCH_PARENT inside the scroll view.
        RelativeLayout.LayoutParams basicLayoutRP = new RelativeLayout.LayoutParams((int) activity.getTouchX(), (int) activity.getTouchY());
        basicLayoutR.setLayoutParams(basicLayoutRP);
        // Alpha 204 of 255 makes the overlay about 80% opaque, so the screen behind stays faintly
        // visible.
        basicLayoutR.setBackgroundColor(Color.argb(204, 209, 220, 226));
        linear.addView(basicLayoutR);

        // Add 1st FRAME LAYOUT
        FrameLayout frame = new FrameLayout(getActivity());

        // Popup images are read from files under the common URL path, not from packaged resources;
        // this code does no null check, so a missing file stops the build at the first getWidth
        // call below.
        File imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/login_popup_id.png");
        Bitmap backBitmap = ResourceUtil.loadBitmap(imgFile.getAbsolutePath());

        // Scaling is skipped at exactly 1.0 to avoid making a needless copy; at 1.5 a 200x100
        // image becomes 300x150.
        if (activity.getScaleFactor() != 1.0f)
            backBitmap = BitmapScaler.scaleBitmap(backBitmap, backBitmap.getWidth() * activity.getScaleFactor(), backBitmap.getHeight() * activity.getScaleFactor());

        // Add the 1st IMAGE VIEW
        ImageView imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams imageViewP = new FrameLayout.LayoutParams(backBitmap.getWidth(), backBitmap.getHeight());
        imageViewP.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageViewP);
        imageView.setImageBitmap(backBitmap);

        // The frame takes the background image's size so the close button, aligned to its top
        // right, sits on the image's corner.
        FrameLayout.LayoutParams frameP = new FrameLayout.LayoutParams(backBitmap.getWidth(), backBitmap.getHeight());
        frameP.gravity = Gravity.CENTER;
        frame.setLayoutParams(frameP);
        frame.addView(imageView);

        // Add the close button
        imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/login_btn_close.png");
        Bitmap btnBitmap = ResourceUtil.loadBitmap(imgFile.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f) {
            btnBitmap = BitmapScaler.scaleBitmap(btnBitmap, btnBitmap.getWidth() * activity.getScaleFactor(), btnBitmap.getHeight() * activity.getScaleFactor());
        }

        ImageView btnImageView = new ImageView(getActivity());
        FrameLayout.LayoutParams btnImageViewP = new FrameLayout.LayoutParams(btnBitmap.getWidth(), btnBitmap.getHeight());
        btnImageViewP.gravity = Gravity.RIGHT | Gravity.TOP;
        btnImageView.setLayoutParams(btnImageViewP);
        btnImageView.setImageBitmap(btnBitmap);
        // The button is added after the background image, so it is drawn on top and receives the
        // taps.
        frame.addView(btnImageView);

        btnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog
                dialog.dismiss();
            }
        });

        linear.addView(frame);
    }

    public static LoginPopupFragment newInstance() {
        LoginPopupFragment fragment = new LoginPopupFragment();
        return fragment;
    }
}
