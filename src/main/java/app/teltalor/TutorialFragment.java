/*
 * Builds a consent screen with an illustration, the app name, an explanation, two link rows each
 * with a toggle box, and an agree button that works only while both boxes are ticked. onCreateView
 * inflates the root layout once and starts a thread whose only job is to post buildContent to the
 * main thread. Each AgreeCheckBox reports toggles back through AgreeListener.updateAgreeButton,
 * which swaps the button image and its clickable flag. Tapping the enabled button stores the end
 * flag in AppPreferences and navigates to a web page. Back presses are consumed while the screen
 * is started, and images are scaled by the activity's scale factor.
 */
package app.teltalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.io.File;

import app.model.NavigationTitleData;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class TutorialFragment extends AbstractCommonFragment implements Runnable,AgreeListener{

    /**
     * Two-state toggle built from two sibling FrameLayouts, one visible at a time; the checked
     * field is what updateAgreeButton reads. It uses the outer fragment's metrics and activity, so
     * it must be created after onCreate has run.
     */
    public class AgreeCheckBox {
        FrameLayout checkedView;
        FrameLayout uncheckedView;
        ViewGroup parentView;
        Context context;
        boolean checked = false;
        AgreeListener listener;
        ImageView checkImage;
        public AgreeCheckBox(Context context, ViewGroup parentView,AgreeListener listener){
            this.context = context;
            this.parentView = parentView;
            this.listener = listener;
        }
        /**
         * Adds a 31dp square with a solid rounded background holding the scaled check image. Its
         * click handler touches uncheckedView, so both views must exist before any click; refresh
         * creates both.
         */
        public void addCheckedView(ViewGroup parentView, float marginLeftDp, float marginTopDp){
            checkedView = new FrameLayout(context);
            checkedView.setBackgroundResource(R.drawable.shape_rounded_corners_3dp_solid);
            int marginLeftPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,marginLeftDp,metrics);
            // Converts 31dp to pixels and truncates with the int cast; at density 2.0 this gives
            // 62 px, at 1.5 it gives 46 px.
            int frameLayoutSize = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 31, metrics);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(frameLayoutSize,frameLayoutSize);
            params.gravity = Gravity.CENTER;
            int marginTopPx = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, marginTopDp, metrics);
            checkedView.setLayoutParams(params);
            // The image path is the common base from AppPreferences plus a fixed name; when the
            // scale factor is not 1.0 it is rescaled, e.g. a 40x40 bitmap at factor 1.5 becomes
            // 60x60.
            Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "sanai_oil/startup_check.png").getAbsolutePath());
            Bitmap resizeBitmap = bitmap;
            if(activity.getScaleFactor() != 1.0f) {
                resizeBitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
            }
            checkImage = new ImageView(getActivity());
            checkImage.setImageBitmap(resizeBitmap);
            int marginVertical = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            int marginHorizontal = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.CENTER;
            imageParams.topMargin = marginVertical;
            imageParams.bottomMargin = marginVertical;
            imageParams.leftMargin = marginHorizontal;
            imageParams.rightMargin = marginHorizontal;
            checkImage.setLayoutParams(imageParams);
            checkedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the ticked box hides it, shows the empty one and clears checked
                    // before notifying, so the listener sees the new state.
                    checkedView.setVisibility(View.GONE);
                    uncheckedView.setVisibility(View.VISIBLE);
                    checked = false;
                    listener.updateAgreeButton();
                }
            });
            checkedView.addView(checkImage);
            parentView.addView(checkedView);
        }
        public void addUncheckedView(ViewGroup parentView, float marginLeftDp, float marginTopDp){
            uncheckedView = new FrameLayout(context);
            uncheckedView.setBackgroundResource(R.drawable.shape_rounded_corners_3dp);
            int marginLeftPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,marginLeftDp,metrics);
            int frameLayoutSize = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 31, metrics);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(frameLayoutSize,frameLayoutSize);
            params.gravity = Gravity.CENTER;
            int marginTopPx = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, marginTopDp, metrics);
            uncheckedView.setLayoutParams(params);
            // Mirror of the ticked box's handler: shows the ticked view, sets checked, then
            // notifies the listener.
            uncheckedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkedView.setVisibility(View.VISIBLE);
                    uncheckedView.setVisibility(View.GONE);
                    checked = true;
                    listener.updateAgreeButton();
                }
            });
            parentView.addView(uncheckedView);
        }
        /**
         * Appends both views to parentView and shows the one matching checked; a new instance
         * starts unchecked, so the empty box is visible. Each call appends another pair, and
         * addLinkItem calls it once per instance.
         */
        public void refresh(){
            addCheckedView(parentView,0.0f,0.0f);
            addUncheckedView(parentView,0.0f,0.0f);
            boolean hasChecked = checked;
            if(hasChecked) {
                checkedView.setVisibility(View.VISIBLE);
                uncheckedView.setVisibility(View.GONE);
            }else{
                checkedView.setVisibility(View.GONE);
                uncheckedView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Created in buildContent; its clickable flag doubles as the enabled state checked by
     * updateAgreeButton.
     */
    ImageButton agreeButton;
    /**
     * Set by addLinkItem for position 1; policyCheck gets every other position. updateAgreeButton
     * dereferences both, so both rows must be built first.
     */
    AgreeCheckBox termsCheck;
    AgreeCheckBox policyCheck;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container == null) {
            // Currently in a layout without a container, so no
            // reason to create our view.
            return null;
        }

        // A view can have only one parent, and adding one that still has a parent throws
        // IllegalStateException, so the cached root is detached before being returned again.
        if( rootView != null ){
            // すでにViewが生成されていたら再利用
            final ViewGroup parent = (ViewGroup)rootView.getParent();
            if( parent != null ) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Content is built whenever no view exists yet, including when saved state is present.
        if (rootView == null) {
            // Built only when no root exists yet, so buildContent runs once per created root and
            // repeated calls reuse the same children.
            rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_teltalor_tutorial,null);
            rootView.setBackgroundColor(Color.rgb(255,255,255));
            // The thread does no work itself beyond posting to the main looper; view building
            // happens there.
            new Thread(this).start();
        }

        return rootView;
    }
    /**
     * Same load-and-scale steps used inline elsewhere, taking the base path from the application
     * context; used when the agree button image is swapped.
     */
    private Bitmap loadBitmap(String fileName){
        Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + fileName).getAbsolutePath());
        float scaleFactor = activity.getScaleFactor();
        if(scaleFactor != 1.0f){
            bitmap = BitmapScaler.scaleBitmap(bitmap,bitmap.getWidth() * scaleFactor, bitmap.getHeight() * scaleFactor);
        }
        return bitmap;
    }
    /**
     * Posts the build to the main thread because views may only be touched there, then hides the
     * progress indicator and, when mainFragment exists, calls runInBackground(true). Any exception
     * thrown while posting is swallowed.
     */
    @Override
    public void run(){
        try {
            // 画面の構築はメインスレッドで行う
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    buildContent();
                    activity.showProgress(false);
                    RootActivityImpl act = activity;
                    if( act != null && act.mainFragment != null ) {
                        act.runInBackground(true);
                    }
                }
            });
        } catch(Exception e){
        }
    }
    /**
     * Builds one horizontal row: toggle box, underlined blue link text, then plain description.
     * Despite the names, marginTopDp becomes the row's left margin and descMarginTopDp its bottom
     * margin; the terms call with 30 and 15 gives a 30dp left and 15dp bottom margin.
     */
    private void addLinkItem(ViewGroup parentLayout, String linkText, String descText, String url, float marginTopDp, float descMarginTopDp,int position){
        LinearLayout subFrame = new LinearLayout(getActivity());
        subFrame.setOrientation(LinearLayout.HORIZONTAL);
        int marginLeftPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,marginTopDp,metrics);
        LinearLayout.LayoutParams subFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        subFrameParams.gravity = Gravity.TOP;
        subFrameParams.leftMargin = marginLeftPx;
        int marginTopPx = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, descMarginTopDp, metrics);
        subFrameParams.bottomMargin = marginTopPx;
        subFrame.setLayoutParams(subFrameParams);
        // Position 1 fills termsCheck; any other value fills policyCheck, which buildContent
        // passes as 2.
        if(position == 1){
            termsCheck = new AgreeCheckBox(getActivity(),subFrame,this);
            termsCheck.refresh();
        }else{
            policyCheck = new AgreeCheckBox(getActivity(),subFrame,this);
            policyCheck.refresh();
        }


        // Reuses the variable for a 10dp gap between the toggle box and the link text.
        marginLeftPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10.0f,metrics);

        // Underlines the whole link text; the span covers index 0 to its length, and setting it at
        // 207 replaces the plain text set at 204.
        SpannableString spannableString = new SpannableString(linkText);
        spannableString.setSpan(new UnderlineSpan(),0,linkText.length(),0);
        TextView textView = new TextView(getActivity());
        textView.setText(linkText);
        textView.setTextSize(15);
        textView.setTextColor(Color.rgb(77,128,255));
        textView.setText(spannableString);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        textParams.leftMargin = marginLeftPx;
        // Both text views share this 5dp top margin so the link and the description line up in the
        // row.
        marginTopPx = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        textParams.topMargin = marginTopPx;
        textView.setLayoutParams(textParams);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The url argument is captured by the listener; REGIST and MOVE_URL are passed to
                // the move_web navigation target.
                String openUrl = url;
                Bundle bundle = new Bundle();
                bundle.putBoolean("REGIST", true);
                bundle.putString("MOVE_URL", openUrl);
                callback.navigate(fragmentTag, "move_web", bundle);
            }
        });
        subFrame.addView(textView);

        TextView descTextView = new TextView(getActivity());
        descTextView.setText(descText);
        descTextView.setTextSize(15);
        descTextView.setTextColor(Color.rgb(34,34,34));
        LinearLayout.LayoutParams descTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        descTextParams.topMargin = marginTopPx;
        descTextView.setLayoutParams(descTextParams);
        subFrame.addView(descTextView);
        parentLayout.addView(subFrame);
    }

    RelativeLayout rootView;
    RootActivityImpl activity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is set before anything uses fragmentTag in navigate calls.
        fragmentTag = "TeltaLorTutorialFragment";
        activity = (RootActivityImpl)getActivity();
        if(activity != null){
            // Read in onActivityCreated to decide whether the back callback starts enabled.
            activity.isBackBlocked = true;
        }
        // Cached display metrics drive every dp-to-pixel conversion here, including those inside
        // AgreeCheckBox.
        metrics = getActivity().getResources().getDisplayMetrics();
    }
    DisplayMetrics metrics;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 戻るキーの処理を無効にする。
        activity.getOnBackPressedDispatcher().addCallback(this,new androidx.activity.OnBackPressedCallback(activity.isBackBlocked) {
            @Override
            public void handleOnBackPressed() {

            }
        });
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Each time the screen resumes it resets the activity's guide, busy and retry state and
        // reassigns the navigation buttons; mainFragment2's presence decides whether
        // setFragmentVisible(false) is called.
        super.onResume();
        if(activity != null) {
            activity.isFirstGuideShown = false;
            activity.resetBusyFlag();
            activity.callRetryCount = 0;
            if(activity.mainFragment != null) {
                activity.mainFragment.updateLeftButton(3);
                activity.mainFragment.setLeftClickListener(3);
                activity.mainFragment.updateRightButton(4);
                activity.mainFragment.setRightClickListener(4);
            }
            if(activity.mainFragment2 != null){
                activity.setFragmentVisible(false);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Stores "1" as the end flag for the activity's appId before navigating, then opens the shop
     * page built from the base URL plus the shop path.
     */
    private void openShopRegistration() {
        AppPreferences.getInstance(activity.getApplicationContext()).setTutorialEnd(activity.appId, "1");
        activity.mainFragment.resetTitle();
        String myShopUrl = BitmapScaler.buildUrl(activity.getString(R.string.teltalor_web_base_url), activity.getString(R.string.teltalor_url_myshop));
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
        bundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
        bundle.putString("MOVE_URL", myShopUrl);
        bundle.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
        // Title text size is 18 times the scale factor, truncated; a factor of 1.5 gives 27.
        int tenPx = (int) (18.0f * activity.getScaleFactor());
        bundle.putSerializable("NAVIGATION_TITLE_DATA",new NavigationTitleData(activity.getString(R.string.teltalor_myshop_register_title_text),tenPx,Color.rgb(77,128,255),true));

        callback.navigate(fragmentTag, "move_web", bundle);
    }
    /**
     * チュートリアル画面のコンテンツ作成
     */
    private void buildContent() {
        // Appends children to registrationView in this order: illustration, app name, explanation,
        // terms row, policy row, agree button. It touches views, so it must run on the main
        // thread.
        ViewGroup parentLayout = (LinearLayout)rootView.findViewById(R.id.registrationView);

        // 30dp spacing above and below the illustration.
        int marginTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30.0f,metrics);
        Bitmap topImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "sanai_oil/startup_illust.png").getAbsolutePath());
        Bitmap resizeTopImage = topImage;
        if(activity.getScaleFactor() != 1.0f) {
            resizeTopImage = BitmapScaler.scaleBitmap(topImage, topImage.getWidth() * activity.getScaleFactor(), topImage.getHeight() * activity.getScaleFactor());
        }
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(resizeTopImage);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.topMargin = marginTopPx;
        imageParams.bottomMargin = marginTopPx;
        imageView.setLayoutParams(imageParams);
        parentLayout.addView(imageView);

        String appName = getActivity().getResources().getString(R.string.teltalor_app_name);
        TextView appNameTextView = new TextView(getActivity());
        appNameTextView.setTextColor(Color.rgb(77,128,255));
        appNameTextView.setTextSize(22.0f);
        appNameTextView.setTypeface(null, Typeface.BOLD);
        appNameTextView.setText(appName);
        LinearLayout.LayoutParams appNameTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        appNameTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        appNameTextView.setLayoutParams(appNameTextParams);
        parentLayout.addView(appNameTextView);

        String appExplain = getActivity().getResources().getString(R.string.teltalor_app_explain);
        TextView appExplainTextView = new TextView(getActivity());
        appExplainTextView.setTextColor(Color.rgb(34,34,34));
        appExplainTextView.setTextSize(13.0f);
        appExplainTextView.setText(appExplain);
        appExplainTextView.setLineSpacing(1.0f,1.2f);
        // Despite its name, pixel15 holds 20dp; it sets the horizontal margins of both the
        // explanation and the agree button.
        int pixel15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20.0f,metrics);
        LinearLayout.LayoutParams appExplainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        appExplainParams.gravity = Gravity.CENTER_HORIZONTAL;
        // 16dp above and 26dp below the explanation.
        appExplainParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16.0f,metrics);
        appExplainParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,26.0f,metrics);
        appExplainParams.leftMargin = pixel15;
        appExplainParams.rightMargin = pixel15;
        appExplainTextView.setLayoutParams(appExplainParams);
        parentLayout.addView(appExplainTextView);

        // The terms URL is built from the base URL plus a path, while the privacy URL below is
        // taken straight from its string resource.
        addLinkItem(parentLayout,getActivity().getResources().getString(R.string.teltalor_terms_link),getActivity().getResources().getString(R.string.teltalor_terms)
                ,BitmapScaler.buildUrl(activity.getString(R.string.teltalor_web_base_url), activity.getString(R.string.teltalor_url_terms))
                ,30.0f,15.0f,1);
        addLinkItem(parentLayout,getActivity().getResources().getString(R.string.teltalor_policy_link),getActivity().getResources().getString(R.string.teltalor_policy)
                ,getActivity().getResources().getString(R.string.teltalor_url_privacy),30.0f,26.0f,2);

        // The button starts with the gray image, matching its disabled state.
        Bitmap agreeImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "sanai_oil/startup_agree_btn_gray.png").getAbsolutePath());
        Bitmap resizeAgreeImage = agreeImage;
        if(activity.getScaleFactor() != 1.0f) {
            resizeAgreeImage = BitmapScaler.scaleBitmap(agreeImage, agreeImage.getWidth() * activity.getScaleFactor(), agreeImage.getHeight() * activity.getScaleFactor());
        }
        agreeButton = new ImageButton(getActivity());
        agreeButton.setImageBitmap(resizeAgreeImage);
        agreeButton.setBackground(null);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShopRegistration();
            }
        });
        LinearLayout.LayoutParams agreeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        agreeButtonParams.leftMargin = pixel15;
        agreeButtonParams.rightMargin = pixel15;
        agreeButton.setLayoutParams(agreeButtonParams);
        // Setting an OnClickListener makes a view clickable, so this must follow
        // setOnClickListener for the button to start disabled.
        agreeButton.setClickable(false);
        parentLayout.addView(agreeButton);

    }

    @Override
    public void updateAgreeButton() {
        // Enabled only when both boxes are ticked; with terms ticked and policy not, the button
        // stays gray.
        boolean hasChecked = termsCheck.checked && policyCheck.checked;
        if(hasChecked){
            // The clickable check skips reloading a bitmap when the state has not changed; only a
            // real switch loads the other image and flips the flag.
            if(!agreeButton.isClickable()) {
                Bitmap agreeImage = loadBitmap("sanai_oil/startup_agree_btn.png");
                agreeButton.setImageBitmap(agreeImage);
                agreeButton.setClickable(true);
            }
        }else {
            if (agreeButton.isClickable()) {
                Bitmap agreeImage = loadBitmap("sanai_oil/startup_agree_btn_gray.png");
                agreeButton.setImageBitmap(agreeImage);
                agreeButton.setClickable(false);
            }
        }
    }
}
