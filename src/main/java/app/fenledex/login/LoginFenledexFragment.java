/*
 * Builds and runs the member login screen as a fragment hosted by RootActivityImpl. onCreate shows
 * the activity's progress indicator, and onCreateView inflates the root layout once and starts a
 * background thread. That thread waits 400 ms, then on the main looper builds every label, input
 * and button in code and hides the progress again. The ID field is prefilled from AppPreferences;
 * tapping the login image runs validateInputs, checks is_running, then sends the ID, the phone
 * digits and a zero-padded mobile number to callback.navigate as a login request. Other taps lead
 * to contact, registration or home, or open LoginPopupFragment, and showError fills the error
 * frame that buildLayout created.
 */
package app.fenledex.login;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

/**
 * ログイン画面
 */
public class LoginFenledexFragment extends AbstractCommonFragment implements Runnable {

    // アクティビティ
    RootActivityImpl activity;

    /**
     * Inflated root view; it survives repeated onCreateView calls so a returning fragment reuses
     * the built screen, and only onDestroy clears it, which forces a full rebuild next time.
     */
    RelativeLayout rootLayout;

    /**
     * Popup opened by the tap area over the member ID explanation; a fresh instance is stored here
     * on each tap.
     */
    LoginPopupFragment detail_dialog;

    // リソースアクセス
    Resources resources;

    // ログイン処理中フラグ
    public boolean is_running = false;

    /**
     * Input boxes for the member ID and the phone digits; buildLayout creates them, so they stay
     * null until the delayed build has run.
     */
    public EditText fc_login_id;
    public EditText fc_login_phone;
    /**
     * Last messages written by validateInputs for each field; they start empty and keep their text
     * even after the frame is hidden again.
     */
    String fc_login_id_string = "";
    String fc_login_phone_string = "";
    /**
     * Last text passed to showError.
     */
    String toastMessageString = "";

    /**
     * Red message views placed inside the matching frames below; validateInputs and showError
     * write into them.
     */
    TextView fc_login_id_message;
    TextView fc_login_phone_message;
    TextView toastMessage;

    // エラーメセージフレーム
    FrameLayout fc_login_id_message_frame;
    FrameLayout fc_login_phone_message_frame;
    /**
     * Frame for messages from showError; each login tap hides it first, so an old message
     * disappears before a new attempt.
     */
    FrameLayout toastFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tag passed as the source of every navigate call made from this screen.
        fragmentTag = "LoginFenledexFragment";

        activity = ((RootActivityImpl) getActivity());  // アクティビティ

        // リソースアクセス
        this.resources = this.getActivity().getResources();

        // The progress stays visible until the delayed build in run posts its work to the main
        // thread and turns it off.
        this.activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment view is recreated, the built layout is reused instead, so buildLayout
        // and the thread run only once and the fields keep their content; detaching from the old
        // parent avoids adding a view that already has a parent.
        if (rootLayout != null) {
            // 既に rootLayout が存在する場合は、それはただのメモリ内の再利用である可能性があるため、
            // 親から削除してから返す必要があります。
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null)
                parent.removeView(rootLayout);

            return rootLayout;
        }

        // メイン画面のレイアウトの生成
        if (rootLayout == null) {
            // Inflated with a null parent so it is not attached here; the fragment manager
            // attaches whatever onCreateView returns.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_login_fenledex, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));

            // スレッド動作
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything here depends on the host captured in onCreate, so nothing is changed without
        // it.
        if (this.activity != null) {
            // ビジーフラグを戻す
            this.activity.resetBusyFlag();

            // With login skipping enabled, the host's header buttons are hidden, isEmpty is set
            // and setFragmentVisible(false) is called; otherwise the left and right buttons get
            // modes 0 and 2 and the footer is cleared.
            if (this.activity.isLoginSkipEnabled) {
                if (this.activity.mainFragment != null) this.activity.mainFragment.hideButtons();
                this.activity.isEmpty = true;
                this.activity.setFragmentVisible(false);

            } else {
                // 左ボタンの表示/非表示
                if (this.activity.mainFragment != null) {
                    // The same value goes to the update call and the listener setter, so each
                    // button's look and its click action stay in step.
                    this.activity.mainFragment.updateLeftButton(0);
                    this.activity.mainFragment.setLeftClickListener(0);

                    // 右ボタンの表示/非表示
                    this.activity.mainFragment.updateRightButton(2);
                    this.activity.mainFragment.setRightClickListener(2);
                }

                // An empty label with a null listener clears the footer item before the fragment
                // area is hidden.
                if (this.activity.mainFragment2 != null) {
                    // フッターメニュー項目を消去
                    this.activity.addFooterItem("", null);
                    this.activity.setFragmentVisible(false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dropping the children and the reference lets go of the built views and their bitmaps,
        // and makes the next onCreateView inflate and build from scratch.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void run() {
        try {
            // Only the wait happens on this worker thread; all view work is posted back, because
            // Android views may be touched only on the main thread.
            int sleepIntervalInt = 400;
            Thread.sleep(sleepIntervalInt);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // rootLayout is checked again because onDestroy may have nulled it during the
                    // 400 ms wait; the progress is hidden in either case.
                    if (rootLayout != null) buildLayout();
                    activity.showProgress(false);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * レイアウト生成
     */
    private void buildLayout() {
        // All sizes and margins below are fractions of activity.getTouchX(); with a value of 1080,
        // a 0.90 by 0.1 box is 972 by 108 pixels with a 54 pixel left margin (0.05).
        LinearLayout.LayoutParams param = null;    // Layout関係

        FrameLayout.LayoutParams flp = null;

        // The scroll view and its linear container come from fragment_login_fenledex; every view
        // below is appended to baseLinear, so the order of addView calls is the order on screen.
        ScrollView baseScrollView = rootLayout.findViewById(R.id.scroll);
        LinearLayout baseLinear = baseScrollView.findViewById(R.id.linearLoginFenledex);

        // ログインタイトル
        TextView textLoginTitle = new TextView(this.getActivity());
        textLoginTitle.setText(resources.getString(R.string.login_title));
        // Label sizes are the scale factor times a base size, cut to int; with a factor of 1.5, 14
        // becomes 21.
        textLoginTitle.setTextSize((int) (14 * this.activity.getScaleFactor()));
        textLoginTitle.setTextColor(Color.rgb(33, 174, 230));
        textLoginTitle.setTypeface(Typeface.DEFAULT_BOLD);
        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin = (int) (this.activity.getTouchX() * 0.05);
        textLoginTitle.setLayoutParams(param);
        baseLinear.addView(textLoginTitle);

        // エラーメセージ１

        fc_login_id_message_frame = new FrameLayout(getActivity());
        // Error frames are added to the layout now but set to GONE, so they take no space until
        // validateInputs or showError makes them visible.
        fc_login_id_message_frame.setBackgroundResource((R.drawable.layout_border_error));
        param = new LinearLayout.LayoutParams(
                (int) ((this.activity.getTouchX() * 0.90)),
                (int) ((this.activity.getTouchX() * 0.1)));
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.02);
        fc_login_id_message_frame.setLayoutParams(param);

        fc_login_id_message = new TextView(getActivity());
        // Unlike the labels, message sizes are not cut to int, so 13 times 1.5 stays 19.5.
        fc_login_id_message.setTextSize((13 * this.activity.getScaleFactor()));
        fc_login_id_message.setTextColor(Color.rgb(228, 48, 0));
        flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        flp.leftMargin = (int) (this.activity.getTouchX() * 0.02);
        fc_login_id_message.setLayoutParams(flp);

        fc_login_id_message_frame.addView(fc_login_id_message);
        baseLinear.addView(fc_login_id_message_frame);

        // 初期では見えないOBJはgoneに
        fc_login_id_message_frame.setVisibility(View.GONE);

        // エラーメセージ2
        fc_login_phone_message_frame = new FrameLayout(getActivity());
        fc_login_phone_message_frame.setBackgroundResource((R.drawable.layout_border_error));
        param = new LinearLayout.LayoutParams(
                (int) ((this.activity.getTouchX() * 0.90)),
                (int) ((this.activity.getTouchX() * 0.1)));
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.02);
        fc_login_phone_message_frame.setLayoutParams(param);

        fc_login_phone_message = new TextView(getActivity());
        fc_login_phone_message.setTextSize((13 * this.activity.getScaleFactor()));
        fc_login_phone_message.setTextColor(Color.rgb(228, 48, 0));
        flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        flp.leftMargin = (int) (this.activity.getTouchX() * 0.02);
        fc_login_phone_message.setLayoutParams(flp);

        fc_login_phone_message_frame.addView(fc_login_phone_message);
        baseLinear.addView(fc_login_phone_message_frame);

        // 初期では見えないOBJはgoneに
        fc_login_phone_message_frame.setVisibility(View.GONE);

        // エラーメセージ3
        toastFrame = new FrameLayout(getActivity());
        // This third frame holds the text passed to showError, apart from the two per-field
        // messages.
        toastFrame.setBackgroundResource((R.drawable.layout_border_error));
        param = new LinearLayout.LayoutParams(
                (int) ((this.activity.getTouchX() * 0.90)),
                (int) ((this.activity.getTouchX() * 0.1)));
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.02);
        toastFrame.setLayoutParams(param);

        toastMessage = new TextView(getActivity());
        toastMessage.setTextSize((13 * this.activity.getScaleFactor()));
        toastMessage.setTextColor(Color.rgb(228, 48, 0));
        flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        flp.leftMargin = (int) (this.activity.getTouchX() * 0.02);
        toastMessage.setLayoutParams(flp);

        toastFrame.addView(toastMessage);
        baseLinear.addView(toastFrame);

// 初期では見えないOBJはgoneに
        toastFrame.setVisibility(View.GONE);

        // 会員ID(ラベル)
        TextView textMemberId = new TextView(this.getActivity());
        textMemberId.setText(resources.getString(R.string.login_member_id));
        textMemberId.setTextSize((int) (13 * this.activity.getScaleFactor()));
        textMemberId.setTextColor(Color.rgb(34, 34, 34));
        textMemberId.setTypeface(Typeface.DEFAULT_BOLD);
        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.02);
        textMemberId.setLayoutParams(param);
        baseLinear.addView(textMemberId);

        // 会員ID(入力ボックス)
        // EditTextの枠
        FrameLayout flMemberId = new FrameLayout(getActivity());
        // Input frames use layout_border, while the error frames above use layout_border_error.
        flMemberId.setBackgroundResource((R.drawable.layout_border));
        param = new LinearLayout.LayoutParams(
                (int) ((this.activity.getTouchX() * 0.90)),
                (int) ((this.activity.getTouchX() * 0.1))
        );
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.02);
        flMemberId.setLayoutParams(param);

        // EditText入力ボックスの生成
        fc_login_id = new EditText(getActivity());

        // With no background of its own, the edit text shows only the bordered frame around it.
        fc_login_id.setBackground(null);
        fc_login_id.bringToFront();

        // Numeric input only, so the keyboard offers digits for the member ID.
        fc_login_id.setInputType(InputType.TYPE_CLASS_NUMBER);
        fc_login_id.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Editor sizes are also divided by activity.density. With factor 1.5 and density 2.0, an
        // empty field gets (int)19.5 = 19, then 19 / 2.0 = 9.5; a filled field uses 18, giving
        // (int)27 / 2.0 = 13.5.
        fc_login_id.setTextSize((int) (13 * this.activity.getScaleFactor()) / this.activity.density);
        fc_login_id.setSingleLine();
        fc_login_id.setHint(R.string.login_hint_member_id);
        fc_login_id.setHintTextColor(Color.rgb(174, 174, 174));
        fc_login_id.setPadding(0, 1, 0, 1);
        fc_login_id.setEnabled(true);
        fc_login_id.setMaxLines(1);

        // SharedPreferenceから保存されたIDを取得
        String getSavedID = AppPreferences.getInstance(getContext()).getStoredString("fenledex_id_" + this.activity.appId);

        // SharedPreferenceに保存されていたらセット
        if(!getSavedID.equals("")){
            // The key is built from a fixed prefix and activity.appId, so each app id keeps its
            // own stored member ID. The larger size is set by hand because the watcher is added
            // only after this setText and does not fire for it.
            fc_login_id.setText(getSavedID);
            fc_login_id.setTextSize((int) (18 * this.activity.getScaleFactor()) / this.activity.density);
        }

        fc_login_id.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The small size matches the hint; as soon as the field holds text it switches to
                // the larger size, and clearing it switches back.
                String text = fc_login_id.getText().toString();
                if (text != null && !text.equals("")) {
                    fc_login_id.setTextSize((int) (18 * activity.getScaleFactor()) / activity.density);
                } else {
                    fc_login_id.setTextSize((int) (13 * activity.getScaleFactor()) / activity.density);
                }
            }
        });

        flp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.RIGHT | FrameLayout.LAYOUT_DIRECTION_LTR;
        // The editor fills its frame, inset from the left by 0.03 of getTouchX.
        flp.leftMargin = (int) ((this.activity.getTouchX() * 0.03));
        fc_login_id.setLayoutParams(flp);
        flMemberId.addView(fc_login_id);
        baseLinear.addView(flMemberId);

        // TEL下4桁(ラベル)
        TextView textMemberPhone = new TextView(this.getActivity());
        textMemberPhone.setText(resources.getString(R.string.login_member_phone));
        textMemberPhone.setTextSize((int) (13 * this.activity.getScaleFactor()));
        textMemberPhone.setTextColor(Color.rgb(34, 34, 34));
        textMemberPhone.setTypeface(Typeface.DEFAULT_BOLD);
        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.04);
        textMemberPhone.setLayoutParams(param);
        baseLinear.addView(textMemberPhone);

        // TEL下4桁(入力ボックス)
        // EditTextの枠
        FrameLayout flMemberPhone = new FrameLayout(getActivity());
        flMemberPhone.setBackgroundResource((R.drawable.layout_border));
        param = new LinearLayout.LayoutParams(
                (int) ((this.activity.getTouchX() * 0.90)),
                (int) ((this.activity.getTouchX() * 0.1))
        );
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.02);
        flMemberPhone.setLayoutParams(param);

        // EditText入力ボックスの生成
        fc_login_phone = new EditText(getActivity());

        fc_login_phone.setBackground(null);
        fc_login_phone.bringToFront();

        // A plain number type without a password variation, so the phone digits stay readable
        // while typed.
        fc_login_phone.setInputType(InputType.TYPE_CLASS_NUMBER);
        fc_login_phone.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        fc_login_phone.setTextSize((int) (13 * this.activity.getScaleFactor()) / this.activity.density);
        fc_login_phone.setSingleLine();
        fc_login_phone.setHint(R.string.login_hint_member_phone);
        fc_login_phone.setHintTextColor(Color.rgb(174, 174, 174));
        fc_login_phone.setPadding(0, 1, 0, 1);
        fc_login_phone.setEnabled(true);
        fc_login_phone.setMaxLines(1);
        fc_login_phone.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = fc_login_phone.getText().toString();
                if (text != null && !text.equals("")) {
                    fc_login_phone.setTextSize((int) (18 * activity.getScaleFactor()) / activity.density);
                } else {
                    fc_login_phone.setTextSize((int) (13 * activity.getScaleFactor()) / activity.density);
                }
            }
        });
        flp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.RIGHT | FrameLayout.LAYOUT_DIRECTION_LTR;
        flp.leftMargin = (int) ((this.activity.getTouchX() * 0.03));
        fc_login_phone.setLayoutParams(flp);
        flMemberPhone.addView(fc_login_phone);
        baseLinear.addView(flMemberPhone);

        // ログインボタン画像の取得
        File fileLogin = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon()
                + "fenledex/login_btn_login.png");

        // Button images are loaded from files under the common path from AppPreferences. They are
        // resized only when the scale factor is not 1; for example, a 300 by 80 image at 1.5
        // becomes 450 by 120.
        Bitmap bmLoginBtn = ResourceUtil.loadBitmap(fileLogin.getAbsolutePath());
        Bitmap bitmapLoginBtn = bmLoginBtn;

        if (this.activity.getScaleFactor() != 1) {
            bitmapLoginBtn = BitmapScaler.scaleBitmap(bmLoginBtn,
                    bmLoginBtn.getWidth() * this.activity.getScaleFactor(),
                    bmLoginBtn.getHeight() * this.activity.getScaleFactor());
        }

        ImageView imgLoginBtn = new ImageView(getActivity());
        imgLoginBtn.setImageBitmap(bitmapLoginBtn);
        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin = (int) (this.activity.getTouchX() * 0.05);
        imgLoginBtn.setLayoutParams(param);
        baseLinear.addView(imgLoginBtn);

        // ログインボタン押下時の処理
        imgLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 最初にエラーメセージを非表示にする
                toastFrame.setVisibility(View.GONE);

                // 入力チェック
                if (!validateInputs()) return;

                // validateInputs runs before this check, so the field messages update even while a
                // request is pending. is_running then blocks a second submission, and this class
                // never sets it back to false.
                if (LoginFenledexFragment.this.is_running) return;
                LoginFenledexFragment.this.is_running = true;
                LoginFenledexFragment.this.activity.showProgress(true);
                Bundle args = new Bundle();
                args.putString("fenledex_id", fc_login_id.getText().toString());
                args.putString("password", fc_login_phone.getText().toString());
                // The mobile number from primaryTracker is zero-padded to at least seven digits,
                // so 1234 is sent as 0001234.
                args.putString("mobile_number", String.format("%1$07d", RootActivityImpl.primaryTracker.getMobileNumber()));
                // The member ID goes out as "fenledex_id" and the phone field's text goes out as
                // "password"; the request name and keys must match whatever the listener
                // dispatches on.
                callback.navigate(fragmentTag, "request_login_fenledex", args);
            }
        });

        // 会員番号が不明の方はこちら・お問い合わせ
        LinearLayout fc_login_layout2 = new LinearLayout(getActivity());
        // A horizontal row holding a plain sentence and a blue text; only the second text reacts
        // to taps.
        fc_login_layout2.setOrientation(LinearLayout.HORIZONTAL);
        param = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin = (int) ((this.activity.getTouchX() * 0.03));
        fc_login_layout2.setLayoutParams(param);

        TextView fc_login_txt = new TextView(getActivity());
        fc_login_txt.setTextColor(Color.rgb(34, 34, 34));
        fc_login_txt.setText(resources.getString(R.string.login_forgot_member));
        fc_login_txt.setTextSize((int) (12 * this.activity.getScaleFactor()));
        fc_login_layout2.addView(fc_login_txt);

        TextView fc_login_txt2 = new TextView(getActivity());
        fc_login_txt2.setTextColor(Color.rgb(33, 174, 230));
        fc_login_txt2.setText(resources.getString(R.string.login_member_mail));
        fc_login_txt2.setTextSize((int) (12 * this.activity.getScaleFactor()));
        fc_login_txt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes null arguments; the contact screen is reached through the same callback
                // as the login request.
                callback.navigate(fragmentTag, "move_contact_fenledex", null);
            }
        });
        fc_login_layout2.addView(fc_login_txt2);

        baseLinear.addView(fc_login_layout2);

        // 会員ＩＤとは
        TextView member_id = new TextView(getActivity());
        member_id.setText(resources.getString(R.string.login_member_id_title));
        member_id.setTextColor(Color.rgb(34, 34, 34));
        member_id.setTextSize(13 * this.activity.getScaleFactor());
        member_id.setTypeface(Typeface.DEFAULT_BOLD);
        param = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.07);
        member_id.setLayoutParams(param);
        baseLinear.addView(member_id);

        // 会員ＩＤとのポップアップ
        FrameLayout flDetailId = new FrameLayout(getActivity());
        param = new LinearLayout.LayoutParams(
                (int) ((this.activity.getTouchX() * 0.90)),
                LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin = (int) (this.activity.getTouchX() * 0.01);
        flDetailId.setLayoutParams(param);

        // Two resource strings are joined, and characters 34 to 40 are tinted blue (the span end
        // of 41 is exclusive), so the tinted part depends on the lengths and order of those
        // strings.
        String str_string = resources.getString(R.string.login_member_detail_id) + resources.getString(R.string.login_member_detail_explain);

        SpannableString spannableString = new SpannableString(str_string);
        TextView fc_login_detail_id = new TextView(getActivity());
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(33, 174, 230));
        spannableString.setSpan(fcs, 34, 41, 0);

        fc_login_detail_id.setTextColor(Color.rgb(34, 34, 34));
        fc_login_detail_id.setText(spannableString);
        fc_login_detail_id.setTextSize((int) (12 * this.activity.getScaleFactor()));
        flDetailId.addView(fc_login_detail_id);

        // An empty frame with no background, 0.40 of getTouchX wide and 0.04 of getTouchY tall,
        // placed at the bottom left of the explanation text; it acts as an invisible tap area over
        // that text.
        FrameLayout fc_login_btn = new FrameLayout(this.getActivity());
        flp = new FrameLayout.LayoutParams(
                (int) (this.activity.getTouchX() * 0.40),
                (int) (this.activity.getTouchY() * 0.04));
        flp.gravity = Gravity.BOTTOM;
        flp.leftMargin = (int) ((this.activity.getTouchX() * 0.10));
        fc_login_btn.setLayoutParams(flp);

        fc_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap shows a new popup through a transaction on the host's support fragment
                // manager, tagged Tag.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                detail_dialog = LoginPopupFragment.newInstance();
                detail_dialog.show(ft, "Tag");
            }
        });

        flDetailId.addView(fc_login_btn);
        baseLinear.addView(flDetailId);


        // 会員携帯番号下4桁とは
        TextView member_phone = new TextView(getActivity());
        member_phone.setText(resources.getString(R.string.login_member_phone_title));
        member_phone.setTextColor(Color.rgb(34, 34, 34));
        member_phone.setTextSize(13 * this.activity.getScaleFactor());
        member_phone.setTypeface(Typeface.DEFAULT_BOLD);
        param = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.05);
        member_phone.setLayoutParams(param);
        baseLinear.addView(member_phone);

        //（ご注意）パートナーズ会員様
        TextView explain_phone_1 = new TextView(getActivity());
        explain_phone_1.setText(resources.getString(R.string.login_member_detail_phone1));
        explain_phone_1.setTextColor(Color.rgb(34, 34, 34));
        explain_phone_1.setTextSize(13 * this.activity.getScaleFactor());
        param = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        param.topMargin = (int) (this.activity.getTouchX() * 0.02);
        explain_phone_1.setLayoutParams(param);
        baseLinear.addView(explain_phone_1);

        //（ご注意）パスワード変更が必要
        TextView explain_phone_2 = new TextView(getActivity());
        explain_phone_2.setText(resources.getString(R.string.login_member_detail_phone2));
        explain_phone_2.setTextColor(Color.rgb(34, 34, 34));
        explain_phone_2.setTextSize(13 * this.activity.getScaleFactor());
        param = new LinearLayout.LayoutParams(
                (int) ((this.activity.getTouchX() * 0.90)),
                LayoutParams.WRAP_CONTENT);
        param.leftMargin = (int) (this.activity.getTouchX() * 0.05);
        explain_phone_2.setLayoutParams(param);
        baseLinear.addView(explain_phone_2);

        // 新規登録ボタンの生成及び押下時の処理
        //新規登録ボタン画像の取得
        File fileNewEntry = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon()
                + "fenledex/login_btn_new-entry.png");

        // The registration image is loaded and scaled the same way as the login image.
        Bitmap bmNewEntry = ResourceUtil.loadBitmap(fileNewEntry.getAbsolutePath());
        Bitmap bitmapNewEntry = bmNewEntry;

        if (this.activity.getScaleFactor() != 1) {
            bitmapNewEntry = BitmapScaler.scaleBitmap(bmNewEntry,
                    bmNewEntry.getWidth() * this.activity.getScaleFactor(),
                    bmNewEntry.getHeight() * this.activity.getScaleFactor());
        }

        ImageView imgNewEntryBtn = new ImageView(getActivity());
        imgNewEntryBtn.setImageBitmap(bitmapNewEntry);

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.topMargin = (int) (this.activity.getTouchX() * 0.05);
        // The bottom margin goes on whichever image ends the list: this one when no skip button
        // follows, otherwise the skip button below.
        if (!activity.isLoginSkipEnabled) param.bottomMargin = (int) (this.activity.getTouchX() * 0.07);
        imgNewEntryBtn.setLayoutParams(param);
        baseLinear.addView(imgNewEntryBtn);

        imgNewEntryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the login and contact taps, registration and skip navigate through the
                // activity directly rather than through callback.
                activity.navigate(fragmentTag, "move_register_fenledex", null);
            }
        });

        //  スキップボタンが必要であれば表示
        if (LoginFenledexFragment.this.activity.isLoginSkipEnabled) {

            // スキップボタンの生成及び押下時の処理
            //スキップボタン画像の取得
            File fileSkip = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon()
                    + "fenledex/login_btn_skip.png");

            Bitmap bmSkip = ResourceUtil.loadBitmap(fileSkip.getAbsolutePath());
            Bitmap bitmapSkip = bmSkip;

            if (this.activity.getScaleFactor() != 1) {
                bitmapSkip = BitmapScaler.scaleBitmap(bmSkip,
                        bmSkip.getWidth() * this.activity.getScaleFactor(),
                        bmSkip.getHeight() * this.activity.getScaleFactor());
            }

            ImageView imgSkipBtn = new ImageView(getActivity());
            imgSkipBtn.setImageBitmap(bitmapSkip);
            param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER_HORIZONTAL;
            param.topMargin = (int) (this.activity.getTouchX() * 0.02);
            param.bottomMargin = (int) (LoginFenledexFragment.this.activity.getTouchX() * 0.07);
            imgSkipBtn.setLayoutParams(param);
            baseLinear.addView(imgSkipBtn);

            imgSkipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigate(fragmentTag, "move_home", null);
                }
            });

            // Records on the host that the skip button was built.
            LoginFenledexFragment.this.activity.skipButtonShown = true;
        }

    }

    // 入力チェック
    public boolean validateInputs() {
        // Both fields are checked without stopping at the first failure, so both messages can show
        // at once, and a field that now has text has its message hidden again. Returns true only
        // when neither field is empty; it needs buildLayout to have created these views first.
        boolean ok = true;

        // ID
        String id = fc_login_id.getText().toString();
        if (id.equals("")) {
            ok = false;
            fc_login_id_string = "会員IDを入力してください。";
            fc_login_id_message.setText("会員IDを入力してください。");
            fc_login_id_message_frame.setVisibility(View.VISIBLE);
        } else {
            fc_login_id_message_frame.setVisibility(View.GONE);
        }

        // パスワード
        String password = fc_login_phone.getText().toString();
        if (password.equals("")) {
            ok = false;
            fc_login_phone_string = "電話番号を入力してください。";
            fc_login_phone_message.setText("電話番号を入力してください。");
            fc_login_phone_message_frame.setVisibility(View.VISIBLE);
        } else {
            fc_login_phone_message_frame.setVisibility(View.GONE);
        }

        return ok;
    }

    // エラーメッセージを表示する
    public void showError(String messageNo) {
        // Works only after buildLayout has created the frame; the text is kept in
        // toastMessageString and stays visible until the next login tap hides the frame.
        toastMessageString = messageNo;
        toastMessage.setText(messageNo);
        toastFrame.setVisibility(View.VISIBLE);
    }
}
