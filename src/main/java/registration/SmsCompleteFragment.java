/*
 * Shows a completion screen made of a title, an image, an explanation and two buttons. Each button
 * opens a web page with its own navigation title. onCreate caches the host activity, resources and
 * display metrics, and it sets the activity's isBackBlocked flag. onActivityCreated then registers
 * a back callback that does nothing. onCreateView inflates the layout only once and starts a
 * thread whose only job is to post buildContent to the main looper. onResume sets up the shared
 * navigation bar and its title.
 */
package registration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.model.NavigationTitleData;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * The Runnable implementation exists only so onCreateView can start a Thread on this object. run
 * then posts buildContent back to the main thread.
 */
public class SmsCompleteFragment extends AbstractCommonFragment implements Runnable {

    /**
     * activity, resources and displayMetrics are filled in onCreate and read later by buildContent
     * and by every ActionButton, so they must not be used before onCreate.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Kept across view re-creation so onCreateView can hand back the same filled tree instead of
     * inflating a new one.
     */
    RelativeLayout contentView;
    DisplayMetrics displayMetrics;

    /**
     * Appends five children to registrationView in this order: title, image, explanation, members
     * button, non-members button. It must run on the main thread after contentView has been
     * inflated.
     */
    private void buildContent() {

        LinearLayout registrationView = (LinearLayout) this.contentView.findViewById(R.id.registrationView);
        Resources resources = getActivity().getResources();
        String string;
        TextView textView;
        // Unit 1 is COMPLEX_UNIT_DIP, so this is 60dp; at density 2.0 it becomes 120px.
        int intValue = (int) TypedValue.applyDimension(1, 60.0f, this.displayMetrics);

        string = resources.getString(R.string.teltalor_sms_complete_title_text);

        textView = new TextView(getActivity());
        textView.setTextColor(Color.rgb(34, 34, 34));
        // setTextSize takes sp, and the int cast truncates: a scale factor of 1.33 gives 26.6,
        // which becomes 26.
        textView.setTextSize((int) (activity.getScaleFactor() * 20f));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(string);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = intValue;
        textView.setLayoutParams(layoutParams);
        registrationView.addView(textView);

        int intValue2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42f, this.displayMetrics);
        // The image file is read from the directory string returned by getUrlCommon plus a fixed
        // relative path.
        Bitmap loadBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "sanai_oil/startup_complete.png").getAbsolutePath());
        Bitmap bitmap;

        // Scaling is skipped only when the factor is exactly 1. Otherwise a 200x100 bitmap with
        // factor 1.5 is scaled to 300x150.
        if (activity.getScaleFactor() != 1.0f) {
            bitmap = BitmapScaler.scaleBitmap(loadBitmap, loadBitmap.getWidth() * activity.getScaleFactor(), loadBitmap.getHeight() * activity.getScaleFactor());
        } else {
            bitmap = loadBitmap;
        }

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);
        LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.topMargin = intValue2;
        imageView.setLayoutParams(linearLayout);
        registrationView.addView(imageView);

        int intValue4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, this.displayMetrics);
        String string2 = getActivity().getResources().getString(R.string.teltalor_sms_complete_explain_text);
        TextView textView2 = new TextView(getActivity());
        textView2.setTextColor(Color.rgb(34, 34, 34));
        textView2.setTextSize((int) (activity.getScaleFactor() * 14f));
        textView2.setText(string2);
        textView2.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams2.topMargin = intValue4;
        textView2.setLayoutParams(layoutParams2);
        registrationView.addView(textView2);

        // add member button.
        String loginText = getResources().getString(R.string.teltalor_members_text);
        // Action 0 makes setAction route taps to openLogin. The 60 passed to addLabel is a top
        // margin in dp.
        membersButton = new ActionButton(getActivity());
        membersButton.setAction(0);
        membersButton.addLabel(loginText, 60f);
        registrationView.addView(membersButton);

        // add non-members button.
        String registerText = getResources().getString(R.string.teltalor_not_members_text);
        nonMembersButton = new ActionButton(getActivity());
        // highlighted must be set before addLabel, because addLabel reads it once while building
        // the container. Changing it later does not restyle the button.
        nonMembersButton.highlighted = true;
        nonMembersButton.setAction(1);
        nonMembersButton.addLabel(registerText, 10f);
        registrationView.addView(nonMembersButton);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // The callback's enabled state is taken from isBackBlocked at registration, which onCreate
        // has set to true. Passing this as lifecycle owner removes the callback along with the
        // fragment.
        super.onActivityCreated(bundle);
        // Swallows the back key while this screen is shown
        this.activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(this.activity.isBackBlocked) {
            @Override
            public void handleOnBackPressed() {
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This tag is passed as the source to callback.navigate by both web-opening methods.
        this.fragmentTag = "TeltaLorSmsCompleteFragment";

        this.activity = (RootActivityImpl) getActivity();
        if (this.activity != null) {
            // Must be set here, before onActivityCreated reads it as the back callback's initial
            // enabled state.
            this.activity.isBackBlocked = true;
        }

        this.resources = getActivity().getResources();
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    /**
     * An outer LinearLayout that wraps one styled container holding a centred label. As an inner
     * class it reads the fragment's displayMetrics, activity, resources, callback and fragmentTag.
     */
    public class ActionButton extends LinearLayout {

        /**
         * true gives a filled blue background with white text; false gives a white, stroked
         * background with dark text.
         */
        public boolean highlighted = false;
        int backgroundColor = Color.rgb(77, 128, 255);
        int textColor = Color.rgb(34, 34, 34);

        LinearLayout container;

        public ActionButton(Context context) {
            super(context);
        }

        /**
         * Builds a new container on every call. Calling it twice would add a second labelled
         * container to the same button.
         */
        public void addLabel(String label, float topMargin) {

            this.container = new LinearLayout(getContext());
            if (highlighted) {
                this.container.setBackgroundColor(backgroundColor);
            } else {
                this.container.setBackgroundColor(Color.rgb(255, 255, 255));
                // setBackgroundResource replaces the colour set on the line above, so the drawable
                // is what is shown.
                this.container.setBackgroundResource(R.drawable.shape_stroke_2dp_teltalor_complete);
            }
            this.container.setOrientation(LinearLayout.VERTICAL);

            // Fixed 50dp height and 20dp side margins; only the top margin varies per button, in
            // dp.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, displayMetrics);
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMargin, displayMetrics);
            int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, displayMetrics);

            LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            linearLayout.topMargin = top;
            linearLayout.leftMargin = side;
            linearLayout.rightMargin = side;
            LinearLayout linearLayout2 = this.container;
            linearLayout2.setLayoutParams(linearLayout);

            TextView textView = new TextView(getContext());
            textView.setTypeface(null, Typeface.BOLD);
            if (highlighted) {
                textView.setTextColor(Color.rgb(255, 255, 255));
            } else {
                textView.setTextColor(this.textColor);
            }
            textView.setTextSize((int) (activity.getScaleFactor() * 15f));
            textView.setText(label);
            textView.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1f;
            layoutParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(layoutParams);
            this.container.addView(textView);

            addView(this.container);
        }

        /**
         * Resets the main title, then joins the base URL and login path through
         * BitmapScaler.buildUrl. The URL, the flags and a serialized title go into a Bundle for
         * the "move_web" navigation. openMyShopRegister differs only in the path and title
         * resources.
         */
        private void openLogin() {

            activity.mainFragment.resetTitle();
            String buildURL = BitmapScaler.buildUrl(activity.getString(R.string.teltalor_web_base_url), activity.getString(R.string.teltalor_url_login));
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
            bundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            bundle.putString("MOVE_URL", buildURL);
            bundle.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
            String string = resources.getString(R.string.teltalor_login_title_text);
            // Uses the same 18 scale and blue colour as the title set in onResume, so the web
            // screen's title matches this screen's title.
            int scaledTextSize = (int) (activity.getScaleFactor() * 18f);
            NavigationTitleData navigationTitleData = new NavigationTitleData(string, scaledTextSize, Color.rgb(77, 128, 255), true);
            bundle.putSerializable("NAVIGATION_TITLE_DATA", navigationTitleData);
            callback.navigate(fragmentTag, "move_web", bundle);
        }

        private void openMyShopRegister() {

            activity.mainFragment.resetTitle();
            String buildURL = BitmapScaler.buildUrl(activity.getString(R.string.teltalor_web_base_url), activity.getString(R.string.teltalor_url_myshop));
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
            bundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            bundle.putString("MOVE_URL", buildURL);
            bundle.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
            String string = resources.getString(R.string.teltalor_myshop_register_title_text);
            int scaledTextSize = (int) (activity.getScaleFactor() * 18f);
            NavigationTitleData navigationTitleData = new NavigationTitleData(string, scaledTextSize, Color.rgb(77, 128, 255), true);
            bundle.putSerializable("NAVIGATION_TITLE_DATA", navigationTitleData);
            callback.navigate(fragmentTag, "move_web", bundle);
        }

        /**
         * Each call replaces the click listener. Action 0 opens login and 1 opens registration;
         * any other value leaves taps with no effect.
         */
        public void setAction(final int action) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (action) {
                        case 0: {
                            openLogin();
                            break;
                        }
                        case 1: {
                            openMyShopRegister();
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Assigned in buildContent, so both fields stay null until the posted task has run.
     */
    ActionButton membersButton;
    ActionButton nonMembersButton;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // With no container, no view is returned at all.
        if (viewGroup != null) {
            // On re-creation the kept view may still be attached to the old parent. A View can
            // only have one parent, so it is detached before it is returned.
            if (this.contentView != null) {
                ViewGroup viewGroup2 = (ViewGroup) this.contentView.getParent();
                if (viewGroup2 == null) {
                    return this.contentView;
                }
                viewGroup2.removeView(this.contentView);
                return this.contentView;
            }
            // Content is inflated and filled only when no view is kept from an earlier pass. That
            // keeps the buttons from being added twice.
            if (this.contentView == null) {
                // Inflated with a null root, so the layout's root params are not applied until the
                // framework attaches the view.
                this.contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_teltalor_tutorial, null);
                this.contentView.setBackgroundColor(Color.rgb(255, 255, 255));
                // The view is returned empty, and buildContent fills it later on the main thread.
                new Thread(this).start();
                return this.contentView;
            }
            return this.contentView;
        }
        return null;
    }

    /**
     * The lifecycle overrides from here to onStop only delegate to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, the busy flag and retry count are
        // cleared.
        if (this.activity != null) {
            this.activity.resetBusyFlag();
            this.activity.callRetryCount = 0;

            if (this.activity.mainFragment != null) {
                // Codes 3 and 4 are passed both to set the button look and to set its click
                // handling, so each side's look and action are kept in step.
                this.activity.mainFragment.updateLeftButton(3);
                this.activity.mainFragment.setLeftClickListener(3);

                this.activity.mainFragment.updateRightButton(4);
                this.activity.mainFragment.setRightClickListener(4);
                int scaledTextSize = (int) (activity.getScaleFactor() * 18f);
                this.activity.mainFragment.setTitle(this.resources.getString(R.string.teltalor_sms_title), scaledTextSize, Color.rgb(77, 128, 255), true);
            }

            // The second fragment is hidden through the activity only when it exists.
            if (this.activity.mainFragment2 != null) {
                this.activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        // Runs on the worker thread started in onCreateView. Any exception from posting is
        // silently dropped.
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The progress indicator is hidden before the content is built, on the main
                    // thread.
                    activity.showProgress(false);
                    buildContent();
                }
            });
        } catch (Exception e) {
        }
    }
}
