/*
 * Shows a card screen in one of two modes, chosen by the REGISTRATION argument. Registration mode
 * shows a title image, an explanation and a button that hands control to the host through
 * "solvaren_activate". Inquiry mode adds card-number and PIN fields, and its button sends an
 * "inquiry_balance" request. onCreate reads the arguments, onCreateView inflates the root once and
 * starts a thread that only posts initLayout to the main looper, and initLayout builds the
 * ApiAccessor, whose listener handles the replies to both the inquiry request and
 * requestActivation. The registration flag picks both the layout that is built and how a reply is
 * handled.
 */
package app.solvaren;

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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.widget.InputBoxView;

import java.io.File;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ApiAccessor;

import org.json.JSONException;
import org.json.JSONObject;

public class SolvaRenRegistFragment extends AbstractCommonFragment implements Runnable,
    ApiAccessor.ResponseListener{
    /**
     * Host activity, cast in onCreate; it supplies the scale factor, the progress indicator and
     * alert dialogs, and exposes the header fragments adjusted in onResume.
     */
    RootActivityImpl activity;
    /**
     * Kept for the fragment's lifetime so that onCreateView can hand back the same, already built
     * view instead of inflating it again.
     */
    FrameLayout rootView;
    /**
     * Created by whichever build method runs; it is made unclickable while a request is pending
     * and clickable again when a reply arrives.
     */
    ImageButton registerButton;
    DisplayMetrics displayMetrics;
    /**
     * Set from the REGISTRATION argument in onCreate; false selects inquiry mode for both the
     * layout and the reply handling.
     */
    boolean registration = false;
    /**
     * Read only after a successful reply in registration mode, to choose between the home screen
     * and the detail screen.
     */
    boolean install = false;
    /**
     * Created only by buildInquiryLayout, so it and pinBox stay null in registration mode, which
     * is why the card-number helpers check for null.
     */
    InputBoxView cardNumberBox;
    InputBoxView pinBox;
    /**
     * Created in initLayout; requestActivation uses it, so initLayout must have run before that
     * method is called.
     */
    ApiAccessor accessor;

    /**
     * Must run on the main thread because it creates and adds views; run() posts it there.
     */
    private void initLayout() {
        accessor = new ApiAccessor(getActivity());
        // Replies go to this anonymous listener, not to the fragment's own onResponse method.
        accessor.setResponseListener(new ApiAccessor.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    // The progress indicator and the button are restored before parsing, so they
                    // are reset even when the reply is not valid JSON.
                    activity.showProgress(false);
                    registerButton.setClickable(true);
                    // 前後の1文字を除いた部分をJSONとして解析する
                    String json = response.substring(1,response.length()-1);
                    // For example, a reply of ({"a":1}) becomes {"a":1}; a reply shorter than two
                    // characters makes substring throw StringIndexOutOfBoundsException, which the
                    // JSONException handler does not catch.
                    JSONObject jsonObject = new JSONObject(json);
                    // isNull is true both when "error" is absent and when it holds JSON null, so
                    // only a non-null "error" value counts as a failure.
                    if (!jsonObject.isNull("error")) {
                        String dMsgTitle = getActivity().getString(R.string.dialog_error_title);
                        String dMsgContent = getActivity().getString(R.string.future_pay_regist_user_error);
                        String dMsgButton = getActivity().getString(R.string.dialog_button_close);
                        // In registration mode the title and message are replaced by the
                        // server-error strings; the close-button label stays the same.
                        if (registration) {
                            dMsgTitle = getResources().getString(R.string.dialog_server_error_title);
                            dMsgContent = getResources().getString(R.string.future_pay_regist_server_error);
                        }
                        activity.showBlockingAlert(dMsgTitle, dMsgContent, dMsgButton);
                    } else if (registration) {
                        // Posting the navigation defers it until this callback has returned to the
                        // main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!install) {
                                    callback.navigate(fragmentTag, "move_home", null);
                                } else {
                                    callback.navigate(fragmentTag, "move_solvaren_detail", null);
                                }
                            }
                        });
                    } else {
                        // Success in inquiry mode only raises an event and does not navigate.
                        // Whatever handles "solvaren_regist_number" decides what happens next.
                        callback.navigate(fragmentTag, "solvaren_regist_number", null);
                    }
                } catch (JSONException e) {}
            }
        });

        // The registration flag has already been read in onCreate, which runs before onCreateView
        // starts the thread that leads here.
        if (registration) {
            buildRegisterLayout();
        } else {
            buildInquiryLayout();
        }
    }

    /**
     * Registration mode needs no user input, so its button only raises "solvaren_activate"; the
     * request itself is sent when requestActivation is called. The title and button images are
     * read from files under the common URL path and scaled by the activity's scale factor.
     */
    private void buildRegisterLayout() {
        LinearLayout layout = rootView.findViewById(R.id.fragment_solvaren_regist);
        File bitmapImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
            + "orix/entry_title.png");
        Bitmap bmImg = ResourceUtil.loadBitmap(bitmapImageFile.getAbsolutePath());
        // Scaling is skipped when the factor is exactly 1.0; with a factor of 1.5, a 200x80 bitmap
        // becomes 300x120.
        if (activity.getScaleFactor() != 1.0f) {
            bmImg = BitmapScaler.scaleBitmap(bmImg, bmImg.getWidth() * activity.getScaleFactor(), bmImg.getHeight() * activity.getScaleFactor());
        }
        ImageView view = layout.findViewById(R.id.titleView);
        view.setBackground(null);
        view.setImageBitmap(bmImg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        // Converting with COMPLEX_UNIT_PX returns the input unchanged, so letterSpacing is 0.02
        // (setLetterSpacing reads it in ems) and lineSpacing is a 1.10 multiplier.
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float)0.02, displayMetrics);
        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float)1.10, displayMetrics);
        String explanation = getResources().getString(R.string.future_pay_regist_card_explain);
        TextView infoView = layout.findViewById(R.id.explainView);
        infoView.setTextColor(Color.rgb(95, 95, 95));
        infoView.setGravity(Gravity.CENTER_HORIZONTAL);
        infoView.setTypeface(null, Typeface.BOLD);
        infoView.setLetterSpacing(letterSpacing);
        infoView.setLineSpacing(0, lineSpacing);
        infoView.setTextColor(Color.rgb(95, 95, 95));
        // Text size is multiplied by the same scale factor as the images so that text and graphics
        // grow together.
        infoView.setTextSize(14 * activity.getScaleFactor());
        infoView.setText(explanation);
        // Margins are converted from dp to pixels and then scaled, then truncated; 30dp at density
        // 2.0 with a scale of 1.5 gives 60 * 1.5 = 90 px.
        int infoMarginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics) * activity.getScaleFactor());
        int infoMarginLeft = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * activity.getScaleFactor());
        int infoMarginRight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * activity.getScaleFactor());
        LinearLayout.LayoutParams info_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        info_lp.topMargin = infoMarginTop;
        info_lp.leftMargin = infoMarginLeft;
        info_lp.rightMargin = infoMarginRight;
        infoView.setLayoutParams(info_lp);
        // The button is created in code and appended after the children already present in the
        // inflated layout, so it sits last.
        registerButton = new ImageButton(getActivity());
        registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        File regFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
            + "orix/entry-btn_register.png");
        Bitmap bmReg = ResourceUtil.loadBitmap(regFile.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f) {
            bmReg = BitmapScaler.scaleBitmap(bmReg, bmReg.getWidth() * activity.getScaleFactor(), bmReg.getHeight() * activity.getScaleFactor());
        }
        registerButton.setImageBitmap(bmReg);
        registerButton.setBackground(null);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.navigate(fragmentTag, "solvaren_activate", null);
            }
        });
        int btnMarginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics) * activity.getScaleFactor());
        int btnMarginBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics) * activity.getScaleFactor());
        LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // BOTTOM | CENTER_HORIZONTAL centers the button horizontally in the vertical LinearLayout.
        btnlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        btnlp.topMargin = btnMarginTop;
        btnlp.leftMargin = 0;
        btnlp.bottomMargin = btnMarginBottom;
        registerButton.setLayoutParams(btnlp);
        layout.addView(registerButton);
    }

    /**
     * Reuses the title and explanation styling of registration mode with different text, a 12 size
     * and a 15dp top margin. It then appends, in order, the card label, the card field, the PIN
     * label, the PIN field and the button, so the on-screen order follows the order of the addView
     * calls.
     */
    private void buildInquiryLayout() {
        LinearLayout layout = rootView.findViewById(R.id.fragment_solvaren_regist);
        File bitmapImageFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
            + "orix/entry_title.png");
        Bitmap bmImg = ResourceUtil.loadBitmap(bitmapImageFile.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f) {
            bmImg = BitmapScaler.scaleBitmap(bmImg, bmImg.getWidth() * activity.getScaleFactor(), bmImg.getHeight() * activity.getScaleFactor());
        }
        ImageView view = layout.findViewById(R.id.titleView);
        view.setBackground(null);
        view.setImageBitmap(bmImg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float)0.02, displayMetrics);
        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float)1.10, displayMetrics);
        String explanation = getResources().getString(R.string.future_pay_regist_explain);
        TextView infoView = layout.findViewById(R.id.explainView);
        infoView.setTypeface(null, Typeface.BOLD);
        infoView.setLetterSpacing(letterSpacing);
        infoView.setLineSpacing(0, lineSpacing);
        infoView.setTextColor(Color.rgb(95, 95, 95));
        infoView.setTextSize(12 * activity.getScaleFactor());
        infoView.setText(explanation);
        int infoMarginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) * activity.getScaleFactor());
        int infoMarginLeft = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * activity.getScaleFactor());
        int infoMarginRight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * activity.getScaleFactor());
        LinearLayout.LayoutParams info_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        info_lp.topMargin = infoMarginTop;
        info_lp.leftMargin = infoMarginLeft;
        info_lp.rightMargin = infoMarginRight;
        infoView.setLayoutParams(info_lp);
        String card_num = getResources().getString(R.string.future_pay_regist_card_tag);
        TextView cardTag = new TextView(getContext());
        cardTag.setTypeface(null, Typeface.BOLD);
        cardTag.setTextColor(Color.rgb(63, 63, 63));
        cardTag.setTextSize(14 * activity.getScaleFactor());
        cardTag.setText(card_num);
        int cardTagMarginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * activity.getScaleFactor());
        int cardTagMarginLeft = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * activity.getScaleFactor());
        int cardTagMarginRight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * activity.getScaleFactor());
        int cardTagMarginBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics) * activity.getScaleFactor());
        LinearLayout.LayoutParams cardTagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        cardTagParams.topMargin = cardTagMarginTop;
        cardTagParams.leftMargin = cardTagMarginLeft;
        cardTagParams.bottomMargin = cardTagMarginBottom;
        cardTag.setLayoutParams(cardTagParams);
        layout.addView(cardTag);

        // Both fields are started with empty strings through initInput before their edit boxes are
        // styled.
        cardNumberBox = new InputBoxView(getActivity());
        cardNumberBox.initInput("","");
        cardNumberBox.getEditBox().setTextSize(30 * activity.getScaleFactor());
        // TYPE_CLASS_NUMBER brings up a numeric keyboard for the card number.
        cardNumberBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumberBox.setBackgroundResource(R.drawable.solvaren_box_border);
        FrameLayout.LayoutParams cardNumberParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        cardNumberBox.getEditBox().setLayoutParams(cardNumberParams);
        layout.addView(cardNumberBox);

        String pinCodeStr = getResources().getString(R.string.future_pay_regist_pin_tag);
        TextView pinCodeTag = new TextView(getContext());
        pinCodeTag.setTypeface(null, Typeface.BOLD);
        pinCodeTag.setTextColor(Color.rgb(63, 63, 63));
        pinCodeTag.setTextSize(14 * activity.getScaleFactor());
        pinCodeTag.setText(pinCodeStr);
        int pinCodeTagMarginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics) * activity.getScaleFactor());
        int pinCodeTagMarginBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics) * activity.getScaleFactor());
        LinearLayout.LayoutParams pinCodeTagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        pinCodeTagParams.topMargin = pinCodeTagMarginTop;
        // Uses the card label's left margin so that the two labels line up.
        pinCodeTagParams.leftMargin = cardTagMarginLeft;
        pinCodeTagParams.bottomMargin = pinCodeTagMarginBottom;
        pinCodeTag.setLayoutParams(pinCodeTagParams);
        layout.addView(pinCodeTag);

        pinBox = new InputBoxView(getActivity());
        pinBox.initInput("", "");
        pinBox.getEditBox().setTextSize(30 * activity.getScaleFactor());
        // Adding TYPE_NUMBER_VARIATION_PASSWORD keeps the numeric keyboard but masks the PIN
        // digits.
        pinBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinBox.setBackgroundResource(R.drawable.solvaren_box_border);
        layout.addView(pinBox);

        registerButton = new ImageButton(getActivity());
        registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

        File regFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
            + "orix/entry-btn_register.png");
        Bitmap bmReg = ResourceUtil.loadBitmap(regFile.getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f) {
            bmReg = BitmapScaler.scaleBitmap(bmReg, bmReg.getWidth() * activity.getScaleFactor(), bmReg.getHeight() * activity.getScaleFactor());
        }
        registerButton.setImageBitmap(bmReg);
        registerButton.setBackground(null);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before sending so a second tap cannot start a second
                // request; the listener in initLayout enables it again.
                registerButton.setClickable(false);
                activity.showProgress(true);
                JSONObject requestData = new JSONObject();
                try {
                    requestData.put("Path", "inquiry_balance");
                    String cardNumber = BitmapScaler.getInputText(cardNumberBox.getEditBox());
                    // Empty fields are left out of the request instead of being sent as empty
                    // strings, so the server sees a missing key.
                    if (cardNumber != null && !cardNumber.equals("")) {
                        requestData.put("card_no", cardNumber);
                    }
                    String pinCode = BitmapScaler.getInputText(pinBox.getEditBox());
                    if (pinCode != null && !pinCode.equals("")) {
                        requestData.put("pin_code",pinCode);
                    }
                    // The reply comes back through the listener set in initLayout; because
                    // registration is false here, success raises "solvaren_regist_number".
                    accessor.send(getActivity(), requestData);
                } catch (JSONException e) {}
            }
        });
        int btnMarginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics) * activity.getScaleFactor());
        int btnMarginBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics) * activity.getScaleFactor());
        LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        btnlp.topMargin = btnMarginTop;
        btnlp.leftMargin = 0;
        btnlp.bottomMargin = btnMarginBottom;
        registerButton.setLayoutParams(btnlp);
        layout.addView(registerButton);
    }

    /**
     * Returns a query fragment to append to a URL, for example "&orix_future_pay_card_number=1234"
     * for input 1234. It returns "" when the field is absent (registration mode) or empty.
     */
    public String getCardNumberParam() {
        String param = "";
        if (cardNumberBox != null) {
            String cardNumber = BitmapScaler.getInputText(cardNumberBox.getEditBox());
            if (cardNumber != null && !cardNumber.equals("")) {
                param = "&orix_future_pay_card_number=" + cardNumber;
            }
        }
        return param;
    }

    /**
     * Sends the card number held in primaryTracker, with account_type and amount fixed at "0". It
     * relies on accessor and registerButton already existing, so it may only be called after
     * initLayout has run; with registration true, a successful reply navigates on.
     */
    public void requestActivation() {
        activity.showProgress(true);
        registerButton.setClickable(false);
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("Path", "activation");
            requestData.put("card_no", RootActivityImpl.primaryTracker.getCardNumber());
            requestData.put("account_type", "0");
            requestData.put("amount", "0");
            accessor.send(getActivity(), requestData);
        } catch (JSONException e) {}
    }

    /**
     * Stores the typed card number in primaryTracker for requestActivation to read later; an empty
     * entry, or registration mode with no field, leaves the stored value unchanged.
     */
    public void saveCardNumber() {
        if (cardNumberBox != null) {
            String cardNumber = BitmapScaler.getInputText(cardNumberBox.getEditBox());
            if (cardNumber != null && !cardNumber.equals("")) {
                RootActivityImpl.primaryTracker.setCardNumber(cardNumber);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "SolvaRenRegistFragment";
        // The cast throws ClassCastException if the host activity is not a RootActivityImpl.
        this.activity = (RootActivityImpl) getActivity();
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
        // getArguments() must return a bundle here; a missing key leaves the flag at its false
        // default.
        Bundle args = getArguments();
        if (args.containsKey("REGISTRATION")) {
            this.registration = args.getBoolean("REGISTRATION");
        }
        if (args.containsKey("INSTALL")) {
            this.install = args.getBoolean("INSTALL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }
        // On view recreation the cached root is detached from its old parent, because a view with
        // a parent cannot be added again; the layout is not rebuilt.
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
            return this.rootView;
        }
        // When rootView is null, the layout is inflated and built, whether or not state was restored.
        if (rootView == null) {
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_solvaren_regist, null);
            rootView.setBackgroundColor(Color.rgb(242, 240, 235));
            // The thread only posts to the main looper, so the layout is filled in after
            // onCreateView has returned, not during it.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's static first-launch flag when this fragment is destroyed.
        RootActivityImpl.isFirstLaunch = false;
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
    public void onResponse(String response) {

    }

    @Override
    public void onResume() {
        // Runs each time the fragment becomes visible: it resets the activity's guide flag, busy
        // flag and retry count, then sets the header's left button to mode 1 and right button to
        // mode 4.
        super.onResume();
        if (this.activity != null) {
            this.activity.isFirstGuideShown = false;

            this.activity.resetBusyFlag();

            this.activity.callRetryCount = 0;

            if (this.activity.mainFragment != null) {
                this.activity.mainFragment.updateLeftButton(1);
                this.activity.mainFragment.setLeftClickListener(1);

                this.activity.mainFragment.updateRightButton(4);
                this.activity.mainFragment.setRightClickListener(4);
            }

            // When mainFragment2 exists, the activity is asked to hide it through
            // setFragmentVisible(false).
            if (this.activity.mainFragment2 != null) {
                activity.setFragmentVisible(false);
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
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    initLayout();
                    activity.showProgress(false);
                }
            });
        } catch (Exception e) {

        }

    }
}
