/*
 * Builds a login screen that asks for a car number and a phone number and reports a login event to
 * the fragment's callback. onCreate shows the progress indicator, onCreateView inflates the root
 * layout and starts a thread, and that thread waits 700 ms before posting to the main thread,
 * which builds all content in buildContent and hides the progress indicator. buildContent adds its
 * views in code to a LinearLayout inside a ScrollView, so their order in the code is their order
 * on screen. The login button checks the inputs and either shows a message dialog, shows the
 * inline error text, or passes both values on; a separate link opens MycarGuildDialogFragment.
 */
package app.mycar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.Objects;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.fragment.NavigationFragment;

/**
 * Implements Runnable so the fragment itself is the body of the delayed build thread started in
 * onCreateView.
 */
public class MycarLoginFragment extends AbstractCommonFragment implements Runnable {
    RootActivityImpl rootActivity;
    RelativeLayout rootView;

    Resources resources;
    DisplayMetrics displayMetrics;

    MycarGuildDialogFragment guildDialog;
    /**
     * Guards the guide link's click; the link opens a dialog only while this is false.
     */
    boolean guildDialogOpen = false;

    /**
     * Assigned only in buildContent, so it stays null until the delayed build has run.
     */
    TextView errorText;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The activity is cast to RootActivityImpl here and used by every later step for sizes,
        // navigation and progress.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        //プログレスグルグル表示 ON
        rootActivity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflating and starting the build thread happen when there is no saved state, or when this
        // instance holds no rootView yet (for example after a restore).
        if (bundle == null || rootView == null) {
            // Inflated with no parent, so the layout's root parameters are not applied until the
            // framework attaches the returned view.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_login, null);
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));
            //描画用スレッド作成
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // レイアウトをリリース
        if (rootView != null) {
            // Clearing the reference makes a build still waiting in run skip buildContent once the
            // fragment is destroyed.
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every step below needs the activity, so nothing runs when rootActivity was not set in
        // onCreate.
        if (rootActivity != null) {

            rootActivity.resetBusyFlag();
            //ナビゲーションバー設定
            NavigationFragment nf = rootActivity.mainFragment;
            if (nf != null) {
                //左ボタン
                nf.updateLeftButton(0);
                nf.setLeftClickListener(0);
                //右ボタン
                nf.updateRightButton(2);
                nf.setRightClickListener(2);
            }
            // requireNonNull throws if the fragment has no view; focus is requested so the key
            // listener below receives key events.
            Objects.requireNonNull(getView()).setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is consumed for both key-down and key-up, so the back key has no effect
                    // while this view holds focus.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // 何もしない
                        return true;
                    }
                    return false;
                }
            });

            // Footer changes are made only when the activity has a second main fragment.
            if (rootActivity.mainFragment2 != null) {
                rootActivity.addFooterItem("", null);
                rootActivity.setFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        // Delay in milliseconds on the worker thread before the build is posted to the main
        // thread.
        int time = 700;
        try {
            Thread.sleep(time);
            // Views may only be built and changed on the main thread, so the build is posted to
            // the main Looper instead of run here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // UIスレッド（メインスレッド）でないとできない処理
                    if (rootView != null) {
                        buildContent();
                    }
                    // The progress indicator is hidden even when the build was skipped because
                    // rootView had been cleared.
                    rootActivity.showProgress(false);
                    // バックグラウンド対応 ON
                    if (rootActivity != null && rootActivity.mainFragment != null) {
                        rootActivity.runInBackground(true);
                    }
                }
            });
        } catch (Exception e) {
            // The catch covers an interrupted sleep or a failure to post; the build is then not
            // scheduled and the failure is logged under fragmentTag.
            SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", e);
        }
    }

    /**
     * Called on the main thread with rootView set; it reads scrollView1 and mycar_login_frame from
     * the inflated layout and adds every view in screen order.
     */
    public void buildContent() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        //メインとなるLinearLayout
        LinearLayout parentView = (LinearLayout) scrollView.findViewById(R.id.mycar_login_frame);
        // One spacing unit in pixels: one dp in pixels times the scale factor, divided by the
        // activity's density and cut to an int. With density 3.0, scale factor 2 and activity
        // density 3.0 this gives 2, so a margin of 15 units is 30 px.
        int separateLine = (int) (1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, displayMetrics) * rootActivity.getScaleFactor()
                / rootActivity.density);

        //画像読み込み
        String headerImg = "gnote/input_header.png";
        AppPreferences prefs = AppPreferences.getInstance(getContext());
        File bgImageFile = new File(prefs.getUrlCommon() + headerImg);
        Bitmap headerBitmap = ResourceUtil.loadBitmap(bgImageFile.getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1) {
            headerBitmap = BitmapScaler.scaleBitmap(headerBitmap,
                    headerBitmap.getWidth() * rootActivity.getScaleFactor(),
                    headerBitmap.getHeight() * rootActivity.getScaleFactor());
        }
        //ヘッダ画像
        ImageView headerImage = new ImageView(getActivity());
        headerImage.setImageBitmap(headerBitmap);
        // The header is as wide as touchX and as tall as its scaled bitmap.
        FrameLayout.LayoutParams layoutImgParams = new FrameLayout.LayoutParams(
                (int) (rootActivity.getTouchX()),
                headerBitmap.getHeight()
        );
        headerImage.setLayoutParams(layoutImgParams);
        parentView.addView(headerImage);

        // タイトル
        TextView title = new TextView(getActivity());
        title.setText(R.string.title_mycar_login);
        // setTextSize with one argument uses sp, so a scale factor of 2 gives 28 sp.
        title.setTextSize(rootActivity.getScaleFactor() * 14);
        title.setTextColor(Color.rgb(57,57,57));
        LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParamsTitle.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsTitle.topMargin = 15 * separateLine;
        title.setLayoutParams(layoutParamsTitle);
        parentView.addView(title);

        // 本文
        TextView subTitle1 = new TextView(getActivity());
        subTitle1.setText(R.string.body_mycar_login);
        subTitle1.setTextSize(rootActivity.getScaleFactor() * 14);
        subTitle1.setTextColor(Color.rgb(57,57,57));
        LinearLayout.LayoutParams layoutParamsSub1 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParamsSub1.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsSub1.topMargin = 6 * separateLine;
        subTitle1.setLayoutParams(layoutParamsSub1);
        parentView.addView(subTitle1);

        // 複数のTextVIewと画像が集まるのLinearLayoutビュウ
        LinearLayout viewGroup = new LinearLayout(getActivity());
        // The input box is 90% of touchX wide, 972 px when touchX is 1080, and is centered in the
        // parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int)(rootActivity.getTouchX() * 0.9),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = 15 * separateLine;
        viewGroup.setLayoutParams(layoutParams);
        // Padding is in spacing units on the start, end and bottom; the first child's top margin
        // supplies the space at the top.
        viewGroup.setPadding(20 * separateLine, 0, 20 * separateLine, 20 * separateLine);
        viewGroup.setOrientation(LinearLayout.VERTICAL);
        viewGroup.setBackground(getResources().getDrawable(R.drawable.bg_login_box_mycar));

        // ボックスのタイトル
        TextView titleBox = new TextView(getActivity());
        titleBox.setText(R.string.title_mycar_login_box);
        titleBox.setTypeface(null, Typeface.BOLD);
        titleBox.setTextSize(rootActivity.getScaleFactor() * 14);
        titleBox.setTextColor(Color.rgb(57,57,57));
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        boxParams.gravity = Gravity.CENTER_HORIZONTAL;
        boxParams.topMargin = 18 * separateLine;
        titleBox.setLayoutParams(boxParams);
        viewGroup.addView(titleBox);

        //アラートマーク
        String cautionImg = "gnote/caution.png";
        File cautionFile = new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + cautionImg);
        Bitmap imgCaution = ResourceUtil.loadBitmap(cautionFile.getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1) {
            imgCaution = BitmapScaler.scaleBitmap(imgCaution,
                    imgCaution.getWidth() * rootActivity.getScaleFactor(),
                    imgCaution.getHeight() * rootActivity.getScaleFactor());
        }
        BitmapDrawable drawableCaution = new BitmapDrawable(getResources(), imgCaution);

        // Starts hidden; the login button shows it when the phone number fails the pattern check,
        // and showErrorText shows it from outside.
        errorText = new TextView(getActivity());
        errorText.setText("エラー　詳細情報入力画面から入力をお願いします");
        errorText.setTextSize(rootActivity.getScaleFactor() * 11);
        errorText.setTextColor(Color.rgb(255,1,21));
        LinearLayout.LayoutParams layoutError = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutError.topMargin = 10 * separateLine;
        errorText.setLayoutParams(layoutError);
        // The caution bitmap is drawn at the start of the error text at its own size, 4 spacing
        // units from the text.
        errorText.setCompoundDrawablesWithIntrinsicBounds(drawableCaution,null,null,null);
        errorText.setCompoundDrawablePadding(4 * separateLine);
        // GONE also removes the text's space, so the fields move down only while the error is
        // shown.
        errorText.setVisibility(View.GONE);
        viewGroup.addView(errorText);

        //車のナンバー
        EditText editNumberInput = new EditText(getActivity());
        editNumberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        editNumberInput.setHint(R.string.hint_mycar_login_car_number);
        editNumberInput.setGravity(Gravity.START|Gravity.CENTER);
        editNumberInput.setHintTextColor(Color.rgb(154,154,154));
        editNumberInput.setTextColor(Color.rgb(34,34,34));
        editNumberInput.setPadding(16 * separateLine, 0, 0, 0);
        editNumberInput.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        editNumberInput.setMaxLines(1);
        editNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // 4桁数字
        editNumberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        // The field height is 12% of touchX, 129 px when touchX is 1080; the length filter above
        // keeps only the first four characters of longer input, so pasting 12345 leaves 1234.
        LinearLayout.LayoutParams layoutNumber = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int)(rootActivity.getTouchX() * 0.12));
        layoutNumber.gravity = Gravity.CENTER_HORIZONTAL;
        layoutNumber.topMargin = 10 * separateLine;
        editNumberInput.setLayoutParams(layoutNumber);
        editNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key-down, so Enter is handled once per press.
                if (event.getAction() == KeyEvent.ACTION_DOWN) { // down button
                    //キーのコードを調べる
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // ソフトキーボードを閉じる
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard of the window the field belongs to, then writes
                        // the field's current text back into it.
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String textInput = editNumberInput.getText().toString();
                        editNumberInput.setText(textInput);
                        // Returning true consumes Enter, so it adds no line and starts no further
                        // editor action.
                        return true;
                    }
                }
                return false;
            }
        });
        viewGroup.addView(editNumberInput);

        TextView testGuide = new TextView(getActivity());
        LinearLayout.LayoutParams layoutGuild = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutGuild.gravity = Gravity.CENTER_HORIZONTAL;
        layoutGuild.topMargin = 10 * separateLine;
        testGuide.setLayoutParams(layoutGuild);
        testGuide.setTextColor(Color.rgb(0,160,233));
        testGuide.setTextSize(rootActivity.getScaleFactor() * 11);
        testGuide.setText(R.string.text_mycar_login_guide);
        testGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap while the flag is false creates a fresh guide dialog and shows it under
                // the tag "Tag".
                if (!guildDialogOpen) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    guildDialog = MycarGuildDialogFragment.newInstance();
                    guildDialog.show(ft, "Tag");
                }
            }
        });
        viewGroup.addView(testGuide);

        EditText editPhoneInput = new EditText(getActivity());
        // One-argument setTextSize is in sp scaled by the factor, while the car number field uses
        // a fixed 14 dip.
        editPhoneInput.setTextSize(rootActivity.getScaleFactor() * 14);
        editPhoneInput.setHint(R.string.hint_mycar_login_phone_number);
        editPhoneInput.setGravity(Gravity.START|Gravity.CENTER);
        editPhoneInput.setHintTextColor(Color.rgb(154,154,154));
        editPhoneInput.setTextColor(Color.rgb(34,34,34));
        editPhoneInput.setPadding(16 * separateLine, 0, 16, 0);
        editPhoneInput.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        editPhoneInput.setMaxLines(1);
        editPhoneInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // 電話番号
        editPhoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        // Same height and margin as the car number field; the length filter above keeps at most 11
        // characters.
        LinearLayout.LayoutParams layoutPhoneNumber = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int)(rootActivity.getTouchX() * 0.12));
        layoutPhoneNumber.gravity = Gravity.CENTER_HORIZONTAL;
        layoutPhoneNumber.topMargin = 10 * separateLine;
        editPhoneInput.setLayoutParams(layoutPhoneNumber);
        // Hides the keyboard on Enter key-down and consumes the key, in the same way as the car
        // number field.
        editPhoneInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) { // down button
                    //キーのコードを調べる
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // ソフトキーボードを閉じる
                        InputMethodManager inputMethodManager =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String textInput = editNumberInput.getText().toString();
                        editNumberInput.setText(textInput);
                        return true;
                    }
                }
                return false;
            }
        });
        viewGroup.addView(editPhoneInput);

        // ログインボタン
        AppPreferences appPreferences = AppPreferences.getInstance(getContext());
        String loginButtonImg = "gnote/input_button_next.png";
        File loginButtonFile = new File(appPreferences.getUrlCommon() + loginButtonImg);
        Bitmap imgLoginButton = ResourceUtil.loadBitmap(loginButtonFile.getAbsolutePath());

        if (rootActivity.getScaleFactor() != 1) {
            imgLoginButton = BitmapScaler.scaleBitmap(imgLoginButton,
                    imgLoginButton.getWidth() * rootActivity.getScaleFactor(),
                    imgLoginButton.getHeight() * rootActivity.getScaleFactor());
        }
        ImageView imgSeachButton = new ImageView(getActivity());
        imgSeachButton.setImageBitmap(imgLoginButton);
        LinearLayout.LayoutParams layoutParamsSearch = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(rootActivity.getTouchX() * 0.12));
        layoutParamsSearch.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsSearch.topMargin = 15 * separateLine;
        imgSeachButton.setLayoutParams(layoutParamsSearch);
        imgSeachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden first so an error from an earlier tap does not stay on screen when this
                // tap's check passes or shows a dialog.
                errorText.setVisibility(View.GONE);
                // ログインイベントを通知
                String carNumber = editNumberInput.getText().toString();
                String phoneNumber = editPhoneInput.getText().toString();
                Bundle param = new Bundle();
                // Both values go under fixed keys in the Bundle passed to the callback.
                param.putString("USER_CAR_NUMBER", carNumber);
                param.putString("USER_PHONE_NUMBER", phoneNumber);

                // The car number is compared untrimmed, so a value of only spaces counts as
                // filled, while a phone number of only spaces counts as empty and shows the
                // message dialog.
                if (carNumber.equals("") || phoneNumber.trim().equals("")) {
                    String strMessage = resources.getString(R.string.dialog_not_input_mycar);
                    rootActivity.showMessageDialog(strMessage);
                } else {
                    // String.matches needs the whole string to match: either one digit, or one or
                    // more digits and hyphens. 090-1234-5678 passes and reaches the callback; 03
                    // 1234 fails on the space and shows the error text.
                    if (phoneNumber.matches("([0-9])|([0-9\\-])+$")) {
                        // callback is inherited from AbstractCommonFragment; the event name
                        // MYCAR_LOGIN and the Bundle carry both values.
                        callback.navigate(fragmentTag, "MYCAR_LOGIN", param);
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        viewGroup.addView(imgSeachButton);

        // 使ってる人
        if (RootActivityImpl.firstLaunchCache.flag("gnote_user")) {
            // This branch, taken when the cached flag for gnote_user is set, adds two lines of
            // text and a button that asks the activity to navigate to request_ott_gnote.
            TextView header_text = new TextView(getActivity());
            LinearLayout.LayoutParams layoutHeaderText = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutHeaderText.gravity = Gravity.CENTER_HORIZONTAL;
            layoutHeaderText.topMargin = 18 * separateLine;
            header_text.setLayoutParams(layoutHeaderText);
            header_text.setTextColor(Color.rgb(57,57,57));
            header_text.setTextSize(rootActivity.getScaleFactor() * 12);
            // Extra line spacing of 1.5 dp converted to pixels, with the line height multiplier
            // left at 1.0.
            header_text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()), 1.0f);
            header_text.setText(R.string.text_mycar_login_error_1);
            viewGroup.addView(header_text);

            TextView header_text2 = new TextView(getActivity());
            LinearLayout.LayoutParams layoutHeaderText2 = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutHeaderText2.gravity = Gravity.CENTER_HORIZONTAL;
            layoutHeaderText2.topMargin = 6 * separateLine;
            header_text2.setLayoutParams(layoutHeaderText2);
            header_text2.setTextColor(Color.rgb(57,57,57));
            header_text2.setTextSize(rootActivity.getScaleFactor() * 12);
            header_text2.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()), 1.0f);
            header_text2.setText(R.string.text_mycar_login_error_2);
            viewGroup.addView(header_text2);

            //画像読み込み
            String backButtonImg = "gnote/input_button_input.png";
            File backButtonFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + backButtonImg);
            Bitmap backButtonBitmap = ResourceUtil.loadBitmap(backButtonFile.getAbsolutePath());
            if (rootActivity.getScaleFactor() != 1) {
                backButtonBitmap = BitmapScaler.scaleBitmap(
                        backButtonBitmap,
                        backButtonBitmap.getWidth() * rootActivity.getScaleFactor(),
                        backButtonBitmap.getHeight() * rootActivity.getScaleFactor());
            }
            ImageView imgbackButton = new ImageView(getActivity());
            imgbackButton.setImageBitmap(backButtonBitmap);
            LinearLayout.LayoutParams layoutParamsbackButton = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    (int)(rootActivity.getTouchX() * 0.12));
            layoutParamsbackButton.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsbackButton.topMargin = 12 * separateLine;
            imgbackButton.setLayoutParams(layoutParamsbackButton);
            imgbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigates with an empty tag and no arguments, unlike the login button, which
                    // goes through callback with fragmentTag.
                    rootActivity.navigate("", "request_ott_gnote", null);
                }
            });
            viewGroup.addView(imgbackButton);
        } else {
            // When the flag is not set, three centered lines of information replace the text and
            // button of the other branch.
            TextView testSub = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParamsSub = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParamsSub.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsSub.topMargin = 18 * separateLine;
            testSub.setLayoutParams(layoutParamsSub);
            testSub.setTextColor(Color.rgb(57,57,57));
            testSub.setTextSize(rootActivity.getScaleFactor() * 12);
            testSub.setText(R.string.text_mycar_login_information_1);
            testSub.setGravity(Gravity.CENTER);
            viewGroup.addView(testSub);

            TextView testSub2 = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParamsSub2 = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParamsSub2.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsSub2.topMargin = 6 * separateLine;
            testSub2.setLayoutParams(layoutParamsSub2);
            testSub2.setTextColor(Color.rgb(57,57,57));
            testSub2.setTextSize(rootActivity.getScaleFactor() * 12);
            testSub2.setText(R.string.text_mycar_login_information_2);
            testSub2.setGravity(Gravity.CENTER);
            viewGroup.addView(testSub2);

            TextView testSub3 = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParamsSub3 = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParamsSub3.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsSub3.topMargin = 20 * separateLine;
            testSub3.setLayoutParams(layoutParamsSub3);
            testSub3.setTextColor(Color.rgb(57,57,57));
            testSub3.setTextSize(rootActivity.getScaleFactor() * 12);
            testSub3.setText(R.string.text_mycar_login_information_3);
            testSub3.setGravity(Gravity.CENTER);
            viewGroup.addView(testSub3);
        }
        // The input box is added to the parent only after all its children, whichever branch was
        // taken.
        parentView.addView(viewGroup);

        TextView content1 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutContent = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutContent.gravity = Gravity.CENTER_HORIZONTAL;
        layoutContent.topMargin = 16 * separateLine;
        content1.setLayoutParams(layoutContent);
        content1.setTextColor(Color.rgb(57,57,57));
        content1.setTextSize(rootActivity.getScaleFactor() * 11);
        content1.setText(R.string.text_mycar_login_content_1);
        parentView.addView(content1);

        TextView content2 = new TextView(getActivity());
        LinearLayout.LayoutParams layoutContent2 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutContent2.gravity = Gravity.CENTER_HORIZONTAL;
        layoutContent2.topMargin = 6 * separateLine;
        // A bottom margin of 120 spacing units leaves empty space below the last text inside the
        // scroll area.
        layoutContent2.bottomMargin = 120 * separateLine;
        content2.setLayoutParams(layoutContent2);
        content2.setTextColor(Color.rgb(57,57,57));
        content2.setTextSize(rootActivity.getScaleFactor() * 11);
        content2.setText(R.string.text_mycar_login_content_2);
        parentView.addView(content2);
    }

    /**
     * errorText exists only after buildContent has run, so calling this earlier throws
     * NullPointerException.
     */
    public void showErrorText() {
        errorText.setVisibility(View.VISIBLE);
    }
}
