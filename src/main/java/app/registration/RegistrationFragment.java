/*
 * Builds and runs a two-panel sign-up screen. The user panel has name and birthday inputs. The
 * attribute panel has card-number boxes, gender, age or job and two property pickers, an optional
 * user-name field, a favorites list or frame, and a start button. onCreateView inflates the layout
 * once and caches it, then a background thread posts showRegistrationView to the main looper; that
 * method either builds the user panel or slides straight to the attribute panel. The panel buttons
 * hand taps to startClickListener or memberUserClickListener, which check the inputs and ask the
 * host callback to navigate, while buildQueryString and saveAttrInputs read the same boxes. Shared
 * state includes the registering flag that blocks repeat sends, the favoriteIds list and the flags
 * read from the session holder and shared preferences.
 */
package app.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import widget.FavoriteFrame;
import app.widget.InputBoxView;

import io.sentry.android.core.SentryLogcatAdapter;

import app.ui.text.EditTextWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.common.method.LinkClickHandler;
import jp.gartador.kobeshoes.fragment.DatePickerFragment;
import jp.gartador.kobeshoes.fragment.NavigationFragment;

import app.model.AppConfig;
import app.model.ShopCategory;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * Runnable lets onCreateView start a thread on this fragment, whose run only posts the build work
 * to the main looper. LinkClickListener receives taps on the links rendered in the privacy text of
 * the user panel.
 */
public class RegistrationFragment extends AbstractCommonFragment implements Runnable, LinkClickHandler.LinkClickListener {

    InputBoxView nameBox;
    public InputBoxView birthBox;
    InputBoxView genderBox;
    InputBoxView ageBox;
    InputBoxView property1Box;
    InputBoxView property2Box;
    InputBoxView cardNumberBox1;
    InputBoxView cardNumberBox2;
    InputBoxView cardNumberBox3;
    InputBoxView cardNumberBox4;

    /**
     * Set when a submission goes out and checked by both start listeners, so a second tap does
     * nothing. Only the offline branch of startClickListener and resetSolvaRenView clear it again.
     */
    boolean registering;
    /**
     * attrMode, attrRequired, favoritesEnabled and solvaRen are copied from the session holder in
     * onCreate. attrMode turns on the checks in startClickListener, attrRequired adds the
     * attribute check and picks the user-panel button, and favoritesEnabled adds the favorites
     * check.
     */
    boolean attrMode = false;
    boolean attrRequired = false;
    boolean favoritesEnabled = false;
    boolean solvaRen = false;
    /**
     * Read from shared preferences on every onResume. When true, the user panel uses
     * memberUserClickListener and resetSolvaRenView switches the screen back to the user panel.
     * The privacy text and both skip buttons are built only while it is false and solvaRen is
     * true.
     */
    boolean solvaRenRegist = false;

    TextView registerExplainView = null;
    TextView privacyView = null;
    ImageButton userStartButton = null;
    ImageButton userSkipButton;
    ImageButton attrStartButton = null;
    TableLayout favoriteTable;

    LinearLayout attrLayout;
    RelativeLayout attrView;
    LinearLayout userLayout;
    RelativeLayout userView;
    RelativeLayout rootView;
    RootActivityImpl activity;
    EditText userNameInput;
    /**
     * Pixel height of one favorite row. Each FavoriteRow.createCell overwrites it with the scaled
     * cell background height and uses it as the top margin that puts the separator under the text.
     */
    int cellHeight = 0;

    /**
     * Holds favorite shop ids as Integer objects. loadFavorites fills it from preferences and
     * favoriteChangeListener edits it in place. Lookups use contains and indexOf, so ids are
     * matched with equals against Integer values.
     */
    ArrayList favoriteIds = new ArrayList();
    /**
     * Display metrics taken in onCreate and used to turn dp margins into pixels; at density 3, 10
     * dp is 30 px.
     */
    DisplayMetrics metrics;
    private final int noIdA = -1;
    private final int noIdB = -1;

    /**
     * Non-null once slideToAttr has started, which makes every later slideToAttr call return at
     * once. The attribute panel therefore slides in at most one time per fragment instance.
     */
    Animation slideAnimation = null;
    /**
     * Set by the slide tap in buildUserView and cleared by startClickListener. While it is true,
     * onPause asks the callback to navigate to move_registration.
     */
    boolean pendingAttrSlide = false;

    /**
     * Returns true only for a non-empty string, so a box that was never filled gives false.
     */
    private boolean hasText(TextView tv) {
        String text = ((SpannableStringBuilder) tv.getText()).toString();
        if (text != null) {
            if(!text.equals("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the attribute panel in a fixed order and returns false at the first empty field. Card
     * box 1 is checked when card input is on, and boxes 2 to 4 as well in membership mode; then
     * each picker box that was built is checked. Picker boxes left null count as filled. For
     * example, with card input on, membership off, a card number typed, gender chosen and age
     * empty, the result is false at the age check.
     */
    private boolean isAttrFilled() {

        if (activity.isCardInputEnabled) {
            if(!hasText(cardNumberBox1.getEditBox())) {
                return false;
            }
            if(activity.isMembershipInput) {
                if(!hasText(cardNumberBox2.getEditBox())) {
                    return false;
                }
                if(!hasText(cardNumberBox3.getEditBox())) {
                    return false;
                }
                if(!hasText(cardNumberBox4.getEditBox())) {
                    return false;
                }
            }
        }

        if (genderBox != null) {
            if(!hasText(genderBox.getTextBox())) {
                return false;
            }
        }
        if (ageBox != null) {
            if(!hasText(ageBox.getTextBox())) {
                return false;
            }
        }
        if (property1Box != null) {
            if(!hasText(property1Box.getTextBox())) {
                return false;
            }
        }
        if (property2Box != null) {
            if(!hasText(property2Box.getTextBox())) {
                return false;
            }
        }
        return true;
    }

    /**
     * False when the list is null or holds no ids. startClickListener calls it only when favorites
     * are enabled.
     */
    private boolean hasFavorites() {

        if (favoriteIds != null) {
            if (favoriteIds.size() == 0) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * When the name box exists it must hold text. For the birthday, only a non-null empty send
     * date fails: a null send date passes, and so does a missing birth box, which buildUserView
     * creates only when birthday input is on.
     */
    private boolean isUserFilled() {

        if (nameBox != null) {
            if(!hasText(nameBox.getEditBox())) {
                return false;
            }
        }

        if (birthBox != null) {
            if(birthBox.getSendDate() != null && birthBox.getSendDate().length() == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Every row gets full width and a height of 50 pixels, whatever the two arguments are, so the
     * calls with (-1, -1) and (-1, 10) get equal params.
     */
    private TableLayout.LayoutParams createRowParams(int width, int height) {

        TableLayout.LayoutParams cellParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, 50);
        return cellParams;
    }

    /**
     * With name and birthday input both off, the user panel would have nothing to show, so the
     * attribute panel is built and slid in at once. Otherwise the user panel is built, and its
     * start-button wiring decides when, or whether, the slide happens.
     */
    private void showRegistrationView() {

        if (!activity.isRegisterNameEnabled && !activity.isRegisterBirthEnabled) {
            slideToAttr();
        } else {
            buildUserView();
        }
    }

    /**
     * The attribute panel is built while invisible. It is made visible, and the user panel hidden,
     * only in onAnimationEnd, so the switch happens when the slide-in finishes.
     */
    private void slideToAttr() {
        if (slideAnimation != null) {
            return;
        }
        attrView.setVisibility(View.INVISIBLE);
        buildAttrView();
        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                attrView.setVisibility(View.VISIBLE);
                userView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
        attrView.startAnimation(slideAnimation);
    }

    /**
     * Builds the attribute panel once. attrStartButton serves as the built marker because it is
     * created near the end and never reset. The card boxes, explanation, four pickers and optional
     * user-name row are added only with attribute input on. Favorites come as a list or a frame
     * when enabled, the start button is always added, and a skip button is added in the solvaRen
     * flow before registration.
     */
    private void buildAttrView() {

        if (attrStartButton != null) {
            return;
        }

        attrLayout = (LinearLayout) rootView.findViewById(R.id.registrationAttrView);
        attrLayout.setBackgroundColor(Color.rgb(242, 240, 235));

        // With attribute input off, the panel holds only the favorites section, if enabled, and
        // the start button.
        if (activity.isAttributeInputEnabled) {

            if (activity.isCardInputEnabled) {

                final String cardTitle = this.getContext().getResources().getString(R.string.member_cardnumber_hint);

                if (activity.isMembershipInput) {

                    // Membership mode draws a card image as background and stacks four numeric
                    // boxes on it. The board takes the bitmap's pixel size, so scaling the bitmap
                    // first also sizes the board.
                    Bitmap cardBoardImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "install/install_user_card-4.png").getAbsolutePath());
                    if(activity.getScaleFactor() != 1) {
                        float targetWidth = (float)cardBoardImage.getWidth()*activity.getScaleFactor();
                        float targetHeight = (float)cardBoardImage.getHeight()*activity.getScaleFactor();
                        cardBoardImage = BitmapScaler.scaleBitmap(cardBoardImage, targetWidth, targetHeight);
                    }
                    BitmapDrawable cardBackground = new BitmapDrawable(this.getResources(), cardBoardImage);

                    LinearLayout cardBoard = new LinearLayout(this.getContext());
                    LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(cardBoardImage.getWidth(),cardBoardImage.getHeight());
                    // Margins here are fractions of the touch width: 0.07 gives 70 px on a 1000 px
                    // width.
                    boardParams.topMargin = (int)(activity.getTouchX()*0.07);
                    cardBoard.setBackground(cardBackground);
                    cardBoard.setLayoutParams(boardParams);

                    LinearLayout inputBase = new LinearLayout(this.getContext());
                    inputBase.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams( (int)(activity.getTouchX()), LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The boxes start 18% of the width below the board top, or 19% on widths 720,
                    // 768, 1080 and 1440 to 1600. For example, 1080 gives (int)(1080 × 0.19) = 205
                    // px, while 1200 gives 216 px.
                    inputParams.topMargin = (int)(activity.getTouchX()*0.18);
                    if(activity.getTouchX() == 720 || activity.getTouchX() == 768) {
                        inputParams.topMargin = (int)(activity.getTouchX()*0.19);
                    }
                    else if(activity.getTouchX() == 1080) {
                        inputParams.topMargin = (int)(activity.getTouchX()*0.19);
                    }
                    else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                        inputParams.topMargin = (int) (activity.getTouchX() * 0.19);
                    }
                    inputBase.setLayoutParams(inputParams);

                    // Each box is prefilled from the tracker's stored card part. createInputBox
                    // also uses that value to choose between the large and small digit size.
                    cardNumberBox1 = createInputBox(null, cardTitle, RootActivityImpl.primaryTracker.getCardNumberLeft(), true);
                    inputBase.addView(cardNumberBox1);
                    cardNumberBox2 = createInputBox(null, cardTitle, RootActivityImpl.primaryTracker.getCardNumberMid(), true);
                    inputBase.addView(cardNumberBox2);
                    cardNumberBox3 = createInputBox(null, cardTitle, RootActivityImpl.primaryTracker.getCardNumberRight(), true);
                    inputBase.addView(cardNumberBox3);
                    cardNumberBox4 = createInputBox(null, cardTitle, RootActivityImpl.primaryTracker.getCardNumberTail(), true);
                    inputBase.addView(cardNumberBox4);

                    cardBoard.addView(inputBase);
                    attrLayout.addView(cardBoard);

                } else {

                    // Without membership input, the panel shows a title image, a bold tag, an
                    // explanation and one numeric card box that carries the tag as its label.
                    Bitmap cardTitleImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png").getAbsolutePath());

                    if(activity.getScaleFactor() != 1) {
                        float targetWidth = (float) cardTitleImage.getWidth() * activity.getScaleFactor();
                        float targetHeight = (float) cardTitleImage.getHeight() * activity.getScaleFactor();
                        cardTitleImage = BitmapScaler.scaleBitmap(cardTitleImage, targetWidth, targetHeight);
                    }

                    ImageView cardTitleView = new ImageView(getActivity());
                    cardTitleView.setImageBitmap(cardTitleImage);
                    cardTitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    attrLayout.addView(cardTitleView);

                    final String cardTitleText = getResources().getString(R.string.registration_card_tag);

                    TextView cardTagView = new TextView(getContext());
                    cardTagView.setTypeface(null,Typeface.BOLD);
                    cardTagView.setTextColor(Color.rgb(63, 63, 63));
                    cardTagView.setTextSize(14.0f);
                    cardTagView.setText(cardTitleText);

                    // Margins are given in dp and turned into pixels with the display metrics, so
                    // 15 dp becomes 45 px at density 3.
                    int topM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics);
                    int leftM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
                    int rightM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);

                    LinearLayout.LayoutParams cardTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    cardTitleParams.topMargin = topM;
                    cardTitleParams.leftMargin = leftM;
                    cardTitleParams.rightMargin = rightM;
                    cardTagView.setLayoutParams(cardTitleParams);
                    attrLayout.addView(cardTagView);

                    // COMPLEX_UNIT_PX returns the value unchanged, so letter spacing is 0.02 em
                    // and the line-spacing multiplier is 1.1.
                    float cardTitleSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
                    float cardTitleLineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);
                    final String cardTitleExplain = getResources().getString(R.string.registration_card_explain);

                    TextView cardExplain = new TextView(getContext());
                    cardExplain.setTypeface(null,Typeface.BOLD);
                    cardExplain.setLetterSpacing(cardTitleSpacing);
                    cardExplain.setLineSpacing(0,cardTitleLineSpacing);
                    cardExplain.setTextColor(Color.rgb(95, 95, 95));
                    cardExplain.setTextSize(12.0f);
                    cardExplain.setText(cardTitleExplain);

                    int bottomM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
                    LinearLayout.LayoutParams cardExplainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    cardExplainParams.topMargin = topM;
                    cardExplainParams.leftMargin = leftM;
                    cardExplainParams.rightMargin = rightM;
                    cardExplainParams.bottomMargin = bottomM;
                    cardExplain.setLayoutParams(cardExplainParams);
                    attrLayout.addView(cardExplain);

                    cardNumberBox1 = createInputBox(cardTitleText, cardTitle, RootActivityImpl.primaryTracker.getCardNumber(), false);
                    attrLayout.addView(cardNumberBox1);

                }

            }

            // Same spacing pair as the card explanation, but this text size is multiplied by the
            // scale factor: 12 × 1.5 gives 18 sp.
            float registerTitleSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
            float registerTitleLineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);
            final String registerAttributeTitleExplain = getResources().getString(R.string.registration_register_explain);

            TextView registerAttributeExplain = new TextView(getContext());
            registerAttributeExplain.setTypeface(null,Typeface.BOLD);
            registerAttributeExplain.setLetterSpacing(registerTitleSpacing);
            registerAttributeExplain.setLineSpacing(0,registerTitleLineSpacing);
            registerAttributeExplain.setTextColor(Color.rgb(95, 95, 95));
            registerAttributeExplain.setTextSize(12.0f*activity.getScaleFactor());
            registerAttributeExplain.setText(registerAttributeTitleExplain);

            int topM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics);
            int leftM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
            int rightM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
            int bottomM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics);

            LinearLayout.LayoutParams registerAttributeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            registerAttributeParams.topMargin = topM;
            registerAttributeParams.leftMargin = leftM;
            registerAttributeParams.rightMargin = rightM;
            registerAttributeParams.bottomMargin = bottomM;
            registerAttributeExplain.setLayoutParams(registerAttributeParams);
            attrLayout.addView(registerAttributeExplain);

            // 属性情報アプリ設定
            // 第1登録情報・第2登録情報
            //------性別入力項目------

            final String title = getResources().getString(R.string.dialog_attribute_title);

            // android pickerに表示するdataList設定
            final String[] genderArr = getResources().getStringArray(R.array.array_gender_attr);
            // The gender strings are copied into a list for setPickerItems. The title passed with
            // them is the one dialog title shared by all four pickers.
            ArrayList genderArrayList = new ArrayList();
            for (int n = 0; n < genderArr.length; n++) {
                genderArrayList.add(genderArr[n]);
            }

            final String genderTag = getResources().getString(R.string.registration_gender_tag);
            genderBox = new InputBoxView(getActivity());
            genderBox.initBox(genderTag,"",InputBoxView.BoxType.REGISTRATIONBOX_TEXTBOX,false);
            genderBox.setPickerItems(title,genderArrayList);
            attrLayout.addView(genderBox);

            // Guest users whose stored language is ja get the job list in this box instead of the
            // age list. buildQueryString repeats the same test to send the value as jobs or age,
            // so a change to this condition must be made in both places to keep the sent parameter
            // matching the list shown.
            final String language = AppPreferences.getInstance(activity).getLanguage(activity.appId);
            final String[] ageAttrArr;
            ArrayList ageArrayList = new ArrayList();
            if(activity.isGuestUser && (language.equals("ja"))) {
                ageAttrArr = getResources().getStringArray(R.array.array_work);
                for (int n = 0; n < ageAttrArr.length; n++) {
                    ageArrayList.add(ageAttrArr[n]);
                }
            }else {
                ageAttrArr = getResources().getStringArray(R.array.array_age_attr);
                for (int n = 0; n < ageAttrArr.length; n++) {
                    ageArrayList.add(ageAttrArr[n]);
                }
            }
            final String ageTag = getResources().getString(R.string.registration_age_tag);
            ageBox = new InputBoxView(getActivity());
            ageBox.initBox(ageTag,"",InputBoxView.BoxType.REGISTRATIONBOX_TEXTBOX,false);
            ageBox.setPickerItems(title, ageArrayList);
            attrLayout.addView(ageBox);

            property1Box = new InputBoxView(getActivity());
            // Both property pickers take their label and items from the session holder. With no
            // items, an empty list is passed to the picker rather than null.
            String property1Tag = RootActivityImpl.sessionHolder.getProperty1Title();
            property1Box.initBox(property1Tag,"",InputBoxView.BoxType.REGISTRATIONBOX_TEXTBOX,false);
            if (RootActivityImpl.sessionHolder.getProperty1Items() != null) {
                property1Box.setPickerItems(title, RootActivityImpl.sessionHolder.getProperty1Items());
            } else {
                ArrayList styleArr = new ArrayList();
                property1Box.setPickerItems(title, styleArr);
            }
            attrLayout.addView(property1Box);

            property2Box = new InputBoxView(getActivity());
            String property2Tag = RootActivityImpl.sessionHolder.getProperty2Title();
            property2Box.initBox(property2Tag,"",InputBoxView.BoxType.REGISTRATIONBOX_TEXTBOX,false);
            if (RootActivityImpl.sessionHolder.getProperty2Items() != null) {
                property2Box.setPickerItems(title, RootActivityImpl.sessionHolder.getProperty2Items());
            } else {
                ArrayList signalArr = new ArrayList();
                property2Box.setPickerItems(title, signalArr);
            }
            attrLayout.addView(property2Box);

            // Adds an optional free-text user-name row: a label on the left and an EditText on the
            // right share one cell. The cell's background and height come from the scaled cell
            // bitmap. hideKeyboardAndSaveName later reads this EditText when registration is sent.
            if(RootActivityImpl.secondLaunchCache.isUserNameInputEnabled) {

                LinearLayout mainLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams mainLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                mainLayout.setLayoutParams(mainLayoutParam);
                mainLayout.setOrientation(LinearLayout.VERTICAL);

                //---------背景設定---------

                Bitmap cellImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/setting_table_history_cell.png" ).getAbsolutePath());
                // y0 applies the scale factor, so cellImage.getHeight() below is already the
                // scaled height that both children use.
                cellImage = y0(cellImage);

                //---------背景設定終了---------

                FrameLayout introduceLayout = new FrameLayout(getActivity());
                LinearLayout.LayoutParams introduceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                introduceLayout.setLayoutParams(introduceParams);
                BitmapDrawable cellBackground = new BitmapDrawable(getResources(),cellImage);
                introduceLayout.setBackground(cellBackground);

                TextView historyDetail = new TextView(getActivity());
                // The label size is divided by density while the input size below is not. With
                // scale 1.5 and density 3, the label gets 16 × 1.5 / 3 = 8 and the input gets 24.
                float detailTextSize = 16*activity.getScaleFactor()/activity.density;
                historyDetail.setTextSize(detailTextSize);
                historyDetail.setTextColor(Color.rgb(187, 187, 187));
                historyDetail.setTypeface(Typeface.DEFAULT_BOLD);
                String historyValue = RootActivityImpl.secondLaunchCache.getUserNameLabel();
                historyDetail.setText(historyValue);
                historyDetail.setGravity(Gravity.START | Gravity.CENTER);
                FrameLayout.LayoutParams detailParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,cellImage.getHeight()
                );
                // The label's left margin and the input's right padding are both 4% of the touch
                // width, for example 43 px at 1080.
                detailParams.leftMargin=(int)(activity.getTouchX()*0.04);
                detailParams.gravity = Gravity.START;
                historyDetail.setLayoutParams(detailParams);
                introduceLayout.addView(historyDetail);

                final String notSelected = getResources().getString(R.string.username_not_selected);
                userNameInput = new EditText(getActivity());
                userNameInput.setBackground(null);
                userNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                float textSize = 16 * activity.getScaleFactor();
                userNameInput.setTextSize(textSize);
                userNameInput.setHint(notSelected);
                userNameInput.setGravity(Gravity.END | Gravity.CENTER);
                userNameInput.setLines(1);

                userNameInput.setPadding(0,0,(int)(activity.getTouchX() * 0.04),0);
                FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,cellImage.getHeight()
                );
                inputParams.gravity = Gravity.END;
                userNameInput.setLayoutParams(inputParams);
                introduceLayout.addView(userNameInput);

                mainLayout.addView(introduceLayout);
                attrLayout.addView(mainLayout);

            }

        }

        // List mode shows the saved favorites as rows under a settings image that opens the
        // category screen. The other mode embeds a FavoriteFrame whose changes reach favoriteIds
        // through favoriteChangeListener.
        if (RootActivityImpl.sessionHolder.isFavoriteEnabled()) {

            if (RootActivityImpl.sessionHolder.isFavoriteListMode()) {

                ImageView favoriteTitleView = new ImageView(getActivity());
                Bitmap favoriteTitleImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "install/install_attribute_favtitle.png").getAbsolutePath());
                if(activity.getScaleFactor() != 1) {
                    float targetWidth = (float)favoriteTitleImage.getWidth()*activity.getScaleFactor();
                    float targetHeight = (float)favoriteTitleImage.getHeight()*activity.getScaleFactor();
                    favoriteTitleImage = BitmapScaler.scaleBitmap(favoriteTitleImage, targetWidth, targetHeight);
                }
                favoriteTitleView.setImageBitmap(favoriteTitleImage);
                int topM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics);
                int bottomM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, metrics);
                FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params0.gravity = Gravity.TOP | Gravity.LEFT;
                params0.topMargin = topM;
                params0.bottomMargin = bottomM;
                favoriteTitleView.setLayoutParams(params0);
                attrLayout.addView(favoriteTitleView);

                ImageView menuView = new ImageView(getActivity());
                Bitmap settingImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity).getUrlCommon() + "multi/multi_setting.png").getAbsolutePath());
                if(activity.getScaleFactor() != 1) {
                    float targetWidth = (float)settingImage.getWidth()*activity.getScaleFactor();
                    float targetHeight = (float)settingImage.getHeight()*activity.getScaleFactor();
                    settingImage = BitmapScaler.scaleBitmap(settingImage, targetWidth, targetHeight);
                }

                cellHeight = (int) (settingImage.getHeight()*activity.getScaleFactor());
                menuView.setImageBitmap(settingImage);
                LinearLayout.LayoutParams settingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                settingParams.topMargin = (int)(activity.getTouchX()*0.035);
                menuView.setLayoutParams(settingParams);
                attrLayout.addView(menuView);

                Bitmap separateImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"common/common_line.png").getAbsolutePath());
                if(activity.getScaleFactor() != 1) {
                    // The separator is stretched to the full touch width instead of keeping its
                    // proportions. It is drawn FIT_XY into a view 3 × scale pixels high.
                    float targetWidth = (float)activity.getTouchX();
                    float targetHeight = (float)separateImage.getHeight()*activity.getScaleFactor();
                    separateImage = BitmapScaler.scaleBitmap(separateImage, targetWidth, targetHeight);
                }
                ImageView separate = new ImageView(getActivity());
                separate.setImageBitmap(separateImage);
                separate.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams separateParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        (int)(3.0f*activity.getScaleFactor()));
                separateParams.gravity = Gravity.TOP | Gravity.LEFT;
                separate.setLayoutParams(separateParams);
                attrLayout.addView(separate);

                //------メニュー画面表示------

                menuView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Navigation here goes through the activity, while the other actions in
                        // this class go through the callback.
                        Bundle params = new Bundle();
                        params.putBoolean("memberToShop", true);
                        activity.navigate(fragmentTag, "move_category", params);

                    }
                });

                // favoriteIds is reloaded from preferences before the rows are built, so the list
                // shows the stored ids, not earlier in-memory changes.
                loadFavorites();
                Bitmap cellBackground = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png" ).getAbsolutePath());
                if(activity.getScaleFactor() != 1) {
                    float targetWidth = (float)cellBackground.getWidth()*activity.getScaleFactor();
                    float targetHeight = (float)cellBackground.getHeight()*activity.getScaleFactor();
                    cellBackground = BitmapScaler.scaleBitmap(cellBackground, targetWidth, targetHeight);
                }

                ArrayList shopItemList = RootActivityImpl.bannerStore.getShopList();
                favoriteTable = new TableLayout(getActivity());

                // Rows follow the order of the shop list, not the order of the stored ids. Each
                // matching shop gets its own FavoriteRow, built from its index in that list.
                for (int i = 0; i < shopItemList.size(); i++) {
                    if (favoriteIds != null && favoriteIds.contains(((ShopCategory)shopItemList.get(i)).getId())) {

                        FavoriteRow row = new FavoriteRow(getActivity());
                        TableLayout.LayoutParams tableParams = createRowParams(-1, -1);
                        favoriteTable.addView(row.createCell(i), tableParams);

                    }
                }

                FrameLayout.LayoutParams tableLayoutParam = new FrameLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
                tableLayoutParam.gravity = Gravity.TOP;
                favoriteTable.setLayoutParams(tableLayoutParam);
                attrLayout.addView(favoriteTable);

            } else {

                FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());

                favoriteFrame.init(activity, true);
                favoriteFrame.setOnFavoriteChangeFrameCallbackListener(favoriteChangeListener);

                LinearLayout.LayoutParams favoriteFrameParams = new LinearLayout.LayoutParams((int)activity.getTouchX(), favoriteFrame.frameHeight);
                int w = metrics.widthPixels;

                // The extra frame height depends on the screen width from the display metrics, not
                // the touch width: +70 for 1440 to 1600, +50 for exactly 1080, +100 otherwise. For
                // example, a 400 px frame on a 1080 screen gets 450.
                if (w >= 1440 && w <= 1600) {
                    favoriteFrame.setLayoutParams(new LinearLayout.LayoutParams((int)activity.getTouchX(), favoriteFrame.frameHeight + 70));
                } else if (w == 1080) {
                    favoriteFrame.setLayoutParams(new LinearLayout.LayoutParams((int)activity.getTouchX(), favoriteFrame.frameHeight + 50));
                } else {
                    favoriteFrame.setLayoutParams(new LinearLayout.LayoutParams((int)activity.getTouchX(), favoriteFrame.frameHeight + 100));
                }

                attrLayout.addView(favoriteFrame);
            }
        }

        // The attribute panel's start button shares startClickListener with the user panel's start
        // button and both skip buttons, so all of them go through the same checks and submission.
        attrStartButton = new ImageButton(getActivity());
        attrStartButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        attrStartButton.setTag("AttrRegist");

        String imagePath;
        if (solvaRen) {
            imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "install/btn_next.png";
        } else {
            imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png";
        }
        Bitmap attrStartButtonImage = ResourceUtil.loadBitmap(new File(imagePath).getAbsolutePath());

        if(activity.getScaleFactor() != 1) {
            float targetWidth = (float) attrStartButtonImage.getWidth()*activity.getScaleFactor();
            float targetHeight = (float) attrStartButtonImage.getHeight()*activity.getScaleFactor();
            attrStartButtonImage = BitmapScaler.scaleBitmap(attrStartButtonImage, targetWidth, targetHeight);
        }

        attrStartButton.setImageBitmap(attrStartButtonImage);
        attrStartButton.setBackground(null);

        // 30 dp above and below the button, which is 90 px each at density 3.
        int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, metrics);
        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, metrics);
        LinearLayout.LayoutParams attrStartParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        attrStartParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        attrStartParams.topMargin = topPadding;
        attrStartParams.leftMargin = 0;
        attrStartParams.bottomMargin = bottomPadding;
        attrStartButton.setLayoutParams(attrStartParams);
        attrStartButton.setOnClickListener(startClickListener);
        attrLayout.addView(attrStartButton);

        // The skip button is pinned to the bottom of the outer attrView, not placed inside
        // attrLayout. It uses the start listener, so a skip tap still runs the attrMode checks.
        if (solvaRen && !solvaRenRegist) {
            attrView = (RelativeLayout) rootView.findViewById(R.id.attrView);
            Bitmap skipButtonImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-skip.png").getAbsolutePath());
            if(activity.getScaleFactor() != 1) {
                float targetWidth = (float) skipButtonImage.getWidth()*activity.getScaleFactor();
                float targetHeight = (float) skipButtonImage.getHeight()*activity.getScaleFactor();
                skipButtonImage = BitmapScaler.scaleBitmap(skipButtonImage, targetWidth, targetHeight);
            }
            ImageButton attrSkipButton = new ImageButton(getActivity());
            attrSkipButton.setBackground(null);
            attrSkipButton.setImageBitmap(skipButtonImage);
            RelativeLayout.LayoutParams attrSkipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)((skipButtonImage.getHeight())*activity.getScaleFactor()));
            attrSkipParams.addRule(RelativeLayout.BELOW, attrLayout.getId());
            attrSkipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            attrSkipButton.setLayoutParams(attrSkipParams);

            attrSkipButton.setOnClickListener(startClickListener);
            attrView.addView(attrSkipButton);
        }
    }

    /**
     * The tapped button is disabled first and re-enabled on each failing path. In attrMode the
     * checks run in order: user fields, required attributes, then favorites, and the first failure
     * shows ATTR_ALERT. A sent registration leaves the button disabled and navigates to
     * member_regist with ATTR_REGIST false.
     */
    View.OnClickListener startClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            ((ImageButton) v).setClickable(false);

            // Any start tap clears a pending slide, so leaving the screen afterwards no longer
            // triggers the move_registration navigation in onPause.
            pendingAttrSlide = false;

            if(attrMode){

                if (!isUserFilled()) {
                    callback.navigate(fragmentTag, "ATTR_ALERT", null);
                    ((ImageButton) v).setClickable(true);
                    return;
                }

                if (attrRequired && !isAttrFilled()) {
                    callback.navigate(fragmentTag, "ATTR_ALERT", null);
                    ((ImageButton) v).setClickable(true);
                    return;
                }

                if (favoritesEnabled && !hasFavorites()) {
                    callback.navigate(fragmentTag, "ATTR_ALERT", null);
                    ((ImageButton) v).setClickable(true);
                    return;
                }
            }

            // The validation alerts above return before this guard, so a failed check never sets
            // registering. Once set, registering stays true until the offline alert or
            // resetSolvaRenView clears it, so later taps are ignored.
            if(registering) {
                return;
            }

            registering = true;

            // With no network the registering flag is cleared and the button re-enabled, so a
            // tap after connectivity returns is sent.
            if(BitmapScaler.isNetworkAvailable(getContext())) {
                // The typed user name is stored before member_regist is dispatched, so the tracker
                // already holds it when the callback handles that step.
                if (RootActivityImpl.secondLaunchCache.isUserNameInputEnabled) {
                    hideKeyboardAndSaveName();
                }
                Bundle params = new Bundle();
                params.putBoolean("ATTR_REGIST", false);
                callback.navigate(fragmentTag, "member_regist", params);

            } else {
                final String errTitle = getContext().getResources().getString(R.string.dialog_error_title);
                final String errText = getContext().getResources().getString(R.string.communication_can_not_performed);
                final String btnName = getContext().getResources().getString(R.string.dialog_button_close);
                registering = false;
                ((ImageButton) v).setClickable(true);
                activity.showBlockingAlert(errTitle, errText, btnName);
            }

        }
    };

    /**
     * Hides the soft keyboard from the user-name field's window and stores the field's text, which
     * may be empty, as the tracker's user name. Both steps run only when the input method service
     * is returned. Any exception is logged through the Sentry logcat adapter with the fragment tag
     * and is not rethrown.
     */
    public void hideKeyboardAndSaveName() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(userNameInput.getWindowToken(), 0);
                String userName = userNameInput.getText().toString();
                RootActivityImpl.primaryTracker.setUserName(userName);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", e);
        }
    }

    /**
     * Used in the solvaRen flow after registration: it checks only the user fields, then navigates
     * to member_user. On a failed check it re-enables the userStartButton field, which is the
     * tapped button whenever buildUserView or resetSolvaRenView attached this listener. If
     * registering is already true, it returns with the button still disabled.
     */
    View.OnClickListener memberUserClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            ((ImageButton) v).setClickable(false);

            // Unlike startClickListener, this check runs without regard to attrMode.
            if (!isUserFilled()) {
                callback.navigate(fragmentTag, "ATTR_ALERT", null);
                userStartButton.setClickable(true);
                return;
            }

            if(registering) {
                return;
            }
            registering = true;

            callback.navigate(fragmentTag, "member_user", null);
        }
    };

    /**
     * Builds a query fragment in which each pair starts with "&", for example "&name=A&gender=B".
     * Text values are URL-encoded; the birthday and card numbers, digits and dashes only, go as
     * they are. Empty fields are left out, except membership numbers.
     */
    public String buildQueryString() {

        // Worked example: name "Ann Lee", membership boxes "12", "", "34", "5" and gender "F" give
        // "&name=Ann%20Lee&membership_number=12,,34,5&gender=F". The three commas are always
        // written in membership mode, so an empty box leaves an empty slot between them.
        String queryString = "";

        if (nameBox != null) {
            String boxName = BitmapScaler.getInputText(nameBox.getEditBox());
            if(boxName != null) {
                if(!boxName.equals("")) {
                    queryString += "&name=" + Uri.encode(boxName);
                }
            }
        }

        if (birthBox != null) {
            String sendDate = birthBox.getSendDate();
            if(sendDate != null) {
                if(!sendDate.equals("")) {
                    queryString += "&birthday=" + sendDate;
                }
            }
        }

        // Without membership input, only box 1 is used. For appId 255 the number is also stored in
        // the tracker and sent as card_number; any other app sends it as membership_number.
        if (activity.isCardInputEnabled) {

            if(activity.isMembershipInput) {

                queryString += "&membership_number=";

                if (cardNumberBox1 != null) {
                    String cardNumber1 = BitmapScaler.getInputText(cardNumberBox1.getEditBox());
                    queryString += cardNumber1;
                }
                queryString += ",";
                if (cardNumberBox2 != null) {
                    String cardNumber2 = BitmapScaler.getInputText(cardNumberBox2.getEditBox());
                    queryString += cardNumber2;
                }
                queryString += ",";
                if (cardNumberBox3 != null) {
                    String cardNumber3 = BitmapScaler.getInputText(cardNumberBox3.getEditBox());
                    queryString += cardNumber3;
                }
                queryString += ",";
                if (cardNumberBox4 != null) {
                    String cardNumber4 = BitmapScaler.getInputText(cardNumberBox4.getEditBox());
                    queryString += cardNumber4;
                }

            } else if (cardNumberBox1 != null) {
                String cardNumber = BitmapScaler.getInputText(cardNumberBox1.getEditBox());
                if(cardNumber != null) {
                    if(!cardNumber.equals("")) {
                        if (activity.appId.equals("255")) {
                            RootActivityImpl.primaryTracker.setCardNumber(cardNumber);
                            queryString += "&card_number=" + cardNumber;
                        } else {
                            queryString += "&membership_number=" + cardNumber;
                        }
                    }
                }
            }
        }

        if (genderBox != null) {
            String gender = BitmapScaler.getInputText(genderBox.getTextBox());
            if(gender != null) {
                if(!gender.equals("")) {
                    queryString += "&gender=" + Uri.encode(gender);
                }
            }
        }

        // Uses the same guest-and-ja test as the picker list built in buildAttrView, so a job
        // picked from the job list goes out as jobs and an age as age.
        if (ageBox != null) {
            final String language = AppPreferences.getInstance(activity).getLanguage(activity.appId);
            String age = BitmapScaler.getInputText(ageBox.getTextBox());
            if(activity.isGuestUser && (language.equals("ja"))) {
                if(age != null) {
                    if(!age.equals("")) {
                        queryString += "&jobs=" + Uri.encode(age);
                    }
                }
            }else {
              if(age != null) {
                  if(!age.equals("")) {
                      queryString += "&age=" + Uri.encode(age);
                  }
              }
            }
        }

        if (property1Box != null) {
            String style = BitmapScaler.getInputText(property1Box.getTextBox());
            if(style != null) {
                if(!style.equals("")) {
                    queryString += "&property_param1=" + Uri.encode(style);
                }
            }
        }

        if (property2Box != null) {
            String signal = BitmapScaler.getInputText(property2Box.getTextBox());
            if(signal != null) {
                if(!signal.equals("")) {
                    queryString += "&property_param2=" + Uri.encode(signal);
                }
            }
        }

        return queryString;
    }

    /**
     * Creates one numeric card box limited to 20 characters, whose edit field takes 77% of the
     * touch width, right-aligned. Text is shown at 32 × scale with a value and 14 × scale without,
     * for example 48 and 21 at scale 1.5, and the watcher keeps that rule as the user types. Every
     * edit writes the box's current text to preferences through setCardNumber3 for the app id.
     */
    private InputBoxView createInputBox(String tag, String message, String initialValue, boolean emphasize_tag) {

        InputBoxView inputBox = new InputBoxView(getContext());
        inputBox.initCardInput(tag, message, emphasize_tag);
        inputBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        inputBox.getEditBox().setHintTextColor(Color.rgb(150, 150, 150));
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(20); //最大文字数
        inputBox.getEditBox().setFilters(filters);
        inputBox.getEditBox().setTypeface(null,Typeface.BOLD);

        if (initialValue != null && initialValue.length() > 0) {
            inputBox.getEditBox().setText(initialValue);
            // The cast to int truncates: at scale 1.33 the sizes become 42 and 18.
            int size = (int)(32 * activity.getScaleFactor());
            inputBox.getEditBox().setTextSize(size);
        } else {
            int size = (int)(14 * activity.getScaleFactor());
            inputBox.getEditBox().setTextSize(size);
        }

        FrameLayout.LayoutParams cardNumberParams = new FrameLayout.LayoutParams((int)(activity.getTouchX()*0.77), FrameLayout.LayoutParams.WRAP_CONTENT);
        cardNumberParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        inputBox.getEditBox().setLayoutParams(cardNumberParams);


        // Every box made here gets this watcher, and each writes its own text to the same
        // setCardNumber3 preference. In membership mode the stored value is therefore the text of
        // whichever box changed last.
        inputBox.getEditBox().addTextChangedListener(new EditTextWatcher(getActivity(),inputBox.getEditBox()) {
            @Override
            public void onEditableChanged(View v, Editable s) {

                EditText editText = (EditText) v;
                String cardNumberInput = ((SpannableStringBuilder) editText.getText()).toString();
                AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber3(activity.appId, cardNumberInput);

                // A non-empty entry switches to the font loaded from the assets folder at the
                // large size. Clearing the field goes back to the bold default at the small size,
                // matching the hint.
                if(cardNumberInput != null) {
                    if(!cardNumberInput.equals("")) {
                        int size = (int)(32 * activity.getScaleFactor());
                        editText.setTextSize(size);
                        String familyName = "fonts/OSP-DIN.ttf";
                        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), familyName);
                        editText.setTypeface(typeFace);
                    } else {
                        int size = (int)(14 * activity.getScaleFactor());
                        editText.setTextSize(size);
                        editText.setTypeface(null,Typeface.BOLD);
                    }
                }

            }
        });

        return inputBox;

    }

    /**
     * Returns the bitmap scaled by the activity's scale factor, or the same bitmap when the factor
     * is exactly 1. For example, 200 × 60 at 1.5 becomes 300 × 90.
     */
    private Bitmap y0(Bitmap cellImage){
        if(activity.getScaleFactor() != 1) {
            float targetWidth = (float) cellImage.getWidth()*activity.getScaleFactor();
            float targetHeight = (float) cellImage.getHeight()*activity.getScaleFactor();
            cellImage = BitmapScaler.scaleBitmap(cellImage,targetWidth,targetHeight);

        }
        return cellImage;
    }

    /**
     * Builds the user panel in order: title image, explanation, name tag and box, an optional
     * note, optional birthday tag and date box, privacy text for the solvaRen flow before
     * registration, then the start button. The button's image and click handler depend on
     * attrRequired, registration state and solvaRenRegist. In one case this method calls
     * slideToAttr itself while building.
     */
    private void buildUserView() {

        userLayout = (LinearLayout) rootView.findViewById(R.id.registrationUserView);
        Bitmap userTitleImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "install/install_attribute_title.png").getAbsolutePath());

        if(activity.getScaleFactor() != 1) {
            float targetWidth = (float) userTitleImage.getWidth()*activity.getScaleFactor();
            float targetHeight = (float) userTitleImage.getHeight()*activity.getScaleFactor();
            userTitleImage = BitmapScaler.scaleBitmap(userTitleImage, targetWidth, targetHeight);
        }

        ImageView userTitleView = new ImageView(getActivity());
        userTitleView.setImageBitmap(userTitleImage);
        userTitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        userLayout.addView(userTitleView);

        float registerAttributeSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
        float registerAttributeLineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);

        String message = getResources().getString(R.string.registration_register_explain);
        if (solvaRenRegist) {
            message = getResources().getString(R.string.registration_register_explain);
        }

        registerExplainView = new TextView(getContext());
        registerExplainView.setTypeface(null,Typeface.BOLD);
        registerExplainView.setLetterSpacing(registerAttributeSpacing);
        registerExplainView.setLineSpacing(0,registerAttributeLineSpacing);
        registerExplainView.setTextColor(Color.rgb(95, 95, 95));
        registerExplainView.setTextSize((int)(12 * activity.getScaleFactor()));
        registerExplainView.setText(message);

        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics);
        int leftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
        int rightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);

        LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        registerParams.topMargin = topPadding;
        registerParams.leftMargin = leftPadding;
        registerParams.rightMargin = rightPadding;
        registerExplainView.setLayoutParams(registerParams);
        userLayout.addView(registerExplainView);

        String nameTag = getResources().getString(R.string.registration_name_tag);

        TextView userNameTag = new TextView(getContext());
        userNameTag.setTypeface(null,Typeface.BOLD);
        userNameTag.setTextColor(Color.rgb(63, 63, 63));
        userNameTag.setTextSize((int)(14 * activity.getScaleFactor()));
        userNameTag.setText(nameTag);

        int userNameTagTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, metrics);
        int userNameTagBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, metrics);

        LinearLayout.LayoutParams userNameTagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        userNameTagParams.topMargin = userNameTagTopPadding;
        userNameTagParams.leftMargin = leftPadding;
        userNameTagParams.bottomMargin = userNameTagBottomPadding;
        userNameTag.setLayoutParams(userNameTagParams);
        userLayout.addView(userNameTag);

        // The name tag and box are always added and only hidden with GONE when name input is off,
        // so nameBox is non-null after this method runs.
        if(activity.isRegisterNameEnabled) {
            userNameTag.setVisibility(View.VISIBLE);
        } else {
            userNameTag.setVisibility(View.GONE);
        }

        // ユーザー名表示/入力領域
        final String namePlaceHolder = getResources().getString(R.string.registration_name_placeholder);
        nameBox = new InputBoxView(getActivity());
        nameBox.initInput(namePlaceHolder,"");
        nameBox.getEditBox().setTextSize((int)(30 * activity.getScaleFactor()));
        userLayout.addView(nameBox);

        if(activity.isRegisterNameEnabled) {
            nameBox.setVisibility(View.VISIBLE);

            TextView noteView = new TextView(getActivity());
            noteView.setTextSize(11.0f * activity.getScaleFactor());
            noteView.setTextColor(Color.rgb(95, 95, 95));
            final String noteExplain = getResources().getString(R.string.register_note);
            noteView.setText(noteExplain);
            // setLineSpacing(add, mult) adds one text size to the font's line height multiplied by
            // 0.4.
            noteView.setLineSpacing(noteView.getTextSize(), 0.4f);

            int noteViewTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
            int noteViewBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, metrics);

            FrameLayout.LayoutParams noteViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            noteViewParams.topMargin = noteViewTopPadding;
            noteViewParams.leftMargin = leftPadding;
            noteViewParams.rightMargin = leftPadding;
            noteViewParams.bottomMargin = noteViewBottomPadding;
            noteView.setLayoutParams(noteViewParams);
            userLayout.addView(noteView);

        } else {
            nameBox.setVisibility(View.GONE);
        }

        if (activity.isRegisterBirthEnabled) {

            final String birthTag = getResources().getString(R.string.registration_birth_tag);
            TextView birthTagView = new TextView(getContext());
            birthTagView.setTypeface(null,Typeface.BOLD);
            birthTagView.setTextColor(Color.rgb(63, 63, 63));
            birthTagView.setTextSize(14*activity.getScaleFactor());
            birthTagView.setText(birthTag);

            int birthViewTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, metrics);
            int birthViewBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, metrics);

            LinearLayout.LayoutParams birthViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // The birthday tag gets the 20 dp top gap only when the name section is hidden.
            // Otherwise the note view's 30 dp bottom margin already separates them.
            if(!activity.isRegisterNameEnabled) {
                birthViewParams.topMargin = birthViewTopPadding;
            }
            birthViewParams.leftMargin = leftPadding;
            birthViewParams.bottomMargin = birthViewBottomPadding;
            birthTagView.setLayoutParams(birthViewParams);
            userLayout.addView(birthTagView);

            final String birthPlaceHolder = getResources().getString(R.string.registration_birth_placeholder);
            birthBox = new InputBoxView(getActivity());
            birthBox.initBox(birthPlaceHolder,"",InputBoxView.BoxType.REGISTRATIONBOX_DATEBOX,false);
            birthBox.getTextBox().setTextSize(30*activity.getScaleFactor());
            // With a saved birthday the box just shows it. Only an empty saved value installs the
            // tap handler that opens the date picker dialog.
            String savedBirth = RootActivityImpl.primaryTracker.getBirthday();
            if (savedBirth.equals("")) {
                birthBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // データピッカー/ダイアログ
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        DatePickerFragment.newInstance().show(transaction, "Tag");
                    }
                });
            } else {
                birthBox.setDate(savedBirth);
            }
            userLayout.addView(birthBox);

        }

        // The privacy explanation holds the two link labels as plain text. Each label is replaced
        // by an anchor with its URL, and Html.fromHtml renders the result. For example, "Read
        // Terms and Privacy" with labels "Terms" and "Privacy" becomes "Read <a href="t">Terms</a>
        // and <a href="p">Privacy</a>"; replace changes every occurrence of a label.
        if (solvaRen && !solvaRenRegist) {

            String solvaRenPrivacyExplain = getActivity().getResources().getString(R.string.future_pay_privacy_explain);
            String solvaRenTermsLinkTag = getActivity().getResources().getString(R.string.future_pay_terms_linktag);
            String solvaRenPrivacyLinkTag = getActivity().getResources().getString(R.string.future_pay_privacy_linktag);
            String termUrl = RootActivityImpl.secondLaunchCache.getTermsUrl();
            String privacyUrl = RootActivityImpl.secondLaunchCache.getPrivacyUrl();
            String linkTerms = "<a href=" + '"' + termUrl +'"'+ ">" + solvaRenTermsLinkTag + "</a>";
            String linkPrivacy = "<a href=" + '"' +  privacyUrl + '"'+ ">" + solvaRenPrivacyLinkTag + "</a>";
            String tagText = solvaRenPrivacyExplain.replace(solvaRenTermsLinkTag, linkTerms).replace(solvaRenPrivacyLinkTag, linkPrivacy);

            privacyView = new TextView(getActivity());

            privacyView.setTextColor(Color.rgb(95, 95, 95));
            privacyView.setLinkTextColor(Color.rgb(95, 95, 95));

            // The shared link handler is pointed at this fragment, so taps on these links arrive
            // at onLinkClick.
            LinkClickHandler linkClickHandler = (LinkClickHandler) LinkClickHandler.getInstance();
            linkClickHandler.setLinkClickListener(this);
            privacyView.setMovementMethod(linkClickHandler);

            privacyView.setText(Html.fromHtml(tagText, 0));
            userLayout.addView(privacyView);
        }

        userStartButton = new ImageButton(getActivity());
        userStartButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Bitmap userStartButtonImage;

        // The next image, with no tag, is used when attributes are required and the user is not
        // registered yet. Every other case shows the start image and tags the button UserRegist.
        if (attrRequired && !RootActivityImpl.firstLaunchCache.isRegistered()) {
            userStartButtonImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "install/btn_next.png").getAbsolutePath());
        } else {
            userStartButtonImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "install/btn_start.png").getAbsolutePath());
            userStartButton.setTag("UserRegist");
        }

        if(activity.getScaleFactor() != 1) {
            float targetWidth = (float) userStartButtonImage.getWidth()*activity.getScaleFactor();
            float targetHeight = (float) userStartButtonImage.getHeight()*activity.getScaleFactor();
            userStartButtonImage = BitmapScaler.scaleBitmap(userStartButtonImage, targetWidth, targetHeight);
        }

        userStartButton.setImageBitmap(userStartButtonImage);
        userStartButton.setBackground(null);
        int userStartButtonTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, metrics);
        int userStartButtonBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, metrics);

        LinearLayout.LayoutParams userStartButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        userStartButtonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        userStartButtonParams.topMargin = userStartButtonTopPadding;
        userStartButtonParams.leftMargin = 0;
        userStartButtonParams.bottomMargin = userStartButtonBottomPadding;
        userStartButton.setLayoutParams(userStartButtonParams);
        userLayout.addView(userStartButton);

        // リスナー設定
        if (solvaRenRegist) {
            // The first matching case wins. solvaRenRegist gets memberUserClickListener. Not
            // required, or required and already registered, gets startClickListener. Otherwise the
            // attribute panel follows, either when this button is tapped, if the slide-button
            // setting is on, or at once during the build.
            userStartButton.setOnClickListener(memberUserClickListener);
        } else if(!attrRequired) {
            userStartButton.setOnClickListener(startClickListener);
        } else if (attrRequired && RootActivityImpl.firstLaunchCache.isRegistered()) {
            userStartButton.setOnClickListener(startClickListener);
        } else {
            // The tap case sets pendingAttrSlide, so leaving the screen before a start tap
            // triggers move_registration in onPause. Because showRegistrationView builds this
            // panel only when name or birthday input is on, the second half of this condition
            // holds whenever this branch runs from there.
            if (activity.isAttrSlideButtonEnabled && (activity.isRegisterNameEnabled || activity.isRegisterBirthEnabled)) {
                userStartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingAttrSlide = true;
                        slideToAttr();
                        return;
                    }
                });
            } else {
                slideToAttr();
            }
        }

        if (solvaRen && !solvaRenRegist) {

            // The user panel's skip button sits at the bottom of the outer userView and shares
            // startClickListener. resetSolvaRenView later makes it invisible.
            userView = (RelativeLayout) rootView.findViewById(R.id.userView);
            Bitmap skipButtonImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-skip.png").getAbsolutePath());

            if(activity.getScaleFactor() != 1) {
                float targetWidth = (float) skipButtonImage.getWidth()*activity.getScaleFactor();
                float targetHeight = (float) skipButtonImage.getHeight()*activity.getScaleFactor();
                skipButtonImage = BitmapScaler.scaleBitmap(skipButtonImage, targetWidth, targetHeight);
            }

            userSkipButton = new ImageButton(getActivity());
            userSkipButton.setBackground(null);
            userSkipButton.setImageBitmap(skipButtonImage);
            RelativeLayout.LayoutParams userSkipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)((skipButtonImage.getHeight())*activity.getScaleFactor()));
            userSkipParams.addRule(RelativeLayout.BELOW,1);
            userSkipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            userSkipButton.setLayoutParams(userSkipParams);

            userSkipButton.setOnClickListener(startClickListener);
            userView.addView(userSkipButton);

        }
    }

    /**
     * Rebuilds favoriteIds from the comma-separated id string stored for this app. A non-empty
     * list is cleared and then replaced by a new one, so a list returned earlier by getFavoriteIds
     * ends up empty; an empty list is kept and filled. For example, "3,7" gives [3, 7], and an
     * empty or null string leaves the list empty. Each entry must parse as an integer, or parseInt
     * throws.
     */
    private void loadFavorites() {

        if (favoriteIds != null && favoriteIds.size() > 0) {
            favoriteIds.clear();
            favoriteIds = new ArrayList();
        }
        String nativeCell = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);

        if (nativeCell != null && !nativeCell.equals("")) {

            String[] nativecellAry = nativeCell.split(",");
            List<String> cellList = new ArrayList<String>(Arrays.asList(nativecellAry));
            if (!nativeCell.equals("")) {
                for (int i=0; i< cellList.size(); i++){
                    favoriteIds.add(new Integer(Integer.parseInt(cellList.get(i))));
                }
            }
        }
    }

    /**
     * Rebuilds the rows of the list-mode table from favoriteIds, again in shop-list order. It does
     * nothing when the table was never built, as in frame mode or before the posted build has run.
     * Each row's children are removed before the table's own children.
     */
    private void refreshFavorites() {

        if (favoriteTable == null) {
            return;
        }

        for (int i = 0; i < favoriteTable.getChildCount(); i++) {
            View view = favoriteTable.getChildAt(i);
            if (view instanceof TableRow) {
                ViewGroup row = (ViewGroup) view;
                row.removeAllViews();
            }
        }

        favoriteTable.removeAllViews();

        Bitmap cellBackground = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png" ).getAbsolutePath());
        if(activity.getScaleFactor() != 1) {
            float targetWidth = (float)cellBackground.getWidth()*activity.getScaleFactor();
            float targetHeight = (float)cellBackground.getHeight()*activity.getScaleFactor();
            cellBackground = BitmapScaler.scaleBitmap(cellBackground, targetWidth, targetHeight);
        }

        ArrayList shopItemList = RootActivityImpl.bannerStore.getShopList();

        for (int i = 0; i < shopItemList.size(); i++) {
            if (favoriteIds != null && favoriteIds.contains(((ShopCategory)shopItemList.get(i)).getId())) {

                FavoriteRow row = new FavoriteRow(getActivity());
                TableLayout.LayoutParams tableParams = createRowParams(-1, 10);
                favoriteTable.addView(row.createCell(i), tableParams);
            }
        }

    }

    /**
     * Returns the live list itself, or null when it is empty, so callers must treat null as no
     * favorites.
     */
    public ArrayList getFavoriteIds() {

        if (favoriteIds != null && favoriteIds.size() != 0) {
            return favoriteIds;
        } else {
            return null;
        }
    }

    /**
     * Copies each non-empty input into the tracker and skips empty fields, so values stored
     * earlier remain. Both age branches call setAge, so a job picked by a guest with language ja
     * is stored as the age as well.
     */
    public void saveAttrInputs() {
        if (nameBox != null) {
            String boxName = BitmapScaler.getInputText(nameBox.getEditBox());
            if(boxName != null) {
                if(!boxName.equals("")) {
                    RootActivityImpl.primaryTracker.setName(boxName);
                }
            }
        }

        if (birthBox != null) {
            String sendDate = birthBox.getSendDate();
            if(sendDate != null) {
                if(!sendDate.equals("")) {
                    RootActivityImpl.primaryTracker.setBirthday(sendDate);
                }
            }
        }

        if (genderBox != null) {
            String gender = BitmapScaler.getInputText(genderBox.getTextBox());
            if(gender != null) {
                if(!gender.equals("")) {
                    RootActivityImpl.primaryTracker.setGender(gender);
                }
            }
        }

        if (ageBox != null) {
            final String language = AppPreferences.getInstance(activity).getLanguage(activity.appId);
            String age = BitmapScaler.getInputText(ageBox.getTextBox());
            if(activity.isGuestUser && (language.equals("ja"))) {
                if(age != null) {
                    if(!age.equals("")) {
                        RootActivityImpl.primaryTracker.setAge(age);
                    }
                }
            }else {
                if(age != null) {
                    if(!age.equals("")) {
                        RootActivityImpl.primaryTracker.setAge(age);
                    }
                }
            }
        }

        if (property1Box != null) {
            String style = BitmapScaler.getInputText(property1Box.getTextBox());
            if(style != null) {
                if(!style.equals("")) {
                    RootActivityImpl.primaryTracker.setProperty1(style);
                }
            }
        }

        if (property2Box != null) {
            String signal = BitmapScaler.getInputText(property2Box.getTextBox());
            if(signal != null) {
                if(!signal.equals("")) {
                    RootActivityImpl.primaryTracker.setProperty2(signal);
                }
            }
        }
    }

    /**
     * ここから行固有の設定
     *
     */
    public class FavoriteRow extends TableRow {

        /**
         * Holds two bitmaps in turn inside createCell: first the cell background, whose height
         * sets cellHeight, then the separator line.
         */
        Bitmap cellImage;

        public FavoriteRow(Context context) {
            super(context);
        }

        /**
         * Fills this row with one frame: a white, single-line, ellipsized cell showing the shop
         * name at the given index of the shop list, and a separator placed cellHeight pixels from
         * the top so it lies under the text. Paddings scale with f = shake level × scale factor,
         * so 1 × 1.5 gives 10 × 1.5 = 15 px vertical padding. It adds to and returns this row,
         * which is why each call uses a new FavoriteRow.
         */
        public TableRow createCell(int index) {

            float v = activity.getShakeLevel();
            float f = v * activity.getScaleFactor();

            FrameLayout frame = new FrameLayout(getActivity());

            cellImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "setting/stting_cell_bg_center.png" ).getAbsolutePath());
            if(activity.getScaleFactor() != 1) {
                float targetWidth = (float)cellImage.getWidth()*activity.getScaleFactor();
                float targetHeight = (float)cellImage.getHeight()*activity.getScaleFactor();
                cellImage = BitmapScaler.scaleBitmap(cellImage, targetWidth, targetHeight);
            }

            cellHeight = cellImage.getHeight();

            TextView cellTextView = new TextView(getActivity());
            FrameLayout.LayoutParams cellTextViewParam = new FrameLayout.LayoutParams((int) activity.getTouchX(), cellImage.getHeight());
            cellTextView.setEllipsize(TextUtils.TruncateAt.END);
            cellTextView.setLayoutParams(cellTextViewParam);
            cellTextView.setSingleLine();
            cellTextView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            cellTextView.setGravity(Gravity.CENTER_VERTICAL);
            cellTextView.setPadding((int)(activity.getTouchX()*0.045), (int) (10.0f * f), (int) (15.0f * f), (int) (10.0f * f));
            cellTextView.setTextColor(Color.rgb(187, 187, 187));
            cellTextView.setTextSize((int)(14 * activity.getScaleFactor()));

            cellTextView.setText(((ShopCategory)RootActivityImpl.bannerStore.getShopList().get(index)).getShopName());
            frame.addView(cellTextView);

            cellImage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"common/common_line.png").getAbsolutePath());
            if(activity.getScaleFactor() != 1) {
                float targetWidth = (float)activity.getTouchX();
                float targetHeight = (float)cellImage.getHeight()*activity.getScaleFactor();
                cellImage = BitmapScaler.scaleBitmap(cellImage, targetWidth, targetHeight);
            }

            ImageView separate = new ImageView(getActivity());
            separate.setImageBitmap(cellImage);
            separate.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(f*3.0f));
            params.topMargin = cellHeight;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            separate.setLayoutParams(params);
            frame.addView(separate);
            this.addView(frame);

            return this;
        }
    }

    /**
     * Reads the activity, display metrics and four session flags once. The build methods run later
     * and read these fields, which no other shown code assigns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        fragmentTag = "RegistrationFragment";
        activity = (RootActivityImpl) getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();

        attrMode = RootActivityImpl.sessionHolder.isAttrMode();
        attrRequired = RootActivityImpl.sessionHolder.isAttributesRequired();
        favoritesEnabled = RootActivityImpl.sessionHolder.isFavoriteEnabled();
        solvaRen = RootActivityImpl.sessionHolder.isSolvaRenEnabled();
    }

    /**
     * A null container means there is no parent to attach to, so no view is made. An existing
     * rootView is detached from its old parent and returned unchanged, keeping the built panels
     * and typed input. Only the first call inflates the layout and starts the build thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        if(rootView == null) {
            // The layout is inflated without a parent, and the four panel containers are looked up
            // once for the build methods.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_registration, null);
            rootView.setBackgroundColor(Color.rgb(242, 240, 235));

            userView = (RelativeLayout) rootView.findViewById(R.id.userView);
            attrView = (RelativeLayout) rootView.findViewById(R.id.attrView);
            userLayout = (LinearLayout) rootView.findViewById(R.id.registrationUserView);
            attrLayout = (LinearLayout) rootView.findViewById(R.id.registrationAttrView);

            // The view tree is built on the main looper: this thread only posts
            // showRegistrationView, so the screen fills in after onCreateView returns. Building
            // runs whenever no cached rootView exists, including for a restored fragment.
            new Thread(this).start();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on each return to the screen. It reads solvaRenRegist, resets the activity's busy state
     * and retry count, and sets the left and right header buttons to 0 and 2 after solvaRen
     * registration or 1 and 4 otherwise. It then switches to the reset solvaRen view when needed
     * and reloads the favorites.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The preference file name is the prefix, an underscore and the app id, and the key ends
        // with the app id. For example, appId 12 reads SolvaRenRegist_12, defaulting to false.
        String preference = AppConfig.getInstance().getPrefsPrefix() + "_" + activity.appId;
        SharedPreferences sharedPref = getActivity().getSharedPreferences(preference, Context.MODE_PRIVATE);
        solvaRenRegist = sharedPref.getBoolean("SolvaRenRegist_" + activity.appId, false);
        if (activity != null) {
            activity.isFirstGuideShown = false;
            activity.resetBusyFlag();
            activity.callRetryCount = 0;
            if (activity.mainFragment != null) {
                if (solvaRenRegist) {
                    activity.mainFragment.updateLeftButton(0);
                    activity.mainFragment.setLeftClickListener(0);
                    activity.mainFragment.updateRightButton(2);
                    activity.mainFragment.setRightClickListener(2);
                } else {
                    activity.mainFragment.updateLeftButton(1);
                    activity.mainFragment.setLeftClickListener(1);
                    activity.mainFragment.updateRightButton(4);
                    activity.mainFragment.setRightClickListener(4);
                }
            }

            if (activity.mainFragment2 != null) {
                activity.setFragmentVisible(false);
            }

            if (solvaRenRegist) {
                resetSolvaRenView();
            }
        }

        // Reload then rebuild, so the list-mode rows match the stored ids. Before the first build,
        // refreshFavorites returns at once.
        loadFavorites();
        refreshFavorites();
    }

    /**
     * A user who tapped the slide button, but no start button since, is sent to move_registration
     * when the fragment pauses.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (pendingAttrSlide) {
            callback.navigate(fragmentTag, "move_registration", null);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    /**
     * Clears the activity-wide first-launch flag when this fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RootActivityImpl.isFirstLaunch = false;
    }

    /**
     * Keeps favoriteIds in step with the embedded FavoriteFrame. An add is ignored when the id is
     * already present, so the list has no duplicates. A removal uses indexOf and then remove(int)
     * to drop the element at that position, because calling remove with the int id itself would
     * treat the id as a position. For example, ids [3, 7] and a removal of 7 give index 1 and
     * leave [3].
     */
    FavoriteFrame.FavoriteChangeListener favoriteChangeListener = new FavoriteFrame.FavoriteChangeListener() {

        @Override
        public void onFavoriteChanged(Bundle params) {

            boolean isAdd = params.getBoolean("FAVORITE_REGIST");
            int cellId = params.getInt("FAVORITE_ID");

            if (isAdd) {
                if (favoriteIds.size() > 0 && favoriteIds.contains(cellId)) {
                    return;
                }
                favoriteIds.add(new Integer(cellId));

            } else {

                if (favoriteIds.contains(cellId)) {
                    int index = favoriteIds.indexOf(cellId);
                    favoriteIds.remove(index);
                }
            }
        }
    };

    /**
     * Link taps from the privacy text open the web screen with the tapped URL and REGIST set to
     * "1".
     */
    @Override
    public void onLinkClick(TextView view, Uri uri) {
        Bundle params = new Bundle();
        params.putString("MOVE_URL",uri.toString());
        params.putString("REGIST","1");
        callback.navigate(fragmentTag, "move_web", params);
    }

    /**
     * Runs on the thread started by onCreateView and only posts work to the main looper. There the
     * panels are built, the progress indicator is hidden and, when a main fragment exists,
     * background mode is switched on. An exception while posting is caught and ignored.
     */
    @Override
    public void run() {

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showRegistrationView();
                    activity.showProgress(false);
                    if (activity != null && activity.mainFragment != null){
                        activity.runInBackground(true);
                    }
                }
            });
        } catch (Exception e){
        }
    }

    /**
     * Returns the screen to the user panel for the member step. It clears registering so
     * memberUserClickListener accepts a tap, swaps the explanation text, hides the privacy text
     * and the attribute view, and re-enables and rebinds the start button. It also makes the skip
     * button invisible. Views not built yet are passed over by the null checks, and userView is
     * shown only when the start button exists.
     */
    private void resetSolvaRenView()  {
        registering = false;
        if (registerExplainView != null) {
            String text = getResources().getString(R.string.future_pay_regist_force_explain);
            registerExplainView.setText(text);
        }
        if (privacyView != null) {
            privacyView.setVisibility(android.view.View.GONE);
        }
        if (attrView != null) {
            attrView.setVisibility(android.view.View.GONE);
        }
        if (userStartButton != null) {
            userView.setVisibility(android.view.View.VISIBLE);
            userStartButton.setClickable(true);
            userStartButton.setOnClickListener(memberUserClickListener);
        }
        if (userSkipButton != null) {
            userSkipButton.setVisibility(android.view.View.INVISIBLE);
        }
    }
}
