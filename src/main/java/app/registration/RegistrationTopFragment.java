/*
 * Builds the first-launch registration screen: a logo image and a vertical stack of large labeled
 * buttons, with the set of buttons decided by flags read once in onCreate. onCreateView inflates
 * the root layout on the first call only and reuses it on later calls; the first call also starts
 * a thread whose run() posts button creation to the main thread. Each button carries an integer
 * action code. A tap disables every button, then either routes to a named destination through
 * callback.navigate or opens a number-entry dialog. resetClickable turns the buttons back on and
 * is called from onPause, from dialog cancel and on empty dialog input.
 */
package app.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

/**
 * Implements Runnable only so it can be handed to a Thread in onCreateView; run() itself just
 * forwards the view work to the main looper.
 */
public class RegistrationTopFragment extends AbstractCommonFragment
                               implements Runnable{

    /**
     * Created in addButtons. Login, transfer, introduce and invite stay null when their flag is
     * off, which is why the click and reset code null-checks them.
     */
    RegistrationButton registerButton, loginButton, transferButton;
    RegistrationButton introduceButton, inviteButton;
    /**
     * Holds the number field of the invite dialog shown most recently; each showInviteDialog call
     * replaces it.
     */
    EditText inviteEditText;

    RootActivityImpl activity;
    DisplayMetrics displayMetrics;

    RelativeLayout rootLayout;

    /**
     * These four flags are set in onCreate and read twice: when building the buttons and again
     * when handling taps. The defaults matter only for transfer and introduce, which start true
     * and are only ever switched off.
     */
    boolean accountLoginEnabled = false;
    boolean transferEnabled = true;
    boolean introduceEnabled = true;
    boolean memberNumberEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // This tag is passed as the source name to every navigate call made from this screen.
        this.fragmentTag = "RegistrationTopFragment";
        // The cast requires the host activity to be RootActivityImpl; any other host throws
        // ClassCastException here.
        this.activity = (RootActivityImpl)getActivity();
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();

        //除外設定
        //アカウント登録はnewUIかつ利用可の場合のみ
        accountLoginEnabled = false;
        // Both string resources must hold integer text, otherwise parseInt throws
        // NumberFormatException. Login is enabled only when both equal 1; for example, new UI on
        // with account login 0 leaves it off.
        if (Integer.parseInt( getString(R.string.use_new_ui) ) == 1 && Integer.parseInt( getString(R.string.use_account_login) ) == 1) {
            accountLoginEnabled = true;
        }
        if (!RootActivityImpl.firstLaunchCache.isTransferAvailable()) {
            transferEnabled = false;
        }
        if (!RootActivityImpl.firstLaunchCache.isIntroduceAvailable()) {
            introduceEnabled = false;
        }
        // Unlike the two flags above, the member-number flag is copied as is, so it can turn on as
        // well as off.
        memberNumberEnabled = RootActivityImpl.firstLaunchCache.isMemberNumberAvailable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        // With no container the fragment has no parent view, so it supplies no UI at all.
        if( container == null ){
            return null;
        }

        // On a repeated call the existing layout is returned again with its buttons intact. It
        // must first be detached from its old parent, because a view that still has a parent
        // cannot be added to another one (IllegalStateException).
        if( this.rootLayout != null ){
            ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
            if (parent != null)
                parent.removeView( this.rootLayout );
        } else {
            // The layout is inflated with a null parent, so layout attributes on the XML root are
            // not resolved here. Button creation is started only on this first-inflation branch,
            // so the buttons are built once per fragment instance.
            this.rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_registration_top, null);
            this.rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));
            (new Thread(this)).start();
        }
        return rootLayout;
    }

    @Override
    public void run() {
        // The background thread only posts to the main looper. An exception while posting is
        // swallowed, but one thrown inside the posted Runnable runs later on the main thread and
        // is not caught by this try.
        try {
            // ボタンの生成はUIスレッドで行う
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Buttons are added on the main thread because views may only be touched
                    // there; rootLayout is already returned from onCreateView by the time this
                    // runs.
                    addButtons();
                    // The progress indicator is hidden only after the buttons exist.
                    // runInBackground(true) is called only when the activity has a mainFragment.
                    activity.showProgress(false);
                    if (activity != null && activity.mainFragment != null) {
                        activity.runInBackground(true);
                    }
                }
            });
        } catch (Exception e) { }
    }


    /**
     * Appends the logo and then the buttons to registrationView in a fixed order: register,
     * invite, login, transfer, introduce. Any button whose flag is off is skipped.
     */
    private void addButtons(){

        LinearLayout registrationView = (LinearLayout) rootLayout.findViewById(R.id.registrationView);

        // Converts 30dp to pixels and truncates the result; for example, density 2.0 gives 60 px
        // and density 1.5 gives 45 px.
        int outerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);

        // The path is built by plain concatenation, so getUrlCommonCommon must end with a
        // separator for the file name to land inside that directory.
        File f = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "install/install_welcome.png");
        Bitmap logoImage = ResourceUtil.loadBitmap(f.getAbsolutePath());
        // Scaling is skipped only when the factor is exactly 1.0. A factor of 1.5 turns a 200x100
        // image into 300x150.
        if (activity.getScaleFactor() != 1.0f) {
            logoImage = BitmapScaler.scaleBitmap(logoImage, logoImage.getWidth() * activity.getScaleFactor(), logoImage.getHeight() * activity.getScaleFactor());
        }
        ImageView logoView = new ImageView(this.getActivity());
        logoView.setImageBitmap(logoImage);

        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        logoParams.topMargin = outerMargin;
        logoParams.bottomMargin = outerMargin;
        logoView.setLayoutParams(logoParams);
        registrationView.addView(logoView);




        // The register button is always present and uses action 0, the most involved route in the
        // click handler.
        String mainTitle = getResources().getString(R.string.registration_register_btn_main);
        String subTitle = getResources().getString(R.string.registration_register_btn_sub);
        this.registerButton = new RegistrationButton(this.getActivity());
        this.registerButton.setAction(0);
        this.registerButton.setLabels(mainTitle, subTitle);

        // A 10dp gap is used between successive buttons, versus the 30dp outer margin above the
        // first button.
        int innerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonParams.topMargin = outerMargin;
        this.registerButton.setLayoutParams(buttonParams);
        registrationView.addView(this.registerButton);

        // The invite button takes action 4. Its labels come from the first-launch cache rather
        // than from string resources, unlike every other button here.
        if(memberNumberEnabled) {
            String mainInviteTitle = RootActivityImpl.firstLaunchCache.getInviteTitle();
            String subInviteTitle = RootActivityImpl.firstLaunchCache.getInviteSubtitle();
            this.inviteButton = new RegistrationButton(this.getActivity());
            this.inviteButton.setAction(4);
            this.inviteButton.setLabels(mainInviteTitle, subInviteTitle);
            buttonParams.topMargin = innerMargin;
            this.inviteButton.setLayoutParams(buttonParams);
            registrationView.addView(this.inviteButton);
        }

        // The login button uses action 3 and exists only when both new-UI and account-login
        // resources are 1.
        if(accountLoginEnabled){
            String mainLoginTitle = getResources().getString(R.string.registration_login_btn_main);
            String subLoginTitle = getResources().getString(R.string.registration_login_btn_sub);
            this.loginButton = new RegistrationButton(this.getActivity());
            this.loginButton.setAction(3);
            this.loginButton.setLabels(mainLoginTitle, subLoginTitle);
            buttonParams.topMargin = innerMargin;
            this.loginButton.setLayoutParams(buttonParams);
            registrationView.addView(this.loginButton);
        }

        // The transfer button uses action 1 and is dropped when the cache reports transfer
        // unavailable.
        if(transferEnabled == true) {
            String mainTransferTitle = getResources().getString(R.string.registration_transfer_btn_main);
            String subTransferTitle = getResources().getString(R.string.registration_transfer_btn_sub);
            this.transferButton = new RegistrationButton(this.getActivity());
            this.transferButton.setAction(1);
            this.transferButton.setLabels(mainTransferTitle, subTransferTitle);
            buttonParams.topMargin = innerMargin;
            this.transferButton.setLayoutParams(buttonParams);
            registrationView.addView(this.transferButton);
        }

        // The introduce button uses action 2, which opens the number dialog instead of navigating
        // directly.
        if(introduceEnabled) {
            String mainIntroduceTitle = getResources().getString(R.string.registration_introduce_btn_main);
            String subIntroduceTitle = getResources().getString(R.string.registration_introduce_btn_sub);
            this.introduceButton = new RegistrationButton(this.getActivity());
            this.introduceButton.setAction(2);
            this.introduceButton.setLabels(mainIntroduceTitle, subIntroduceTitle);
            buttonParams.bottomMargin = innerMargin;
            this.introduceButton.setLayoutParams(buttonParams);
            registrationView.addView(this.introduceButton);
        }
    }

    /**
     * A non-static inner class, so every instance reads the fragment's activity, displayMetrics
     * and button fields. setLabels adds child views each time it is called, so it should run once
     * per instance.
     */
    public class RegistrationButton extends FrameLayout {
        public RegistrationButton(Context context) {
            super(context);
        }
        public void setLabels(String mainText, String subText){

            this.setBackgroundResource(R.drawable.favorite_table_bg);

            // The two labels stack vertically in this column. The arrow icon is added afterwards
            // as a second child of the frame, drawn over the column's right side.
            LinearLayout t = new LinearLayout(this.getContext());
            t.setOrientation(LinearLayout.VERTICAL);



            // The main label text size is 12 times the scale factor, truncated to int and taken as
            // sp. A factor of 1.5 gives 18 and a factor of 1.3 gives 15.
            TextView top = new TextView(this.getContext());
            top.setTypeface(null, Typeface.BOLD);
            top.setTextColor(Color.rgb(239, 59, 50));

            top.setTextSize((int) (12.0f * activity.getScaleFactor()));
            top.setText(mainText);
            t.addView(top);

            TextView bottom= new TextView(this.getContext());
            bottom.setTypeface(null, Typeface.BOLD);
            bottom.setTextColor(Color.rgb(121, 121, 121));
            // The sub label uses the same rule with a base of 8, so a factor of 1.3 gives 10.4,
            // truncated to 10.
            bottom.setTextSize((int)(8.0f * activity.getScaleFactor()));
            bottom.setText(subText);
            t.addView(bottom);


            // These margins inset the text column from the background's top, left and bottom
            // edges.
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);

            FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            tParams.topMargin = topMargin;
            tParams.leftMargin = leftMargin;
            tParams.bottomMargin = bottomMargin;

            t.setLayoutParams(tParams);
            this.addView(t);

            // Like the logo, the arrow is loaded from the common directory and scaled by the same
            // factor. It is loaded again for every button.
            File f = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "shop/infoIcon_arrow.png");
            Bitmap shopLabelImage = ResourceUtil.loadBitmap(f.getAbsolutePath());
            if(activity.getScaleFactor() != 1.0f){
                shopLabelImage = BitmapScaler.scaleBitmap(shopLabelImage, shopLabelImage.getWidth() * activity.getScaleFactor() , shopLabelImage.getHeight() * activity.getScaleFactor() );
            }

            ImageView shopLabel = new ImageView(RegistrationTopFragment.this.getActivity());
            shopLabel.setImageBitmap(shopLabelImage);

            int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

            FrameLayout.LayoutParams shopLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // Combining CENTER with RIGHT places the arrow against the right edge and centres it
            // vertically.
            shopLabelParams.gravity = Gravity.CENTER | Gravity.RIGHT;
            shopLabelParams.rightMargin = rightMargin;

            shopLabel.setLayoutParams(shopLabelParams);
            this.addView(shopLabel);


        }

        /**
         * The action code is captured by the listener, so one listener body serves every button
         * and the switch below picks the route.
         */
        public void setAction(final int action){

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // 二重タップ防止（resetClickableで戻す）
                    RegistrationTopFragment.this.registerButton.setClickable(false);

                    if (transferButton != null) {
                        transferButton.setClickable(false);
                    }

                    if (introduceButton != null) {
                        introduceButton.setClickable(false);
                    }

                    if (inviteButton != null) {
                        inviteButton.setClickable(false);
                    }

                    if (loginButton != null) {
                        loginButton.setClickable(false);
                    }

                    // Action codes match addButtons: 0 register, 1 transfer, 2 introduce dialog, 3
                    // login, 4 invite.
                    switch( action ){
                        case 0:
                            // With the new UI, the checks form a priority chain where the first
                            // true test wins. User-info editing comes first, then favourite-shop
                            // registration, then the introduction guide, then account-login
                            // confirmation, and only after those the membership routing.
                            if(Integer.parseInt( getString(R.string.use_new_ui) ) == 1) {
                                //new UI のときで無料ユーザ情報設定がONの場合と、会員チェックを通過できたら次画面へ
                                if(Integer.parseInt( getString(R.string.use_free_userinfo) ) == 1
                                        && activity.viewModel.isUserInfoEditable()) {
                                    callback.navigate(fragmentTag,"move_user_info_edit", null);
                                }
                                else if(RootActivityImpl.sessionHolder.needsFavoriteRegistration()) {
                                    callback.navigate(fragmentTag, "move_user_register_favorite_shop", null);
                                }
                                else if(RootActivityImpl.sessionHolder.needsIntroductionGuide()) {
                                    callback.navigate(fragmentTag,"move_introduction_guide",null);
                                }
                                else if(accountLoginEnabled == true){
                                    callback.navigate(fragmentTag,"move_user_register_confirm", null);
                                }
                                else {
                                    // A user counts as allowed here when name registration is
                                    // enabled, guest mode is on, or the session already has a
                                    // member. Non-members go to the network branch below.
                                    if( activity.isRegisterNameEnabled
                                            || activity.guestMode
                                            || RootActivityImpl.sessionHolder.isMember() ) {

                                        // Within that group flagL7, attrRegisterMode and
                                        // isNewMember each lead to member_regist with an empty
                                        // bundle. Only attrRegisterMode also sets
                                        // attrRegisterRequested. With none of the three set, the
                                        // route is move_registration.
                                        if( activity.flagL7 ){
                                            Bundle bundle = new Bundle();
                                            callback.navigate(fragmentTag, "member_regist", bundle);
                                        }
                                        else if( activity.attrRegisterMode ){
                                            activity.attrRegisterRequested = true;
                                            Bundle bundle = new Bundle();
                                            callback.navigate(fragmentTag, "member_regist", bundle);
                                        }
                                        else if( activity.isNewMember ){
                                            Bundle bundle = new Bundle();
                                            callback.navigate(fragmentTag, "member_regist", bundle);
                                        }
                                        else {
                                            callback.navigate(fragmentTag,"move_registration", null);
                                        }
                                    }
                                    else {
                                        // Non-members reach member_regist only when the network is
                                        // up, with ATTR_REGIST set to false. Offline, a blocking
                                        // alert is shown instead and no navigation happens.
                                        if( BitmapScaler.isNetworkAvailable(getContext()) ) {
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("ATTR_REGIST", false);
                                            callback.navigate(fragmentTag, "member_regist", bundle);
                                        }
                                        else {
                                            String title = getContext().getResources().getString(R.string.dialog_error_title);
                                            String error_message = getContext().getResources().getString(R.string.communication_can_not_performed);
                                            String button_msg = getContext().getResources().getString(R.string.dialog_button_close);
                                            activity.showBlockingAlert(title, error_message, button_msg);
                                        }
                                    }
                                }
                            }
                            else {
                                // When the new UI is off, the handler goes straight to the
                                // membership routing that ends the new-UI chain; the four earlier
                                // checks are not made.
                                if( activity.isRegisterNameEnabled
                                        || activity.guestMode
                                        || RootActivityImpl.sessionHolder.isMember() ) {
                                    if( activity.flagL7 ){
                                        Bundle bundle = new Bundle();
                                        callback.navigate(fragmentTag, "member_regist", bundle);
                                    }
                                    else if( activity.attrRegisterMode ){
                                        activity.attrRegisterRequested = true;
                                        Bundle bundle = new Bundle();
                                        callback.navigate(fragmentTag, "member_regist", bundle);
                                    }
                                    else if( activity.isNewMember ){
                                        Bundle bundle = new Bundle();
                                        callback.navigate(fragmentTag, "member_regist", bundle);
                                    }
                                    else {
                                        callback.navigate(fragmentTag,"move_registration", null);
                                    }
                                }
                                else {
                                    if( BitmapScaler.isNetworkAvailable(getContext()) ) {
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("ATTR_REGIST", false);
                                        callback.navigate(fragmentTag, "member_regist", bundle);
                                    }
                                    else {
                                        String title = getContext().getResources().getString(R.string.dialog_error_title);
                                        String error_message = getContext().getResources().getString(R.string.communication_can_not_performed);
                                        String button_msg = getContext().getResources().getString(R.string.dialog_button_close);
                                        activity.showBlockingAlert(title, error_message, button_msg);
                                    }
                                }
                            }
                            break;
                        case 1:
                            // Transfer always navigates with no extras.
                            callback.navigate(fragmentTag, "move_transfer", null);
                            break;
                        case 2:
                            // The buttons stay disabled while the dialog is open. Its cancel
                            // button or empty input re-enables them.
                            showInviteDialog();
                            break;
                        case 3:
                            // In attribute-registration mode, login is redirected to
                            // member_regist. Otherwise the login screen receives
                            // IS_REGISTRATION_TOP set to true.
                            if (activity.attrRegisterMode) {
                                activity.attrRegisterRequested = true;
                                Bundle bundle = new Bundle();
                                callback.navigate(fragmentTag, "member_regist", bundle);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("IS_REGISTRATION_TOP", true);
                                callback.navigate(fragmentTag, "move_user_account_login", bundle);
                            }
                            break;
                        case 4:
                            // pendingMemberRegist is set on the activity before member_regist
                            // opens.
                            if(memberNumberEnabled) {
                                activity.pendingMemberRegist = true;
                                Bundle bundle = new Bundle();
                                callback.navigate(fragmentTag, "member_regist", bundle);
                            }else {
                                callback.navigate(fragmentTag, "move_registration", null);
                            }
                            break;
                    }
                }
            });
        }

        /**
         * Builds a fresh numeric field and a send/cancel dialog each time; inviteEditText then
         * refers to the latest field.
         */
        private void showInviteDialog() {
            inviteEditText = new EditText((RegistrationTopFragment.this.getActivity()));
            // A number-class input type brings up a numeric keyboard.
            inviteEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

            String title = getContext().getResources().getString(R.string.dialog_introduce_title);
            String ok_msg = getContext().getResources().getString(R.string.dialog_button_send);
            String cancel_msg = getContext().getResources().getString(R.string.dialog_button_cancel);

            AlertDialog dialog = new AlertDialog.Builder(RegistrationTopFragment.this.getActivity())
                    .setTitle(title)
                    .setView(inviteEditText)
                    .setNegativeButton(cancel_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetClickable();
                        }
                    })
                    .setPositiveButton(ok_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String inviteNumber = BitmapScaler.getInputText(inviteEditText);
                            // Empty input re-enables the buttons and shows an error alert. Any
                            // other text is passed to member_regist under the INVITE key, while
                            // the buttons stay disabled.
                            if (inviteNumber.equals("")) {
                                resetClickable();
                                //入力エラーアラート表示
                                String title = getContext().getResources().getString(R.string.dialog_error_title);
                                String error_message = getContext().getResources().getString(R.string.dialog_member_number_empty_error);
                                String button_msg = getContext().getResources().getString(R.string.dialog_button_close);
                                activity.showBlockingAlert(title, error_message, button_msg);

                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("INVITE", inviteNumber);
                                callback.navigate(fragmentTag, "member_regist", bundle);
                            }
                        }
                    })
                    .show();

            // Once the dialog cannot be cancelled, back presses and outside taps do not dismiss
            // it, so only its two buttons close it and decide whether clickability is restored.
            dialog.setCancelable(false);

        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

    }
    @Override
    public void onStart(){
        super.onStart();
    }
    /**
     * Each time the screen returns, activity-level state is reset and the header buttons are
     * configured for this screen. Every step is skipped if activity is null.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(activity != null) {
            activity.isFirstGuideShown = false;
            activity.resetBusyFlag();
            activity.callRetryCount = 0;

            // The header uses left code 3 and right code 4. When back is blocked, the left side is
            // overridden with 1 and 5, so this override must come after the defaults.
            if( activity.mainFragment != null ) {
                activity.mainFragment.updateLeftButton(3);
                activity.mainFragment.setLeftClickListener(3);
                activity.mainFragment.updateRightButton(4);
                activity.mainFragment.setRightClickListener(4);

                if( activity.isBackBlocked ){
                    activity.mainFragment.updateLeftButton(1);
                    activity.mainFragment.setLeftClickListener(5);
                }
            }
            // When a second main fragment exists, setFragmentVisible(false) is called on the
            // activity.
            if( activity.mainFragment2 != null ) {
                activity.setFragmentVisible(false);
            }
            // isMoveMode is only ever set to true here, never cleared; any of these flags or
            // isAppleCar turns it on.
            if(activity.isCommonOnly || activity.isCouponMode
                    || activity.ralmeVexEnabled){
                activity.isMoveMode = true;
            }
            if( activity.isAppleCar ){
                activity.isMoveMode = true;
            }
            // topShown is set on every resume. The screen view is then logged to analytics under
            // the registration label and this class name.
            activity.topShown = true;

            // アナリティクストラッキング記録処理
            AnalyticsTracker.trackScreen( this.activity.getFirebaseAnalytics(),
                    getString(R.string.ga_registration),
                    getClass().getName());
        }
    }
    @Override
    public void onPause() {
        // Leaving the screen, for example after a tap has navigated away, re-enables the buttons
        // so they work when the user comes back.
        super.onPause();

        resetClickable();
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Re-enables each button that exists; buttons that were never created because their flag was
     * off are skipped.
     */
    public void resetClickable(){
        if (this.registerButton != null) {
            this.registerButton.setClickable(true);
        }

        if (this.transferButton != null) {
            this.transferButton.setClickable(true);
        }

        if (this.introduceButton != null) {
            this.introduceButton.setClickable(true);
        }

        if (this.inviteButton != null) {
            this.inviteButton.setClickable(true);
        }

        if (this.loginButton != null) {
            this.loginButton.setClickable(true);
        }


    }

}
