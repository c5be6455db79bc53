/*
 * Shows a login form for a UNIVA member number and password laid over a card image, and when both
 * are filled in hands them to the activity's request step. onCreate shows the activity's progress
 * indicator. onCreateView inflates the layout once and starts a background thread whose run method
 * waits 400 ms, posts buildLayout to the main looper, then hides the progress indicator.
 * buildLayout loads and scales the card and button bitmaps from storage, places the fields and
 * button at fixed fractions of activity.getTouchX() and getTouchY(), and wires the text watchers
 * and the click handler. onDestroy clears the cached root, so a later view creation inflates and
 * builds again.
 */
package app.point;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * Implements Runnable so the fragment itself is the body of the build thread started in
 * onCreateView; the image callback has an empty body.
 */
public class PointUnivaFragment extends AbstractCommonFragment implements Runnable,ImageAccessor.ImageCallback{

    /**
     * Cached root view: reused across onCreateView calls, set to null in onDestroy, and checked by
     * run before building.
     */
    RelativeLayout rootView;
    RootActivityImpl activity;

    Resources resources;

    String label = "";

    /**
     * Container inside the scroll view that receives the card frame first and the separator line
     * after it.
     */
    LinearLayout pointFrame;
    ImageView cardImage,loginButton;
    FrameLayout cardFrame;
    EditText univaField,passwordField;

    public boolean isLoading = false;
    ////////////////////////
    //  1.初期処理

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag = "PointUnivaFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached root already holds the built form, so it is detached from its old parent and
        // returned as is; building again would append a second card frame to pointFrame.
        if(rootView != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // The layout and the delayed build are created whenever there is no cached rootView,
        // including after a state restore.
        if(rootView == null) {
            //XMLファイルレイアウトを使用
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_univa,null);
            rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

            // buildLayout is not called here: the thread delays and then posts it, so the bare
            // view is returned first and filled in later.
            Thread thread = new Thread(this);
            thread.start();

        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        // Nulling the root frees the views and also makes a still-pending build from run skip
        // buildLayout, because run checks rootView first.
        if(rootView != null){
            rootView.removeAllViews();
            rootView = null;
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
        if (activity != null){
            // The busy flag and the retry count of 2 are reset each time the screen becomes
            // visible again.
            activity.resetBusyFlag();
            activity.callRetryCount = 2;
            if (activity.mainFragment != null) {
                // A non-negative navigation index selects a navigation icon for that side; a
                // negative one falls back to a plain button, code 0 on the left and 2 on the
                // right.
                if (leftNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(leftNavigation, 0);
                    activity.mainFragment.setNavClickListener(leftNavigation, 0);
                } else {
                    activity.mainFragment.updateLeftButton(0);
                    activity.mainFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(rightNavigation, 1);
                    activity.mainFragment.setNavClickListener(rightNavigation, 1);
                } else {
                    activity.mainFragment.updateRightButton(2);
                    activity.mainFragment.setRightClickListener(2);
                }
            }

            //フッタータイトルを明示的に指定、表示
            if (activity.mainFragment2 != null) {
                // An empty footer title with no listener is added only when mainFragment2 exists.
                activity.addFooterItem("", null);
                activity.setFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    ////////////////////////
    //  2.レイアウト作成
    private void buildLayout(){
        activity.getShakeLevel();
        activity.getScaleFactor();

        //スクロールビュー取得
        ScrollView scrollView = this.rootView.findViewById(R.id.scrollView1);

        //レイアウト全盛のフレームを取得
        pointFrame =  scrollView.findViewById(R.id.point_frame);

        cardFrame = new FrameLayout(getActivity());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled=false;
        //ポイントカードの背景画像を生成
        final File path = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "point/point_login_card_un.png");
        Bitmap pointCardBitmap = ResourceUtil.loadBitmap(path.getAbsolutePath());
        // Both sides are multiplied by the scale factor, so at 1.5 a 400 by 250 bitmap is
        // requested at 600 by 375; params0 below reads the returned bitmap's size, so the
        // ImageView matches the scaled image.
        if(activity.getScaleFactor() != 1){
            pointCardBitmap = BitmapScaler.scaleBitmap(pointCardBitmap, pointCardBitmap.getWidth() * activity.getScaleFactor(), pointCardBitmap.getHeight() * activity.getScaleFactor());
        }
        cardImage = new ImageView(getActivity());
        cardImage.setImageBitmap(pointCardBitmap);
        //ポイントカードの画像をフレームに追加
        FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(pointCardBitmap.getWidth(),pointCardBitmap.getHeight());
        cardImage.setLayoutParams(params0);
        cardFrame.addView(cardImage);

        //ポイントカードの番号入力フォームを生成
        univaField = new EditText(getActivity());
        univaField.bringToFront();

        //行の中央に文字を表示
        univaField.setHint("UNIVA会員番号");
        univaField.setHintTextColor(Color.rgb(164, 163, 163));
        univaField.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);
        univaField.setTextSize((int) (10 * activity.getScaleFactor()));
        univaField.setMaxLines(1);
        univaField.setInputType(InputType.TYPE_CLASS_TEXT);
        univaField.setTextColor(Color.parseColor("#000000"));
        univaField.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));

        //入力フィールドの位置・サイズを計算
        int univaWidth = (int) ((int) activity.getTouchX() * 0.560000);
        int univaHeight = (int) (activity.getTouchX() * 0.150000);
        int univaVerticalPosition = (int) (activity.getTouchX() * 0.187500);
        int univaHorizonPosition = (int) (activity.getTouchY() * 0.200000);

        //入力フィールドの画像をフレームに追加
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int)univaWidth,(int)univaHeight);
        params1.gravity = Gravity.TOP | Gravity.LEFT;
        params1.topMargin = (int) univaVerticalPosition;
        params1.leftMargin = univaHorizonPosition;
        univaField.setLayoutParams(params1);

        //入力フィールドの文字列が変更されたとき
        univaField.addTextChangedListener(new TextWatcher() {
            // Size depends on whether the field holds text: 22 times the scale factor when
            // non-empty, 10 times it when empty (44 or 20 at a factor of 2), and the value is then
            // divided by activity.density. This callback sees the text before the edit, so
            // afterTextChanged sets the size that matches the new contents.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String txt = ((SpannableStringBuilder)univaField.getText()).toString();
                int textSize;
                int changePix = 22;
                //テキストの有無に応じて文字サイズを調整
                if(txt != null && !txt.equals("")){
                    textSize = (int)(changePix * activity.getScaleFactor());
                }
                else{
                    textSize = (int)(10 * activity.getScaleFactor());
                }
                univaField.setTextSize((int) (textSize)/activity.density);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String txt = ((SpannableStringBuilder)univaField.getText()).toString();
                int textSize;
                int changePix = 22;
                //テキストの有無に応じて文字サイズを調整
                if(txt != null && !txt.equals("")){
                    textSize = (int)(changePix * activity.getScaleFactor());
                }
                else{
                    textSize = (int)(10 * activity.getScaleFactor());
                }
                univaField.setTextSize((int) (textSize)/activity.density);
            }
        });
        cardFrame.addView(univaField);

        //-----------------パスワードの入力--------------------
        //パスワード入力フォームを生成
        passwordField = new EditText(getActivity());

        passwordField.bringToFront();

        //テキストボックスのヒント
        passwordField.setHint("パスワード");
        passwordField.setHintTextColor(Color.rgb(164, 163, 163));
        //テキストの位置(行に対して)
        passwordField.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);
        //テキストボックスに入力できる行の総数(指定された行数を超えないように入力)
        passwordField.setMaxLines(1);
        //テキストのサイズ
        passwordField.setTextSize((int) (10 * activity.getScaleFactor()));
        //テキストボックスに入力できる形式
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTextColor(Color.parseColor("#000000"));
        passwordField.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));

        //テキストボックスの位置とサイズを定義
        int passwordWidth = (int) ((int) activity.getTouchX() * 0.580000);
        int passwordHeight = (int) (activity.getTouchX() * 0.150000);
        int passwordVerticalPosition =(int) (activity.getTouchX() * 0.34791666);
        int passwordHorizonPosition = (int) (activity.getTouchY() * 0.200000);

        //定義をテキストボックスに適用
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int)passwordWidth, (int)passwordHeight);
        params2.gravity = Gravity.TOP | Gravity.LEFT;
        params2.topMargin = (int) passwordVerticalPosition;
        params2.leftMargin = passwordHorizonPosition;
        passwordField.setLayoutParams(params2);

        //テキストボックスの入力が変更された時
        passwordField.addTextChangedListener(new TextWatcher() {

            // Same sizing rule as the member-number field, applied to the password field.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                //テキストの取得
                String txt = ((SpannableStringBuilder)passwordField.getText()).toString();
                int textSize;
                int changePix = 22;

                //テキストボックスの内容に応じてテキストフィールドのサイズを編集
                if(txt != null && !txt.equals("")){
                    textSize = (int)(changePix * activity.getScaleFactor());
                }
                else{
                    textSize = (int)(10 * activity.getScaleFactor());
                }

                //テキストのサイズを動的に変化させる
                passwordField.setTextSize((int) (textSize)/activity.density);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String txt = ((SpannableStringBuilder)passwordField.getText()).toString();
                int textSize;
                int changePix = 22;

                if(txt != null && !txt.equals("")){
                    textSize = (int)(changePix * activity.getScaleFactor());
                }
                else{
                    textSize = (int)(10 * activity.getScaleFactor());
                }
                passwordField.setTextSize((int) (textSize)/activity.density);
            }
        });
        cardFrame.addView(passwordField);

        //---------------ログインボタン--------------------------------------------------
    final File pathLogin = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "point/point_login_btn.png");
        Bitmap loginBitmap = ResourceUtil.loadBitmap(pathLogin.getAbsolutePath());

        if(activity.getScaleFactor() != 1){
            loginBitmap = BitmapScaler.scaleBitmap(loginBitmap, loginBitmap.getWidth() * activity.getScaleFactor(), loginBitmap.getHeight() * activity.getScaleFactor());
        }

        loginButton = new ImageView(getActivity());
        loginButton.setImageBitmap(loginBitmap);
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(loginBitmap.getWidth(),loginBitmap.getHeight());
        // CENTER with TOP centres the button horizontally in the card frame; only the top margin
        // is set, 0.53 of getTouchX(), which is 381 at 720.
        params3.gravity = Gravity.CENTER | Gravity.TOP;
        int loginTop = (int) (activity.getTouchX() * 0.530000);
        params3.topMargin = loginTop;
        loginButton.setLayoutParams(params3);
        cardFrame.addView(loginButton);
        pointFrame.addView(cardFrame);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle data = new Bundle();
                // String.valueOf keeps the text as typed, so a value of only spaces counts as
                // filled in.
                String input = String.valueOf(univaField.getText());
                String password = String.valueOf(passwordField.getText());

                // Checks run in order: both empty gives one combined message, then a missing
                // member number, then a missing password; each shows a blocking alert and returns
                // without sending.
                if(input.equals("") && password.equals("")){
                    String title = getString(R.string.dialog_error_title);
                    String button1 = getString(R.string.dialog_button_close);
                    activity.showBlockingAlert(title, "ログイン情報を入力してください。", button1);
                    return;
                }else if(input.equals("")){
                    String title = getString(R.string.dialog_error_title);
                    String msg = getString(R.string.dialog_error_univa);
                    String button0 = getString(R.string.dialog_button_close);
                    activity.showBlockingAlert(title, msg, button0);
                    return;
                }else if(password.equals("")){
                    String title = getString(R.string.dialog_error_title);
                    String button1 = getString(R.string.dialog_button_close);
                    activity.showBlockingAlert(title, "パスワードを入力してください。", button1);
                    return;
                }

                // The member number goes under "mail_address" and the password under "name_kana",
                // and the bundle is passed unchanged to the request step.
                data.putString("mail_address", (String) input);
                data.putString("name_kana",(String) password);

                // Progress is shown before the request step starts and is not hidden anywhere in
                // this handler.
                activity.showProgress(true);

                activity.runRequestStep("GET_POINT_UNIVA_REQUEST_START" ,null,data);
            }
        });

        //分離線を生成
        View line = new FrameLayout(getActivity());
        // Separator one pixel high and as wide as getTouchX(), added below the card frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) activity.getTouchX(), 1); // width, height
        line.setBackgroundColor(Color.parseColor("#c8c7cc"));
        line.setLayoutParams(params);
        //フレームに分離線を追加
        pointFrame.addView(line);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String imageUrl) {

    }

    @Override
    public void run() {
        // If the sleep is interrupted, the exception is swallowed and nothing is posted, so the
        // layout is not built and the progress indicator from onCreate stays shown.
        try {
            // The 400 ms pause runs on this background thread, so the main thread stays free while
            // the progress indicator is visible.
            Thread.sleep(400);
            // View changes must happen on the main thread, so the build is posted to the main
            // looper rather than run here.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (rootView != null) {
                        buildLayout();
                    }
                    // Progress is hidden even when the build was skipped because the root had
                    // already been cleared.
                    activity.showProgress(false);

                    if(activity != null && activity.mainFragment != null) {
                        activity.runInBackground(true);
                    }
                }
            });

        }catch(Exception ignored){
        }
    }


}
