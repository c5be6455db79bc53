/*
 * Shows the registration-complete screen: a title, three note lines, the stored member ID inside a
 * bordered frame and a login button image. onCreate caches the activity and resources and shows
 * the progress indicator. onCreateView inflates the root layout once and starts this object as a
 * thread. run waits 400 ms and posts addRegisterCompleteViews to the main thread, which fills the
 * linear layout inside the scroll view. A later onCreateView detaches and returns the same root,
 * and onDestroy clears and nulls it so a pending post builds nothing.
 */
package app.fenledex.login;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * A simple {@link Fragment} subclass.
 */
public class RegisterCompleteFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Host activity cached in onCreate; it supplies sizes, the scale factor, the app id and
     * navigation.
     */
    RootActivityImpl activity;
    Resources resources;

    /**
     * Root view kept for the fragment's life so onCreateView can return it again; null after
     * onDestroy.
     */
    RelativeLayout rootLayout;

    /**
     * Appends the views to linearRegisterCompleteFenledex in display order. It must run on the
     * main thread after rootLayout has been inflated.
     */
    private void addRegisterCompleteViews(){
        ScrollView sv = (ScrollView) rootLayout.findViewById(R.id.scroll);

        LinearLayout rootLinear = (LinearLayout) sv.findViewById(R.id.linearRegisterCompleteFenledex);

        TextView textView1 = new TextView(getActivity());
        textView1.setText(resources.getString(R.string.register_complete_title));
        // Title size is 16 × the scale factor. The blue bold title is centred with a top margin of
        // 10% of getTouchX(), 108 pixels at 1080.
        textView1.setTextSize(16.0f * activity.getScaleFactor());
        textView1.setTextColor(Color.rgb(33, 174, 230));
        textView1.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams pT1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pT1.gravity = Gravity.CENTER_HORIZONTAL;
        pT1.topMargin = (int) ((float) activity.getTouchX() * 0.1);
        textView1.setLayoutParams(pT1);
        rootLinear.addView(textView1);

        TextView tvApp = new TextView(getActivity());
        tvApp.setText(resources.getString(R.string.register_complete_note1));
        tvApp.setTextSize(14.0f * activity.getScaleFactor());
        tvApp.setTextColor(Color.rgb(32, 32, 32));
        LinearLayout.LayoutParams tvAppP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAppP.gravity = Gravity.CENTER_HORIZONTAL;
        tvAppP.topMargin = (int) ((float) activity.getTouchX() * 0.08);
        tvApp.setLayoutParams(tvAppP);
        rootLinear.addView(tvApp);

        tvApp = new TextView(getActivity());
        tvApp.setText(resources.getString(R.string.register_complete_note2));
        tvApp.setTextSize(14.0f * activity.getScaleFactor());
        tvApp.setTextColor(Color.rgb(32, 32, 32));
        tvAppP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAppP.gravity = Gravity.CENTER_HORIZONTAL;
        tvApp.setLayoutParams(tvAppP);
        rootLinear.addView(tvApp);

        tvApp = new TextView(getActivity());
        tvApp.setText(resources.getString(R.string.register_complete_note3));
        tvApp.setTextSize(14.0f * activity.getScaleFactor());
        // The third note is red and centred inside a box 80% of getTouchX() wide, so longer text
        // wraps within that width.
        tvApp.setTextColor(Color.RED);
        tvApp.setGravity(Gravity.CENTER_HORIZONTAL);
        tvAppP = new LinearLayout.LayoutParams((int) ((float) activity.getTouchX() * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT);
        tvAppP.gravity = Gravity.CENTER_HORIZONTAL;
        tvAppP.topMargin = (int) ((float) activity.getTouchX() * 0.05);
        tvApp.setLayoutParams(tvAppP);
        rootLinear.addView(tvApp);


        // Bordered frame showing the member ID
        FrameLayout rootFrameLayout = new FrameLayout(getActivity());

        // The ID frame is 80% by 15% of getTouchX(), 864×162 pixels at 1080, with a bordered
        // drawable as its background.
        LinearLayout.LayoutParams pParam = new LinearLayout.LayoutParams((int) ((float) activity.getTouchX() * 0.8), (int) ((float) activity.getTouchX() * 0.15));

        pParam.gravity = Gravity.CENTER_HORIZONTAL;
        pParam.topMargin = (int) ((float) activity.getTouchX() * 0.05);

        rootFrameLayout.setLayoutParams(pParam);
        rootFrameLayout.setBackgroundResource(R.drawable.layout_border_fenledex);

        // The member ID is read under the key fenledex_id_ plus the app id, the same key the
        // point-card screen encodes as a barcode.
        String fenledexId = AppPreferences.getInstance(getContext()).getStoredString("fenledex_id_" + activity.appId);
        TextView idText = new TextView(getActivity());
        idText.setText(fenledexId);
        idText.setTextColor(Color.rgb(34, 34, 34));
        idText.setTextSize(23.0f * activity.getScaleFactor());
        rootFrameLayout.addView(idText);

        FrameLayout.LayoutParams idTextP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        idTextP.gravity = Gravity.CENTER;

        idText.setLayoutParams(idTextP);
        rootLinear.addView(rootFrameLayout);


        // Login button
        Bitmap cardLayoutBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "fenledex/register_btn_login.png").getAbsolutePath());
        // Scaled by the activity's scale factor unless the factor is exactly 1.0.
        if (activity.getScaleFactor() != 1.0f)
            cardLayoutBitmap = BitmapScaler.scaleBitmap(cardLayoutBitmap, cardLayoutBitmap.getWidth() * activity.getScaleFactor(), cardLayoutBitmap.getHeight() * activity.getScaleFactor());

        ImageView test = new ImageView(getActivity());
        test.setImageBitmap(cardLayoutBitmap);

        LinearLayout.LayoutParams imgP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imgP.gravity = Gravity.CENTER_HORIZONTAL;
        imgP.topMargin = (int) ((float) activity.getTouchX() * 0.08);

        test.setLayoutParams(imgP);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the login image navigates to move_login_fenledex with an empty argument.
                activity.navigate(fragmentTag, "move_login_fenledex", "");
            }
        });
        rootLinear.addView(test);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag = "RegisterCompleteFenledexFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // Progress is shown on every create, including a recreate with saved state; run hides it
        // after building the views.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (rootLayout != null) {
            // Re-use the previous view
            container = (ViewGroup) rootLayout.getParent();
            // A retained root is detached from its old parent before reuse, since a view that
            // still has a parent cannot be added to a new container. The container parameter is
            // overwritten for this step.
            if(container != null) container.removeView(rootLayout);
            return rootLayout;
        }

        // A new layout is inflated when there is no previous view to re-use.
        if (rootLayout == null) {
            // Reached only when rootLayout is null. The layout is inflated without a parent and
            // filled later by run.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_register_complete_fenledex, null);

            rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));
            // Starts run() on a new thread, once per inflated layout.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Clearing and nulling the root makes any pending post from run skip
        // addRegisterCompleteViews.
        if(rootLayout != null){
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            // The busy flag is reset on every resume.
            activity.resetBusyFlag();
            // While waitingForLogin is set, the header buttons are hidden and isAppRunning becomes
            // true. Otherwise, left mode 0 and right mode 2 buttons are installed, and an empty
            // footer item is added when the second main fragment exists.
            if (activity.waitingForLogin) {
                if (activity.mainFragment != null) {
                    activity.mainFragment.hideButtons();
                }

                activity.isAppRunning = true;
                activity.setFragmentVisible(false);
            }
            else {
                if (activity.mainFragment != null) {
                    activity.mainFragment.updateLeftButton(0);
                    activity.mainFragment.setLeftClickListener(0);

                    activity.mainFragment.updateRightButton(2);
                    activity.mainFragment.setRightClickListener(2);
                }

                if (activity.mainFragment2 != null) {
                    activity.addFooterItem("", null);
                    activity.setFragmentVisible(false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            // The worker thread sleeps 400 ms. An exception drops the post, which leaves the
            // progress indicator shown and the views unbuilt.
            Thread.sleep(400);
            // Build the views on the main thread after a short delay
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Skips the build once onDestroy has nulled rootLayout; the progress indicator
                    // is hidden either way.
                    if (rootLayout != null) addRegisterCompleteViews();

                    activity.showProgress(false);
                }
            });
        } catch (Exception e) {
        }
    }
}
