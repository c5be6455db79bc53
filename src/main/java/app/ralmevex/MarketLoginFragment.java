/*
 * Builds a login screen entirely in code and sends the entered credentials to the host through a
 * navigation callback. onCreate caches the host activity, resources and display metrics and shows
 * a progress indicator. onCreateView inflates the root layout and starts a thread running run(),
 * which waits 700 ms and then posts buildContent plus the progress hide to the main looper.
 * buildContent loads each image from the activity's directories, scales it by the activity's scale
 * factor, and adds the header, error label, two inputs, login button and link views to the scroll
 * frame. The busy flag stops repeated login taps, and showErrorMessage, which setErrorVisible also
 * calls, clears it again.
 */
package app.ralmevex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.ResourceUtil;

public class MarketLoginFragment extends AbstractCommonFragment implements Runnable  {

    /**
     * Inflated in onCreateView and nulled in onDestroy; the posted build step in run() checks it
     * so it never builds into a destroyed view.
     */
    RelativeLayout rootView;
    /**
     * Host activity cast once in onCreate; every layout size, image path and navigation helper
     * below is read from it.
     */
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    TextView errorText;
    EditText usernameInput;
    EditText passwordInput;
    /**
     * Set on a login tap and cleared only inside showErrorMessage, so a second tap does nothing
     * until an error is shown or hidden.
     */
    boolean busy = false;

    /**
     * ビュー生成
     */
    public void buildContent(){

        ScrollView sv =((ScrollView)rootView.findViewById(R.id.scrollView1));
        LinearLayout frame = (LinearLayout)sv.findViewById(R.id.zrmarket_login_frame);

        // Pixels for one dp; the int below is that value divided by activity.density and
        // truncated, so 3.0 / 1.0 gives 3 and a padding of 20 units becomes 60 px, while any ratio
        // below 1 truncates to 0 and collapses every padding and margin.
        float onePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        int density = (int) (onePx/ activity.density);

        //アプリヘッダ画像
        String appHeaderImagePath = activity.getUserCommonDirPath()+"ralmevex/login_header.png";
        // The image is loaded from disk and scaled only when the factor differs from 1, e.g.
        // 300x100 at 1.5 becomes 450x150.
        Bitmap bmHeader = ResourceUtil.loadBitmap(new File(appHeaderImagePath).getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f){
            bmHeader = BitmapScaler.scaleBitmap(bmHeader, bmHeader.getWidth()*activity.getScaleFactor(), bmHeader.getHeight()*activity.getScaleFactor());
        }
        ImageView ivHeader = new ImageView(getActivity());
        ivHeader.setImageBitmap(bmHeader);
        // Width comes from the activity's getTouchX value, while height follows the already scaled
        // bitmap so the view matches the image.
        FrameLayout.LayoutParams headerImageFlp = new FrameLayout.LayoutParams((int)activity.getTouchX(), bmHeader.getHeight());
        ivHeader.setLayoutParams(headerImageFlp);
        frame.addView(ivHeader);

        //コンテンツ用
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        // Padding of 20 units on the left, top and right and none at the bottom.
        content.setPadding(density*20, density*20, density*20, density*0);
        {

            //エラーテキスト
            {
                String appCommonDirPath = activity.getCommonRootPath();
                String cautionImage = appCommonDirPath+"ralmevex/caution.png";
                Bitmap bmCaution = ResourceUtil.loadBitmap(new File(cautionImage).getAbsolutePath());
                if (activity.getScaleFactor() != 1.0f) {
                    bmCaution = BitmapScaler.scaleBitmap(bmCaution, bmCaution.getWidth() * activity.getScaleFactor(), bmCaution.getHeight() * activity.getScaleFactor());
                }
                Drawable cautionImageDrawable = new BitmapDrawable(getResources(), bmCaution);

                errorText = new TextView(getActivity());
                errorText.setText(R.string.error_mybike_login);
                errorText.setTextSize(11.0f * activity.getScaleFactor());
                errorText.setTextColor(Color.rgb(255, 1, 21));
                errorText.setPadding(0, 0, 0, density * 12);
                // The caution icon is drawn at its intrinsic size to the left of the text.
                errorText.setCompoundDrawablesWithIntrinsicBounds(cautionImageDrawable, null, null, null);
                errorText.setCompoundDrawablePadding(density * 4);
                // Must follow the assignment above, because showErrorMessage writes to errorText;
                // this also sets the default message text and clears busy.
                setErrorVisible(false);
                content.addView(errorText);
            }

            //入力欄背景（ユーザ名・パスワード共通）
            Drawable inputAreaImageDrawable;

            //ユーザ名入力
            {
                usernameInput = new EditText(getActivity());
                usernameInput.setTextSize(14.0f * activity.getScaleFactor());
                usernameInput.setHint(R.string.hint_mybike_login_username);
                usernameInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                usernameInput.setHintTextColor(Color.rgb(154, 154, 154));
                usernameInput.setTextColor(Color.rgb(34, 34, 34));
                usernameInput.setPadding(density*18, density*15, density*18, density*15);

                String appCommonDirPath = activity.getCommonRootPath();
                String inputAreaImage = appCommonDirPath + "ralmevex/input-area.png";
                Bitmap bmInputArea = ResourceUtil.loadBitmap(new File(inputAreaImage).getAbsolutePath());
                if (activity.getScaleFactor() != 1.0f) {
                    bmInputArea = BitmapScaler.scaleBitmap(bmInputArea, bmInputArea.getWidth() * activity.getScaleFactor(), bmInputArea.getHeight() * activity.getScaleFactor());
                }
                // Declared outside this block so the password field below reuses the same
                // background drawable.
                inputAreaImageDrawable = new BitmapDrawable(activity.getResources(), bmInputArea);
                usernameInput.setBackground(inputAreaImageDrawable);
                usernameInput.setMaxLines(1);
                usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                InputFilter[] filters = new InputFilter[1];
                // Caps input at 128 characters; longer pasted text is cut to that length.
                filters[0] = new InputFilter.LengthFilter(128);
                usernameInput.setFilters(filters);

                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.gravity = Gravity.CENTER_HORIZONTAL;
                usernameInput.setLayoutParams(lparams);

                usernameInput.setOnKeyListener(new View.OnKeyListener(){
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // Only the key-down of Enter is consumed; every other key returns false so
                        // normal typing still works.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                            // The cast relies on the EditText's editable text being a
                            // SpannableStringBuilder; the field is then rewritten with its plain
                            // string content.
                            String sValue = ((SpannableStringBuilder) usernameInput.getText()).toString();
                            usernameInput.setText(sValue);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                content.addView(usernameInput);
            }

            //パスワード入力
            {
                passwordInput = new EditText(getActivity());
                passwordInput.setTextSize(14.0f * activity.getScaleFactor());
                passwordInput.setHint(R.string.hint_mybike_login_passwork);
                passwordInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                passwordInput.setHintTextColor(Color.rgb(154, 154, 154));
                passwordInput.setTextColor(Color.rgb(34, 34, 34));
                passwordInput.setPadding(density * 18, density * 15, density * 18, density * 15);
                // The password variation masks the typed characters.
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput.setBackground(inputAreaImageDrawable);
                passwordInput.setMaxLines(1);
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(128);
                passwordInput.setFilters(filters);

                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.gravity = Gravity.CENTER_HORIZONTAL;
                lparams.topMargin = density*10;
                passwordInput.setLayoutParams(lparams);

                passwordInput.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {

                        // Enter hides the soft keyboard and rewrites the username field's text, as
                        // the username listener does.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                            String sValue = ((SpannableStringBuilder) usernameInput.getText()).toString();
                            usernameInput.setText(sValue);

                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                content.addView(passwordInput);
            }

            //ログインボタン
            {
                String buttonImgPath = activity.getUserCommonDirPath()+"ralmevex/login_button.png";
                Bitmap bmLoginButton = ResourceUtil.loadBitmap(new File(buttonImgPath).getAbsolutePath());
                if (activity.getScaleFactor() != 1.0f) {// 倍率調整
                    bmLoginButton = BitmapScaler.scaleBitmap(bmLoginButton, bmLoginButton.getWidth() * activity.getScaleFactor(), bmLoginButton.getHeight() * activity.getScaleFactor());
                }
                ImageView ivLoginButton = new ImageView(getActivity());
                ivLoginButton.setImageBitmap(bmLoginButton);
                ivLoginButton.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.topMargin = density*20;
                ivLoginButton.setLayoutParams(lp);
                //ログインボタンクリック処理
                final Handler handler = new Handler(Looper.getMainLooper());
                ivLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // busy is set before the error check, but hiding a visible error here goes
                        // through showErrorMessage, which sets busy back to false.
                        if(!busy){
                            busy = true;
                            if(errorText.getVisibility()==View.VISIBLE) {
                                setErrorVisible(false);
                            }
                            //未入力チェック
                            if(
                                    !(usernameInput.getText().toString().trim()).isEmpty() &&
                                            !(passwordInput.getText().toString().trim()).isEmpty()
                                    ){
                                //送信
                                activity.showProgress(true);
                                // The bundle carries the trimmed values under the keys login_id
                                // and password, and the request goes out with this fragment's tag
                                // set in onCreate.
                                Bundle mBundle = new Bundle();
                                mBundle.putString("login_id", usernameInput.getText().toString().trim());
                                mBundle.putString("password", passwordInput.getText().toString().trim());
                                callback.navigate(fragmentTag, "request_zuttoride_market_login", mBundle);
                                // The progress indicator is shown and hidden around the navigate
                                // call within the same tap.
                                activity.showProgress(false);
                            }else{
                                //エラー表示
                                setErrorVisible(true);
                                // Both fields are emptied and focus returns to the username field.
                                usernameInput.setText("");
                                passwordInput.setText("");
                                usernameInput.requestFocus();
                                //エラーメッセージを一定時間後に非表示
                                handler.removeCallbacksAndMessages(null);
                                handler.postDelayed( new Runnable() {
                                    @Override
                                    public void run() {
                                        // The visibility check skips the reset if the message was
                                        // already hidden by another path.
                                        if(errorText.getVisibility()==View.VISIBLE){
                                            setErrorVisible(false);
                                        }
                                    }
                                },10000 );
                            }
                        }
                    }
                });
                content.addView(ivLoginButton);
            }

            //パスワードを忘れた場合
            {
                TextView tvForgotPassword = new TextView(getActivity());
                LinearLayout.LayoutParams tfplp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tfplp.topMargin = density*15;
                tvForgotPassword.setLayoutParams(tfplp);
                tvForgotPassword.setTextColor(Color.rgb(84, 184, 236));
                tvForgotPassword.setTextSize(12.0f * activity.getScaleFactor());
                SpannableString forgotText = new SpannableString(getResources().getString(R.string.mybike_forgot_password).toString());
                // The underline spans the whole string, from 0 to its length.
                forgotText.setSpan(new UnderlineSpan(), 0, getResources().getString(R.string.mybike_forgot_password).toString().length(), 0);
                tvForgotPassword.setText(forgotText);
                tvForgotPassword.setVisibility(View.VISIBLE);
                // GONE rather than INVISIBLE, so the link takes no space when the activity's
                // showForgotPassword flag is false.
                if(!activity.showForgotPassword){
                    tvForgotPassword.setVisibility(View.GONE);
                }
                //クリック処理
                tvForgotPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the web view with the activity's current page tag.
                        activity.openSolvilixWeb(activity.currentPageTag);
                    }
                });
                content.addView(tvForgotPassword);
            }

        }
        frame.addView(content);

        //区切り線
        {
            LinearLayout ll_separator = new LinearLayout(getActivity());
            // Separator is 99% of getTouchX wide and one density unit tall, centred.
            LinearLayout.LayoutParams lplp = new LinearLayout.LayoutParams((int) (activity.getTouchX()*0.99),density*1);
            lplp.gravity = Gravity.CENTER_HORIZONTAL;
            lplp.topMargin = density*20;
            ll_separator.setLayoutParams(lplp);
            ll_separator.setPadding(density*-20,0,density*-20,density*20);
            ll_separator.setOrientation(LinearLayout.VERTICAL);
            ll_separator.setBackgroundColor(Color.rgb(216, 216, 216));
            frame.addView(ll_separator);
        }
        //会員登録ボタン
        {
            String buttonImgPath = activity.getUserCommonDirPath() + "ralmevex/account_button.png";
            Bitmap bmAccountButton = ResourceUtil.loadBitmap(new File(buttonImgPath).getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {// 倍率調整
                bmAccountButton = BitmapScaler.scaleBitmap(bmAccountButton, bmAccountButton.getWidth() * activity.getScaleFactor(), bmAccountButton.getHeight() * activity.getScaleFactor());
            }
            ImageView ivAccountButton = new ImageView(getActivity());
            ivAccountButton.setImageBitmap(bmAccountButton);
            ivAccountButton.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = density*20;
            //横にパディングを入れる
            ivAccountButton.setPadding(density*20,0,density*20,0);
            ivAccountButton.setLayoutParams(lp);
            //クリック処理
            ivAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Registration URL is the resource prefix joined with the primary tracker's
                    // user id.
                    activity.openSolvilixWeb(resources.getString(R.string.url_login_mybike_registration_prefix)+RootActivityImpl.primaryTracker.getUserId());
                }
            });
            frame.addView(ivAccountButton);
        }
        //マイバイクとは
        {
            String buttonImgPath = activity.getUserCommonDirPath()+"ralmevex/mybike_button.png";
            Bitmap bmMybikeButton = ResourceUtil.loadBitmap(new File(buttonImgPath).getAbsolutePath());
            if (activity.getScaleFactor() != 1.0f) {// 倍率調整
                bmMybikeButton = BitmapScaler.scaleBitmap(bmMybikeButton, bmMybikeButton.getWidth()*activity.getScaleFactor(), bmMybikeButton.getHeight()*activity.getScaleFactor());
            }
            ImageView ivMybikeButton = new ImageView(getActivity());
            ivMybikeButton.setImageBitmap(bmMybikeButton);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = density*15;
            ivMybikeButton.setLayoutParams(lp);
            //クリック処理
            ivMybikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.openSolvilixWeb(resources.getString(R.string.url_login_mybike_about));
                }
            });
            frame.addView(ivMybikeButton);
        }
    }

    /**
     * エラーメッセージの表示
     */
    public void showErrorMessage(String errorMessage, boolean bool){
        // Clearing busy here is what lets the login button accept another tap after an error is
        // shown or hidden.
        busy = false;
        // An empty message falls back to the default login error text; a null message throws,
        // since isEmpty is called on it.
        if(!errorMessage.isEmpty()) {
            errorText.setText(errorMessage);
        }else{
            errorText.setText(R.string.error_mybike_login);
        }
        // false hides the label with GONE, so it leaves no gap; true shows it.
        errorText.setVisibility(
                bool == false ? View.GONE : View.VISIBLE
        );
    }

    /**
     * エラーメッセージの表示・非表示
     */
    public void setErrorVisible(boolean bool) {
        // Always passes an empty message, so toggling visibility also restores the default text
        // and clears busy.
        showErrorMessage("", bool);
    }

    @Override
    public View getView() {
        View v;
        v = super.getView();
        return v;
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // This tag is passed to navigate and used when logging exceptions from run().
        this.fragmentTag = "ZuttorideMarketLoginFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Hidden again by the task that run() posts after building the content.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and the build thread run on a fresh start, and also when state is restored
        // with no rootView; otherwise the rootView held is returned unchanged.
        if (savedInstanceState == null || rootView == null) {

            // Inflated with no parent; the white background covers whatever lies behind.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_zrmarket_login, null);
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));

            // The thread only delays, then hands the build back to the main thread.
            Thread th = new Thread(this);
            th.start();
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Removing children and nulling rootView makes a still-pending build step skip
        // buildContent.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            // Each resume resets the activity's busy flag and reapplies header button modes 0 and
            // 2 when mainFragment exists.
            activity.resetBusyFlag();
            if(activity.mainFragment != null){
                activity.mainFragment.updateLeftButton(0);
                activity.mainFragment.setLeftClickListener(0);
                activity.mainFragment.updateRightButton(2);
                activity.mainFragment.setRightClickListener(2);
            }
            if(activity.mainFragment2 != null){
                // When mainFragment2 exists, an empty footer item is added and the fragment area
                // is made visible.
                activity.addFooterItem("",null);
                activity.setFragmentVisible(true);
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
            // Delay before the build; if the sleep is interrupted, nothing is posted, so the
            // content is not built and the progress indicator stays on.
            Thread.sleep(700);

            // Views may only be touched on the main thread, so the build is posted to the main
            // looper instead of running here.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) buildContent();

                    activity.showProgress(false);

                    if(activity != null) {
                        if (activity.mainFragment != null) {
                            // Runs only when the activity and its mainFragment are present.
                            activity.runInBackground(true);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // The exception is logged with this fragment's tag and not rethrown.
            SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", e);
        }
    }

}
