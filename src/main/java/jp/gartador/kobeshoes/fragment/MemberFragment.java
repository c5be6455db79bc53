/*
 * Builds the membership screens inside R.id.member_frame of an inflated fragment_member layout: a
 * transfer and invite code entry, one of several attribute forms, or the member card with its
 * number. onCreate reads session flags, the MEMBER_ID argument and display metrics. onCreateView
 * inflates the layout and starts a delayed worker thread, whose task is posted to the main looper
 * and picks one builder. Builders place views by absolute margins derived from
 * activity.getTouchX(), open hidden OptionPickers from tapped texts, and save picks to
 * AppPreferences under activity.appId. Submit taps go through callback.navigate behind the shared
 * registering flag, which registrationRefused clears.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.AnalyticsTracker;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.AccessorRouter;
import app.model.ShopCategory;
import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import widget.FavoriteFrame;
import widget.OptionPicker;

/**
 * The fragment also fills three other roles. It is the Runnable that onCreateView starts on a new
 * Thread. It is a TextWatcher attached to inviteEdit, whose three callbacks are empty. It is the
 * FavoriteChangeListener registered on each FavoriteFrame, whose callback is onFavoriteChanged.
 * Most view fields are created only by the build method that run or onCreateView chooses, so any
 * of them may still be null. isAttributesFilled and onDestroy check each one for null before use.
 */
public class MemberFragment extends AbstractCommonFragment implements TextWatcher, Runnable, FavoriteFrame.FavoriteChangeListener {

    /**
     * Each OptionPicker is added to the frame INVISIBLE and is reached only through performClick
     * from the tap handler of its paired TextView, which shows the chosen string. The gender,
     * attribute and card-number screens build just one of agePicker and workPicker, chosen by
     * activity.isGuestUser and languageCode, so the other stays null there.
     */
    OptionPicker genderPicker;
    TextView ageText;
    TextView workText;
    OptionPicker agePicker;
    OptionPicker workPicker;
    TextView prefectureText;
    OptionPicker prefecturePicker;
    TextView regionText;
    OptionPicker regionPicker;
    /**
     * Build.MODEL, captured in onCreate. buildBirthdayLayout checks whether it contains one
     * specific model string and, if so, moves the birthday row slightly lower.
     */
    String deviceModel;
    /**
     * Height of one favorite-shop row in pixels, taken from the scaled setting image by the build
     * methods. ItemRow.buildRow uses it both as the row text height and as the divider's top
     * margin, so it has to be assigned before any ItemRow is built. The guest branches of
     * buildCardNumberLayout do this just before their row loop.
     */
    int rowHeight;
    ImageButton submitButton;
    float displayDensity;
    int displayDpi;
    /**
     * Raw DisplayMetrics.widthPixels, read in onCreate. Some layout branches test this value for
     * breakpoints such as 1080 or 1440 to 1600, while others test activity.getTouchX() for the
     * same breakpoints. When the two values differ, neighbouring views can pick offsets from
     * different bands.
     */
    int screenWidth;
    RelativeLayout rootView;
    /**
     * Assigned in onCreate and again at the start of each build method. onDestroy sets it to null,
     * and the posted build tasks in run and onCreateView return early when they find it null.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Read from the MEMBER_ID argument in onCreate. run maps it to a screen: 0 or 2 give the
     * transfer-code screen, 3 gives an attribute screen, and any other value gives the member
     * card. In onCreate and onResume, memberId 1 selects left button 0 or 1 and right button 2;
     * any other value selects buttons 3 and 4.
     */
    int memberId;
    /**
     * Looked up in the inflated layout under R.id.member_move_text rather than created, unlike
     * inviteEdit. buildTransferLayout makes it visible, limits it to six characters and styles it.
     */
    EditText transferEdit;
    EditText inviteEdit;
    /**
     * Set only by buildCardNumberLayout, to the scaled card image height. That method adds it to
     * the top margin of every attribute row and label below the card, so the whole form moves down
     * by exactly the card block. It stays 0 until that method runs.
     */
    int cardHeight;       //  メンバーカードの高さ
    /**
     * cardNumberShort is the single ten-digit field. cardNumberLeft, Mid, Right and Tail are the
     * four fifteen-digit fields used when activity.isMembershipInput is true. Only one set is
     * built per screen, and each field's text watcher copies its text into its own AppPreferences
     * slot on every change.
     */
    EditText cardNumberShort;
    EditText cardNumberLeft;
    EditText cardNumberMid;
    EditText cardNumberRight;
    EditText cardNumberTail;
    ImageView arrowView;
    TextView genderText;
    private final int placeholderId = -1;
    private final int placeholderCode = -1;
    boolean lightTheme = false; //  起動時の背景 (true:白 / false:赤)
    /**
     * Read once in onCreate. When true, every attribute submit button sends ATTR_ALERT instead of
     * member_regist unless isAttributesFilled passes and, when favoriteEnabled is also true,
     * hasFavorites passes too.
     */
    boolean attributesRequired = false; // 属性入力が必須かチェックするフラグ
    boolean birthdayEditing = false;
    String birthYear;
    String birthMonth;
    String birthDay;
    /**
     * Each *Changed flag is raised by a tap on its TextView just before the picker opens, and
     * lowered by the first selection callback that follows. Selection callbacks that arrive while
     * the flag is down return at once. So only a pick made after a tap reaches the TextView and
     * AppPreferences.
     */
    boolean genderChanged = false;
    boolean ageChanged = false;
    boolean workChanged = false;
    boolean prefectureChanged = false;
    boolean regionChanged = false;
    String draftValue1 = "";
    String draftValue2 = "";
    String draftValue3 = "";
    AlertDialog dialog = null;
    int cardBlockWidth = 0;
    int cardRowSpacing = 0;
    /**
     * Shop IDs counted as favorites for this form. Guest screens fill it from the comma-separated
     * AppPreferences string; when a FavoriteFrame is built it gets
     * storeLocatorStore.getFavoriteIds() instead. onFavoriteChanged then edits it, and
     * hasFavorites checks its size. onCreateView's re-creation path clears it, and onDestroy sets
     * it to null.
     */
    ArrayList favoriteIds = new ArrayList<>();
    /**
     * Shop IDs the user switched off while they were in storeLocatorStore's current favorites.
     * onFavoriteChanged adds each one at most once and removes it again when the same shop is
     * registered.
     */
    ArrayList unfavoriteIds = new ArrayList<>();
    boolean favoriteEnabled = false;
    /**
     * Copy of activity.appId taken in onCreate. run compares it with "3" as one of the conditions
     * for building the birthday layout.
     */
    String userId = null;
    /**
     * Refreshed from sessionHolder.isGuest() in run and in buildCardNumberLayout. The re-creation
     * path of onCreateView reads whatever value it last held when choosing buildGenderLayout.
     */
    boolean isGuest = false;
    /**
     * Shared by every submit button on every screen. It becomes true when a submission is handed
     * to callback.navigate, and only registrationRefused sets it back to false. While it is true,
     * attribute submit taps return without navigating.
     */
    private boolean registering = false;
    /**
     * Language stored in AppPreferences for activity.appId, read in onCreate. When it equals "ja"
     * and activity.isGuestUser is true, the gender, attribute and card-number screens show the
     * work picker in place of the age picker.
     */
    String languageCode = "";
    String currentUserId = "";
    String dialogTitle = "";

    //  お気に入りのみの属性入力画面
    private void buildGenderLayout() {
        // Builds the guest form: title and list images, then gender, age or work, prefecture and
        // region rows. Below them come a favorite-shop title, a setting image that opens the shop
        // category screen, and the start button. Every step runs inside one try whose catch does
        // nothing. An exception, such as a missing image file or a saved favorite ID that is not a
        // number, stops the build at that point and leaves the views added so far. Called from run
        // for memberId 3 and from onCreateView's re-creation path when isGuest is true.
        try {
            activity = (RootActivityImpl) getActivity();
            //  リソース保持
            resources = getActivity().getResources();

            // Every screen draws into R.id.member_frame inside R.id.scrollView1 of the inflated
            // layout, so rootView must be inflated before any builder runs. This frame background
            // is painted over the rootView color that onCreateView chose.
            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
            FrameLayout fl = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            fl.setBackgroundColor(Color.rgb(241, 240, 235));

            // タイトル (属性入力)
            Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_attribute_title.png").getAbsolutePath());
            // scale makes the title image exactly activity.getTouchX() pixels wide. The other
            // images on this screen reuse the same factor, so they keep their proportions to the
            // title. For example, getTouchX() 1080 over a 720-pixel-wide image gives 1.5, and a
            // 720x200 image becomes 1080x300.
            float scale = activity.getTouchX() / bitmap.getWidth();
            if (scale != 1) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            }

            //  最終的なscaleを求めておく
            float scaleF = BitmapScaler.getDisplayScale(getActivity()) * scale;

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            // startY places the list image just below the title: the scaled title height plus 30
            // times getScaleFactor(). With a 300-pixel title and a factor of 1.5, startY is 345.
            int startY = (int) (bitmap.getHeight() + activity.getScaleFactor() * 30);

            Bitmap listimage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_attribute_list.png").getAbsolutePath());
            if (scale != 1) {
                listimage = BitmapScaler.scaleBitmap(listimage, listimage.getWidth() * scale, listimage.getHeight() * scale);
            }

            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(listimage);
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = startY;
            // Only two width bands push the list further down. Widths from 1440 to 1600 add 70,
            // and exactly 1080 adds 50, so a 1080-wide screen with the numbers above gets 395. Any
            // other width keeps 345.
            if (screenWidth >= 1440 && screenWidth <= 1600) {
                //  上部位置を下へ
                startY += 70;
                params.topMargin = startY;
            } else if (screenWidth == 1080) {
                //  上部位置を下へ
                startY += 50;
                params.topMargin = startY;
            }
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            //  性別
            String title = resources.getString(R.string.dialog_attribute_title);
            // The string array is copied into a list that the selection handler indexes by
            // position, so the order must stay the same as in the list handed to newPicker.
            String[] arrayList = resources.getStringArray(R.array.array_gender_attr);
            final List<String> genderList = new ArrayList<String>();
            for (String item : arrayList) {
                genderList.add(item);
            }

            genderPicker = BitmapScaler.newPicker(getActivity(), genderList);
            genderPicker.set_title(title);

            // Selection handler used for both picker hooks. It acts only after a tap on genderText
            // has raised genderChanged. It then writes the chosen label to genderText and to
            // AppPreferences under activity.appId, where later builds read it back.
            AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!genderChanged) {
                        return;
                    }
                    genderChanged = false;

                    String sValue = genderList.get(position);

                    //  選択された文字列をセット
                    genderText.setText(sValue);

                    //  値を保持（性別）
                    AppPreferences.getInstance(activity.getApplicationContext()).setGender(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            // The same handler is registered on both listener hooks of the picker, so whichever
            // one fires runs identical code. Because the handler clears genderChanged, a second
            // callback for the same tap returns without writing again.
            genderPicker.setOnItemSelectedListener(onItemSelectedListener);
            genderPicker.setOnItemSelectedEvenIfUnchangedListener(onItemSelectedListener);

            String hintStr = resources.getString(R.string.member_attribute_hint);
            genderText = new TextView(getActivity());
            genderText.setTextColor(Color.rgb(61, 49, 28));
            genderText.setHint(hintStr);
            // setTextSize(float) takes scaled pixels, and the value divides the scale factor by
            // activity.density. With getScaleFactor() 1.5 and density 3.0, the size is 8 sp.
            genderText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            genderText.setPadding(20, 0, 0, 0);

            // The initial text comes from primaryTracker first. The AppPreferences value then
            // replaces it unless that value is "1", which onCreateView writes for each attribute
            // on a fresh start. So a pick made earlier in the same visit wins over the tracker
            // value.
            String genderStr = RootActivityImpl.primaryTracker.getGender();
            if (!genderStr.isEmpty() && !genderStr.equals("")) {
                genderText.setText(genderStr);
            }

            genderStr = AppPreferences.getInstance(activity.getApplicationContext()).getGender(activity.appId);
            if (!genderStr.equals("1")) {
                genderText.setText(genderStr);
            }

            // The flag must be raised before performClick opens the picker. The selection handler
            // returns immediately while the flag is false, so a pick made without it would be
            // ignored.
            genderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    genderChanged = true;
                    //  性別をピッカーで選択
                    genderPicker.performClick();
                }
            });

            // The text box spans the full getTouchX() width and is 0.1375 of it tall,
            // right-aligned, with a right padding of 0.046 of it. Its top margin is a fraction of
            // getTouchX() that depends on the width band: 0.347 for 720 to 800, 0.376 at exactly
            // 1080 and for 1440 to 1600, and 0.357 otherwise. At 1080 that gives 406 pixels.
            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int) (activity.getTouchX() * 0.357);
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.347);
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.376);
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.376);
            }

            // The picker is added invisible and with no layout params of its own; only
            // genderText's click handler opens it.
            genderPicker.setVisibility(View.INVISIBLE);
            fl.addView(genderPicker);
            genderText.setLayoutParams(params);
            genderText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(genderText);

            //  年齢/職業
            if (activity.isGuestUser && languageCode.equals("ja")) {
                // Guest users whose stored language is "ja" get R.array.array_work here. This
                // branch decides which of workText and ageText is non-null, and isAttributesFilled
                // relies on that to skip the one that was not built.
                arrayList = resources.getStringArray(R.array.array_work);
                final List<String> worklist = new ArrayList<String>();
                for (String item : arrayList) {
                    worklist.add(item);
                }

                workPicker = BitmapScaler.newPicker(getActivity(), worklist);
                workPicker.set_title(title);
                workPicker.set_cancelable(true);

                AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                        if (!workChanged) {
                            return;
                        }
                        workChanged = false;

                        String sValue = worklist.get(position);

                        //  選択された文字列をセット
                        workText.setText(sValue);

                        //  値を保持（職業)
                        AppPreferences.getInstance(activity.getApplicationContext()).setWork(activity.appId, sValue);

                        new Bundle().putString("WORK", sValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapter) {
                    }
                };
                workPicker.setOnItemSelectedListener(workListener);
                workPicker.setOnItemSelectedEvenIfUnchangedListener(workListener);

                workText = new TextView(getActivity());
                workText.setTextColor(Color.rgb(61, 49, 28));
                workText.setHint(hintStr);
                workText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
                workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                workText.setPadding(20, 0, 0, 0);

                // Work starts from primaryTracker only. A null or empty value leaves the hint
                // showing.
                String workStr = RootActivityImpl.primaryTracker.getWork();
                if (workStr != null && !workStr.equals("")) {
                    workText.setText(workStr);
                }

                workText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        workChanged = true;
                        workPicker.performClick();
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX(),
                        (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                // The second row sits about 0.134 of getTouchX() below the first: 0.4915 by
                // default, 0.4815 for 720 to 800, 0.5165 at 1080 and 0.5065 for 1440 to 1600. At
                // 1080 this gives 557 pixels, 151 below the gender row.
                params.topMargin = (int) (activity.getTouchX() * 0.4915);
                if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                    params.topMargin = (int) (activity.getTouchX() * 0.4815);
                } else if (activity.getTouchX() == 1080) {
                    params.topMargin = (int) (activity.getTouchX() * 0.5165);
                } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                    params.topMargin = (int) (activity.getTouchX() * 0.5065);
                }
                workPicker.setVisibility(View.INVISIBLE);
                fl.addView(workPicker);
                workText.setLayoutParams(params);
                workText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(workText);
            } else {
                arrayList = resources.getStringArray(R.array.array_age_attr);
                final List<String> agelist = new ArrayList<String>();
                for (String item : arrayList) {
                    agelist.add(item);
                }

                agePicker = BitmapScaler.newPicker(getActivity(), agelist);
                agePicker.set_title(title);

                AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                        if (!ageChanged) {
                            return;
                        }
                        ageChanged = false;

                        String sValue = agelist.get(position);

                        //  選択された文字列をセット
                        ageText.setText(sValue);

                        //  値を保持（年齢）
                        AppPreferences.getInstance(activity.getApplicationContext()).setAge(activity.appId, sValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapter) {
                    }
                };
                agePicker.setOnItemSelectedListener(ageListener);
                agePicker.setOnItemSelectedEvenIfUnchangedListener(ageListener);

                ageText = new TextView(getActivity());
                ageText.setTextColor(Color.rgb(61, 49, 28));
                ageText.setHint(hintStr);
                ageText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
                ageText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
                ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ageText.setPadding(20, 0, 0, 0);

                // Age follows the same rule as gender: the tracker value first, replaced by the
                // stored preference unless that preference is "1".
                String ageStr = RootActivityImpl.primaryTracker.getAge();
                if (!ageStr.isEmpty() && !ageStr.equals("")) {
                    ageText.setText(ageStr);
                }

                ageStr = AppPreferences.getInstance(activity.getApplicationContext()).getAge(activity.appId);
                if (!ageStr.equals("1")) {
                    ageText.setText(ageStr);
                }

                ageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ageChanged = true;
                        agePicker.performClick();
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX(),
                        (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                params.topMargin = (int) (activity.getTouchX() * 0.4915);
                if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                    params.topMargin = (int) (activity.getTouchX() * 0.4815);
                } else if (activity.getTouchX() == 1080) {
                    params.topMargin = (int) (activity.getTouchX() * 0.5165);
                } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                    params.topMargin = (int) (activity.getTouchX() * 0.5065);
                }
                agePicker.setVisibility(View.INVISIBLE);
                fl.addView(agePicker);
                ageText.setLayoutParams(params);
                ageText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(ageText);
            }

            //  都道府県ラベル
            TextView labelText = new TextView(getActivity());
            // The prefecture label is a two-line gray text on the left, worded by
            // sessionHolder.getPrefectureLabel(). It shares its top margin with prefectureText, so
            // label and value line up on the same row.
            labelText.setTextColor(Color.rgb(187, 187, 187));
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            // The size here is in dip, so 16 / density gives about 5.3 dip at density 3.0, and
            // getScaleFactor() does not enter.
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
            labelText.setLines(2);
            labelText.setText(RootActivityImpl.sessionHolder.getPrefectureLabel());
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.2303),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) (activity.getTouchX() * 0.046);
            params.topMargin = (int) (activity.getTouchX() * 0.625);
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.61);
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.645);
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.635);
            }
            labelText.setLayoutParams(params);
            fl.addView(labelText);

            //  都道府県
            if (RootActivityImpl.sessionHolder.getPrefectures() != null) {
                // When sessionHolder has no prefecture list, the picker gets an empty list, so
                // nothing can be selected from it.
                prefecturePicker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.sessionHolder.getPrefectures());
            } else {
                prefecturePicker = BitmapScaler.newPicker(getActivity(), new ArrayList<String>());
            }
            prefecturePicker.set_title(title);

            AdapterView.OnItemSelectedListener prefectureListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!prefectureChanged) {
                        return;
                    }
                    prefectureChanged = false;

                    // The position is looked up in sessionHolder.getPrefectures(), the list the
                    // picker was built from when that list was non-null. The result is cast to
                    // String before it is shown and saved.
                    String sValue = (String) RootActivityImpl.sessionHolder.getPrefectures().get(position);

                    //  選択された文字列をセット
                    prefectureText.setText(sValue);

                    //  値を保持（都道府県)
                    AppPreferences.getInstance(activity.getApplicationContext()).setPrefecture(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            prefecturePicker.setOnItemSelectedListener(prefectureListener);
            prefecturePicker.setOnItemSelectedEvenIfUnchangedListener(prefectureListener);

            prefectureText = new TextView(getActivity());
            prefectureText.setTextColor(Color.rgb(61, 49, 28));
            prefectureText.setHint(hintStr);
            prefectureText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            prefectureText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            prefectureText.setPadding(20, 0, 0, 0);

            String prefectureStr = RootActivityImpl.primaryTracker.getPrefecture();
            if (!prefectureStr.isEmpty() && !prefectureStr.equals("")) {
                prefectureText.setText(prefectureStr);
            }

            prefectureStr = AppPreferences.getInstance(activity.getApplicationContext()).getPrefecture(activity.appId);
            if (!prefectureStr.equals("1")) {
                prefectureText.setText(prefectureStr);
            }

            prefectureText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefectureChanged = true;
                    prefecturePicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int) (activity.getTouchX() * 0.625);
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.61);
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.645);
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.635);
            }
            prefecturePicker.setVisibility(View.INVISIBLE);
            fl.addView(prefecturePicker);
            prefectureText.setLayoutParams(params);
            prefectureText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(prefectureText);

            //  地域ラベル
            labelText = new TextView(getActivity());
            labelText.setTextColor(Color.rgb(187, 187, 187));
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
            labelText.setLines(2);
            labelText.setText(RootActivityImpl.sessionHolder.getRegionLabel());
            labelText.setEllipsize(TextUtils.TruncateAt.END);
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.2303),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) (activity.getTouchX() * 0.046);
            // The fourth row: 0.7685 by default, 0.7485, 0.7835 and 0.7735 for the same width
            // bands, about 0.144 of getTouchX() below the prefecture row. At 1080 it sits at 846
            // pixels. The two-line label is cut with an ellipsis at the end.
            params.topMargin = (int) (activity.getTouchX() * 0.7685);
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.7485);
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.7835);
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.7735);
            }
            labelText.setLayoutParams(params);
            fl.addView(labelText);

            //  地域
            if (RootActivityImpl.sessionHolder.getRegions() != null) {
                regionPicker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.sessionHolder.getRegions());
            } else {
                regionPicker = BitmapScaler.newPicker(getActivity(), new ArrayList<String>());
            }
            regionPicker.set_title(title);

            AdapterView.OnItemSelectedListener regionListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!regionChanged) {
                        return;
                    }
                    regionChanged = false;

                    String sValue = (String) RootActivityImpl.sessionHolder.getRegions().get(position);

                    //  選択された文字列をセット
                    regionText.setText(sValue);

                    //  値を保持（地域）
                    AppPreferences.getInstance(activity.getApplicationContext()).setAddress(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            regionPicker.setOnItemSelectedListener(regionListener);
            regionPicker.setOnItemSelectedEvenIfUnchangedListener(regionListener);

            regionText = new TextView(getActivity());
            regionText.setTextColor(Color.rgb(61, 49, 28));
            regionText.setHint(hintStr);
            regionText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            regionText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            regionText.setPadding(20, 0, 0, 5);

            String regionStr = RootActivityImpl.primaryTracker.getRegion();
            if (!regionStr.isEmpty() && !regionStr.equals("")) {
                regionText.setText(regionStr);
            }

            // The region pick is saved with setAddress and read back here with getAddress.
            // onCreateView resets this slot to "1" on a fresh start, which the check below treats
            // as nothing picked.
            regionStr = AppPreferences.getInstance(activity.getApplicationContext()).getAddress(activity.appId);
            if (!regionStr.equals("1")) {
                regionText.setText(regionStr);
            }

            regionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    regionChanged = true;
                    regionPicker.performClick();
                }
            });

            // Unlike the other rows, the region text is only 0.547 of getTouchX() wide, with a
            // right margin of 0.046, which leaves the left side free for its label. At 1080 it is
            // 590 pixels wide and ends 49 pixels from the right edge.
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.547),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.rightMargin = (int) (activity.getTouchX() * 0.046);
            params.topMargin = (int) (activity.getTouchX() * 0.7685);
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.7485);
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.7835);
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.7735);
            }
            regionPicker.setVisibility(View.INVISIBLE);
            fl.addView(regionPicker);
            regionText.setLayoutParams(params);
            prefectureText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(regionText);

            //  お気に入り店舗タイトル
            ImageView favTitleView = new ImageView(getActivity());
            Bitmap favTitleBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_attribute_favtitle.png").getAbsolutePath());
            favTitleView.setImageBitmap(scale != 1
                    ? BitmapScaler.scaleBitmap(favTitleBitmap, favTitleBitmap.getWidth() * scale, favTitleBitmap.getHeight() * scale)
                    : favTitleBitmap);
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            // The favorites title sits at 0.98 of getTouchX(), and the setting image below it at
            // 1.13. Both share the bottom margin computed next.
            params.topMargin = (int) (activity.getTouchX() * 0.98);
            // scaleF is BitmapScaler's display scale multiplied by the image scale. It converts
            // design-pixel sizes such as this 20 and the 3-pixel divider below into screen pixels;
            // with scaleF 1.5 this margin is 30.
            int bottomMargin = (int) (20 * scaleF);
            params.bottomMargin = bottomMargin;
            favTitleView.setLayoutParams(params);
            fl.addView(favTitleView);

            //  お気に入り設定ボタン
            ImageView settingView = new ImageView(getActivity());
            Bitmap settingBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity).getUrlCommon()
                    + "multi/multi_setting.png").getAbsolutePath());
            if (scale != 1) {
                settingBitmap = BitmapScaler.scaleBitmap(settingBitmap, settingBitmap.getWidth() * scale, settingBitmap.getHeight() * scale);
            }
            rowHeight = (int) (settingBitmap.getHeight() * activity.getScaleFactor());
            settingView.setImageBitmap(settingBitmap);
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            // The setting image's top is fixed at 1.13 of getTouchX(), 1220 pixels at 1080,
            // whatever the scaled title height.
            params.topMargin = (int) (activity.getTouchX() * 1.13);
            params.bottomMargin = bottomMargin;
            settingView.setLayoutParams(params);
            fl.addView(settingView);

            //  区切り線
            Bitmap lineBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "common/common_line.png").getAbsolutePath());
            // When getScaleFactor() is not 1, the divider image is stretched to getTouchX() wide.
            // FIT_XY together with the 3 * scaleF layout height then squeezes it into a thin line
            // at 1.2684 of getTouchX().
            Bitmap scaledLine = activity.getScaleFactor() != 1
                    ? BitmapScaler.scaleBitmap(lineBitmap, activity.getTouchX(), lineBitmap.getHeight() * activity.getScaleFactor())
                    : lineBitmap;
            ImageView lineView = new ImageView(getActivity());
            lineView.setImageBitmap(scaledLine);
            lineView.setScaleType(ImageView.ScaleType.FIT_XY);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (scaleF * 3));
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.topMargin = (int) (activity.getTouchX() * 1.2684);
            lineView.setLayoutParams(params);
            fl.addView(lineView);

            // The setting image navigates through activity.navigate rather than callback.navigate,
            // with memberToShop true in the bundle, to the move_category destination.
            settingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("memberToShop", true);
                    activity.navigate(fragmentTag, "move_category", bundle);
                }
            });

            //  保存済みのお気に入りID
            String favStr = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
            // Saved favorite IDs are one comma-separated string per appId; for "3,17" the loop
            // adds 3 and 17. The empty-string check is needed because "".split(",") returns one
            // empty element, which parseInt would reject. Any element that is not an integer makes
            // parseInt throw, and the outer catch then ends the build.
            List<String> idList = new ArrayList<>(Arrays.asList(favStr.split(",")));
            if (!favStr.equals("")) {
                for (int i = 0; i < idList.size(); i++) {
                    favoriteIds.add(Integer.valueOf(Integer.parseInt(idList.get(i))));
                }
            }
            RootActivityImpl.bannerStore.getShopList();

            TableLayout table = new TableLayout(getActivity());
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            params.topMargin = (int) (activity.getTouchX() * 1.27);
            table.setLayoutParams(params);
            fl.addView(table);

            Bitmap cellBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "setting/setting_table_history_cell.png").getAbsolutePath());
            int cellHeight = (activity.getScaleFactor() != 1
                    ? BitmapScaler.scaleBitmap(cellBitmap, activity.getTouchX(), cellBitmap.getHeight() * activity.getScaleFactor())
                    : cellBitmap).getHeight();
            // buttonTop works out to 1.275 of getTouchX(), roughly 1377 pixels on a 1080-wide
            // screen.
            int buttonTop = (int) (activity.getTouchX() * 1.275 + cellHeight * 0);

            //  登録ボタン
            ImageButton but = new ImageButton(getActivity());
            but.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap resBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "install/btn_start.png").getAbsolutePath());
            but.setImageBitmap(scale != 1
                    ? BitmapScaler.scaleBitmap(resBitmap, resBitmap.getWidth() * scale, resBitmap.getHeight() * scale)
                    : resBitmap);
            // setBackground exists only from Jelly Bean (API 16), so older versions clear the
            // image button's default background with the deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                but.setBackgroundDrawable(null);
            } else {
                but.setBackground(null);
            }

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.leftMargin = 0;
            params.topMargin = buttonTop;
            if (screenWidth >= 1440 && screenWidth <= 1600) {
                params.topMargin = buttonTop;
            } else if (screenWidth == 1080) {
                params.topMargin = buttonTop;
            } else if (screenWidth == 720 || screenWidth == 768 || screenWidth == 800) {
                params.topMargin = buttonTop;
            }
            params.bottomMargin = bottomMargin;
            but.setLayoutParams(params);
            fl.addView(but);
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AccessorRouter(activity);
                    // Validation runs before the double-tap guard, so a rejected tap leaves
                    // registering false and the user can fix the form and tap again. Both failures
                    // send ATTR_ALERT with no bundle.
                    if (attributesRequired) {
                        if (!isAttributesFilled()) {
                            //  未入力時のアラート
                            callback.navigate(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                        if (favoriteEnabled && !hasFavorites()) {
                            //  お気に入り未登録時のアラート
                            callback.navigate(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                    }
                    if (registering) {
                        return; //  連打ガード
                    }
                    registering = true;
                    Bundle bundle = new Bundle();
                    // A null member number and an empty one both count as absent and send
                    // ATTR_REGIST false.
                    if (RootActivityImpl.primaryTracker.getMemberNumber() != null && !RootActivityImpl.primaryTracker.getMemberNumber().equals("")) {
                        bundle.putBoolean("ATTR_REGIST", true);    //  属性更新の場合
                    } else {
                        bundle.putBoolean("ATTR_REGIST", false);    //  カード登録の場合
                    }
                    callback.navigate(fragmentTag, "member_regist", bundle);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Returns false as soon as any built attribute text is empty; a text showing only its hint has
     * empty text. A field that is still null was not built on the current screen and is skipped,
     * so on a screen with the work row, the missing age row does not block submission. Returns
     * true when every built text has a value, and also when none were built.
     */
    private boolean isAttributesFilled() {
        String sTmp;
        //  一か所でも未入力があればfalse
        boolean canRegist = true;

        if (cardNumberShort != null) {
            sTmp = ((SpannableStringBuilder) cardNumberShort.getText()).toString();
        }
        if (genderText != null) {
            sTmp = genderText.getText().toString();
            if (sTmp == null || sTmp.equals("")) {
                return false;
            }
        }
        if (workText != null) {
            sTmp = workText.getText().toString();
            if (sTmp == null || sTmp.equals("")) {
                return false;
            }
        }
        if (ageText != null) {
            sTmp = ageText.getText().toString();
            if (sTmp == null || sTmp.equals("")) {
                return false;
            }
        }
        if (prefectureText != null) {
            sTmp = prefectureText.getText().toString();
            if (sTmp == null || sTmp.equals("")) {
                return false;
            }
        }
        if (regionText != null) {
            sTmp = regionText.getText().toString();
            if (sTmp == null || sTmp.equals("")) {
                return false;
            }
        }

        return canRegist;
    }

    /**
     * お気に入りリストの有無を調べる
     */
    private boolean hasFavorites() {
        // False for an empty list, and false after onDestroy has set favoriteIds to null. IDs
        // copied in from storeLocatorStore count the same as IDs added by onFavoriteChanged.
        return this.favoriteIds != null && this.favoriteIds.size() != 0;
    }

    /**
     * Both dimensions are MATCH_PARENT; the width and height arguments do not enter the result, so
     * the -1 values the callers pass change nothing.
     */
    private TableLayout.LayoutParams getRowParams(int width, int height) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    //  生年月日レイアウト
    public void buildBirthdayLayout() {
        // Builds the attribute form with a birthday row on top. It stacks title, user title,
        // birthday frame and arrow, then a tappable birthday text handed a BirthDateClickListener
        // built from this fragment and scaleF. Below come the gender, age, prefecture and region
        // rows, an optional FavoriteFrame and the start button. Rows sit at fixed fractions of
        // getTouchX() with no per-width adjustments. run picks this method for memberId 3 when the
        // member is not a card member, userId is "3" and the session uses the light theme.
        try {
            activity = (RootActivityImpl) getActivity();
            //  リソース保持
            resources = getActivity().getResources();

            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
            FrameLayout fl = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            fl.setBackgroundColor(Color.rgb(241, 240, 235));

            // タイトル (属性入力)
            Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_attribute_title.png").getAbsolutePath());
            // The scaled title goes into titleBitmap, so bitmap keeps the unscaled image; scale is
            // the same width ratio the other builders use.
            float scale = activity.getTouchX() / bitmap.getWidth();
            Bitmap titleBitmap = scale != 1
                    ? BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale)
                    : bitmap;

            //  最終的なscaleを求めておく
            float scaleF = BitmapScaler.getDisplayScale(getActivity()) * scale;

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(titleBitmap);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            //  ユーザー情報タイトル
            Bitmap userTitle = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_user_title.png").getAbsolutePath());
            Bitmap scaledUserTitle = scale != 1
                    ? BitmapScaler.scaleBitmap(userTitle, userTitle.getWidth() * scale, userTitle.getHeight() * scale)
                    : userTitle;
            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(scaledUserTitle);
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            // The stacked images sit at fixed fractions of getTouchX(): user title at 0.15,
            // birthday frame at 0.35, arrow at 0.59 and attribute block at 0.725. For a
            // getTouchX() of 1000 that means 150, 350, 590 and 725 pixels.
            params.topMargin = (int) (activity.getTouchX() * 0.15);
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            //  生年月日枠
            Bitmap bdayBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_user_bday.png").getAbsolutePath());
            Bitmap scaledBday = scale != 1
                    ? BitmapScaler.scaleBitmap(bdayBitmap, bdayBitmap.getWidth() * scale, bdayBitmap.getHeight() * scale)
                    : bdayBitmap;
            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(scaledBday);
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) (activity.getTouchX() * 0.35);
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            //  矢印アイコン
            Bitmap arrowBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "setting/setting_icon_arrow.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1) {
                arrowBitmap = BitmapScaler.scaleBitmap(arrowBitmap, arrowBitmap.getWidth() * activity.getScaleFactor(),
                        arrowBitmap.getHeight() * activity.getScaleFactor());
            }
            arrowView = new ImageView(getActivity());
            arrowView.setImageBitmap(arrowBitmap);
            params = new FrameLayout.LayoutParams(arrowBitmap.getWidth(), arrowBitmap.getHeight());
            params.gravity = Gravity.TOP;
            // gravity is assigned twice; the later RIGHT is the value that stays, so the arrow is
            // pinned to the right edge, 40 * scaleF in from it.
            params.topMargin = (int) (activity.getTouchX() * 0.59);
            params.rightMargin = (int) (40 * scaleF);
            params.gravity = Gravity.RIGHT;
            arrowView.setLayoutParams(params);
            fl.addView(arrowView);

            //  生年月日
            String hintStr = resources.getString(R.string.birthday_hint);
            TextView birthdayText = new TextView(getActivity());
            birthdayText.setLines(1);
            birthdayText.setMaxLines(1);
            birthdayText.setHint(hintStr);
            //  背景を無しにする
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                birthdayText.setBackgroundDrawable(null);
            } else {
                birthdayText.setBackground(null);
            }
            // The size is truncated to a whole number before setTextSize. getScaleFactor() 1.5 and
            // density 2.0 give 9 sp; density 3.0 gives 6.
            birthdayText.setTextSize((int) (activity.getScaleFactor() * 12 / activity.density));
            birthdayText.setGravity(Gravity.RIGHT);
            birthdayText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            birthdayEditing = true;

            params = new FrameLayout.LayoutParams((int) (400 * scaleF), (int) (90 * scaleF));
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int) (activity.getTouchX() * 0.55);
            // For that model the birthday text moves from 0.55 to 0.56 of getTouchX(), 10 pixels
            // lower at a width of 1000.
            if (deviceModel.contains("Google Nexus 6")) {
                params.topMargin = (int) (activity.getTouchX() * 0.56);
            }
            params.rightMargin = (int) (75 * scaleF);
            birthdayText.setLayoutParams(params);
            birthdayText.setOnClickListener(new BirthDateClickListener(this, scaleF));
            fl.addView(birthdayText);

            //  ここから属性登録
            Bitmap attrBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_user_attribute.png").getAbsolutePath());
            Bitmap scaledAttr = scale != 1
                    ? BitmapScaler.scaleBitmap(attrBitmap, attrBitmap.getWidth() * scale, attrBitmap.getHeight() * scale)
                    : attrBitmap;
            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(scaledAttr);
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) (activity.getTouchX() * 0.725);
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            //  性別
            String title = resources.getString(R.string.dialog_attribute_title);
            String[] arrayList = resources.getStringArray(R.array.array_gender_attr);
            final List<String> list = new ArrayList<String>();
            for (String item : arrayList) {
                list.add(item);
            }

            genderPicker = BitmapScaler.newPicker(getActivity(), list);
            genderPicker.set_title(title);

            AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!genderChanged) {
                        return;
                    }
                    genderChanged = false;

                    String sValue = list.get(position);

                    //  選択された文字列をセット
                    genderText.setText(sValue);
                    AppPreferences.getInstance(activity.getApplicationContext()).setGender(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            genderPicker.setOnItemSelectedListener(onItemSelectedListener);
            genderPicker.setOnItemSelectedEvenIfUnchangedListener(onItemSelectedListener);

            String attrHint = resources.getString(R.string.member_attribute_hint);
            genderText = new TextView(getActivity());
            genderText.setTextColor(Color.rgb(61, 49, 28));
            genderText.setHint(attrHint);
            genderText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            genderText.setPadding(20, 0, 0, 0);

            // On this screen the initial texts come only from primaryTracker; picks saved earlier
            // in AppPreferences are not read back here, unlike in buildGenderLayout and
            // buildCardNumberLayout.
            String genderStr = RootActivityImpl.primaryTracker.getGender();
            if (!genderStr.isEmpty() && !genderStr.equals("")) {
                genderText.setText(genderStr);
            }

            genderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    genderChanged = true;
                    genderPicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int) (activity.getTouchX() * 0.725);
            genderPicker.setVisibility(View.INVISIBLE);
            fl.addView(genderPicker);
            genderText.setLayoutParams(params);
            genderText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(genderText);

            //  年齢
            arrayList = resources.getStringArray(R.array.array_age_attr);
            final List<String> agelist = new ArrayList<String>();
            for (String item : arrayList) {
                agelist.add(item);
            }

            agePicker = BitmapScaler.newPicker(getActivity(), agelist);
            agePicker.set_title(title);

            AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!ageChanged) {
                        return;
                    }
                    ageChanged = false;

                    String sValue = agelist.get(position);

                    //  選択された文字列をセット
                    ageText.setText(sValue);
                    AppPreferences.getInstance(activity.getApplicationContext()).setAge(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            agePicker.setOnItemSelectedListener(ageListener);
            agePicker.setOnItemSelectedEvenIfUnchangedListener(ageListener);

            ageText = new TextView(getActivity());
            ageText.setTextColor(Color.rgb(61, 49, 28));
            ageText.setHint(attrHint);
            ageText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            ageText.setPadding(20, 0, 0, 0);

            String ageStr = RootActivityImpl.primaryTracker.getAge();
            if (!ageStr.isEmpty() && !ageStr.equals("")) {
                ageText.setText(ageStr);
            }

            ageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ageChanged = true;
                    agePicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int) (activity.getTouchX() * 0.86);
            agePicker.setVisibility(View.INVISIBLE);
            fl.addView(agePicker);
            ageText.setLayoutParams(params);
            ageText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(ageText);

            //  都道府県ラベル
            TextView labelText = new TextView(getActivity());
            labelText.setTextColor(Color.rgb(187, 187, 187));
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
            labelText.setLines(2);
            labelText.setText(RootActivityImpl.sessionHolder.getPrefectureLabel());
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.2303),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) (activity.getTouchX() * 0.046);
            params.topMargin = (int) (activity.getTouchX() * 0.995);
            labelText.setLayoutParams(params);
            fl.addView(labelText);

            //  都道府県
            if (RootActivityImpl.sessionHolder.getPrefectures() != null) {
                prefecturePicker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.sessionHolder.getPrefectures());
            } else {
                prefecturePicker = BitmapScaler.newPicker(getActivity(), new ArrayList<String>());
            }
            prefecturePicker.set_title(title);

            AdapterView.OnItemSelectedListener prefectureListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!prefectureChanged) {
                        return;
                    }
                    prefectureChanged = false;

                    String sValue = (String) RootActivityImpl.sessionHolder.getPrefectures().get(position);

                    //  選択された文字列をセット
                    prefectureText.setText(sValue);
                    AppPreferences.getInstance(activity.getApplicationContext()).setPrefecture(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            prefecturePicker.setOnItemSelectedListener(prefectureListener);
            prefecturePicker.setOnItemSelectedEvenIfUnchangedListener(prefectureListener);

            prefectureText = new TextView(getActivity());
            prefectureText.setTextColor(Color.rgb(61, 49, 28));
            prefectureText.setHint(attrHint);
            prefectureText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            prefectureText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            prefectureText.setPadding(20, 0, 0, 0);

            String prefectureStr = RootActivityImpl.primaryTracker.getPrefecture();
            if (!prefectureStr.isEmpty() && !prefectureStr.equals("")) {
                prefectureText.setText(prefectureStr);
            }

            prefectureText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefectureChanged = true;
                    prefecturePicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int) (activity.getTouchX() * 0.995);
            prefecturePicker.setVisibility(View.INVISIBLE);
            fl.addView(prefecturePicker);
            prefectureText.setLayoutParams(params);
            prefectureText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(prefectureText);

            //  地域ラベル
            labelText = new TextView(getActivity());
            labelText.setTextColor(Color.rgb(187, 187, 187));
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
            labelText.setLines(2);
            labelText.setText(RootActivityImpl.sessionHolder.getRegionLabel());
            labelText.setEllipsize(TextUtils.TruncateAt.END);
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.2303),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) (activity.getTouchX() * 0.046);
            params.topMargin = (int) (activity.getTouchX() * 1.13);
            labelText.setLayoutParams(params);
            fl.addView(labelText);

            //  地域
            if (RootActivityImpl.sessionHolder.getRegions() != null) {
                regionPicker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.sessionHolder.getRegions());
            } else {
                regionPicker = BitmapScaler.newPicker(getActivity(), new ArrayList<String>());
            }
            regionPicker.set_title(title);

            AdapterView.OnItemSelectedListener regionListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!regionChanged) {
                        return;
                    }
                    regionChanged = false;

                    String sValue = (String) RootActivityImpl.sessionHolder.getRegions().get(position);

                    //  選択された文字列をセット
                    regionText.setText(sValue);
                    AppPreferences.getInstance(activity.getApplicationContext()).setAddress(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            regionPicker.setOnItemSelectedListener(regionListener);
            regionPicker.setOnItemSelectedEvenIfUnchangedListener(regionListener);

            regionText = new TextView(getActivity());
            regionText.setTextColor(Color.rgb(61, 49, 28));
            regionText.setHint(attrHint);
            regionText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            regionText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            regionText.setPadding(20, 0, 0, 5);

            String regionStr = RootActivityImpl.primaryTracker.getRegion();
            if (!regionStr.isEmpty() && !regionStr.equals("")) {
                regionText.setText(regionStr);
            }

            regionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    regionChanged = true;
                    regionPicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.547),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int) (activity.getTouchX() * 1.13);
            regionPicker.setVisibility(View.INVISIBLE);
            fl.addView(regionPicker);
            regionText.setLayoutParams(params);
            regionText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(regionText);

            //  お気に入り店舗
            int startY = (int) (activity.getTouchX() * 0.895);
            // buttonTop starts at 0.895 of getTouchX() plus this 35 * scaleF margin. It grows by
            // the FavoriteFrame height plus the same margin when a frame is shown, and the
            // button's final top margin adds another 0.355 of getTouchX().
            int margin = (int) (35 * scaleF);
            int buttonTop = startY + margin;

            // The FavoriteFrame is added only when sessionHolder.hasFavoriteFeature() is true,
            // with the fragment as its change listener. Its height is frameHeight plus 50 on 1080
            // and 1440 to 1600 wide screens, or plus 100 elsewhere. Its top is 1.175 of
            // getTouchX() plus 55 * scaleF.
            if (RootActivityImpl.sessionHolder.hasFavoriteFeature()) {
                FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
                favoriteFrame.init(activity, true);
                favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

                if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 50);
                } else if (screenWidth == 1080) {
                    params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 50);
                } else {
                    params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 100);
                }
                params.topMargin = (int) (activity.getTouchX() * 1.175) + (int) (scaleF * 55);
                favoriteFrame.setLayoutParams(params);
                fl.addView(favoriteFrame);

                buttonTop += favoriteFrame.frameHeight + margin;

                //  現在のお気に入りIDを追加しておく
                if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() != 0) {
                    // The store's current favorites are copied in so hasFavorites passes when the
                    // member already has favorites. onFavoriteChanged's register path later
                    // returns early for these IDs instead of adding them again.
                    favoriteIds.addAll(RootActivityImpl.storeLocatorStore.getFavoriteIds());
                }
            }

            //  登録ボタン
            ImageButton but = new ImageButton(getActivity());
            but.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap resBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "install/btn_start.png").getAbsolutePath());
            but.setImageBitmap(scale != 1
                    ? BitmapScaler.scaleBitmap(resBitmap, resBitmap.getWidth() * scale, resBitmap.getHeight() * scale)
                    : resBitmap);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                but.setBackgroundDrawable(null);
            } else {
                but.setBackground(null);
            }

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.leftMargin = 0;
            params.topMargin = buttonTop;
            // The second assignment is the one that stays: buttonTop plus 0.355 of getTouchX().
            // With getTouchX() 1000, scaleF 1.0 and no favorites frame, that is 895 + 35 + 355 =
            // 1285.
            params.topMargin = (int) (buttonTop + activity.getTouchX() * 0.355);
            params.bottomMargin = (int) (activity.getTouchX() * 0.04);
            but.setLayoutParams(params);
            fl.addView(but);
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button applies the same two ATTR_ALERT checks and the same registering
                    // guard as the other attribute screens.
                    if (attributesRequired) {
                        if (!isAttributesFilled()) {
                            callback.navigate(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                        if (favoriteEnabled && !hasFavorites()) {
                            callback.navigate(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                    }
                    if (registering) {
                        return; //  連打ガード
                    }
                    registering = true;
                    Bundle bundle = new Bundle();
                    if (RootActivityImpl.primaryTracker.getMemberNumber() != null && !RootActivityImpl.primaryTracker.getMemberNumber().equals("")) {
                        bundle.putBoolean("ATTR_REGIST", true);    //  属性更新の場合
                    } else {
                        bundle.putBoolean("ATTR_REGIST", false);    //  カード登録の場合
                    }
                    callback.navigate(fragmentTag, "member_regist", bundle);
                }
            });
        } catch (Exception ex) {
        }
    }

    //  引継ぎコード・招待コード入力画面
    public void buildTransferLayout() {
        // Builds the code-entry screen: one background image scaled to getTouchX() wide, the
        // layout's transfer field limited to 6 characters, a new invite field limited to 7, and a
        // submit button anchored to the bottom. Both fields are placed as fractions of the scaled
        // background height, so they land on the same spots of the image at any width. The submit
        // bundle carries TRANSFER, INVITE and ATTR_SET to member_regist. run calls this for
        // memberId 0 or 2.
        try {
            activity = (RootActivityImpl) getActivity();
            //  リソース保持
            resources = getActivity().getResources();

            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
            FrameLayout fl = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install.png").getAbsolutePath());
            // memberId 2 swaps the background image here and, further down, the submit button
            // image (btn_next instead of install_start).
            if (memberId == 2) {
                bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                        + "install/install_attribute_1.png").getAbsolutePath());
            }
            // Same width ratio as the other builders: a 720-pixel-wide background at getTouchX()
            // 1080 is scaled by 1.5.
            float scale = activity.getTouchX() / bitmap.getWidth();
            if (scale != 1) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            }
            final float scaleF = BitmapScaler.getDisplayScale(getActivity()) * scale;

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            fl.addView(imageView);

            // Kept as a final local so the text watchers below can recompute margins from the
            // scaled background height whenever the text changes.
            final int bitmapHeight = bitmap.getHeight();

            String hintStr = resources.getString(R.string.member_transfer_placeholder);
            InputFilter[] filters = {new InputFilter.LengthFilter(6)};
            transferEdit = (EditText) fl.findViewById(R.id.member_move_text);
            transferEdit.setFilters(filters);
            transferEdit.setVisibility(View.VISIBLE);
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                transferEdit.setBackgroundDrawable(null);
            } else {
                transferEdit.setBackground(null);
            }
            transferEdit.bringToFront();
            transferEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            transferEdit.setTextSize((int) (activity.getScaleFactor() * 13) / activity.density);
            transferEdit.setGravity(Gravity.CENTER);
            transferEdit.setHint(hintStr);
            transferEdit.setEllipsize(TextUtils.TruncateAt.END);
            transferEdit.setSingleLine();
            transferEdit.setHintTextColor(Color.rgb(187, 187, 187));
            transferEdit.setEnabled(true);
            transferEdit.setMaxLines(1);
            transferEdit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));
            // Once the field holds text, it switches to a size-35 font, top gravity and
            // WRAP_CONTENT height at 0.485 of the background height. When cleared, it returns to
            // the size-13, fixed-height box at 0.5, which matches the initial params set below.
            // With a 1000-pixel background that is a top of 485 against 500, and a fixed height of
            // 85.
            transferEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String tmp = ((SpannableStringBuilder) transferEdit.getText()).toString();
                    if (tmp != null && !tmp.equals("")) {
                        transferEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        transferEdit.setTextSize((int) (activity.getScaleFactor() * 35) / activity.density);
                        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
                        editParams.gravity = Gravity.CENTER_HORIZONTAL;
                        editParams.topMargin = (int) (bitmapHeight * 0.485);
                        transferEdit.setLayoutParams(editParams);
                    } else {
                        transferEdit.setGravity(Gravity.CENTER);
                        transferEdit.setTextSize((int) (activity.getScaleFactor() * 13) / activity.density);
                        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538),
                                (int) (bitmapHeight * 0.0857));
                        editParams.gravity = Gravity.CENTER_HORIZONTAL;
                        editParams.topMargin = (int) (bitmapHeight * 0.5);
                        transferEdit.setLayoutParams(editParams);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // Both code fields are 538 * scaleF wide and centered horizontally; with scaleF 1.5
            // that is 807 pixels.
            int editWidth = (int) (538 * scaleF);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(editWidth, (int) (bitmap.getHeight() * 0.0857));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = (int) (bitmap.getHeight() * 0.5);
            transferEdit.setLayoutParams(params);

            //  招待コード
            InputFilter[] inviteFilters = {new InputFilter.LengthFilter(7)};
            // Unlike transferEdit, the invite field is created here and added to the frame by this
            // method. It also gets the fragment itself as a text watcher, whose callbacks are
            // empty.
            inviteEdit = new EditText(getActivity());
            inviteEdit.setFilters(inviteFilters);
            inviteEdit.setBackground(null);
            inviteEdit.setTextSize((int) (activity.getScaleFactor() * 13 / activity.density));
            inviteEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            inviteEdit.setGravity(Gravity.CENTER);
            inviteEdit.setHint(hintStr);
            inviteEdit.setEllipsize(TextUtils.TruncateAt.END);
            inviteEdit.setSingleLine();
            inviteEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
            inviteEdit.setHintTextColor(Color.rgb(187, 187, 187));
            inviteEdit.addTextChangedListener(this);
            inviteEdit.setMaxLines(1);
            inviteEdit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            // After any edit, the top margin is 0.72 of the background height in both branches,
            // while the initial placement below uses 0.73 with a height of 86 * scaleF. With a
            // 1000-pixel background the field starts at 730 and sits at 720 once edited.
            inviteEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String tmp = ((SpannableStringBuilder) inviteEdit.getText()).toString();
                    if (tmp != null && !tmp.equals("")) {
                        inviteEdit.setTextSize((int) (activity.getScaleFactor() * 35) / activity.density);
                        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
                        editParams.gravity = Gravity.CENTER_HORIZONTAL;
                        editParams.topMargin = (int) (bitmapHeight * 0.72);
                        inviteEdit.setLayoutParams(editParams);
                    } else {
                        inviteEdit.setGravity(Gravity.CENTER);
                        inviteEdit.setTextSize((int) (activity.getScaleFactor() * 13) / activity.density);
                        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538),
                                (int) (bitmapHeight * 0.0857));
                        editParams.gravity = Gravity.CENTER_HORIZONTAL;
                        editParams.topMargin = (int) (bitmapHeight * 0.72);
                        inviteEdit.setLayoutParams(editParams);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            params = new FrameLayout.LayoutParams(editWidth, (int) (86 * scaleF));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = (int) (bitmapHeight * 0.73);
            inviteEdit.setLayoutParams(params);
            fl.addView(inviteEdit);

            //  次へ / 開始ボタン
            submitButton = new ImageButton(getActivity());
            submitButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap btnBitmap;
            if (memberId == 2) {
                btnBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                        + "install/btn_next.png").getAbsolutePath());
            } else {
                btnBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                        + "install/install_start.png").getAbsolutePath());
            }
            Bitmap scaledBtn = scale != 1
                    ? BitmapScaler.scaleBitmap(btnBitmap, btnBitmap.getWidth() * scale, btnBitmap.getHeight() * scale)
                    : btnBitmap;
            submitButton.setImageBitmap(scaledBtn);
            if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                submitButton.setBackgroundDrawable(null);
            } else {
                submitButton.setBackground(null);
            }
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            // Unlike the attribute screens' buttons, which use top margins, this one is anchored
            // to the frame's bottom-left, 38 * scaleF above the bottom edge.
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.leftMargin = 0;
            params.bottomMargin = (int) (scaleF * 38);
            submitButton.setLayoutParams(params);
            fl.addView(submitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The button is made unclickable before the event is sent; registrationRefused
                    // gives it back.
                    submitButton.setClickable(false);
                    // An empty transfer code is sent as a single space and an empty invite code as
                    // "-", so neither TRANSFER nor INVITE is ever an empty string in the bundle.
                    String transfer = ((SpannableStringBuilder) transferEdit.getText()).toString();
                    bundle.putString("TRANSFER", transfer == null || transfer.equals("") ? " " : transfer);
                    String invite = ((SpannableStringBuilder) inviteEdit.getText()).toString();
                    bundle.putString("INVITE", invite == null || invite.equals("") ? "-" : invite);
                    // For memberId 2 every tap navigates with ATTR_SET true, without reading or
                    // setting registering. For other IDs the registering guard applies, and it is
                    // set before ATTR_SET false is sent.
                    if (memberId == 2) {
                        bundle.putBoolean("ATTR_SET", true);
                    } else {
                        if (registering) {
                            return;
                        }
                        registering = true;
                        bundle.putBoolean("ATTR_SET", false);
                    }
                    callback.navigate(fragmentTag, "member_regist", bundle);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * メンバーカード画面
     */
    public void showMemberCard() {
        // Shows the member card. It picks a card image and frame background from
        // primaryTracker.getMemberRank() and activity.isCardMember, scales the image by
        // getScaleFactor(), and overlays the member number. It has no try block, and its only
        // caller is run's posted task. scale here is getShakeLevel() times getScaleFactor() and
        // sets only the number's left margin.
        float scale = activity.getShakeLevel() * activity.getScaleFactor();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout fl = (FrameLayout) scrollView.findViewById(R.id.member_frame);

        //  背景
        fl.setBackgroundColor(Color.parseColor("#c6150a"));

        // メンバーカード
        String rank = RootActivityImpl.primaryTracker.getMemberRank();
        // url and the background start as member.png and the base color. For non-card members,
        // only the four named ranks replace them. For card members, any other rank falls to
        // member_card.png and keeps the base color. A null rank makes the string switch throw
        // NullPointerException.
        String url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member.png";
        if (!activity.isCardMember) {
            switch (rank) {
                case "bronze":
                    url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_bronze.png";
                    fl.setBackgroundColor(Color.parseColor("#8b5b3e"));
                    break;
                case "silver":
                    url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_silver.png";
                    fl.setBackgroundColor(Color.parseColor("#979899"));
                    break;
                case "gold":
                    url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_gold.png";
                    fl.setBackgroundColor(Color.parseColor("#836233"));
                    break;
                case "platinum":
                    url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_platinum.png";
                    fl.setBackgroundColor(Color.parseColor("#292828"));
                    break;
            }
        } else {
            switch (rank) {
                case "bronze":
                    url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_card_bronze.png";
                    fl.setBackgroundColor(Color.parseColor("#8b5b3e"));
                    break;
                case "silver":
                    url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_card_silver.png";
                    fl.setBackgroundColor(Color.parseColor("#979899"));
                    break;
                case "gold":
                    url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_card_gold.png";
                    fl.setBackgroundColor(Color.parseColor("#836233"));
                    break;
                case "platinum":
                    url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_card_platinum.png";
                    fl.setBackgroundColor(Color.parseColor("#292828"));
                    break;
                default:
                    url = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_card.png";
                    break;
            }
        }

        Bitmap bitmap = ResourceUtil.loadBitmap(new File(url).getAbsolutePath());
        if (activity.getScaleFactor() != 1) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(), bitmap.getHeight() * activity.getScaleFactor());
        }

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);
        fl.addView(imageView);

        // 会員番号
        TextView numberView = new TextView(getActivity());
        numberView.setInputType(InputType.TYPE_CLASS_TEXT);
        numberView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
        numberView.setTextSize((int) (activity.getScaleFactor() * 70 / activity.density));
        numberView.setTextColor(Color.BLACK);
        numberView.setGravity(Gravity.CENTER);
        // The member number string is parsed with Integer.valueOf and zero-padded to at least
        // seven digits, so "1234" shows as 0001234 and an eight-digit number prints unpadded. A
        // null or non-decimal value makes Integer.valueOf throw NumberFormatException.
        numberView.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.primaryTracker.getMemberNumber())));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER | Gravity.BOTTOM;
        // This is the distance from the frame's bottom edge, as a fraction of the scaled card
        // height: 0.235 by default, 0.245 for getTouchX() 1440 to 1600, and 0.24 at exactly 1080.
        // For a 700-pixel card at 1080 it is 168 pixels.
        params.bottomMargin = (int) (bitmap.getHeight() * 0.235); //数字部の位置　会員番号の（下から）距離
        if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
            params.bottomMargin = (int) (bitmap.getHeight() * 0.245);
        } else if (activity.getTouchX() == 1080) {
            params.bottomMargin = (int) (bitmap.getHeight() * 0.24);
        }
        // With horizontal CENTER gravity in a FrameLayout, this left margin shifts the centered
        // number right by its full amount; with scale 2 that is 140 pixels.
        params.leftMargin = (int) (scale * 70);//数字部の位置　会員番号の（左から）距離
        numberView.setLayoutParams(params);

        fl.addView(numberView);
    }

    /** The server refused what was sent: the screen takes the corrected entry and another tap. */
    public void registrationRefused() {
        // Clearing registering lets every attribute submit button, and the transfer screen's non-2
        // path, submit again. Only the transfer screen creates submitButton, hence the null check.
        registering = false;
        if (submitButton != null) submitButton.setClickable(true);
    }

    /**
     * These TextWatcher callbacks, together with onTextChanged further down, do nothing;
     * inviteEdit is the only view they are attached to.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * お気に入り店舗の変更イベントハンドラ
     */
    @Override
    public void onFavoriteChanged(Bundle bundle) {
        // A missing FAVORITE_REGIST key reads as false and a missing FAVORITE_ID as 0, so a bundle
        // without them is handled as an unregister of ID 0.
        boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");
        int favId = bundle.getInt("FAVORITE_ID");
        if (isRegist) {
            // favId is an int, so ArrayList.remove(int) removes by position, not by value. That is
            // why the position is found with indexOf first; calling remove(favId) directly would
            // remove whatever element sits at index favId.
            if (unfavoriteIds.contains(favId)) {
                int idx = unfavoriteIds.indexOf(favId);
                //  インデックス指定で削除
                unfavoriteIds.remove(idx);
            }

            //  現在のお気に入りにあれば何もしない
            if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() != 0
                    && RootActivityImpl.storeLocatorStore.getFavoriteIds().contains(favId)) {
                // IDs already in storeLocatorStore's favorites return here and leave favoriteIds
                // as it is, because the FavoriteFrame builders already copied those IDs in.
                return;
            }
            // Together, the two branches add favId exactly once: to an empty list, or to a
            // non-empty list that lacks it. With favoriteIds [5, 9], registering 12 gives [5, 9,
            // 12].
            if (favoriteIds.size() != 0 && !favoriteIds.contains(favId)) {
                favoriteIds.add(Integer.valueOf(favId));
            } else if (favoriteIds.size() == 0) {
                favoriteIds.add(Integer.valueOf(favId));
            }
        } else if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() != 0) {
            // Unregistering changes nothing unless the store holds a non-empty favorites list. An
            // ID in that list is also recorded once in unfavoriteIds, and in every case that gets
            // here the ID is removed from favoriteIds. With store favorites [5, 9] and favoriteIds
            // [5, 9, 12], unregistering 9 gives unfavoriteIds [9] and favoriteIds [5, 12];
            // unregistering 12 then only removes it from favoriteIds.
            if (RootActivityImpl.storeLocatorStore.getFavoriteIds().contains(favId)) {
                //  登録解除の場合
                if (unfavoriteIds.size() != 0 && !unfavoriteIds.contains(favId)) {
                    unfavoriteIds.add(Integer.valueOf(favId));
                } else if (unfavoriteIds.size() == 0) {
                    unfavoriteIds.add(Integer.valueOf(favId));
                }
            }
            //  登録済から削除
            if (favoriteIds.contains(favId)) {
                int idx = favoriteIds.indexOf(favId);
                //  インデックス指定で削除
                favoriteIds.remove(idx);
            }
        }
    }

    /**
     * フラグメントが最初に生成された時に呼び出される
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentTag, from AbstractCommonFragment, is the sender name that every navigate call in
        // this class passes.
        fragmentTag = "MemberFragment";

        // The activity flags, navigation buttons and progress are set only on a fresh creation;
        // memberId, screenWidth, deviceModel and the other fields are read below on every creation.
        if (savedInstanceState == null) {
            activity = (RootActivityImpl) getActivity();
            activity.isLoaded = false;
            activity.shopScreenFlag = false; //  店舗画面フラグ戻す
            //  リソース保持
            resources = getActivity().getResources();

            if (activity.mainFragment2 != null) {
                activity.mainFragment2.refresh();
                activity.setFragmentVisible(false);
            }

            activity.callRetryCount = 1;
            if (activity.mainFragment != null) {
                // memberId 1 shows left button 1 for card members and 0 otherwise, with right
                // button 2; every other memberId uses buttons 3 and 4. onResume repeats the same
                // choice unless leftNavigation or rightNavigation is set.
                if (memberId == 1) {
                    if (activity.isCardMember) {
                        activity.mainFragment.updateLeftButton(1);
                        activity.mainFragment.setLeftClickListener(1);
                    } else {
                        activity.mainFragment.updateLeftButton(0);
                        activity.mainFragment.setLeftClickListener(0);
                    }
                    activity.mainFragment.updateRightButton(2);
                    activity.mainFragment.setRightClickListener(2);
                } else {
                    activity.mainFragment.updateLeftButton(3);
                    activity.mainFragment.setLeftClickListener(3);
                    activity.mainFragment.updateRightButton(4);
                    activity.mainFragment.setRightClickListener(4);
                }
            }

            // run's posted task hides the progress indicator again after the chosen screen is
            // built.
            activity.showProgress(true);
        }

        // These run on every onCreate, including restores, so activity and resources are taken
        // again here in case the block above was skipped.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        lightTheme = RootActivityImpl.sessionHolder.isLightTheme();
        //  属性入力必須設定
        attributesRequired = RootActivityImpl.sessionHolder.isAttributesRequired();
        //  お気に入り機能の表示可否
        favoriteEnabled = RootActivityImpl.sessionHolder.hasFavoriteFeature();

        //  メンバーIDをセット
        memberId = getArguments().getInt("MEMBER_ID");

        // getInt, just above, returns 0 when MEMBER_ID is absent, and run treats 0 as the transfer
        // screen. The display metrics come from the fragment's own resources; screenWidth, in
        // pixels, drives the screenWidth-based layout branches.
        displayDensity = getResources().getDisplayMetrics().density;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        displayDpi = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        //  途中でユーザが変わる場合の対策
        userId = activity.appId;
        //  デバイスのモデルチェック用保持
        deviceModel = Build.MODEL;
        languageCode = AppPreferences.getInstance(activity).getLanguage(activity.appId);
        dialogTitle = resources.getString(R.string.dialog_attribute_title);
        currentUserId = activity.appId;
    }

    /**
     * フラグメントに関連するViewを生成して返す
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Two paths. When rootView remains from an earlier call, the old view is detached and
        // emptied, favoriteIds is cleared and a fresh layout is inflated. After a 100 ms pause,
        // the main thread then builds the card-number, gender or attribute screen. On the first
        // call, the layout is inflated, attribute preferences are reset when there is no saved
        // state, and the fragment's own run is started. On both paths the returned view is empty
        // until the posted build runs.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            rootView.removeAllViews();
            rootView = null;
            // The rebuild adds storeLocatorStore's favorites to this list again, so clearing it
            // first keeps IDs from appearing twice.
            favoriteIds.clear();
            rootView = (RelativeLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_member, null);

            if (lightTheme) {
                rootView.setBackgroundColor(Color.WHITE);
            } else {
                rootView.setBackgroundColor(Color.rgb(198, 21, 11));
            }
            //  ローディングを表示できるように遅延してから描画する
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        // View building is posted back to the main looper because views may only
                        // be touched on the main thread, while the pause before it runs on the
                        // worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null) {
                                    return;
                                }
                                // This path does not look at memberId. It chooses only among the
                                // card-number, gender and attribute layouts, using isCardMember
                                // and the isGuest value last stored.
                                if (activity.isCardMember) {
                                    buildCardNumberLayout();
                                } else if (isGuest) {
                                    buildGenderLayout();
                                } else {
                                    buildAttributeLayout();
                                }

                                if (activity != null && activity.mainFragment != null) {
                                    activity.runInBackground(true);
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();

            return rootView;
        }

        if (rootView == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_member, null);

            // On a fresh creation, gender, age, work and address are set to "1", which the
            // builders treat as nothing picked. The four card number slots are set to empty. A new
            // visit therefore starts from the tracker values rather than an earlier visit's picks.
            if (savedInstanceState == null) {
                //  入力値の初期化
                AppPreferences.getInstance(activity.getApplicationContext()).setGender(activity.appId, "1");
                AppPreferences.getInstance(activity.getApplicationContext()).setAge(activity.appId, "1");
                AppPreferences.getInstance(activity.getApplicationContext()).setWork(activity.appId, "1");
                AppPreferences.getInstance(activity.getApplicationContext()).setAddress(activity.appId, "1");
                //  一時保存する会員番号
                AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber(activity.appId, "");
                AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber2(activity.appId, "");
                AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber3(activity.appId, "");
                AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber4(activity.appId, "");
            }

            if (lightTheme) {
                rootView.setBackgroundColor(Color.WHITE);
            } else {
                rootView.setBackgroundColor(Color.rgb(198, 21, 11));
            }

            //  ローディングを表示できるようにスレッドで待機させる
            Thread thread = new Thread(this);
            // The new thread runs this fragment's run(), which sleeps on that thread and then
            // posts the screen build to the main looper.
            thread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Tears everything down in one pass: empties rootView, drops activity and resources,
        // detaches backgrounds and listeners from every field that was built, releases the
        // pickers, and clears and nulls both favorite lists. Fields that were never built are null
        // and skipped. Once favoriteIds is null, hasFavorites returns false.
        if (rootView != null) {
            rootView.setBackground(null);
            rootView.removeAllViews();
            rootView = null;
        }

        // activity is set to null here; a posted callback or listener that still runs afterwards
        // without checking it dereferences it and throws.
        activity = null;
        resources = null;

        if (transferEdit != null) {
            transferEdit.setBackgroundDrawable(null);
            transferEdit.setBackground(null);
            transferEdit.addTextChangedListener(null);
            transferEdit = null;
        }
        if (inviteEdit != null) {
            inviteEdit.setBackgroundDrawable(null);
            inviteEdit.setBackground(null);
            inviteEdit.addTextChangedListener(null);
            inviteEdit = null;
        }
        if (cardNumberShort != null) {
            cardNumberShort.setBackgroundDrawable(null);
            cardNumberShort.setBackground(null);
            cardNumberShort.addTextChangedListener(null);
            cardNumberShort = null;
        }
        if (cardNumberLeft != null) {
            cardNumberLeft.setBackgroundDrawable(null);
            cardNumberLeft.setBackground(null);
            cardNumberLeft.addTextChangedListener(null);
            cardNumberLeft = null;
        }
        if (cardNumberMid != null) {
            cardNumberMid.setBackgroundDrawable(null);
            cardNumberMid.setBackground(null);
            cardNumberMid.addTextChangedListener(null);
            cardNumberMid = null;
        }
        if (cardNumberRight != null) {
            cardNumberRight.setBackgroundDrawable(null);
            cardNumberRight.setBackground(null);
            cardNumberRight.addTextChangedListener(null);
            cardNumberRight = null;
        }
        if (cardNumberTail != null) {
            cardNumberTail.setBackgroundDrawable(null);
            cardNumberTail.setBackground(null);
            cardNumberTail.addTextChangedListener(null);
            cardNumberTail = null;
        }
        if (arrowView != null) {
            arrowView.setImageDrawable(null);
            arrowView.setBackgroundDrawable(null);
            arrowView = null;
        }
        if (genderText != null) {
            genderText.setBackground(null);
            genderText.setOnClickListener(null);
            genderText = null;
        }
        if (genderPicker != null) {
            genderPicker.setOnItemSelectedListener(null);
            genderPicker.setOnItemSelectedEvenIfUnchangedListener(null);
            genderPicker.release();
            genderPicker = null;
        }
        if (ageText != null) {
            ageText.setBackground(null);
            ageText.setOnClickListener(null);
            ageText = null;
        }
        if (workText != null) {
            workText.setBackground(null);
            workText.setOnClickListener(null);
            workText = null;
        }
        if (agePicker != null) {
            agePicker.setOnItemSelectedListener(null);
            agePicker.setOnItemSelectedEvenIfUnchangedListener(null);
            agePicker.release();
            agePicker = null;
        }
        if (workPicker != null) {
            workPicker.setOnItemSelectedListener(null);
            workPicker.setOnItemSelectedEvenIfUnchangedListener(null);
            workPicker.release();
            workPicker = null;
        }
        if (prefectureText != null) {
            prefectureText.setBackground(null);
            prefectureText.setOnClickListener(null);
            prefectureText = null;
        }
        if (prefecturePicker != null) {
            prefecturePicker.setOnItemSelectedListener(null);
            prefecturePicker.setOnItemSelectedEvenIfUnchangedListener(null);
            prefecturePicker.release();
            prefecturePicker = null;
        }
        if (regionText != null) {
            regionText.setBackground(null);
            regionText.setOnClickListener(null);
            regionText = null;
        }
        if (regionPicker != null) {
            regionPicker.setOnItemSelectedListener(null);
            regionPicker.setOnItemSelectedEvenIfUnchangedListener(null);
            regionPicker.release();
            regionPicker = null;
        }
        if (dialog != null) {
            dialog = null;
        }
        if (favoriteIds != null) {
            favoriteIds.clear();
            favoriteIds = null;
        }
        if (unfavoriteIds != null) {
            unfavoriteIds.clear();
            unfavoriteIds = null;
        }
        if (submitButton != null) {
            submitButton.setImageDrawable(null);
            submitButton.setBackgroundDrawable(null);
            submitButton = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // On every resume, the activity's busy flag is reset and the navigation buttons are
        // applied again. leftNavigation and rightNavigation, when 0 or more, override the
        // memberId-based defaults that onCreate set. Nothing here runs once onDestroy has set
        // activity to null.
        super.onResume();

        if (activity != null) {
            activity.resetBusyFlag();
            activity.callRetryCount = 1;

            if (activity.mainFragment != null) {
                if (leftNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(leftNavigation, 0);
                    activity.mainFragment.setNavClickListener(leftNavigation, 0);
                } else if (memberId == 1) {
                    if (activity.isCardMember) {
                        activity.mainFragment.updateLeftButton(1);
                        activity.mainFragment.setLeftClickListener(1);
                    } else {
                        activity.mainFragment.updateLeftButton(0);
                        activity.mainFragment.setLeftClickListener(0);
                    }
                } else {
                    activity.mainFragment.updateLeftButton(3);
                    activity.mainFragment.setLeftClickListener(3);
                }
                if (rightNavigation >= 0) {
                    activity.mainFragment.updateNavIcon(rightNavigation, 1);
                    activity.mainFragment.setNavClickListener(rightNavigation, 1);
                } else if (memberId == 1) {
                    activity.mainFragment.updateRightButton(2);
                    activity.mainFragment.setRightClickListener(2);
                } else {
                    activity.mainFragment.updateRightButton(4);
                    activity.mainFragment.setRightClickListener(4);
                }
            }

            if (activity.mainFragment2 != null) {
                activity.mainFragment2.refresh();
                activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void run() {
        // Runs on the worker thread started by onCreateView. The 400 ms sleep and the post are
        // inside this try, so an interrupt during the sleep skips the build entirely. The posted
        // task itself runs later on the main thread, outside this try.
        try {
            Thread.sleep(400);
            //  メインスレッドでの更新処理
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Nothing is built if onDestroy has already run during the delay.
                    if (activity == null) {
                        return;
                    }
                    // The light theme is read again from sessionHolder into a local that hides the
                    // field, and isGuest is refreshed before the choice below.
                    boolean lightTheme = RootActivityImpl.sessionHolder.isLightTheme();
                    isGuest = RootActivityImpl.sessionHolder.isGuest();

                    // memberId 0 or 2 builds the transfer screen. 3 builds, in order of
                    // precedence: the card-number layout for card members, the birthday layout
                    // when userId is "3" and the theme is light, the gender layout for guests, and
                    // otherwise the attribute layout. Any other value, 1 included, logs the screen
                    // and shows the member card. Example: memberId 3, not a card member, userId
                    // "5", guest, leads to buildGenderLayout.
                    if (memberId != 0 && memberId != 2) {
                        if (memberId == 3) {
                            if (activity.isCardMember) {
                                buildCardNumberLayout();
                            } else if (userId.equals("3") && lightTheme) {
                                buildBirthdayLayout();
                            } else if (isGuest) {
                                buildGenderLayout();
                            } else {
                                buildAttributeLayout();
                            }
                        } else {
                            // The screen view is reported with the ga_member string and this class
                            // name before the card is drawn.
                            AnalyticsTracker.trackScreen(activity.getFirebaseAnalytics(),
                                    getString(R.string.ga_member),
                                    getClass().getName());
                            showMemberCard();
                        }
                    } else {
                        buildTransferLayout();
                    }

                    // The indicator is hidden once any builder returns, including one whose try
                    // stopped early. If showMemberCard throws, this line is not reached.
                    activity.showProgress(false);
                }
            });
        } catch (Exception e) {
        }
    }

    //  属性入力画面 (通常)
    public void buildAttributeLayout() {
        // Builds the attribute form for members who are neither guests nor card members: title and
        // list images, gender, age or work, prefecture and region rows, an optional FavoriteFrame
        // and the start button. It wires the pickers like buildGenderLayout, but places rows with
        // its own width bands and takes initial texts only from primaryTracker. Any exception ends
        // the build in the empty catch.
        try {
            activity = (RootActivityImpl) getActivity();
            //  リソース保持
            resources = getActivity().getResources();

            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
            FrameLayout fl = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            fl.setBackgroundColor(Color.rgb(241, 240, 235));

            // タイトル (属性入力)
            Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_attribute_title.png").getAbsolutePath());
            float scale = activity.getTouchX() / bitmap.getWidth();
            if (scale != 1) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            }

            //  最終的なscaleを求めておく
            float scaleF = BitmapScaler.getDisplayScale(getActivity()) * scale;

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            // Here the list image sits at this startY for every width, with no per-width offsets.
            int startY = (int) (bitmap.getHeight() + activity.getScaleFactor() * 30);

            Bitmap listimage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_attribute_list.png").getAbsolutePath());
            Bitmap scaledList = scale != 1
                    ? BitmapScaler.scaleBitmap(listimage, listimage.getWidth() * scale, listimage.getHeight() * scale)
                    : listimage;

            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(scaledList);
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = startY;
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            //  性別
            String title = resources.getString(R.string.dialog_attribute_title);
            String[] arrayList = resources.getStringArray(R.array.array_gender_attr);
            final List<String> genderList = new ArrayList<String>();
            for (String item : arrayList) {
                genderList.add(item);
            }

            genderPicker = BitmapScaler.newPicker(getActivity(), genderList);
            genderPicker.set_title(title);

            AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!genderChanged) {
                        return;
                    }
                    genderChanged = false;

                    String sValue = genderList.get(position);

                    //  選択された文字列をセット
                    genderText.setText(sValue);
                    AppPreferences.getInstance(activity.getApplicationContext()).setGender(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            genderPicker.setOnItemSelectedListener(onItemSelectedListener);
            genderPicker.setOnItemSelectedEvenIfUnchangedListener(onItemSelectedListener);

            String hintStr = resources.getString(R.string.member_attribute_hint);
            genderText = new TextView(getActivity());
            genderText.setTextColor(Color.rgb(61, 49, 28));
            genderText.setHint(hintStr);
            // Attribute texts on this screen are sized in dip as 16 / density, leaving
            // getScaleFactor() out; at density 2.0 that is 8 dip.
            genderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
            genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            genderText.setPadding(20, 0, 0, 0);

            String genderStr = RootActivityImpl.primaryTracker.getGender();
            if (!genderStr.isEmpty() && !genderStr.equals("")) {
                genderText.setText(genderStr);
            }

            genderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    genderChanged = true;
                    genderPicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            // These bands differ from buildGenderLayout: up to 540 uses 0.355, 720 to 800 uses
            // 0.345, and 1080 or more uses 0.325. Widths between the bands, such as 600 or 900,
            // match no branch and keep FrameLayout's default top margin of 0.
            if (activity.getTouchX() <= 540) {
                params.topMargin = (int) (activity.getTouchX() * 0.355);
            } else if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.345);
            } else if (activity.getTouchX() >= 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.325);
            }
            genderPicker.setVisibility(View.INVISIBLE);
            fl.addView(genderPicker);
            genderText.setLayoutParams(params);
            genderText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(genderText);

            //  年齢/職業
            if (activity.isGuestUser && languageCode.equals("ja")) {
                arrayList = resources.getStringArray(R.array.array_work);
                final List<String> worklist = new ArrayList<String>();
                for (String item : arrayList) {
                    worklist.add(item);
                }

                workPicker = BitmapScaler.newPicker(getActivity(), worklist);
                workPicker.set_title(title);
                workPicker.set_cancelable(true);

                AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                        if (!workChanged) {
                            return;
                        }
                        workChanged = false;

                        String sValue = worklist.get(position);

                        //  選択された文字列をセット
                        workText.setText(sValue);

                        //  値を保持（職業)
                        AppPreferences.getInstance(activity.getApplicationContext()).setWork(activity.appId, sValue);

                        new Bundle().putString("WORK", sValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapter) {
                    }
                };
                workPicker.setOnItemSelectedListener(workListener);
                workPicker.setOnItemSelectedEvenIfUnchangedListener(workListener);

                workText = new TextView(getActivity());
                workText.setTextColor(Color.rgb(61, 49, 28));
                workText.setHint(hintStr);
                workText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
                workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                workText.setPadding(20, 0, 0, 0);

                String workStr = RootActivityImpl.primaryTracker.getWork();
                if (workStr != null && !workStr.equals("")) {
                    workText.setText(workStr);
                }

                workText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        workChanged = true;
                        workPicker.performClick();
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX(),
                        (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                // The work row takes 0.481 for 720 to 800 and 0.461 from 1080 up; at 1080 that is
                // 497 pixels.
                if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                    params.topMargin = (int) (activity.getTouchX() * 0.481);
                } else if (activity.getTouchX() >= 1080) {
                    params.topMargin = (int) (activity.getTouchX() * 0.461);
                }
                workPicker.setVisibility(View.INVISIBLE);
                fl.addView(workPicker);
                workText.setLayoutParams(params);
                workText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(workText);
            } else {
                arrayList = resources.getStringArray(R.array.array_age_attr);
                final List<String> agelist = new ArrayList<String>();
                for (String item : arrayList) {
                    agelist.add(item);
                }

                agePicker = BitmapScaler.newPicker(getActivity(), agelist);
                agePicker.set_title(title);

                AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                        if (!ageChanged) {
                            return;
                        }
                        ageChanged = false;

                        String sValue = agelist.get(position);

                        //  選択された文字列をセット
                        ageText.setText(sValue);
                        AppPreferences.getInstance(activity.getApplicationContext()).setAge(activity.appId, sValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapter) {
                    }
                };
                agePicker.setOnItemSelectedListener(ageListener);
                agePicker.setOnItemSelectedEvenIfUnchangedListener(ageListener);

                ageText = new TextView(getActivity());
                ageText.setTextColor(Color.rgb(61, 49, 28));
                ageText.setHint(hintStr);
                ageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
                ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ageText.setPadding(20, 0, 0, 0);

                String ageStr = RootActivityImpl.primaryTracker.getAge();
                if (!ageStr.isEmpty() && !ageStr.equals("")) {
                    ageText.setText(ageStr);
                }

                ageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ageChanged = true;
                        agePicker.performClick();
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX(),
                        (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                // Age starts from a default of 0.4815 for widths outside the two bands, then uses
                // 0.481 for 720 to 800 and 0.461 from 1080 up.
                params.topMargin = (int) (activity.getTouchX() * 0.4815);
                if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                    params.topMargin = (int) (activity.getTouchX() * 0.481);
                } else if (activity.getTouchX() >= 1080) {
                    params.topMargin = (int) (activity.getTouchX() * 0.461);
                }
                agePicker.setVisibility(View.INVISIBLE);
                fl.addView(agePicker);
                ageText.setLayoutParams(params);
                ageText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(ageText);
            }

            //  都道府県ラベル
            TextView labelText = new TextView(getActivity());
            labelText.setTextColor(Color.rgb(187, 187, 187));
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            // Labels on this screen use setTextSize(float), which is sp, scaled by
            // getScaleFactor() and divided by density, while the value texts use dip without the
            // scale factor.
            labelText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            labelText.setLines(2);
            labelText.setText(RootActivityImpl.sessionHolder.getPrefectureLabel());
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.2303),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) (activity.getTouchX() * 0.046);
            // Label and text share 0.615 for 720 to 800 and 0.595 from 1080 up; at 1080 that is
            // 642 pixels, 145 below the age row.
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.615);
            } else if (activity.getTouchX() >= 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.595);
            }
            labelText.setLayoutParams(params);
            fl.addView(labelText);

            //  都道府県
            if (RootActivityImpl.sessionHolder.getPrefectures() != null) {
                prefecturePicker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.sessionHolder.getPrefectures());
            } else {
                prefecturePicker = BitmapScaler.newPicker(getActivity(), new ArrayList<String>());
            }
            prefecturePicker.set_title(title);

            AdapterView.OnItemSelectedListener prefectureListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!prefectureChanged) {
                        return;
                    }
                    prefectureChanged = false;

                    String sValue = (String) RootActivityImpl.sessionHolder.getPrefectures().get(position);

                    //  選択された文字列をセット
                    prefectureText.setText(sValue);
                    AppPreferences.getInstance(activity.getApplicationContext()).setPrefecture(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            prefecturePicker.setOnItemSelectedListener(prefectureListener);
            prefecturePicker.setOnItemSelectedEvenIfUnchangedListener(prefectureListener);

            prefectureText = new TextView(getActivity());
            prefectureText.setTextColor(Color.rgb(61, 49, 28));
            prefectureText.setHint(hintStr);
            prefectureText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
            prefectureText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            prefectureText.setPadding(20, 0, 0, 0);

            String prefectureStr = RootActivityImpl.primaryTracker.getPrefecture();
            if (!prefectureStr.isEmpty() && !prefectureStr.equals("")) {
                prefectureText.setText(prefectureStr);
            }

            prefectureText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefectureChanged = true;
                    prefecturePicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.615);
            } else if (activity.getTouchX() >= 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.595);
            }
            prefecturePicker.setVisibility(View.INVISIBLE);
            fl.addView(prefecturePicker);
            prefectureText.setLayoutParams(params);
            prefectureText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(prefectureText);

            //  地域ラベル
            labelText = new TextView(getActivity());
            labelText.setTextColor(Color.rgb(187, 187, 187));
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            labelText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            labelText.setLines(2);
            labelText.setText(RootActivityImpl.sessionHolder.getRegionLabel());
            labelText.setEllipsize(TextUtils.TruncateAt.END);
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.2303),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) (activity.getTouchX() * 0.046);
            // The region row uses 0.753 and 0.733 for the same bands; at 1080 that is 791 pixels,
            // 149 below the prefecture row.
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.753);
            } else if (activity.getTouchX() >= 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.733);
            }
            labelText.setLayoutParams(params);
            fl.addView(labelText);

            //  地域
            if (RootActivityImpl.sessionHolder.getRegions() != null) {
                regionPicker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.sessionHolder.getRegions());
            } else {
                regionPicker = BitmapScaler.newPicker(getActivity(), new ArrayList<String>());
            }
            regionPicker.set_title(title);

            AdapterView.OnItemSelectedListener regionListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!regionChanged) {
                        return;
                    }
                    regionChanged = false;

                    String sValue = (String) RootActivityImpl.sessionHolder.getRegions().get(position);

                    //  選択された文字列をセット
                    regionText.setText(sValue);
                    AppPreferences.getInstance(activity.getApplicationContext()).setAddress(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            regionPicker.setOnItemSelectedListener(regionListener);
            regionPicker.setOnItemSelectedEvenIfUnchangedListener(regionListener);

            regionText = new TextView(getActivity());
            regionText.setTextColor(Color.rgb(61, 49, 28));
            regionText.setHint(hintStr);
            regionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
            regionText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            regionText.setPadding(20, 0, 0, 5);

            String regionStr = RootActivityImpl.primaryTracker.getRegion();
            if (!regionStr.isEmpty() && !regionStr.equals("")) {
                regionText.setText(regionStr);
            }

            regionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    regionChanged = true;
                    regionPicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.547),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.rightMargin = (int) (activity.getTouchX() * 0.046);
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.753);
            } else if (activity.getTouchX() >= 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.733);
            }
            regionPicker.setVisibility(View.INVISIBLE);
            fl.addView(regionPicker);
            regionText.setLayoutParams(params);
            prefectureText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(regionText);

            //  お気に入り店舗
            int favoriteTop = (int) (activity.getTouchX() * 0.895);
            // buttonTop starts at 0.895 of getTouchX() plus 35 * scaleF. A FavoriteFrame placed at
            // that same 0.895 pushes it down by its frameHeight plus the margin again. At 1000
            // with scaleF 1.0 and a 400-pixel frame: 895 + 35 + 400 + 35 = 1365.
            int margin = (int) (35 * scaleF);
            int buttonTop = favoriteTop + margin;

            if (RootActivityImpl.sessionHolder.hasFavoriteFeature()) {
                FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
                favoriteFrame.init(activity, true);
                favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

                // The frame's layout height adds 70 to frameHeight for 1440 to 1600, 50 at exactly
                // 1080 and 100 for any other width. buttonTop advances by frameHeight alone.
                if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 70);
                } else if (screenWidth == 1080) {
                    params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 50);
                } else {
                    params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 100);
                }
                params.topMargin = (int) (activity.getTouchX() * 0.895);
                favoriteFrame.setLayoutParams(params);
                fl.addView(favoriteFrame);

                buttonTop += favoriteFrame.frameHeight + margin;

                //  現在のお気に入りIDを追加しておく
                if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() != 0) {
                    favoriteIds.addAll(RootActivityImpl.storeLocatorStore.getFavoriteIds());
                }
            }

            //  登録ボタン
            ImageButton but = new ImageButton(getActivity());
            but.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap resBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "install/btn_start.png").getAbsolutePath());
            but.setImageBitmap(scale != 1
                    ? BitmapScaler.scaleBitmap(resBitmap, resBitmap.getWidth() * scale, resBitmap.getHeight() * scale)
                    : resBitmap);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                but.setBackgroundDrawable(null);
            } else {
                but.setBackground(null);
            }

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.leftMargin = 0;
            params.topMargin = buttonTop;
            if (screenWidth >= 1440 && screenWidth <= 1600) {
                params.topMargin = buttonTop;
            } else if (screenWidth == 1080) {
                params.topMargin = buttonTop;
            } else if (screenWidth == 720 || screenWidth == 768 || screenWidth == 800) {
                params.topMargin = buttonTop;
            }
            // The button gets 20 * scaleF of space below it inside the scrolling frame.
            params.bottomMargin = (int) (scaleF * 20);
            but.setLayoutParams(params);
            fl.addView(but);
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AccessorRouter(activity);
                    if (attributesRequired) {
                        if (!isAttributesFilled()) {
                            callback.navigate(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                        if (favoriteEnabled && !hasFavorites()) {
                            callback.navigate(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                    }
                    // registering stays set until the server refuses (registrationRefused), so
                    // taps while a submission runs are ignored.
                    if (registering) {
                        return; //  連打ガード
                    }
                    registering = true;
                    Bundle bundle = new Bundle();
                    if (RootActivityImpl.primaryTracker.getMemberNumber() != null && !RootActivityImpl.primaryTracker.getMemberNumber().equals("")) {
                        bundle.putBoolean("ATTR_REGIST", true);    //  属性更新の場合
                    } else {
                        bundle.putBoolean("ATTR_REGIST", false);    //  カード登録の場合
                    }
                    callback.navigate(fragmentTag, "member_regist", bundle);
                }
            });
        } catch (Exception ex) {
        }
    }

    //  会員番号入力を含む属性入力画面
    public void buildCardNumberLayout() {
        // Builds the attribute form with card number entry for card members. Below the title comes
        // a card block with either four fifteen-digit fields (activity.isMembershipInput) or one
        // ten-digit field. Then the attribute list, shifted down by the card height, then a
        // FavoriteFrame for non-guests or a saved-favorites list for guests, and the start button.
        // Card number fields save to AppPreferences on every change, so a rebuild restores them.
        // Any exception ends the build in the empty catch.
        try {
            activity = (RootActivityImpl) getActivity();
            //  リソース保持
            resources = getActivity().getResources();

            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
            FrameLayout fl = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            fl.setBackgroundColor(Color.rgb(241, 240, 235));

            // タイトル (属性入力)
            Bitmap bitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_attribute_title.png").getAbsolutePath());
            // scale is the title's width ratio to getTouchX() and is applied to the card, list and
            // button images, while the title itself is scaled by getScaleFactor(). On this screen
            // the two factors can therefore differ.
            float scale = activity.getTouchX() / bitmap.getWidth();
            if (activity.getScaleFactor() != 1) {
                bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScaleFactor(),
                        bitmap.getHeight() * activity.getScaleFactor());
            }

            //  最終的なscaleを求めておく
            final float scaleF = BitmapScaler.getDisplayScale(getActivity()) * scale;

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            int startY;
            Bitmap cardBitmap;
            if (activity.isMembershipInput) {
                //  カード番号を分割して入力
                cardBlockWidth = (int) (activity.getTouchX() * 0.397);
                // In four-field mode the fields are cardRowSpacing, 0.135 of getTouchX(), apart,
                // starting at 0.369 of it (0.365 for the last). At 1080 the spacing is 145 and the
                // tops are 398, 543, 688 and 829.
                cardRowSpacing = (int) (activity.getTouchX() * 0.135);

                startY = (int) (bitmap.getHeight() + activity.getScaleFactor() * 30);

                cardBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                        + "install/install_user_card-4.png").getAbsolutePath());
                if (scale != 1) {
                    cardBitmap = BitmapScaler.scaleBitmap(cardBitmap, cardBitmap.getWidth() * scale, cardBitmap.getHeight() * scale);
                }

                final int bitmapHeight = cardBitmap.getHeight();
                //  カードブロックの高さ保持
                cardHeight = cardBitmap.getHeight();

                imageView = new ImageView(getActivity());
                imageView.setImageBitmap(cardBitmap);
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT
                        , FrameLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = startY;
                // The card image moves down by 50 pixels on 1440 to 1600 wide screens and by 30 at
                // exactly 1080.
                if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params.topMargin = startY + 50;
                } else if (screenWidth == 1080) {
                    params.topMargin = startY + 30;
                }
                imageView.setLayoutParams(params);
                fl.addView(imageView);

                //  1ブロック目
                String hintStr = resources.getString(R.string.member_cardnumber_hint);
                cardNumberLeft = new EditText(getActivity());
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumberLeft.setBackgroundDrawable(null);
                } else {
                    cardNumberLeft.setBackground(null);
                }
                cardNumberLeft.bringToFront();
                cardNumberLeft.setInputType(InputType.TYPE_CLASS_NUMBER);
                cardNumberLeft.setTextSize((int) (activity.getScaleFactor() * 16));
                cardNumberLeft.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberLeft.setHint(hintStr);
                cardNumberLeft.setEllipsize(TextUtils.TruncateAt.END);
                cardNumberLeft.setSingleLine();
                cardNumberLeft.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumberLeft.setEnabled(true);
                cardNumberLeft.setMaxLines(1);
                InputFilter[] filters = {new InputFilter.LengthFilter(15)};
                cardNumberLeft.setFilters(filters);
                cardNumberLeft.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

                // Each field is filled from primaryTracker first, then from its AppPreferences
                // slot when that slot is non-empty, so text typed earlier in the same visit wins.
                // Both paths switch to the larger text size.
                if (RootActivityImpl.primaryTracker.getCardNumberLeft() != null && RootActivityImpl.primaryTracker.getCardNumberLeft().length() > 0) {
                    cardNumberLeft.setText(RootActivityImpl.primaryTracker.getCardNumberLeft());
                    cardNumberLeft.setTextSize((int) (activity.getScaleFactor() * 32));
                }

                String cardNumberStr = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber(activity.appId);
                if (!cardNumberStr.equals("")) {
                    cardNumberLeft.setTextSize((int) (activity.getScaleFactor() * 32));
                    cardNumberLeft.setText(cardNumberStr);
                }

                // Every change writes the whole field into setCardNumber's slot and sets the text
                // size: 32 times getScaleFactor() with text, 16 without. The field keeps the
                // position given by the params set after this listener.
                cardNumberLeft.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String tmp = ((SpannableStringBuilder) cardNumberLeft.getText()).toString();
                        AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber(activity.appId, tmp);
                        if (tmp != null && !tmp.equals("")) {
                            cardNumberLeft.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberLeft.setTextSize((int) (activity.getScaleFactor() * 32));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        } else {
                            cardNumberLeft.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberLeft.setTextSize((int) (activity.getScaleFactor() * 16));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538),
                                    (int) (bitmapHeight * 0.0857));
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                // Each field is getTouchX() wide and 0.1375 of it tall, right-aligned with 0.046
                // right padding, the same row shape as the attribute texts.
                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX()
                        , (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                params.topMargin = (int) (activity.getTouchX() * 0.369);
                cardNumberLeft.setLayoutParams(params);
                cardNumberLeft.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(cardNumberLeft);

                //  2ブロック目
                hintStr = resources.getString(R.string.member_cardnumber_hint);
                cardNumberMid = new EditText(getActivity());
                if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumberMid.setBackgroundDrawable(null);
                } else {
                    cardNumberMid.setBackground(null);
                }
                cardNumberMid.bringToFront();
                cardNumberMid.setInputType(InputType.TYPE_CLASS_NUMBER);
                cardNumberMid.setTextSize((int) (activity.getScaleFactor() * 16));
                cardNumberMid.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberMid.setHint(hintStr);
                cardNumberMid.setEllipsize(TextUtils.TruncateAt.END);
                cardNumberMid.setSingleLine();
                cardNumberMid.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumberMid.setEnabled(true);
                cardNumberMid.setMaxLines(1);
                filters = new InputFilter[]{new InputFilter.LengthFilter(15)};
                cardNumberMid.setFilters(filters);
                cardNumberMid.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

                if (RootActivityImpl.primaryTracker.getCardNumberMid() != null && RootActivityImpl.primaryTracker.getCardNumberMid().length() > 0) {
                    cardNumberMid.setText(RootActivityImpl.primaryTracker.getCardNumberMid());
                    cardNumberMid.setTextSize((int) (activity.getScaleFactor() * 32));
                }

                cardNumberStr = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber2(activity.appId);
                if (!cardNumberStr.equals("")) {
                    cardNumberMid.setTextSize((int) (activity.getScaleFactor() * 32));
                    cardNumberMid.setText(cardNumberStr);
                }

                // Mid, Right and Tail follow the left field's pattern with their own slots,
                // setCardNumber2, 3 and 4, but shrink to size 14 rather than 16 when emptied.
                cardNumberMid.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String tmp = ((SpannableStringBuilder) cardNumberMid.getText()).toString();
                        AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber2(activity.appId, tmp);
                        if (tmp != null && !tmp.equals("")) {
                            cardNumberMid.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberMid.setTextSize((int) (activity.getScaleFactor() * 32));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        } else {
                            cardNumberMid.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberMid.setTextSize((int) (activity.getScaleFactor() * 14));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538),
                                    (int) (bitmapHeight * 0.0857));
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX()
                        , (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                params.topMargin = (int) (activity.getTouchX() * 0.369) + cardRowSpacing;
                cardNumberMid.setLayoutParams(params);
                cardNumberMid.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(cardNumberMid);

                //  3ブロック目
                hintStr = resources.getString(R.string.member_cardnumber_hint);
                cardNumberRight = new EditText(getActivity());
                if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumberRight.setBackgroundDrawable(null);
                } else {
                    cardNumberRight.setBackground(null);
                }
                cardNumberRight.bringToFront();
                cardNumberRight.setInputType(InputType.TYPE_CLASS_NUMBER);
                cardNumberRight.setTextSize((int) (activity.getScaleFactor() * 16));
                cardNumberRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberRight.setHint(hintStr);
                cardNumberRight.setEllipsize(TextUtils.TruncateAt.END);
                cardNumberRight.setSingleLine();
                cardNumberRight.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumberRight.setEnabled(true);
                cardNumberRight.setMaxLines(1);
                filters = new InputFilter[]{new InputFilter.LengthFilter(15)};
                cardNumberRight.setFilters(filters);
                cardNumberRight.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

                if (RootActivityImpl.primaryTracker.getCardNumberRight() != null && RootActivityImpl.primaryTracker.getCardNumberRight().length() > 0) {
                    cardNumberRight.setText(RootActivityImpl.primaryTracker.getCardNumberRight());
                    cardNumberRight.setTextSize((int) (activity.getScaleFactor() * 32));
                }

                cardNumberStr = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber3(activity.appId);
                if (!cardNumberStr.equals("")) {
                    cardNumberRight.setTextSize((int) (activity.getScaleFactor() * 32));
                    cardNumberRight.setText(cardNumberStr);
                }

                cardNumberRight.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String tmp = ((SpannableStringBuilder) cardNumberRight.getText()).toString();
                        AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber3(activity.appId, tmp);
                        if (tmp != null && !tmp.equals("")) {
                            cardNumberRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberRight.setTextSize((int) (activity.getScaleFactor() * 32));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        } else {
                            cardNumberRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberRight.setTextSize((int) (activity.getScaleFactor() * 14));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538),
                                    (int) (bitmapHeight * 0.0857));
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX()
                        , (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                params.topMargin = (int) (activity.getTouchX() * 0.369) + (cardRowSpacing * 2);
                cardNumberRight.setLayoutParams(params);
                cardNumberRight.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(cardNumberRight);

                //  4ブロック目
                hintStr = resources.getString(R.string.member_cardnumber_hint);
                cardNumberTail = new EditText(getActivity());
                if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumberTail.setBackgroundDrawable(null);
                } else {
                    cardNumberTail.setBackground(null);
                }
                cardNumberTail.bringToFront();
                cardNumberTail.setInputType(InputType.TYPE_CLASS_NUMBER);
                cardNumberTail.setTextSize((int) (activity.getScaleFactor() * 16));
                cardNumberTail.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberTail.setHint(hintStr);
                cardNumberTail.setEllipsize(TextUtils.TruncateAt.END);
                cardNumberTail.setSingleLine();
                cardNumberTail.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumberTail.setEnabled(true);
                cardNumberTail.setMaxLines(1);
                filters = new InputFilter[]{new InputFilter.LengthFilter(15)};
                cardNumberTail.setFilters(filters);
                cardNumberTail.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

                if (RootActivityImpl.primaryTracker.getCardNumberTail() != null && RootActivityImpl.primaryTracker.getCardNumberTail().length() > 0) {
                    cardNumberTail.setText(RootActivityImpl.primaryTracker.getCardNumberTail());
                    cardNumberTail.setTextSize((int) (activity.getScaleFactor() * 32));
                }

                cardNumberStr = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber4(activity.appId);
                if (!cardNumberStr.equals("")) {
                    cardNumberTail.setTextSize((int) (activity.getScaleFactor() * 32));
                    cardNumberTail.setText(cardNumberStr);
                }

                cardNumberTail.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String tmp = ((SpannableStringBuilder) cardNumberTail.getText()).toString();
                        AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber4(activity.appId, tmp);
                        if (tmp != null && !tmp.equals("")) {
                            cardNumberTail.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberTail.setTextSize((int) (activity.getScaleFactor() * 32));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        } else {
                            cardNumberTail.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberTail.setTextSize((int) (activity.getScaleFactor() * 14));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538),
                                    (int) (bitmapHeight * 0.0857));
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX()
                        , (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                params.topMargin = (int) (activity.getTouchX() * 0.365) + (cardRowSpacing * 3);
                cardNumberTail.setLayoutParams(params);
                cardNumberTail.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(cardNumberTail);
            } else {
                // In single-field mode one field, limited to 10 digits, sits at 0.37 of
                // getTouchX() (0.359 for 720 to 800). It uses the same setCardNumber slot as
                // cardNumberLeft, so this field and the first block of four-field mode restore
                // each other's text.
                startY = (int) (bitmap.getHeight() + activity.getScaleFactor() * 30);
                Bitmap rawCard = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                        + "install/install_user_card.png").getAbsolutePath());
                cardBitmap = scale != 1
                        ? BitmapScaler.scaleBitmap(rawCard, rawCard.getWidth() * scale, rawCard.getHeight() * scale)
                        : rawCard;

                final int bitmapHeight = cardBitmap.getHeight();
                //  カードブロックの高さ保持
                cardHeight = cardBitmap.getHeight();

                imageView = new ImageView(getActivity());
                imageView.setImageBitmap(cardBitmap);
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT
                        , FrameLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = startY;
                if (screenWidth >= 1440 && screenWidth <= 1600) {
                    params.topMargin = startY + 50;
                } else if (screenWidth == 1080) {
                    params.topMargin = startY + 30;
                }
                imageView.setLayoutParams(params);
                fl.addView(imageView);

                //  カード番号テキストフィールド
                String hintStr = resources.getString(R.string.member_cardnumber_hint);
                cardNumberShort = new EditText(getActivity());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    cardNumberShort.setBackgroundDrawable(null);
                } else {
                    cardNumberShort.setBackground(null);
                }
                cardNumberShort.bringToFront();
                cardNumberShort.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Sizes here are divided by activity.density before truncation. 1.5 * 16 / 3.0
                // gives 8, and the filled size 32 gives 16, while prefilled text uses the
                // undivided 32 * getScaleFactor().
                cardNumberShort.setTextSize((int) (activity.getScaleFactor() * 16 / activity.density));
                cardNumberShort.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberShort.setHint(hintStr);
                cardNumberShort.setEllipsize(TextUtils.TruncateAt.END);
                cardNumberShort.setSingleLine();
                cardNumberShort.setHintTextColor(Color.rgb(150, 150, 150));
                cardNumberShort.setEnabled(true);
                cardNumberShort.setMaxLines(1);
                InputFilter[] filters = {new InputFilter.LengthFilter(10)};
                cardNumberShort.setFilters(filters);
                cardNumberShort.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

                if (RootActivityImpl.primaryTracker.getCardNumberShort() != null && RootActivityImpl.primaryTracker.getCardNumberShort().length() > 0) {
                    cardNumberShort.setText(RootActivityImpl.primaryTracker.getCardNumberShort());
                    cardNumberShort.setTextSize((int) (activity.getScaleFactor() * 32));
                }

                String cardNumberStr = AppPreferences.getInstance(activity.getApplicationContext()).getCardNumber(activity.appId);
                if (!cardNumberStr.equals("")) {
                    cardNumberShort.setTextSize((int) (activity.getScaleFactor() * 32));
                    cardNumberShort.setText(cardNumberStr);
                }

                cardNumberShort.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        String tmp = ((SpannableStringBuilder) cardNumberShort.getText()).toString();
                        AppPreferences.getInstance(activity.getApplicationContext()).setCardNumber(activity.appId, tmp);
                        if (tmp != null && !tmp.equals("")) {
                            cardNumberShort.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberShort.setTextSize((int) (activity.getScaleFactor() * 32 / activity.density));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538), FrameLayout.LayoutParams.WRAP_CONTENT);
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        } else {
                            cardNumberShort.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            cardNumberShort.setTextSize((int) (activity.getScaleFactor() * 14 / activity.density));
                            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (scaleF * 538),
                                    (int) (bitmapHeight * 0.0857));
                            editParams.gravity = Gravity.TOP;
                            editParams.leftMargin = (int) (scaleF * 52.0);
                            editParams.topMargin = (int) (bitmapHeight * 0.5);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX()
                        , (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                params.topMargin = (int) (activity.getTouchX() * 0.37);
                if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                    params.topMargin = (int) (activity.getTouchX() * 0.359);
                }
                cardNumberShort.setLayoutParams(params);
                cardNumberShort.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(cardNumberShort);
            }

            //  属性選択リストの上部位置
            if (activity.getTouchX() <= 540) {
                // The list's top adds the card height plus a width-dependent gap, in multiples of
                // getScaleFactor(): 30 up to 540, 40 for 720 to 800, 120 at 1080 and 150 for 1440
                // to 1600. Other widths add nothing. With a 300-pixel card and factor 1.5 at 1080,
                // startY grows by 480.
                startY += (int) (cardBitmap.getHeight() + activity.getScaleFactor() * 30);
            }
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                startY += (int) (cardBitmap.getHeight() + activity.getScaleFactor() * 40);
            } else if (activity.getTouchX() == 1080) {
                startY += (int) (cardBitmap.getHeight() + activity.getScaleFactor() * 120);
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                startY += (int) (cardBitmap.getHeight() + activity.getScaleFactor() * 150);
            }

            Bitmap listimage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + "install/install_attribute_list.png").getAbsolutePath());
            // Card members get the install_attribute_list_2 image in place of
            // install_attribute_list.
            if (activity.isCardMember) {
                listimage = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                        + "install/install_attribute_list_2.png").getAbsolutePath());
            }
            if (scale != 1) {
                listimage = BitmapScaler.scaleBitmap(listimage, listimage.getWidth() * scale, listimage.getHeight() * scale);
            }

            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(listimage);
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = startY;
            imageView.setLayoutParams(params);
            fl.addView(imageView);

            //  性別
            String title = resources.getString(R.string.dialog_attribute_title);
            String[] arrayList = resources.getStringArray(R.array.array_gender_attr);
            final List<String> genderList = new ArrayList<String>();
            for (String item : arrayList) {
                genderList.add(item);
            }

            genderPicker = BitmapScaler.newPicker(getActivity(), genderList);
            genderPicker.set_title(title);
            genderPicker.set_cancelable(true);   //  キャンセル可能

            AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!genderChanged) {
                        return;
                    }
                    genderChanged = false;

                    String sValue = genderList.get(position);

                    //  選択された文字列をセット
                    genderText.setText(sValue);

                    //  値を保持（性別）
                    AppPreferences.getInstance(activity.getApplicationContext()).setGender(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            genderPicker.setOnItemSelectedListener(onItemSelectedListener);
            genderPicker.setOnItemSelectedEvenIfUnchangedListener(onItemSelectedListener);

            String hintStr = resources.getString(R.string.member_attribute_hint);
            genderText = new TextView(getActivity());
            genderText.setTextColor(Color.rgb(61, 49, 28));
            genderText.setHint(hintStr);
            genderText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            genderText.setPadding(20, 0, 0, 0);

            String genderStr = RootActivityImpl.primaryTracker.getGender();
            if (!genderStr.isEmpty() && !genderStr.equals("")) {
                genderText.setText(genderStr);
            }

            genderStr = AppPreferences.getInstance(activity.getApplicationContext()).getGender(activity.appId);
            if (!genderStr.equals("1")) {
                genderText.setText(genderStr);
            }

            genderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    genderChanged = true;
                    genderPicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            // Every attribute row reuses buildGenderLayout's fractions plus cardHeight, so the
            // form moves down by the card block. At 1080 with a 300-pixel card, the gender row
            // sits at 706.
            params.topMargin = (int) (activity.getTouchX() * 0.357) + cardHeight;
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.347) + cardHeight;
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.376) + cardHeight;
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.376) + cardHeight;
            }
            genderPicker.setVisibility(View.INVISIBLE);
            fl.addView(genderPicker);
            genderText.setLayoutParams(params);
            genderText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(genderText);

            //  年齢/職業
            if (activity.isGuestUser && languageCode.equals("ja")) {
                arrayList = resources.getStringArray(R.array.array_work);
                final List<String> worklist = new ArrayList<String>();
                for (String item : arrayList) {
                    worklist.add(item);
                }

                workPicker = BitmapScaler.newPicker(getActivity(), worklist);
                workPicker.set_title(title);
                workPicker.set_cancelable(true);

                AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                        if (!workChanged) {
                            return;
                        }
                        workChanged = false;

                        String sValue = worklist.get(position);

                        //  選択された文字列をセット
                        workText.setText(sValue);

                        //  値を保持（職業)
                        AppPreferences.getInstance(activity.getApplicationContext()).setWork(activity.appId, sValue);

                        new Bundle().putString("WORK", sValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapter) {
                    }
                };
                workPicker.setOnItemSelectedListener(workListener);
                workPicker.setOnItemSelectedEvenIfUnchangedListener(workListener);

                workText = new TextView(getActivity());
                workText.setTextColor(Color.rgb(61, 49, 28));
                workText.setHint(hintStr);
                workText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
                workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                workText.setPadding(20, 0, 0, 0);

                String workStr = RootActivityImpl.primaryTracker.getWork();
                if (workStr != null && !workStr.equals("")) {
                    workText.setText(workStr);
                }

                // Here the stored work value also replaces the tracker value unless it is "1".
                workStr = AppPreferences.getInstance(activity.getApplicationContext()).getWork(activity.appId);
                if (!workStr.equals("1")) {
                    workText.setText(workStr);
                }

                workText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        workChanged = true;
                        workPicker.performClick();
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX(),
                        (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                params.topMargin = (int) (activity.getTouchX() * 0.4915) + cardHeight;
                if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                    params.topMargin = (int) (activity.getTouchX() * 0.4815) + cardHeight;
                } else if (activity.getTouchX() == 1080) {
                    params.topMargin = (int) (activity.getTouchX() * 0.5165) + cardHeight;
                } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                    params.topMargin = (int) (activity.getTouchX() * 0.5065) + cardHeight;
                }
                workPicker.setVisibility(View.INVISIBLE);
                fl.addView(workPicker);
                workText.setLayoutParams(params);
                workText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(workText);
            } else {
                arrayList = resources.getStringArray(R.array.array_age_attr);
                final List<String> agelist = new ArrayList<String>();
                for (String item : arrayList) {
                    agelist.add(item);
                }

                agePicker = BitmapScaler.newPicker(getActivity(), agelist);
                agePicker.set_title(title);
                agePicker.set_cancelable(true);

                AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                        if (!ageChanged) {
                            return;
                        }
                        ageChanged = false;

                        String sValue = agelist.get(position);

                        //  選択された文字列をセット
                        ageText.setText(sValue);

                        //  値を保持（年齢）
                        AppPreferences.getInstance(activity.getApplicationContext()).setAge(activity.appId, sValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapter) {
                    }
                };
                agePicker.setOnItemSelectedListener(ageListener);
                agePicker.setOnItemSelectedEvenIfUnchangedListener(ageListener);

                ageText = new TextView(getActivity());
                ageText.setTextColor(Color.rgb(61, 49, 28));
                ageText.setHint(hintStr);
                ageText.setTextSize((int) (activity.getScaleFactor() * 16 / activity.density));
                ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ageText.setPadding(20, 0, 0, 0);

                String ageStr = RootActivityImpl.primaryTracker.getAge();
                if (!ageStr.isEmpty() && !ageStr.equals("")) {
                    ageText.setText(ageStr);
                }

                ageStr = AppPreferences.getInstance(activity.getApplicationContext()).getAge(activity.appId);
                if (!ageStr.equals("1")) {
                    ageText.setText(ageStr);
                }

                ageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ageChanged = true;
                        agePicker.performClick();
                    }
                });

                params = new FrameLayout.LayoutParams(
                        (int) activity.getTouchX(),
                        (int) (activity.getTouchX() * 0.1375));
                params.gravity = Gravity.RIGHT;
                params.topMargin = (int) (activity.getTouchX() * 0.4915) + cardHeight;
                if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                    params.topMargin = (int) (activity.getTouchX() * 0.4815) + cardHeight;
                } else if (activity.getTouchX() == 1080) {
                    params.topMargin = (int) (activity.getTouchX() * 0.5165) + cardHeight;
                } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                    params.topMargin = (int) (activity.getTouchX() * 0.5065) + cardHeight;
                }
                agePicker.setVisibility(View.INVISIBLE);
                fl.addView(agePicker);
                ageText.setLayoutParams(params);
                ageText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
                fl.addView(ageText);
            }

            //  都道府県ラベル
            TextView labelText = new TextView(getActivity());
            labelText.setTextColor(Color.rgb(187, 187, 187));
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
            labelText.setLines(2);
            labelText.setText(RootActivityImpl.sessionHolder.getPrefectureLabel());
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.2303),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) (activity.getTouchX() * 0.046);
            params.topMargin = (int) (activity.getTouchX() * 0.625) + cardHeight;
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.61) + cardHeight;
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.645) + cardHeight;
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.635) + cardHeight;
            }
            labelText.setLayoutParams(params);
            fl.addView(labelText);

            //  都道府県
            if (RootActivityImpl.sessionHolder.getPrefectures() != null) {
                prefecturePicker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.sessionHolder.getPrefectures());
            } else {
                prefecturePicker = BitmapScaler.newPicker(getActivity(), new ArrayList<String>());
            }
            prefecturePicker.set_title(title);
            prefecturePicker.set_cancelable(true);

            AdapterView.OnItemSelectedListener prefectureListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!prefectureChanged) {
                        return;
                    }
                    prefectureChanged = false;

                    String sValue = (String) RootActivityImpl.sessionHolder.getPrefectures().get(position);

                    //  選択された文字列をセット
                    prefectureText.setText(sValue);

                    //  値を保持（都道府県)
                    AppPreferences.getInstance(activity.getApplicationContext()).setPrefecture(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            prefecturePicker.setOnItemSelectedListener(prefectureListener);
            prefecturePicker.setOnItemSelectedEvenIfUnchangedListener(prefectureListener);

            prefectureText = new TextView(getActivity());
            prefectureText.setTextColor(Color.rgb(61, 49, 28));
            prefectureText.setHint(hintStr);
            prefectureText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            prefectureText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            prefectureText.setPadding(20, 0, 0, 0);

            String prefectureStr = RootActivityImpl.primaryTracker.getPrefecture();
            if (!prefectureStr.isEmpty() && !prefectureStr.equals("")) {
                prefectureText.setText(prefectureStr);
            }

            prefectureStr = AppPreferences.getInstance(activity.getApplicationContext()).getPrefecture(activity.appId);
            if (!prefectureStr.equals("1")) {
                prefectureText.setText(prefectureStr);
            }

            prefectureText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefectureChanged = true;
                    prefecturePicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int) (activity.getTouchX() * 0.625) + cardHeight;
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.61) + cardHeight;
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.645) + cardHeight;
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.635) + cardHeight;
            }
            prefecturePicker.setVisibility(View.INVISIBLE);
            fl.addView(prefecturePicker);
            prefectureText.setLayoutParams(params);
            prefectureText.setPadding(0, 0, (int) (activity.getTouchX() * 0.046), 0);
            fl.addView(prefectureText);

            //  地域ラベル
            labelText = new TextView(getActivity());
            labelText.setTextColor(Color.rgb(187, 187, 187));
            labelText.setGravity(Gravity.CENTER_VERTICAL);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f / activity.density);
            labelText.setLines(2);
            labelText.setText(RootActivityImpl.sessionHolder.getRegionLabel());
            labelText.setEllipsize(TextUtils.TruncateAt.END);
            params = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.2303),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) (activity.getTouchX() * 0.046);
            params.topMargin = (int) (activity.getTouchX() * 0.7685) + cardHeight;
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.7485) + cardHeight;
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.7835) + cardHeight;
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.7735) + cardHeight;
            }
            labelText.setLayoutParams(params);
            fl.addView(labelText);

            //  地域
            if (RootActivityImpl.sessionHolder.getRegions() != null) {
                regionPicker = BitmapScaler.newPicker(getActivity(), RootActivityImpl.sessionHolder.getRegions());
            } else {
                regionPicker = BitmapScaler.newPicker(getActivity(), new ArrayList<String>());
            }
            regionPicker.set_title(title);

            AdapterView.OnItemSelectedListener regionListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int position, long id) {
                    if (!regionChanged) {
                        return;
                    }
                    regionChanged = false;

                    String sValue = (String) RootActivityImpl.sessionHolder.getRegions().get(position);

                    //  選択された文字列をセット
                    regionText.setText(sValue);

                    //  値を保持（地域）
                    AppPreferences.getInstance(activity.getApplicationContext()).setAddress(activity.appId, sValue);
                }

                @Override
                public void onNothingSelected(AdapterView adapter) {
                }
            };
            regionPicker.setOnItemSelectedListener(regionListener);
            regionPicker.setOnItemSelectedEvenIfUnchangedListener(regionListener);

            regionText = new TextView(getActivity());
            regionText.setTextColor(Color.rgb(61, 49, 28));
            regionText.setHint(hintStr);
            regionText.setTextSize(activity.getScaleFactor() * 16f / activity.density);
            regionText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            regionText.setPadding(20, 0, 0, 5);

            String regionStr = RootActivityImpl.primaryTracker.getRegion();
            if (!regionStr.isEmpty() && !regionStr.equals("")) {
                regionText.setText(regionStr);
            }

            regionStr = AppPreferences.getInstance(activity.getApplicationContext()).getAddress(activity.appId);
            if (!regionStr.equals("1")) {
                regionText.setText(regionStr);
            }

            regionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    regionChanged = true;
                    regionPicker.performClick();
                }
            });

            params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(),
                    (int) (activity.getTouchX() * 0.1375));
            params.gravity = Gravity.RIGHT;
            params.rightMargin = (int) (activity.getTouchX() * 0.046);
            params.topMargin = (int) (activity.getTouchX() * 0.7685) + cardHeight;
            if (activity.getTouchX() >= 720 && activity.getTouchX() <= 800) {
                params.topMargin = (int) (activity.getTouchX() * 0.7485) + cardHeight;
            } else if (activity.getTouchX() == 1080) {
                params.topMargin = (int) (activity.getTouchX() * 0.7835) + cardHeight;
            } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                params.topMargin = (int) (activity.getTouchX() * 0.7735) + cardHeight;
            }
            regionPicker.setVisibility(View.INVISIBLE);
            fl.addView(regionPicker);
            regionText.setLayoutParams(params);
            fl.addView(regionText);

            // isGuest is refreshed here because onCreateView's re-creation path reads it later.
            // buttonTop is assigned by each of the four branches below: membership-input
            // non-guest, membership-input guest, plain non-guest and plain guest.
            boolean guest = RootActivityImpl.sessionHolder.isGuest();
            isGuest = guest;
            int buttonTop;
            if (activity.isMembershipInput) {
                if (!guest) {
                    // buttonTop starts just under the list image: startY plus the list height plus
                    // getScaleFactor() taken as a pixel count.
                    buttonTop = startY + (int) (listimage.getHeight() + activity.getScaleFactor());
                    if (RootActivityImpl.sessionHolder.hasFavoriteFeature()) {
                        FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
                        favoriteFrame.init(activity, true);
                        favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

                        // The frame's height and offset depend on width. 1440 to 1600 adds 90 and
                        // starts 100 below buttonTop; 1080 adds 70 and starts 60 below. 720, 768
                        // and 800 add 40 and start at buttonTop; every other width adds 20 and
                        // starts 10 above it.
                        if (screenWidth >= 1440 && screenWidth <= 1600) {
                            params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 90);
                            params.topMargin = buttonTop + 100;
                        } else if (screenWidth == 1080) {
                            params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 70);
                            params.topMargin = buttonTop + 60;
                        } else if (screenWidth != 720 && screenWidth != 768 && screenWidth != 800) {
                            params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 20);
                            params.topMargin = buttonTop - 10;
                        } else {
                            params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 40);
                            params.topMargin = buttonTop;
                        }
                        favoriteFrame.setLayoutParams(params);
                        fl.addView(favoriteFrame);

                        // buttonTop then advances by frameHeight plus 40 * scaleF, not by the
                        // padded height used for the frame's layout.
                        buttonTop += favoriteFrame.frameHeight + (int) (40 * scaleF);

                        //  現在のお気に入りIDを追加しておく
                        if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() != 0) {
                            favoriteIds.addAll(RootActivityImpl.storeLocatorStore.getFavoriteIds());
                        }
                    }
                } else {
                    // A guest in four-field mode sees favorites as a list instead of a
                    // FavoriteFrame. listBottom, titleBottom and settingBottom stack the list,
                    // title and setting image heights to find where the rows end. The views
                    // themselves are placed at fixed fractions of getTouchX() plus cardHeight.
                    int listBottom = startY + listimage.getHeight();
                    ImageView favTitleView = new ImageView(getActivity());
                    Bitmap favTitleBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                            + "install/install_attribute_favtitle.png").getAbsolutePath());
                    if (scale != 1) {
                        favTitleBitmap = BitmapScaler.scaleBitmap(favTitleBitmap, favTitleBitmap.getWidth() * scale, favTitleBitmap.getHeight() * scale);
                    }
                    favTitleView.setImageBitmap(favTitleBitmap);
                    int titleBottom = listBottom + favTitleBitmap.getHeight();
                    params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT
                            , FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    // The title sits at 0.95 of getTouchX() plus cardHeight, at 1.035 for exactly
                    // 1080 and at 1.015 for 1440 to 1600.
                    params.topMargin = (int) (activity.getTouchX() * 0.95) + cardHeight;
                    if (activity.getTouchX() == 1080) {
                        params.topMargin = (int) (activity.getTouchX() * 1.035) + cardHeight;
                    } else if (activity.getTouchX() >= 1440 && activity.getTouchX() <= 1600) {
                        params.topMargin = (int) (activity.getTouchX() * 1.015) + cardHeight;
                    }
                    // The chained assignment sets the title's bottom margin and keeps the same
                    // value for the setting image below.
                    int bottomMargin = params.bottomMargin = (int) (20 * scaleF);
                    favTitleView.setLayoutParams(params);
                    fl.addView(favTitleView);

                    ImageView settingView = new ImageView(getActivity());
                    Bitmap settingBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity).getUrlCommon()
                            + "multi/multi_setting.png").getAbsolutePath());
                    if (scale != 1) {
                        settingBitmap = BitmapScaler.scaleBitmap(settingBitmap, settingBitmap.getWidth() * scale, settingBitmap.getHeight() * scale);
                    }
                    int settingBottom = titleBottom + settingBitmap.getHeight();
                    // Here rowHeight is the scaled setting image height alone, without the
                    // getScaleFactor() multiplier used in buildGenderLayout and the plain guest
                    // branch. The ItemRow rows built below use this height.
                    rowHeight = settingBitmap.getHeight();
                    settingView.setImageBitmap(settingBitmap);
                    params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT
                            , FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    // The setting image's top divides 1.18 * getTouchX() by getScaleFactor();
                    // widths of 540 or less use 1.13 * getTouchX() without the division. With
                    // getTouchX() 1080, factor 1.5 and a 300-pixel card: 849 + 300 = 1149.
                    params.topMargin = (int) (activity.getTouchX() * 1.18 / activity.getScaleFactor()) + cardHeight;
                    params.bottomMargin = bottomMargin;
                    if (activity.getTouchX() <= 540) {
                        params.topMargin = (int) (activity.getTouchX() * 1.13) + cardHeight;
                    }
                    settingView.setLayoutParams(params);
                    fl.addView(settingView);
                    settingView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("memberToShop", true);
                            activity.navigate(fragmentTag, "move_category", bundle);
                        }
                    });

                    //  保存済みのお気に入りID
                    String favStr = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
                    // The string is parsed as in buildGenderLayout; an element that is not a
                    // number throws and ends the build in the outer catch.
                    List<String> idList = new ArrayList<>(Arrays.asList(favStr.split(",")));
                    if (!favStr.equals("")) {
                        for (int i = 0; i < idList.size(); i++) {
                            favoriteIds.add(Integer.valueOf(Integer.parseInt(idList.get(i))));
                        }
                    }

                    //  お気に入り店舗の一覧
                    ArrayList categories = RootActivityImpl.bannerStore.getShopList();
                    // A row is added for each shop in bannerStore.getShopList() whose getId() is
                    // in favoriteIds, passing the shop's index so ItemRow reads the name from the
                    // same list; rowCount counts them. Rows appear in shop-list order, not in the
                    // order the IDs were saved.
                    TableLayout table = new TableLayout(getActivity());
                    int rowCount = 0;
                    for (int i = 0; i < categories.size(); i++) {
                        if (favoriteIds != null && favoriteIds.contains(((ShopCategory) categories.get(i)).getId())) {
                            table.addView(new ItemRow(getActivity()).buildRow(i), getRowParams(-1, -1));
                            rowCount++;
                        }
                    }
                    params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT
                            , FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.TOP;
                    // The table starts one rowHeight below the setting image's top, computed with
                    // the same two formulas.
                    params.topMargin = (int) (activity.getTouchX() * 1.18 / activity.getScaleFactor()) + cardHeight + rowHeight;
                    if (activity.getTouchX() <= 540) {
                        params.topMargin = (int) (activity.getTouchX() * 1.13) + cardHeight + rowHeight;
                    }
                    table.setLayoutParams(params);
                    fl.addView(table);

                    Bitmap cellBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                            + "setting/setting_table_history_cell.png").getAbsolutePath());
                    // buttonTop is settingBottom (startY plus the list, title and setting heights)
                    // plus one cell height per row; with a 120-pixel cell and 3 rows that adds
                    // 360.
                    buttonTop = settingBottom + (activity.getScaleFactor() != 1
                            ? BitmapScaler.scaleBitmap(cellBitmap, activity.getTouchX(), cellBitmap.getHeight() * activity.getScaleFactor())
                            : cellBitmap).getHeight() * rowCount;
                }
            } else if (!guest) {
                // In plain mode, non-guests get buttonTop from 1.25 of getTouchX() plus 35 *
                // scaleF, and a FavoriteFrame at 1.27 of getTouchX() when the feature is on.
                int favoriteTop = (int) (activity.getTouchX() * 1.25);
                int margin = (int) (35 * scaleF);
                buttonTop = favoriteTop + margin;
                if (RootActivityImpl.sessionHolder.hasFavoriteFeature()) {
                    FavoriteFrame favoriteFrame = new FavoriteFrame(getActivity());
                    favoriteFrame.init(activity, true);
                    favoriteFrame.setOnFavoriteChangeFrameCallbackListener(this);

                    if (screenWidth >= 1440 && screenWidth <= 1600) {
                        params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 70);
                    } else if (screenWidth == 1080) {
                        params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 50);
                    } else {
                        params = new FrameLayout.LayoutParams((int) activity.getTouchX(), favoriteFrame.frameHeight + 100);
                    }
                    params.topMargin = (int) (activity.getTouchX() * 1.27);
                    favoriteFrame.setLayoutParams(params);
                    fl.addView(favoriteFrame);

                    buttonTop += favoriteFrame.frameHeight + margin;

                    //  現在のお気に入りIDを追加しておく
                    if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null && RootActivityImpl.storeLocatorStore.getFavoriteIds().size() != 0) {
                        favoriteIds.addAll(RootActivityImpl.storeLocatorStore.getFavoriteIds());
                    }
                }
            } else {
                // In plain mode, guests get the title at 1.25, the setting image at 1.4 and the
                // row table at 1.54 of getTouchX(), none of them offset by cardHeight.
                ImageView favTitleView = new ImageView(getActivity());
                Bitmap favTitleBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                        + "install/install_attribute_favtitle.png").getAbsolutePath());
                favTitleView.setImageBitmap(scale != 1
                        ? BitmapScaler.scaleBitmap(favTitleBitmap, favTitleBitmap.getWidth() * scale, favTitleBitmap.getHeight() * scale)
                        : favTitleBitmap);
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT
                        , FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.topMargin = (int) (activity.getTouchX() * 1.25);
                int bottomMargin = params.bottomMargin = (int) (20 * scaleF);
                favTitleView.setLayoutParams(params);
                fl.addView(favTitleView);

                ImageView settingView = new ImageView(getActivity());
                Bitmap settingBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity).getUrlCommon()
                        + "multi/multi_setting.png").getAbsolutePath());
                if (scale != 1) {
                    settingBitmap = BitmapScaler.scaleBitmap(settingBitmap, settingBitmap.getWidth() * scale, settingBitmap.getHeight() * scale);
                }
                rowHeight = (int) (settingBitmap.getHeight() * activity.getScaleFactor());
                settingView.setImageBitmap(settingBitmap);
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT
                        , FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.topMargin = (int) (activity.getTouchX() * 1.4);
                params.bottomMargin = bottomMargin;
                settingView.setLayoutParams(params);
                fl.addView(settingView);
                settingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("memberToShop", true);
                        activity.navigate(fragmentTag, "move_category", bundle);
                    }
                });

                //  保存済みのお気に入りID
                String favStr = AppPreferences.getInstance(activity.getApplicationContext()).getFavoriteShopIds(activity.appId);
                List<String> idList = new ArrayList<>(Arrays.asList(favStr.split(",")));
                if (!favStr.equals("")) {
                    for (int i = 0; i < idList.size(); i++) {
                        favoriteIds.add(Integer.valueOf(Integer.parseInt(idList.get(i))));
                    }
                }

                //  お気に入り店舗の一覧
                ArrayList categories = RootActivityImpl.bannerStore.getShopList();
                TableLayout table = new TableLayout(getActivity());
                int rowCount = 0;
                for (int i = 0; i < categories.size(); i++) {
                    if (favoriteIds != null && favoriteIds.contains(((ShopCategory) categories.get(i)).getId())) {
                        table.addView(new ItemRow(getActivity()).buildRow(i), getRowParams(-1, -1));
                        rowCount++;
                    }
                }
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT
                        , FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;
                params.topMargin = (int) (activity.getTouchX() * 1.54);
                table.setLayoutParams(params);
                fl.addView(table);

                Bitmap cellBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                        + "setting/setting_table_history_cell.png").getAbsolutePath());
                int cellHeight = (activity.getScaleFactor() != 1
                        ? BitmapScaler.scaleBitmap(cellBitmap, activity.getTouchX(), cellBitmap.getHeight() * activity.getScaleFactor())
                        : cellBitmap).getHeight();
                // buttonTop is 1.55 of getTouchX() plus one cell height per favorite row. At 1000
                // with a 120-pixel cell and two rows: 1550 + 240 = 1790.
                buttonTop = (int) (activity.getTouchX() * 1.55 + cellHeight * rowCount);
            }

            //  登録ボタン
            ImageButton but = new ImageButton(getActivity());
            but.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap resBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "install/btn_start.png").getAbsolutePath());
            but.setImageBitmap(scale != 1
                    ? BitmapScaler.scaleBitmap(resBitmap, resBitmap.getWidth() * scale, resBitmap.getHeight() * scale)
                    : resBitmap);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                but.setBackgroundDrawable(null);
            } else {
                but.setBackground(null);
            }

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.leftMargin = 0;
            // The button's top is buttonTop plus getScaleFactor() times 70, or times 130 on a
            // 1080-pixel screen and times 200 on 1440 to 1600. With buttonTop 1790 and factor 1.5
            // at 1080: 1790 + 195 = 1985.
            float top = buttonTop;
            params.topMargin = (int) (activity.getScaleFactor() * 70 + top);
            if (screenWidth == 1080) {
                params.topMargin = (int) (top + activity.getScaleFactor() * 130);
            } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                params.topMargin = (int) (top + activity.getScaleFactor() * 200);
            }
            params.bottomMargin = (int) (scaleF * 20);
            but.setLayoutParams(params);
            fl.addView(but);
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (attributesRequired) {
                        if (!isAttributesFilled()) {
                            callback.navigate(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                        if (favoriteEnabled && !hasFavorites()) {
                            callback.navigate(fragmentTag, "ATTR_ALERT", null);
                            return;
                        }
                    }
                    // The registering field is shared with every other submit button, so once any
                    // of them has submitted, all are blocked until registrationRefused clears it.
                    if (registering) {
                        return; //  連打ガード
                    }
                    registering = true;
                    Bundle bundle = new Bundle();
                    if (RootActivityImpl.primaryTracker.getMemberNumber() != null && !RootActivityImpl.primaryTracker.getMemberNumber().equals("")) {
                        bundle.putBoolean("ATTR_REGIST", true);    //  属性更新の場合
                    } else {
                        bundle.putBoolean("ATTR_REGIST", false);    //  カード登録の場合
                    }
                    callback.navigate(fragmentTag, "member_regist", bundle);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * お気に入り店舗一覧の行
     */
    public class ItemRow extends TableRow {

        /**
         * Holds the divider image of the most recent row; buildRow loads and rescales it again for
         * every row.
         */
        Bitmap lineBitmap;

        public ItemRow(Context context) {
            super(context);
        }

        /**
         * Fills this row with one shop. A white single-line text, getTouchX() wide and rowHeight
         * tall, shows the name at index pos of bannerStore.getShopList(), with a divider 3 * scale
         * tall below it. It returns the row itself so callers can add it straight to a table. pos
         * must be a valid index into that shop list, and rowHeight must already be set.
         */
        public TableRow buildRow(int pos) {
            // scale is getShakeLevel() times getScaleFactor(), the same product showMemberCard
            // uses. It sets the padding and the divider height: with scale 2, vertical padding is
            // 20, right padding 30 and the divider 6 pixels tall.
            float scale = activity.getShakeLevel() * activity.getScaleFactor();

            FrameLayout fl = new FrameLayout(getActivity());

            TextView text = new TextView(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX()
                    , rowHeight);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setLayoutParams(params);
            text.setSingleLine();
            text.setBackgroundColor(Color.parseColor("#FFFFFF"));
            text.setGravity(Gravity.CENTER_VERTICAL);
            int verticalPadding = (int) (10 * scale);
            text.setPadding(
                    (int) (activity.getTouchX() * 0.045)
                    , verticalPadding
                    , (int) (15 * scale)
                    , verticalPadding
            );
            text.setTextColor(Color.rgb(187, 187, 187));
            // The shop name uses a fixed 14 dip, whatever the scale factors applied elsewhere.
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            text.setText(((ShopCategory) RootActivityImpl.bannerStore.getShopList().get(pos)).getShopName());
            fl.addView(text);

            lineBitmap = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                    + "common/common_line.png").getAbsolutePath());
            if (activity.getScaleFactor() != 1) {
                lineBitmap = BitmapScaler.scaleBitmap(lineBitmap, activity.getTouchX(), lineBitmap.getHeight() * activity.getScaleFactor());
            }

            ImageView lineIV = new ImageView(getActivity());
            lineIV.setImageBitmap(lineBitmap);
            lineIV.setScaleType(ImageView.ScaleType.FIT_XY);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT
                    , (int) (scale * 3));
            params2.gravity = Gravity.TOP | Gravity.LEFT;
            // The divider starts at rowHeight, the bottom edge of the text, inside the same
            // FrameLayout, so each row is rowHeight plus the divider height tall.
            params2.topMargin = rowHeight;
            lineIV.setLayoutParams(params2);
            fl.addView(lineIV);

            // The FrameLayout holding text and divider becomes the row's only child.
            this.addView(fl);

            return this;
        }
    }
}
