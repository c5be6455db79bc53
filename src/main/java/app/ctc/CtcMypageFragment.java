/*
 * Builds a member page in code as two screens, a login form and a member-info page, and switches
 * between them by sliding one in. The first screen is built only after onCreateView returns: a
 * worker thread posts showLoginOrInfo to the main looper, which builds the login form when the
 * presenter reports no login and the info page otherwise. When the presenter reports a login,
 * onResume asks it to check that login again; replies come back through presenterCallback, where
 * any reply starting with "STATUS_CODE:" counts as a failure. A passing check, or a login outside
 * the registration flow, leads to requestMemberInfo, whose JSON fills the point, count and amount
 * views and is handed on to the two lazily created dialogs. The root view is kept when the view is
 * re-created and is released only in onDestroy.
 */
package app.ctc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.LinkClickHandler;

import app.model.AppConfig;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so onCreateView can start it on a worker thread, and LinkClickListener so
 * links in the login screen reach onLinkClick. slideAnimation works as a guard: while it is
 * non-null a slide is running, and any further slide request returns early. memberNumberInput and
 * useAmountView stay null until their screen has been built, so the callbacks use them to tell
 * whether the login form or the info page already exists. isRegist comes from the arguments: it
 * turns a successful login into a jump home and adds a Home button to the login screen.
 */
@SuppressLint("ValidFragment")
public class CtcMypageFragment extends AbstractCommonFragment implements LinkClickHandler.LinkClickListener, Runnable {
    // ルートActivity
    private RootActivityImpl rootActivity;

    // リソース
    private Resources resources;

    // 画面サイズ調整用のパラメータクラス
    DisplayMetrics displayMetrics;

    // フラグメントレイアウト
    private LinearLayout rootView;

    // ログイン画面
    private RelativeLayout loginView;

    // マイページ画面
    private RelativeLayout infoView;

    // ログインVIEWレイアウト
    private LinearLayout loginLayout;

    // マイページVIEWレイアウト
    private LinearLayout infoLayout;

    // メンバー番号
    private EditText memberNumberInput;

    // パスワード
    private EditText passwordInput;

    // 所有しているポイントのテキストビュー
    private TextView pointView;

    // 利用回数
    private TextView useCountView;

    // 利用額
    private TextView useAmountView;

    // 会員名
    private TextView nameView;

    // カード番号
    private EditText cardNumberInput;

    // 詳細ダイアログ
    private MypageDialogFragment detailDialog;

    // 店舗でご利用するボタン押下時の確認ダイアログ
    private CtcDialogFragment useDialog;

    // デリバリーボタン押下時のダイアログ
    private CtcDialogFragment deliveryDialog;

    // プレゼンタ
    private CtcPresenter presenter;

    // 会員登録FragmentからのHomeボタン表示用のフラグ
    private boolean isRegist = false;

    // 画面の切り替え用アニメーション
    private Animation slideAnimation = null;

    // プレゼンタからのコールバック
    private CtcPresenter.CtcCallback presenterCallback = new CtcPresenter.CtcCallback() {
        // Card registration replies are not acted on here; the card button's click handler has
        // already saved the number before it sends the request.
        @Override
        public void onCardRegistered(String html) {
        }

        // Handles the member JSON that follows requestMemberInfo. It fills the info page first and
        // then passes the same JSON to both dialogs, so the dialogs show the same values as the
        // page.
        @Override
        public void onMemberInfo(String json) {
            // A reply that begins with STATUS_CODE: is treated as a failed request. Returning here
            // leaves the page and both dialogs holding whatever they showed before.
            if (json.startsWith("STATUS_CODE:")) {
                return;
            }

            // メンバー情報をもとにマイページ画面を更新する
            updateMemberInfo(json);

            // ダイアログを更新
            if (useDialog == null) {
                // The dialogs are created here if the user has not opened them yet, so they
                // already hold the latest member JSON when first shown. The store and delivery
                // buttons reuse these same instances and do not create new ones.
                createUseDialog();
            }
            useDialog.setMemberInfo(json);

            if (deliveryDialog == null) {
                createDeliveryDialog();
            }
            deliveryDialog.setMemberInfo(json);
        }

        // Card info replies are ignored by this fragment.
        @Override
        public void onCardInfo(String html) {
        }

        // Handles the reply to presenter.login from the login button. An error reply changes
        // nothing, so the login form stays up with what was typed. In the registration flow a
        // success leaves for the home screen. Otherwise a success slides the info page in and only
        // then asks for member data.
        @Override
        public void onLogin(String html) {
            // エラーの場合はなにもしない
            if (html.startsWith("STATUS_CODE:")) {

            } else if (isRegist) {
                // 会員登録から来た場合はホームへ移動
                Handler handler = new Handler(Looper.getMainLooper());
                // navigate is posted to the main looper, so it runs on the UI thread whatever
                // thread delivered this reply.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.navigate(fragmentTag, "move_home", null);
                    }
                });

            } else {
                // ログイン成功時はマイページ画面へスライドで切り替える
                // 表示されたときにはじめてマイページ画面のメンバー情報取得APIが呼ばれる
                if (slideAnimation != null) {
                    // A slide that is already running owns slideAnimation. Returning here avoids a
                    // second animation and avoids building the info page a second time.
                    return;
                }
                // The info page is marked INVISIBLE while the slide runs and is set to VISIBLE
                // only in onAnimationEnd below.
                infoView.setVisibility(View.INVISIBLE);

                // useAmountView is assigned only by buildInfoContent, which buildInfoView calls. A
                // user who started on the login screen therefore gets the info page built once,
                // here, before the slide.
                if (useAmountView == null) {
                    buildInfoView();
                }

                // スライド処理
                slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
                // The listener finishes the switch. Nothing happens on start or repeat; all the
                // state changes wait for the end of the animation.
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // At the end the two screens swap visibility and the guard is cleared so
                        // later slides can run. Member info is requested only after that, so the
                        // first fill lands on a page that is built and visible.
                        infoView.setVisibility(View.VISIBLE);
                        loginView.setVisibility(View.INVISIBLE);
                        slideAnimation = null;

                        // マイページ画面が表示されたのでメンバー情報を取得する
                        presenter.requestMemberInfo();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                infoView.startAnimation(slideAnimation);
            }
        }

        // Handles the reply to checkLogin from onResume. A STATUS_CODE: prefix means the stored
        // login did not pass, so the login screen slides in. Any other reply goes straight to
        // requesting member info and leaves the visible screen as it is.
        @Override
        public void onLoginCheck(String html) {
            if (html.startsWith("STATUS_CODE:")) {
                // 未ログインの場合はログイン画面へスライドで切り替える
                if (slideAnimation != null) {
                    return;
                }
                // The login screen is hidden while the slide runs and shown in onAnimationEnd, the
                // same pattern onLogin uses for the info page.
                loginView.setVisibility(View.INVISIBLE);

                // ログインレイアウトを生成
                if (memberNumberInput == null) {
                    // memberNumberInput is assigned only by buildLoginForm. A user who started on
                    // the info page therefore gets the login form built once, here, on the first
                    // failed check.
                    buildLoginView();
                }

                // スライド処理
                slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The swap mirrors the one in onLogin. Clearing slideAnimation lets a
                        // later login slide the info page back in.
                        loginView.setVisibility(View.VISIBLE);
                        infoView.setVisibility(View.INVISIBLE);
                        slideAnimation = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                loginView.startAnimation(slideAnimation);
            } else {
                // ログイン済みなのでメンバー情報を取得する
                presenter.requestMemberInfo();
            }
        }

        // Opens url in the app's web screen through the host callback. Unlike the new-member
        // button, it also sets OPENWEB to "1" alongside MOVE_URL and ACCESS.
        @Override
        public void onOpenUrl(String url) {
            Bundle extras = new Bundle();
            extras.putString("MOVE_URL", url);
            extras.putString("ACCESS", "1");
            extras.putString("OPENWEB", "1");
            callback.navigate(fragmentTag, "move_web", extras);
        }
    };

    // デリバリーダイアログを生成する
    private void createDeliveryDialog() {
        // The delivery and store dialogs are the same class; only the DialogType argument tells
        // them apart, 1 here and 0 in createUseDialog. The argument is set right after
        // construction, before the dialog is ever shown.
        deliveryDialog = new CtcDialogFragment();

        // ダイアログ種別を生成時に与える
        Bundle bundle = new Bundle();
        bundle.putInt("DialogType", 1);
        deliveryDialog.setArguments(bundle);
    }

    // 詳細ダイアログを生成する
    private void createDetailDialog() {
        // Created on first use by showDetailDialog and reused after that, so it keeps whatever
        // state it had between openings.
        detailDialog = new MypageDialogFragment();
    }

    /**
     * Builds the login box: a background image, a row with a label column and an input column, the
     * login button and the password reminder link. It returns the box for buildLoginView to place.
     * It also assigns memberNumberInput and passwordInput; the login button reads them at click
     * time, and onLoginCheck uses memberNumberInput as the sign that the form exists.
     */
    private LinearLayout buildLoginForm() {
        // フレームレイアウト
        LinearLayout loginLayout = new LinearLayout(getActivity());
        loginLayout.setOrientation(LinearLayout.VERTICAL);

        // 背景画像
        Bitmap bm = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/login_box_white.png").getAbsolutePath());
        // Each image is rescaled only when the scale factor is not 1.0. For example, a 300x200
        // image at factor 1.5 is requested as 450x300. Every image load below repeats the same
        // check.
        if (rootActivity.getScaleFactor() != 1.0f) {
            bm = BitmapScaler.scaleBitmap(
                    bm,
                    (bm.getWidth() * rootActivity.getScaleFactor()),
                    (bm.getHeight() * rootActivity.getScaleFactor())
            );
        }
        BitmapDrawable dialogImage = new BitmapDrawable(getResources(), bm);
        loginLayout.setBackground(dialogImage);

        // 入力フォーム用画像
        Bitmap bm2 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/login_input.png").getAbsolutePath());
        // bm2 is the input field image. Its scaled height sets the height of both label rows and
        // both inputs, and its scaled width sets the input width, so every size in this row
        // follows that one image.
        if (rootActivity.getScaleFactor() != 1.0f) {
            bm2 = BitmapScaler.scaleBitmap(
                    bm2,
                    (bm2.getWidth() * rootActivity.getScaleFactor()),
                    (bm2.getHeight() * rootActivity.getScaleFactor())
            );
        }

        // 入力フォーム部分を生成
        int marginTop = 0;
        // marginTop, marginLeft and marginRight are shared scratch values for every view below, so
        // each one is reassigned before the view that uses it.
        int marginLeft = 0;
        int marginRight = 0;
        String labelName = "";
        LinearLayout.LayoutParams params;

        // 「メンバーズ番号」ラベル
        LinearLayout labelLayout = new LinearLayout(getActivity());
        labelLayout.setOrientation(LinearLayout.VERTICAL);

        // The labels go in their own vertical column, and the inputs go in a second column placed
        // beside it further down.
        labelName = resources.getString(R.string.ctc_mypage_members_title);
        TextView labelView = new TextView(getActivity());
        labelView.setTextSize(11.0f * rootActivity.getScaleFactor());
        labelView.setTextColor(Color.rgb(34, 34, 34));
        labelView.setTypeface(Typeface.DEFAULT);
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        labelView.setText(labelName);
        // The label's 20dp top margin and its bm2-tall row match the member input's 20dp top
        // margin and height, so the label sits level with its input. The password pair repeats
        // this with 10dp.
        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        // The row height is the input image height, not WRAP_CONTENT. With CENTER_VERTICAL
        // gravity, the label text then lines up with the middle of its input.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bm2.getHeight());
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        labelView.setLayoutParams(params);
        labelLayout.addView(labelView);

        // 「パスワード」ラベル
        labelName = resources.getString(R.string.ctc_mypage_password_title);
        labelView = new TextView(getActivity());
        labelView.setTextSize(11.0f * rootActivity.getScaleFactor());
        labelView.setTextColor(Color.rgb(34, 34, 34));
        labelView.setTypeface(Typeface.DEFAULT);
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        labelView.setText(labelName);
        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bm2.getHeight());
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        labelView.setLayoutParams(params);
        labelLayout.addView(labelView);

        // 入力フォーム
        LinearLayout inputLayout = new LinearLayout(getActivity());
        BitmapDrawable formImage;
        inputLayout.setOrientation(LinearLayout.VERTICAL);

        // 「メンバー」入力フォーム
        int inputFormTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10, resources.getDisplayMetrics());
        // Each input gets its own BitmapDrawable built over bm2, so the two fields do not share
        // one drawable object.
        formImage = new BitmapDrawable(getResources(), bm2);
        memberNumberInput = new EditText(getActivity());
        // TYPE_CLASS_NUMBER brings up a numeric keyboard for the member number.
        memberNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        memberNumberInput.setGravity(Gravity.CENTER_VERTICAL);
        memberNumberInput.setBackground(formImage);
        // These padding values are raw pixels, not dp: 20 here and 10 on the password field, so
        // the text inset does not change with screen density.
        memberNumberInput.setPadding(20, 0, 0, 0);
        inputLayout.addView(memberNumberInput);

        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        // The 10dp left margin and 15dp right margin set here are reused unchanged by the password
        // input below.
        marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        params = new LinearLayout.LayoutParams(bm2.getWidth(), bm2.getHeight());
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        memberNumberInput.setLayoutParams(params);

        // 「パスワード」入力フォーム
        BitmapDrawable formImage2 = new BitmapDrawable(getResources(), bm2);
        passwordInput = new EditText(getActivity());
        passwordInput.setGravity(Gravity.CENTER_VERTICAL);
        passwordInput.setBackground(formImage2);
        passwordInput.setPadding(10, 0, 0, 0);
        // Combining TYPE_CLASS_TEXT with the password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        params = new LinearLayout.LayoutParams(bm2.getWidth(), bm2.getHeight());
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        passwordInput.setLayoutParams(params);
        inputLayout.addView(passwordInput);

        // Labels and inputs sit side by side in a horizontal row. Their alignment depends only on
        // the matching margins and heights above, because nothing ties a label to its input
        // directly.
        LinearLayout labelAndInputLayout = new LinearLayout(getActivity());
        labelAndInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        labelAndInputLayout.addView(labelLayout);
        labelAndInputLayout.addView(inputLayout);
        loginLayout.addView(labelAndInputLayout);

        // ログインボタン用画像
        Bitmap bm6 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/login_btn_login.png").getAbsolutePath());
        // Button images here and below are loaded from getUrlCommon, while the box and input
        // images come from getUrlCommonCommon.
        if (rootActivity.getScaleFactor() != 1.0f) {
            bm6 = BitmapScaler.scaleBitmap(
                    bm6,
                    (bm6.getWidth() * rootActivity.getScaleFactor()),
                    (bm6.getHeight() * rootActivity.getScaleFactor())
            );
        }

        // ログインボタン
        int buttonMarginTop;
        Button loginButton;
        BitmapDrawable drawable;

        buttonMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        drawable = new BitmapDrawable(getResources(), bm6);
        loginButton = new Button(getActivity());
        loginButton.setBackground(drawable);
        // The typed member number and password are read only when the button is pressed and are
        // passed to presenter.login. The reply is handled in onLogin above.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = BitmapScaler.getInputText(memberNumberInput);
                String password = BitmapScaler.getInputText(passwordInput);
                // ログインしたあとにマイページ画面に切り替える
                presenter.login(token, password);
            }
        });
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = buttonMarginTop;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        loginButton.setLayoutParams(params);
        loginLayout.addView(loginButton);

        // リンクテキスト設定
        String link = AppConfig.getInstance().getPasswordReminderUrl();
        // Replacing the whole label with itself inside an anchor turns the entire label into one
        // link to the reminder URL. Html.fromHtml then turns that anchor into a clickable span.
        String CTCPasswordLabel = resources.getString(R.string.ctc_mypage_password_link);
        String linkedStr = CTCPasswordLabel.replace(CTCPasswordLabel, "<a href=\"" + link + "\">" + CTCPasswordLabel + "</a>");
        Spanned spanned = Html.fromHtml(linkedStr, Html.FROM_HTML_MODE_LEGACY);

        // リンク付きテキスト
        TextView tv = new TextView(getActivity());
        tv.setLinkTextColor(Color.rgb(57, 170, 231));
        tv.setTextSize(10.0f * rootActivity.getScaleFactor());
        // setLineSpacing adds the text size in pixels and scales the natural line height by 0.4.
        // For example, 20px text with a 24px natural line steps 24 × 0.4 + 20 = 29.6px per line.
        tv.setLineSpacing(tv.getTextSize(), 0.4f);
        tv.setTypeface(Typeface.DEFAULT);
        tv.setText(spanned);

        // The handler comes from LinkClickHandler.getInstance, and its listener is set to this
        // fragment, so taps on the link reach onLinkClick. That method opens the reminder URL for
        // any link other than OpenDialog.
        LinkClickHandler handler = (LinkClickHandler) LinkClickHandler.getInstance();
        handler.setLinkClickListener(this);
        tv.setMovementMethod(handler);

        marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = marginTop;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        tv.setLayoutParams(params);
        loginLayout.addView(tv);

        return loginLayout;
    }

    /**
     * Fills loginLayout from top to bottom: a title, the form from buildLoginForm, three
     * explanation texts, a text whose link opens the detail dialog, the new-member button and, in
     * the registration flow, a Home button. Each call appends to loginLayout, so a second call
     * would stack a second copy; onLoginCheck checks memberNumberInput before calling it.
     */
    private void buildLoginView() {
        int margin_top = 0;
        int margin_bottom = 0;
        int margin_left = 0;
        int margin_right = 0;
        String titleName = "";

        // タイトル
        titleName = resources.getString(R.string.ctc_mypage_login_title);
        TextView titleView = new TextView(getActivity());
        titleView.setTextSize(13.0f * rootActivity.getScaleFactor());
        titleView.setTextColor(Color.rgb(146, 115, 74));
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleView.setText(titleName);

        // The title has 20dp above and 10dp below it, and it is centered horizontally over the
        // form.
        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        margin_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER_HORIZONTAL;
        params1.topMargin = margin_top;
        params1.bottomMargin = margin_bottom;
        titleView.setLayoutParams(params1);
        loginLayout.addView(titleView);

        // フォーム部分（別メソッドに）
        LinearLayout loginForm = buildLoginForm();
        // The form keeps its own wrapped size and is centered inside loginLayout.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_HORIZONTAL;
        loginForm.setLayoutParams(params2);
        loginLayout.addView(loginForm);

        // 説明テキスト1
        String CTCDiscription1 = resources.getString(R.string.ctc_mypage_login_explain1);
        TextView tv = new TextView(getActivity());
        tv.setTextSize(10.0f * rootActivity.getScaleFactor());
        tv.setLineSpacing(tv.getTextSize(), 0.4f);
        tv.setTextColor(Color.rgb(34, 34, 34));
        tv.setTypeface(Typeface.DEFAULT);
        tv.setText(CTCDiscription1);

        // The 20dp left and right margins are set once here and reused by the later explanation
        // texts; only margin_top changes between them.
        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());
        margin_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        margin_right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());

        // A MATCH_PARENT width inside the margins lets the longer explanation text wrap to the
        // screen width instead of running off the edge.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin_top;
        params.leftMargin = margin_left;
        params.rightMargin = margin_right;
        tv.setLayoutParams(params);
        loginLayout.addView(tv);

        // 説明テキスト2
        String CTCDiscription2 = resources.getString(R.string.ctc_mypage_login_explain2);

        tv = new TextView(getActivity());
        tv.setTextSize(10.0f * rootActivity.getScaleFactor());
        tv.setLineSpacing(tv.getTextSize(), 0.4f);
        tv.setTextColor(Color.rgb(34, 34, 34));
        tv.setTypeface(Typeface.DEFAULT);
        tv.setText(CTCDiscription2);

        // The second explanation uses 13dp above it; the third and fourth use 10dp.
        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, resources.getDisplayMetrics());

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin_top;
        params.leftMargin = margin_left;
        params.rightMargin = margin_right;
        tv.setLayoutParams(params);
        loginLayout.addView(tv);

        // 説明テキスト3
        String CTCDiscription3 = resources.getString(R.string.ctc_mypage_login_explain3);

        tv = new TextView(getActivity());
        tv.setTextSize(10.0f * rootActivity.getScaleFactor());
        tv.setLineSpacing(tv.getTextSize(), 0.4f);
        tv.setTextColor(Color.rgb(34, 34, 34));
        tv.setTypeface(Typeface.DEFAULT);
        tv.setText(CTCDiscription3);

        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin_top;
        params.leftMargin = margin_left;
        params.rightMargin = margin_right;
        tv.setLayoutParams(params);
        loginLayout.addView(tv);

        // 詳細ダイアログを開くリンク付きテキスト
        String CTCDiscription4 = resources.getString(R.string.ctc_mypage_login_explain4);
        String CTCInfimation = resources.getString(R.string.ctc_mypage_login_explain4_link);
        // Only the part of the explanation that equals the link string is wrapped in an anchor
        // whose href is OpenDialog. If the text does not contain that string, replace leaves it
        // unchanged and no link appears. onLinkClick matches this exact href to open the detail
        // dialog.
        String linkedStr = CTCDiscription4.replace(CTCInfimation, "<a href=\"OpenDialog\">" + CTCInfimation + "</a>");
        Spanned spanned = Html.fromHtml(linkedStr, Html.FROM_HTML_MODE_LEGACY);

        tv = new TextView(getActivity());
        tv.setTextSize(10.0f * rootActivity.getScaleFactor());
        tv.setLineSpacing(tv.getTextSize(), 0.4f);
        tv.setTextColor(Color.rgb(34, 34, 34));
        tv.setLinkTextColor(Color.rgb(57, 170, 231));
        tv.setTypeface(Typeface.DEFAULT);
        tv.setText(spanned);

        // The same handler from getInstance is set to this fragment again, so this link and the
        // reminder link both reach onLinkClick.
        LinkClickHandler handler = (LinkClickHandler) LinkClickHandler.getInstance();
        handler.setLinkClickListener(this);
        tv.setMovementMethod(handler);

        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin_top;
        params.leftMargin = margin_left;
        params.rightMargin = margin_right;
        tv.setLayoutParams(params);
        loginLayout.addView(tv);

        // 「新規会員登録」ボタン画像
        Bitmap bm2_1 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/login_btn_new.png").getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1.0f) {
            bm2_1 = BitmapScaler.scaleBitmap(
                    bm2_1,
                    (bm2_1.getWidth() * rootActivity.getScaleFactor()),
                    (bm2_1.getHeight() * rootActivity.getScaleFactor())
            );
        }

        int buttonMarginTop;
        Button newMemberButton;
        BitmapDrawable drawable;

        // 「新規会員登録」ボタン
        buttonMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        drawable = new BitmapDrawable(getResources(), bm2_1);
        newMemberButton = new Button(getActivity());
        newMemberButton.setBackground(drawable);
        // Opens the registration URL in the web screen with only MOVE_URL and ACCESS. No OPENWEB
        // extra is set here, unlike onOpenUrl.
        newMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = AppConfig.getInstance().getRegistrationUrl();
                // リンク先に飛ぶ
                Bundle extras = new Bundle();
                extras.putString("MOVE_URL", link);
                extras.putString("ACCESS", "1");
                callback.navigate(fragmentTag, "move_web", extras);
            }
        });

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = buttonMarginTop;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        newMemberButton.setLayoutParams(params);
        loginLayout.addView(newMemberButton);


        // 会員登録から来た場合は「Homeに戻る」ボタンを表示
        if (isRegist) {
            // ボタン画像
            Bitmap bm_skip = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/login_btn_skip.png").getAbsolutePath());
            if (rootActivity.getScaleFactor() != 1.0f) {
                bm_skip = BitmapScaler.scaleBitmap(
                        bm_skip,
                        (bm_skip.getWidth() * rootActivity.getScaleFactor()),
                        (bm_skip.getHeight() * rootActivity.getScaleFactor())
                );
            }

            // ホームへ戻るボタン
            Button skipButton;
            BitmapDrawable skip_drawable;

            // The Home button exists only in the registration flow. It navigates with move_home,
            // the same action a successful login takes in that flow.
            skip_drawable = new BitmapDrawable(getResources(), bm_skip);
            skipButton = new Button(getActivity());
            skipButton.setBackground(skip_drawable);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.navigate(
                            fragmentTag,
                            "move_home",
                            null
                    );
                }
            });

            margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
            // The 22dp bottom margin leaves space under this last button.
            margin_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());

            LinearLayout.LayoutParams params_skip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params_skip.topMargin = margin_top;
            params_skip.bottomMargin = margin_bottom;
            params_skip.gravity = Gravity.CENTER_HORIZONTAL;
            skipButton.setLayoutParams(params_skip);
            loginLayout.addView(skipButton);
        }
    }

    // 「店舗ご利用」ダイアログを生成
    private void createUseDialog() {
        // Store-use dialog: the same class as the delivery dialog, told apart by DialogType 0. It
        // is created lazily by onMemberInfo or by the store button, whichever comes first.
        useDialog = new CtcDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("DialogType", 0);
        useDialog.setArguments(bundle);
    }

    /**
     * Builds the white content card of the info page: the point row, a gray box holding usage
     * count and amount, and the store and delivery buttons, each with an explanation. It assigns
     * pointView, useCountView and useAmountView, which updateMemberInfo writes into later; until
     * then each one shows 0.
     */
    private LinearLayout buildInfoContent() {
        // 背景
        LinearLayout infoContent = new LinearLayout(getActivity());
        infoContent.setOrientation(LinearLayout.VERTICAL);
        infoContent.setBackgroundColor(Color.WHITE);


        // /////////////////////////////////
        // 所有ポイント

        // ポイントレイアウト生成
        RelativeLayout pointLayout = new RelativeLayout(getActivity());

        // 「昨日のポイント」ラベル
        String yesterdayLabelText = resources.getString(R.string.ctc_mypage_info_yesterday_label);
        TextView yesterdayLabel = new TextView(getActivity());
        // Ids are set by hand because RelativeLayout rules such as RIGHT_OF refer to siblings by
        // id. This card uses 101 to 107, and buildInfoView uses 100 for the name.
        yesterdayLabel.setId(101);
        yesterdayLabel.setTextSize(12.0f * rootActivity.getScaleFactor());
        yesterdayLabel.setTextColor(Color.rgb(63, 63, 63));
        yesterdayLabel.setTypeface(Typeface.DEFAULT);
        yesterdayLabel.setGravity(Gravity.CENTER_VERTICAL);
        yesterdayLabel.setText(yesterdayLabelText);
        pointLayout.addView(yesterdayLabel);

        // ポイント数
        pointView = new TextView(getActivity());
        pointView.setId(102);
        pointView.setTextSize(30.0f * rootActivity.getScaleFactor());
        pointView.setTextColor(Color.rgb(227, 18, 18));
        pointView.setTypeface(null, Typeface.BOLD);
        // Turning off font padding trims the space above and below the large number, so its box
        // fits the digits more closely when the labels are centered against it.
        pointView.setIncludeFontPadding(false);
        pointView.setText("0");
        pointLayout.addView(pointView);

        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The point number sits to the right of the label with a 10dp gap.
        layoutParams2.addRule(RelativeLayout.RIGHT_OF, yesterdayLabel.getId());
        layoutParams2.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        pointView.setLayoutParams(layoutParams2);

        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // CENTER_VERTICAL takes no anchor. RelativeLayout treats any non-zero value as true, so
        // the id passed here only switches the rule on, and the label is centered vertically
        // within pointLayout.
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL, pointView.getId());
        yesterdayLabel.setLayoutParams(layoutParams3);

        // 「ポイント」ラベル
        String pointLabelText = resources.getString(R.string.ctc_mypage_info_point_unit);
        TextView pointLabel = new TextView(getActivity());
        pointLabel.setId(103);
        pointLabel.setTextSize(11.0f * rootActivity.getScaleFactor());
        pointLabel.setTextColor(Color.rgb(227, 18, 18));
        pointLabel.setTypeface(null, Typeface.BOLD);
        pointLabel.setGravity(Gravity.CENTER_VERTICAL);
        pointLabel.setText(pointLabelText);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The unit label follows the number on the right, 5dp apart, and is centered vertically in
        // the same way.
        params3.addRule(RelativeLayout.RIGHT_OF, pointView.getId());
        params3.addRule(RelativeLayout.CENTER_VERTICAL, pointView.getId());
        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        params3.leftMargin = leftMargin;

        pointLabel.setLayoutParams(params3);
        pointLayout.addView(pointLabel);

        int margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());

        // ポイントレイアウトを設置
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The point row is centered horizontally with 15dp above it.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = margin_top;
        pointLayout.setLayoutParams(params);
        infoContent.addView(pointLayout);

        // /////////////////////////////////
        // ご利用枠

        // ご利用枠背景画像
        FrameLayout frameForHistory = new FrameLayout(getActivity());

        Bitmap bm2_1 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_box_gray.png").getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1.0f) {
            bm2_1 = BitmapScaler.scaleBitmap(
                    bm2_1,
                    (bm2_1.getWidth() * rootActivity.getScaleFactor()),
                    (bm2_1.getHeight() * rootActivity.getScaleFactor())
            );
        }
        // The image is the frame's first child. FrameLayout draws children in the order they were
        // added, so the count and amount layouts added later appear on top of it.
        ImageView boxGray = new ImageView(getActivity());
        boxGray.setImageBitmap(bm2_1);
        frameForHistory.addView(boxGray);

        // 利用回数
        RelativeLayout countLayout = new RelativeLayout(getActivity());

        useCountView = new TextView(getActivity());
        useCountView.setId(104);
        useCountView.setIncludeFontPadding(false);
        useCountView.setTextSize(24.0f * rootActivity.getScaleFactor());
        useCountView.setTextColor(Color.rgb(249, 112, 17));
        useCountView.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        useCountView.setText("0");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The count is centered within its half of the box; its unit label hangs off its right
        // side.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        useCountView.setLayoutParams(layoutParams);
        countLayout.addView(useCountView);

        // 「回」ラベル
        String CountUnitText = resources.getString(R.string.ctc_mypage_info_use_unit);
        TextView countUnit = new TextView(getActivity());
        countUnit.setId(105);
        countUnit.setTextSize(11.0f * rootActivity.getScaleFactor());
        countUnit.setTextColor(Color.rgb(63, 63, 63));
        countUnit.setTypeface(null, Typeface.BOLD);
        countUnit.setText(CountUnitText);
        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // ALIGN_BOTTOM lines the unit's bottom up with the number's bottom. The bottom margin
        // below then raises the unit by that margin.
        params6.addRule(RelativeLayout.RIGHT_OF, useCountView.getId());
        params6.addRule(RelativeLayout.ALIGN_BOTTOM, useCountView.getId());
        leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        // getTextSize returns pixels. For 24sp text at factor 1 on a density-2 screen with font
        // scale 1.0, the number is 48px, so the unit is lifted (int)(0.2 × 48) = 9px.
        int bottomMargin = (int) (0.2 * (float) useCountView.getTextSize());
        params6.leftMargin = leftMargin;
        // 下方向へのずれを補正
        params6.bottomMargin = bottomMargin;
        countUnit.setLayoutParams(params6);
        countLayout.addView(countUnit);

        // Each half is half the box image width, one pinned LEFT and one RIGHT. A 600px box
        // therefore gives two 300px columns, with the count centered in the left one and the
        // amount in the right one.
        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(bm2_1.getWidth() / 2, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams5.gravity = Gravity.LEFT;
        // The same 27dp top margin is reused for the amount half, so both numbers sit on one line.
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, resources.getDisplayMetrics());
        layoutParams5.topMargin = topMargin;
        countLayout.setLayoutParams(layoutParams5);

        frameForHistory.addView(countLayout);

        // 利用額
        RelativeLayout amountLayout = new RelativeLayout(getActivity());

        useAmountView = new TextView(getActivity());
        useAmountView.setId(106);
        useAmountView.setIncludeFontPadding(false);
        useAmountView.setTextSize(24.0f * rootActivity.getScaleFactor());
        useAmountView.setTextColor(Color.rgb(249, 112, 17));
        useAmountView.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        useAmountView.setText("0");
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        useAmountView.setLayoutParams(layoutParams4);
        amountLayout.addView(useAmountView);

        // 「円」ラベル
        String AmountUnitText = resources.getString(R.string.ctc_mypage_info_amount_unit);
        TextView amountUnit = new TextView(getActivity());
        amountUnit.setId(107);
        amountUnit.setTextSize(11.0f * rootActivity.getScaleFactor());
        amountUnit.setTextColor(Color.rgb(63, 63, 63));
        amountUnit.setTypeface(null, Typeface.BOLD);
        amountUnit.setText(AmountUnitText);
        RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params7.addRule(RelativeLayout.RIGHT_OF, useAmountView.getId());
        params7.addRule(RelativeLayout.ALIGN_BOTTOM, useAmountView.getId());
        leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        // The amount's unit is lifted in the same way as the count's unit, from the amount's own
        // text size.
        bottomMargin = (int) (0.2 * (float) useAmountView.getTextSize());
        params7.leftMargin = leftMargin;
        // 下方向へのずれを補正
        params7.bottomMargin = bottomMargin;
        amountUnit.setLayoutParams(params7);
        amountLayout.addView(amountUnit);

        // The amount column is the right half of the box, matching the count column's width.
        FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams(bm2_1.getWidth() / 2, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams6.gravity = Gravity.RIGHT;
        layoutParams6.topMargin = topMargin;
        amountLayout.setLayoutParams(layoutParams6);

        frameForHistory.addView(amountLayout);

        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        // ご利用枠レイアウトを設置
        LinearLayout.LayoutParams boxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        boxLayoutParams.topMargin = margin_top;
        boxLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        frameForHistory.setLayoutParams(boxLayoutParams);
        infoContent.addView(frameForHistory);

        // ////////////////////////////////////////////
        // 店舗ご利用・デリバリーボタン
        Bitmap bm1 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_btn_store.png").getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1.0f) {
            bm1 = BitmapScaler.scaleBitmap(
                    bm1,
                    (bm1.getWidth() * rootActivity.getScaleFactor()),
                    (bm1.getHeight() * rootActivity.getScaleFactor())
            );
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bm1);

        int buttonMarginTop;
        Button takeOutButton;

        // 「店舗ご利用」ボタン
        buttonMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        takeOutButton = new Button(getActivity());
        takeOutButton.setBackground(drawable);
        takeOutButton.setTag("Use");
        takeOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog may already exist from onMemberInfo; if so, it is reused along with
                // the member info it was given. It is shown under the tag CTCUse.
                if (useDialog == null) {
                    createUseDialog();
                }
                useDialog.show(getActivity().getSupportFragmentManager(), "CTCUse");
            }
        });

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = buttonMarginTop;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        takeOutButton.setLayoutParams(params);
        infoContent.addView(takeOutButton);

        // 店舗ご利用の説明テキスト
        String CTCCPInfo1 = resources.getString(R.string.ctc_mypage_info_explain1);

        TextView tv = new TextView(getActivity());
        tv.setTextSize(10.0f * rootActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(34, 34, 34));
        tv.setTypeface(Typeface.DEFAULT);
        tv.setLineSpacing(tv.getTextSize(), 0.4f);
        tv.setText(CTCCPInfo1);

        // marginWidth1 is a fixed 300dp width, not a margin. Both explanation texts use it, so
        // their lines wrap at the same width and are centered.
        int marginWidth1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, resources.getDisplayMetrics());
        int marginTop1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, resources.getDisplayMetrics());

        params = new LinearLayout.LayoutParams(marginWidth1, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = marginTop1;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        tv.setLayoutParams(params);
        infoContent.addView(tv);

        // ////////////////////////////////////////////////
        // デリバリーボタン
        Bitmap bm1_3 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_btn_delivery.png").getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1.0f) {
            bm1_3 = BitmapScaler.scaleBitmap(
                    bm1_3,
                    (bm1_3.getWidth() * rootActivity.getScaleFactor()),
                    (bm1_3.getHeight() * rootActivity.getScaleFactor())
            );
        }

        BitmapDrawable drawable3 = new BitmapDrawable(getResources(), bm1_3);

        int buttonMarginTop3;
        Button deliverButton;

        // 「デリバリー」ボタン
        deliverButton = new Button(getActivity());
        deliverButton.setBackground(drawable3);
        deliverButton.setTag("Delivery");
        deliverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lazy pattern as the store button; the delivery dialog is shown under the
                // tag CTCDelivery.
                if (deliveryDialog == null) {
                    createDeliveryDialog();
                }
                deliveryDialog.show(getActivity().getSupportFragmentManager(), "CTCDelivery");
            }
        });

        buttonMarginTop3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = buttonMarginTop3;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        deliverButton.setLayoutParams(params);
        infoContent.addView(deliverButton);

        // デリバリーの説明テキスト
        String CTCCPInfo2 = resources.getString(R.string.ctc_mypage_info_explain2);

        tv = new TextView(getActivity());
        tv.setTextSize(10.0f * rootActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(34, 34, 34));
        tv.setTypeface(Typeface.DEFAULT);
        tv.setLineSpacing(tv.getTextSize(), 0.4f);
        tv.setText(CTCCPInfo2);

        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, resources.getDisplayMetrics());
        // The 20dp bottom margin closes the card below the delivery explanation.
        int margin_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());

        params = new LinearLayout.LayoutParams(marginWidth1, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin_top;
        params.bottomMargin = margin_bottom;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        tv.setLayoutParams(params);
        infoContent.addView(tv);
        return infoContent;
    }

    /** 詳細ダイアログ表示 */
    private void showDetailDialog() {
        // The detail dialog is created on first use and reused after that; it is reached only
        // through the OpenDialog link.
        if (detailDialog == null) {
            createDetailDialog();
        }
        detailDialog.show(getActivity().getSupportFragmentManager(), "CTCDetail");
    }

    /**
     * Reads memberName, point and the first entry of the store array (its count and amount) and
     * writes them into nameView, pointView, useCountView and useAmountView. It needs buildInfoView
     * to have run, because those views are created there. Values written before any failure keep
     * their new text.
     */
    private void updateMemberInfo(String json) {
        try {
            // Example: {"memberName":"A","point":"12345","store":[{"count":"3","amount":"4500"}]}
            // shows A, 12,345, 3 and 4,500 under the default locale's grouping. getString throws
            // JSONException for a missing key, so a missing memberName stops the update before
            // anything changes.
            JSONObject jsonObject = new JSONObject(json);

            // お客様名
            String customerName = jsonObject.getString("memberName") != null ? jsonObject.getString("memberName") : "";

            // 会員名
            nameView.setText(customerName);

            // 所有ポイント
            String ownedPoint = jsonObject.getString("point") != null ? jsonObject.getString("point") : "";
            // A value of "12345" shows as "12,345" with the default locale's grouping. An empty or
            // non-numeric value ends the update like malformed JSON, leaving the rest unchanged.
            pointView.setText(String.format("%,d", Integer.valueOf(ownedPoint)));

            // 店舗でご利用
            JSONArray storeJsonArray = jsonObject.getJSONArray("store");
            // A missing or non-array store value makes getJSONArray throw JSONException. That ends
            // the update in the catch, leaving count and amount unchanged.
            if (storeJsonArray == null) {
                return;
            }

            // Only the first store entry is read. An empty array makes getJSONObject(0) throw,
            // which also ends the update.
            JSONObject storeJsonObject = storeJsonArray.getJSONObject(0);
            if (storeJsonObject == null) {
                return;
            }
            // 直近の利用回数
            String monthlyCount = storeJsonObject.getString("count") != null ? storeJsonObject.getString("count") : "0";

            // 直近の利用額
            String monthlyAmount = storeJsonObject.getString("amount") != null ? storeJsonObject.getString("amount") : "0";

            // 利用回数
            useCountView.setText(String.format("%,d", Integer.valueOf(monthlyCount)));

            // 利用額
            useAmountView.setText(String.format("%,d", Integer.valueOf(monthlyAmount)));

        } catch (JSONException | NumberFormatException e) {
        }
    }

    // フラグメント生成時に呼び出される
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any view exists. It casts the host to RootActivityImpl, so the fragment must
        // be hosted by that activity type. It creates the presenter with presenterCallback, so the
        // presenter's replies reach the handlers above, and it reads isRegist from the arguments.
        super.onCreate(savedInstanceState);
        // fragmentTag is the source tag passed with every callback.navigate call in this class.
        fragmentTag = "RegistrationFragment";
        // ルートActivityへの参照を保持
        rootActivity = (RootActivityImpl) getActivity();

        // リソース保持
        resources = rootActivity.getResources();

        // スケール変換用
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // プレゼンタ生成
        presenter = new CtcPresenter(getActivity(), presenterCallback);

        // 会員登録Fragmentから来たかの判定用
        Bundle bundle = getArguments();
        // getArguments returns null when no arguments were set, so this fragment needs a Bundle at
        // creation. isRegist stays false when the key is absent.
        if (bundle.containsKey("isRegist")) {

            isRegist = bundle.getBoolean("isRegist");
        }

    }

    // フラグメント表示の際に呼び出される
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root view kept from an earlier onCreateView is reused. It must first be removed from
        // its old parent, because a view can have only one parent and adding it again would throw
        // IllegalStateException.
        if (rootView != null) {

            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                // 生成済みのViewを親から外して再利用する
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The view is built whenever rootView is null, including when savedInstanceState exists.
        if (rootView == null) {
            // レイアウトの生成
            rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_mypage, null);
            rootView.setBackgroundColor(Color.rgb(248, 241, 230));
            // The layout supplies both screens and their inner containers. The code fills those
            // containers and never replaces them.
            loginView = (RelativeLayout) rootView.findViewById(R.id.ctcLoginView);
            infoView = (RelativeLayout) rootView.findViewById(R.id.ctcInfoView);
            loginLayout = (LinearLayout) rootView.findViewById(R.id.ctcLoginLayout);
            infoLayout = (LinearLayout) rootView.findViewById(R.id.ctcInfoLayout);

            loginLayout.setBackgroundColor(Color.rgb(248, 241, 230));
            infoLayout.setBackgroundColor(Color.rgb(248, 241, 230));

            // The worker thread only posts showLoginOrInfo to the main looper. The screens are
            // therefore built on the UI thread after this method has returned the root view with
            // its containers still unfilled.
            Thread init_thread = new Thread(this);
            init_thread.start();
        }
        return rootView;
    }

    /** 画面が破棄される直前に実行 */
    @Override
    public void onDestroy() {

        // Dropping the kept root view makes any later onCreateView inflate and build a fresh one
        // instead of reusing this one.
        if (rootView != null) {
            // FragmentViewインスタンスを解放
            rootView = null;
        }
        System.gc();

        super.onDestroy();
    }

    // フラグメント非表示時呼び出し
    @Override
    public void onPause() {
        super.onPause();
    }

    // フラグメント表示時呼び出し
    @Override
    public void onResume() {
        super.onResume();

        if (rootActivity != null) {
            // Each resume resets the activity's busy flag and reapplies the header buttons. A
            // non-negative leftNavigation or rightNavigation selects a nav icon for that side;
            // otherwise fixed button codes are used, and these differ between the registration
            // flow and normal entry.
            rootActivity.resetBusyFlag();
            if (rootActivity.mainFragment != null) {
                // 左側ナビボタンの状態
                if (leftNavigation >= 0) {
                    rootActivity.mainFragment.updateNavIcon(leftNavigation, 0);
                    rootActivity.mainFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    if (isRegist) {

                        rootActivity.mainFragment.updateLeftButton(3);
                        rootActivity.mainFragment.setLeftClickListener(3);
                    } else {

                        rootActivity.mainFragment.updateLeftButton(0);
                        rootActivity.mainFragment.setLeftClickListener(0);
                    }
                }

                // 右側ナビボタンの状態
                if (rightNavigation >= 0) {
                    rootActivity.mainFragment.updateNavIcon(rightNavigation, 1);
                    rootActivity.mainFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    if (isRegist) {
                        rootActivity.mainFragment.updateRightButton(4);
                        rootActivity.mainFragment.setRightClickListener(4);
                    } else {
                        rootActivity.mainFragment.updateRightButton(2);
                        rootActivity.mainFragment.setRightClickListener(2);
                    }
                }
            }

            // The main fragment's visibility is switched off only when mainFragment2 exists.
            if (rootActivity.mainFragment2 != null) {

                // フラグメント表示切替
                rootActivity.setFragmentVisible(false);
            }
        }
        // ログイン済みならログイン状態を確認する
        if (presenter != null) {
            // Only a presenter that already reports a login checks it again. The reply in
            // onLoginCheck either slides the login screen in or requests fresh member info, so a
            // logged-in user's values are refreshed on each resume.
            if (presenter.isLoggedIn()) {
                presenter.checkLogin();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // リンククリックの処理
    @Override
    public void onLinkClick(TextView view, Uri uri) {
        String uri_path = uri.toString();

        // Only the exact href OpenDialog, produced in buildLoginView, opens the detail dialog.
        // Every other link, whatever its href, opens the password reminder URL from AppConfig.
        if (uri_path.equals("OpenDialog")) {
            showDetailDialog();
        } else {
            String link = AppConfig.getInstance().getPasswordReminderUrl();
            // リンク先に飛ぶ
            Bundle extras = new Bundle();
            extras.putString("MOVE_URL", link);
            extras.putString("ACCESS", "1");
            callback.navigate(fragmentTag, "move_web", extras);
        }
    }

    // 画面生成系メソッド
    @Override
    public void run() {
        // Does no building on the worker thread itself; it posts to the main looper, where the
        // first screen is built and the progress indicator is hidden. The try covers only creating
        // the handler and posting, because the posted code runs later, outside it.
        try {
            Handler h = new Handler(Looper.getMainLooper()); // UIスレッドのhandlerを取得
            h.post(new Runnable() {
                @Override
                public void run() {
                    showLoginOrInfo();
                    // Progress is hidden only after the screen has been built, so it stays up
                    // while the build runs.
                    rootActivity.showProgress(false);
                }
            });
        } catch (Exception e) {
        }
    }

    // マイページかログインかの判断
    public void showLoginOrInfo() {
        // When the presenter reports no login, only the login form is built, and the info page
        // waits for a later successful login. Otherwise the login screen is set to GONE and the
        // info page is built. Member data is not requested here; it arrives through the login
        // check or login paths.
        if (!presenter.isLoggedIn()) {
            buildLoginView();
        } else {
            // GONE removes the login screen from layout entirely. A later failed login check sets
            // it back to VISIBLE at the end of its slide.
            loginView.setVisibility(View.GONE);
            buildInfoView();
        }
    }

    /**
     * Appends the info page to infoLayout: a name header, the content card from buildInfoContent,
     * a title and explanation, and the card number input with its register button. Like
     * buildLoginView it appends on every call; onLogin avoids a repeat by checking useAmountView,
     * which buildInfoContent assigns.
     */
    private void buildInfoView() {
        // ヘッダーレイアウト
        RelativeLayout headerLayout = new RelativeLayout(getActivity());

        // ユーザネーム
        String customerName = resources.getString(R.string.ctc_mypage_login_title);

        // The name view shows the login title string as a placeholder until updateMemberInfo
        // writes memberName. Its id 100 anchors the "さま" label beside it.
        nameView = new TextView(getActivity());
        nameView.setId(100);
        nameView.setTextSize(12.0f * rootActivity.getScaleFactor());
        nameView.setTextColor(Color.rgb(63, 63, 63));
        nameView.setTypeface(Typeface.DEFAULT);
        nameView.setText(customerName);
        headerLayout.addView(nameView);

        // 「さま」ラベル
        TextView mamaView = new TextView(getActivity());
        mamaView.setTextSize(10.0f * rootActivity.getScaleFactor());
        mamaView.setTextColor(Color.rgb(63, 63, 63));
        mamaView.setTypeface(Typeface.DEFAULT);
        mamaView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        mamaView.setText("さま");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, nameView.getId());
        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        // The label's top margin is a fifth of the name's text size in pixels. For example, 24px
        // name text gives (int)(0.2 × 24) = 4px, moving the smaller label down toward the name's
        // baseline.
        params.topMargin = (int) (0.2 * (float) nameView.getTextSize());
        params.leftMargin = leftMargin;
        mamaView.setLayoutParams(params);

        headerLayout.addView(mamaView);

        int margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        int margin_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.LEFT | Gravity.TOP;
        params1.topMargin = margin_top;
        params1.leftMargin = margin_left;
        headerLayout.setLayoutParams(params1);

        infoLayout.addView(headerLayout);

        // マイページ参照用表
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, resources.getDisplayMetrics());
        View v = buildInfoContent();
        LinearLayout.LayoutParams params_infoContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The card's top margin is 23dp minus the name's text size in pixels. At density 2 with
        // 24px name text, that is 46 − 24 = 22px.
        params_infoContent.topMargin = topMargin - (int) nameView.getTextSize();
        v.setLayoutParams(params_infoContent);
        infoLayout.addView(v);

        // ////////////////
        // タイトル
        String titleName = resources.getString(R.string.ctc_mypage_info_title);
        TextView titleView = new TextView(getActivity());
        titleView.setTextSize(13.0f * rootActivity.getScaleFactor());
        titleView.setTextColor(Color.rgb(146, 115, 74));
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setLineSpacing(titleView.getTextSize(), 0.4f);
        titleView.setText(titleName);

        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());

        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params5.topMargin = margin_top;
        params5.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(params5);
        infoLayout.addView(titleView);

        // 説明テキスト
        String CTCInformation = resources.getString(R.string.ctc_mypage_info_explain);

        TextView tvInformation = new TextView(getActivity());
        tvInformation.setTextSize(10.0f * rootActivity.getScaleFactor());
        tvInformation.setTextColor(Color.rgb(34, 34, 34));
        tvInformation.setTypeface(Typeface.DEFAULT);
        tvInformation.setLineSpacing(titleView.getTextSize(), 0.4f);
        tvInformation.setText(CTCInformation);

        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        margin_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        int margin_right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());

        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params6.topMargin = margin_top;
        params6.leftMargin = margin_left;
        params6.rightMargin = margin_right;
        params6.gravity = Gravity.CENTER_HORIZONTAL;
        tvInformation.setLayoutParams(params6);
        infoLayout.addView(tvInformation);

        // ////////////////////////////////////////////
        // カード番号入力・ご確認ボタン
        Bitmap bm1_2 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/mypage_card_input.png").getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1.0f) {
            bm1_2 = BitmapScaler.scaleBitmap(
                    bm1_2,
                    (bm1_2.getWidth() * rootActivity.getScaleFactor()),
                    (bm1_2.getHeight() * rootActivity.getScaleFactor())
            );
        }

        BitmapDrawable drawable1 = new BitmapDrawable(getResources(), bm1_2);
        int inputTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 8, resources.getDisplayMetrics());

        // カード番号入力
        cardNumberInput = new EditText(getActivity());
        cardNumberInput.setBackground(drawable1);
        cardNumberInput.setGravity(Gravity.CENTER_VERTICAL);
        cardNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumberInput.setPadding(10, 0, 0, 0);
        cardNumberInput.setHint("1234 5678 9012 3465");

        // 保存済みのカード番号を復元する
        String key = AppConfig.getInstance().getPrefsPrefix() + "_" + rootActivity.appId;
        // The card number is restored from a private preferences file named from the app's prefs
        // prefix and appId, under the key CTC_CARD_NO; the card button below writes the same file
        // and key. An empty saved value leaves the field empty with only the default hint.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
        String currentCardNumber = sharedPreferences.getString("CTC_CARD_NO", "");
        if (currentCardNumber != null && currentCardNumber.length() > 0) {
            // The saved number becomes both the hint and the text, so it still shows as the hint
            // if the user clears the field.
            cardNumberInput.setHint(currentCardNumber);
            cardNumberInput.setText(currentCardNumber);
        }

        margin_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        margin_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        margin_right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(bm1_2.getWidth(), bm1_2.getHeight());
        params3.topMargin = margin_top;
        params3.leftMargin = margin_left;
        params3.rightMargin = margin_right;
        cardNumberInput.setLayoutParams(params3);
        infoLayout.addView(cardNumberInput);

        // カード登録ボタン画像
        bm1_2 = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_card_btn.png").getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1.0f) {
            bm1_2 = BitmapScaler.scaleBitmap(
                    bm1_2,
                    (bm1_2.getWidth() * rootActivity.getScaleFactor()),
                    (bm1_2.getHeight() * rootActivity.getScaleFactor())
            );
        }

        BitmapDrawable drawable2 = new BitmapDrawable(getResources(), bm1_2);

        // カード登録ボタン
        Button b = new Button(getActivity());
        b.setBackground(drawable2);
        b.setOnClickListener(new View.OnClickListener() {
            // The number is saved only when it is non-empty, so clearing the field never erases a
            // previously saved number. registerCard is called either way with the same value, and
            // its reply goes to onCardRegistered.
            @Override
            public void onClick(View v) {
                // 入力されたカード番号を取得する
                String cardNumber = BitmapScaler.getInputText(cardNumberInput);

                // カード番号の保存
                if (cardNumber != null && cardNumber.length() > 0) {
                    String key = AppConfig.getInstance().getPrefsPrefix() + "_" + rootActivity.appId;
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("CTC_CARD_NO", cardNumber);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the restore in buildInfoView sees the new number the next
                    // time the page is built.
                    editor.apply();
                }

                // カード登録の登録APIを呼び出す
                presenter.registerCard(cardNumber);
            }
        });
        // The 22dp bottom margin leaves space under the card button, the last view on the info
        // page.
        int margin_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params4.topMargin = margin_top;
        params4.bottomMargin = margin_bottom;
        params4.gravity = Gravity.CENTER_HORIZONTAL;
        b.setLayoutParams(params4);
        infoLayout.addView(b);
    }

}
