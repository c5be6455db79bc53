/*
 * Shows a full-screen dialog with a three-by-three grid of category icons over a background image,
 * plus cancel and search buttons. Every image is read from a file under the common path from
 * AppPreferences and enlarged or shrunk by the activity's scale factor. onCreate builds the Dialog
 * window and then calls initIcons and buildLayout, and onCreateDialog hands that prebuilt dialog
 * back to the fragment. Tapping an icon stores a fixed category string and redraws each icon,
 * giving the tapped one its "_on" image. The search button either filters the activity's history
 * fragment or navigates to the app search with the category, and onDestroy clears the search
 * fragment's searching flag.
 */
package app.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

/**
 * アプリローカル検索オプション選択ダイアログ
 */

public class SelectAppDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Host activity, cast in onCreate; it supplies the touch size, scale factor, density, progress
     * display and navigation used by the layout and the buttons.
     */
    private RootActivityImpl activity;                                  // アクティビティ
    /**
     * Built in onCreate rather than in onCreateDialog, so that buildLayout can fill it before the
     * fragment asks for it.
     */
    private Dialog dialog;                                              // ダイアログ
    Resources resources;                                                // リソース
    DisplayMetrics metrics;                                             // 画面解像度情報
    /**
     * One IconState per grid cell, filled by initIcons; entry i belongs to the icon view whose id
     * is i + 1.
     */
    ArrayList iconStates;
    /**
     * Read from the "TYPE_SEARCH" argument; the value "mylist" sends the search button to the
     * history filter instead of navigation.
     */
    String searchType;
    int pendingIndex = 0;
    /**
     * Set by buildLayout from the activity's touch width; it picks the larger margins and
     * paddings.
     */
    boolean isLargeScreen = false;

    ImageView iconView;
    /**
     * Slots 0 to 8 hold the icon views with ids 1 to 9, so onClick can turn a loop index i into
     * the file pop_icon_(i+1).
     */
    ImageView[] iconViews;
    /**
     * Stays null until an icon is tapped; the search button refuses a null or empty value and
     * shows an error instead.
     */
    String industryCategory;

    /**
     * Margin in keyLineHorizontal units, 18 on large screens and 12 otherwise, so the pixel margin
     * is marginUnits * keyLineHorizontal.
     */
    int marginUnits;

    /**
     * Holds the IconState created last by initIcons; the list keeps every instance.
     */
    IconState iconState;

    /**
     * コンストラクタ
     */
    public SelectAppDialog() {
        // The list must exist before onCreate calls initIcons, which only appends to it.
        iconStates = new ArrayList();
    }

    /**
     * インスタンス生成
     */
    public static SelectAppDialog newInstance() {
        // Returns an instance with no arguments; the caller must set a Bundle with "TYPE_SEARCH"
        // before showing it, because onCreate reads getArguments() without a null check.
        return new SelectAppDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the whole dialog up front; onCreate runs before onCreateDialog in the fragment
        // lifecycle, so the dialog is complete when it is returned.
        super.onCreate(savedInstanceState);

        // Activity
        activity = (RootActivityImpl) getActivity();

        // Resources
        resources = getActivity().getResources();

        // ダイアログ生成
        dialog = new Dialog(getActivity());
        // Window features must be requested before content is set, so this call has to stay above
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A transparent window background leaves only the loaded background image visible around
        // the icon grid.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_select_app_layout);
        // 画面解像度の取得
        metrics = getActivity().getResources().getDisplayMetrics();
        // Stored for the search button's click handler, which compares it with "mylist".
        searchType = getArguments().getString("TYPE_SEARCH");


        // initIcons creates the iconViews array that buildLayout writes into, so it must run
        // first.
        initIcons();
        buildLayout();
    }

    /**
     * Creates the nine-slot view array and appends nine IconState objects, all unselected, with
     * indexes 1 through 9.
     */
    public void initIcons() {
        iconViews = new ImageView[9];
        for (int i = 1; i <= 9; i++) {
            iconState = new IconState();
            iconState.setIndex(i);
            iconState.setSelected(false);
            iconStates.add(iconState);
        }

        Toast.makeText(getContext(), "list size : " + iconStates.toString(), Toast.LENGTH_SHORT);

    }

    /**
     * レイアウトを構築する
     */
    private void buildLayout() {
        // Builds the view tree in code: a background-sized iconTable holds a three-row icon block
        // and a button strip, and both are added to the frame inside the dialog's scroll view.
        int keyLineHorizontal;

        // Only a touch width of exactly 480, 540 or 1440 counts as large; for example, 1440 gives
        // marginUnits 18 and paddings of 55 and 18 units, while 1080 gives 12 and paddings of 40
        // and 12.
        if(activity.getTouchX() == 480.0f || activity.getTouchX() == 540.0f || activity.getTouchX() == 1440.0f) {
            isLargeScreen = true;
            marginUnits = 18;
        } else {
            isLargeScreen = false;
            marginUnits = 12;
        }

        //1dp単位計算用
        keyLineHorizontal = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics)
                * activity
                .getScaleFactor() / activity.density);

        // keyLineHorizontal, computed just above, is one dp in pixels times the scale factor
        // divided by activity.density, cut to an int. For example, with a metrics density of 3.0,
        // activity.density 3.0 and a scale factor of 2.0, it is (int)(3.0 * 2.0 / 3.0) = 2. A
        // result under 1 truncates to 0, which zeroes every margin and padding built from it.
        FrameLayout dialogLayout = (FrameLayout) ((ScrollView) dialog.findViewById(R.id.scrollView1)).findViewById(R.id.layout_dialog_frame);
        RelativeLayout paddingLayout = new RelativeLayout(getActivity());
        // Sized to the touchX by touchY pixel area; being added first, it lies behind every later
        // child of the frame.
        paddingLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) activity.getTouchX(), (int) activity.getTouchY()));
        dialogLayout.addView(paddingLayout);//透明のレイアウトを一番背面にセットして解像度対策

        // 背景画像
        String backgroundImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_bg.png";
        // Each image path is the common path from AppPreferences joined to a relative file name,
        // and loadBitmap reads it from the file system.
        Bitmap backgroundImage = ResourceUtil.loadBitmap(new File(backgroundImagePath).getAbsolutePath());
        Drawable backgroundImageDrawable = null;
        // Scaling happens only when the factor is not 1.0; for example, a 600x400 image at factor
        // 1.5 is passed to BitmapScaler as 900x600.
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * backgroundImage.getWidth();
            float height = activity.getScaleFactor() * backgroundImage.getHeight();
            backgroundImage = BitmapScaler.scaleBitmap(backgroundImage, width, height);
        }
        FrameLayout.LayoutParams frameParams = null;
        backgroundImageDrawable = new BitmapDrawable(getResources(), backgroundImage);
        FrameLayout iconTable = new FrameLayout(getActivity());

        iconTable.setBackground(backgroundImageDrawable);
        // The vertical padding pushes the icon rows down from the top of the background and lifts
        // the button strip off its bottom; with keyLineHorizontal 2, that is 110 and 36 pixels on
        // large screens, or 80 and 24 otherwise.
        if(isLargeScreen)
            iconTable.setPadding(0, 55 * keyLineHorizontal, 0, 18 * keyLineHorizontal);
        else
            iconTable.setPadding(0, 40 * keyLineHorizontal, 0, 12 * keyLineHorizontal);

        // The table takes the size of the (possibly scaled) background bitmap and is centered in
        // the frame.
        frameParams = new FrameLayout.LayoutParams(backgroundImage.getWidth(), backgroundImage.getHeight());
        frameParams.gravity = Gravity.CENTER;
        iconTable.setLayoutParams(frameParams);

        //1行目
        String iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_1.png";
        Bitmap iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * iconImage.getWidth();
            float height = activity.getScaleFactor() * iconImage.getHeight();
            iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
        }

        FrameLayout tableRow = new FrameLayout(getActivity());
        // Room for three icon heights plus 22 units, using icon 1's height; for example, 100-pixel
        // icons with keyLineHorizontal 2 give 300 + 44 = 344 pixels. With rows placed at top,
        // center and bottom, 11 units remain between rows.
        frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (iconImage.getHeight() * 3) + (22 * keyLineHorizontal));
        tableRow.setLayoutParams(frameParams);

        FrameLayout row = new FrameLayout(getActivity());
        // The first row keeps the default top gravity inside tableRow.
        frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconImage.getHeight());
        row.setLayoutParams(frameParams);

        iconView = new ImageView(getActivity());
        // Ids 1 to 9 are the values that onClick switches on, so each icon's id must match its
        // case there.
        iconView.setId(1);
        frameParams = new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
        frameParams.gravity = Gravity.LEFT;
        // The left column sits marginUnits inside the left edge; the center column is centered
        // with no margin; the right column sits the same distance inside the right edge.
        frameParams.leftMargin = marginUnits * keyLineHorizontal;
        iconView.setLayoutParams(frameParams);
        iconView.setImageBitmap(iconImage);
        // Stored at id - 1 so the redraw loop in onClick can find this view by list index.
        iconViews[0] = iconView;
        // The fragment itself handles icon taps through onClick(View).
        iconView.setOnClickListener(this);

        row.addView(iconView);

        iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_2.png";
        iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * iconImage.getWidth();
            float height = activity.getScaleFactor() * iconImage.getHeight();
            iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
        }

        iconView = new ImageView(getActivity());
        iconView.setId(2);
        frameParams = new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
        frameParams.gravity = Gravity.CENTER_HORIZONTAL;
        frameParams.leftMargin = 0;
        iconView.setLayoutParams(frameParams);
        iconView.setImageBitmap(iconImage);
        iconViews[1] = iconView;
        iconView.setOnClickListener(this);

        row.addView(iconView);

        iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_3.png";
        iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * iconImage.getWidth();
            float height = activity.getScaleFactor() * iconImage.getHeight();
            iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
        }

        iconView = new ImageView(getActivity());
        iconView.setId(3);
        frameParams = new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
        frameParams.gravity = Gravity.RIGHT;
        frameParams.rightMargin = marginUnits * keyLineHorizontal;
        iconView.setLayoutParams(frameParams);
        iconView.setImageBitmap(iconImage);
        iconViews[2] = iconView;
        iconView.setOnClickListener(this);

        row.addView(iconView);

        tableRow.addView(row);

        //2行目
        FrameLayout row2 = new FrameLayout(getActivity());
        // Sized from icon 3's height, the last bitmap loaded; center-vertical gravity places this
        // row in the middle of tableRow.
        frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconImage.getHeight());
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        row2.setLayoutParams(frameParams);

        iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_4.png";
        iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * iconImage.getWidth();
            float height = activity.getScaleFactor() * iconImage.getHeight();
            iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
        }


        iconView = new ImageView(getActivity());
        iconView.setId(4);
        frameParams = new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
        frameParams.gravity = Gravity.LEFT;
        frameParams.leftMargin = marginUnits * keyLineHorizontal;
        iconView.setLayoutParams(frameParams);
        iconView.setImageBitmap(iconImage);
        iconViews[3] = iconView;
        iconView.setOnClickListener(this);

        row2.addView(iconView);

        iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_5.png";
        iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * iconImage.getWidth();
            float height = activity.getScaleFactor() * iconImage.getHeight();
            iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
        }


        iconView = new ImageView(getActivity());
        iconView.setId(5);
        frameParams = new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
        frameParams.gravity = Gravity.CENTER_HORIZONTAL;
        frameParams.leftMargin = 0;
        iconView.setLayoutParams(frameParams);
        iconView.setImageBitmap(iconImage);
        iconViews[4] = iconView;

        iconView.setOnClickListener(this);

        row2.addView(iconView);

        iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_6.png";
        iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * iconImage.getWidth();
            float height = activity.getScaleFactor() * iconImage.getHeight();
            iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
        }


        iconView = new ImageView(getActivity());
        iconView.setId(6);
        frameParams = new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
        frameParams.gravity = Gravity.RIGHT;
        frameParams.rightMargin = marginUnits * keyLineHorizontal;
        iconView.setLayoutParams(frameParams);
        iconView.setImageBitmap(iconImage);
        iconViews[5] = iconView;
        iconView.setOnClickListener(this);

        row2.addView(iconView);

        tableRow.addView(row2);

        //3行目
        FrameLayout row3 = new FrameLayout(getActivity());
        // Sized from icon 6's height; bottom gravity puts this row at the foot of tableRow.
        frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconImage.getHeight());
        frameParams.gravity = Gravity.BOTTOM;
        row3.setLayoutParams(frameParams);

        iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_7.png";
        iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * iconImage.getWidth();
            float height = activity.getScaleFactor() * iconImage.getHeight();
            iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
        }


        iconView = new ImageView(getActivity());
        iconView.setId(7);
        frameParams = new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
        frameParams.gravity = Gravity.LEFT;
        frameParams.leftMargin = marginUnits * keyLineHorizontal;
        iconView.setLayoutParams(frameParams);
        iconView.setImageBitmap(iconImage);
        iconViews[6] = iconView;
        iconView.setOnClickListener(this);

        row3.addView(iconView);

        iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_8.png";
        iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * iconImage.getWidth();
            float height = activity.getScaleFactor() * iconImage.getHeight();
            iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
        }


        iconView = new ImageView(getActivity());
        iconView.setId(8);
        frameParams = new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
        frameParams.gravity = Gravity.CENTER_HORIZONTAL;
        frameParams.leftMargin = 0;
        iconView.setLayoutParams(frameParams);
        iconView.setImageBitmap(iconImage);
        iconViews[7] = iconView;
        iconView.setOnClickListener(this);

        row3.addView(iconView);

        iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_9.png";
        iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * iconImage.getWidth();
            float height = activity.getScaleFactor() * iconImage.getHeight();
            iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
        }


        iconView = new ImageView(getActivity());
        iconView.setId(9);
        frameParams = new FrameLayout.LayoutParams(iconImage.getWidth(), iconImage.getHeight());
        frameParams.gravity = Gravity.RIGHT;
        frameParams.rightMargin = marginUnits * keyLineHorizontal;
        iconView.setLayoutParams(frameParams);
        iconView.setImageBitmap(iconImage);
        iconViews[8] = iconView;
        iconView.setOnClickListener(this);

        row3.addView(iconView);

        tableRow.addView(row3);
        // The icon block sits under the table's top padding, because a FrameLayout places its
        // children inside its own padding.
        iconTable.addView(tableRow);

        // Full width and bottom-aligned, so the buttons sit just above the table's bottom padding.
        FrameLayout buttonTable = new FrameLayout(getActivity());
        frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.BOTTOM;
        buttonTable.setLayoutParams(frameParams);

        // キャンセルボタン
        String cancelImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_btn_cancel.png";
        Bitmap cancelBitmap = ResourceUtil.loadBitmap(new File(cancelImagePath).getAbsolutePath());
        if(activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * cancelBitmap.getWidth();
            float height = activity.getScaleFactor() * cancelBitmap.getHeight();
            cancelBitmap = BitmapScaler.scaleBitmap(cancelBitmap, width, height);
        }

        ImageView cancelButton = new ImageView(getActivity());
        cancelButton.setImageBitmap(cancelBitmap);
        // Wrap-content size; it takes the bitmap's size, placed bottom-left with the same left
        // margin as the icon columns.
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.gravity = Gravity.BOTTOM;
        cancelParams.leftMargin = marginUnits * keyLineHorizontal;
        cancelButton.setLayoutParams(cancelParams);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without using any selected category and turns off the
                // activity's progress display.
                dialog.dismiss();
                // 通信中ダイアログを非表示にする
                activity.showProgress(false);
            }
        });
        buttonTable.addView(cancelButton);

        // 検索ボタン
        String searchImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_btn_search.png";
        Bitmap searchBitmap = ResourceUtil.loadBitmap(new File(searchImagePath).getAbsolutePath());
        if (activity.getScaleFactor() != 1.0f) {
            float width = activity.getScaleFactor() * searchBitmap.getWidth();
            float height = activity.getScaleFactor() * searchBitmap.getHeight();
            searchBitmap = BitmapScaler.scaleBitmap(searchBitmap, width, height);
        }


        ImageView searchButton = new ImageView(getActivity());
        searchButton.setImageBitmap(searchBitmap);
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom-right, mirroring the cancel button with a right margin.
        searchParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        searchParams.rightMargin = marginUnits * keyLineHorizontal;
        searchButton.setLayoutParams(searchParams);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no category chosen, an error dialog opens and this dialog stays open.
                if (industryCategory == null || industryCategory.equals("")) {
                    String errorMessage = getResources().getString(R.string.app_search_no_selected);
                    showError(errorMessage);
                } else {
                    // The activity flag is set before either route, so it is already true when the
                    // history filter or navigation runs.
                    activity.searchFromDialog = true;

                    // The category is put in a Bundle under "INDUSTRY_CATEGORY"; only the navigate
                    // branch passes it on.
                    Bundle params = new Bundle();
                    params.putString("INDUSTRY_CATEGORY", industryCategory);

                    // searchType comes from the arguments; "mylist" filters the history fragment
                    // by the category, and any other value navigates to "search_app_shop" with the
                    // Bundle.
                    if(searchType.equals("mylist")) {
                        activity.historyFragment.filterByCategory(industryCategory);
                    } else {
                        // 選択した業種を渡してアプリ検索を行う
                        activity.navigate("SelectAppDialog", "search_app_shop", params);
                    }

                    // Both routes close the dialog after handing off the category.
                    dialog.dismiss();
                }
            }
        });
        buttonTable.addView(searchButton);

        // The button strip is added after the icon block, so it is drawn above the block where
        // they overlap.
        iconTable.addView(buttonTable);
        // Added after paddingLayout, so the icon table is drawn on top of it.
        dialogLayout.addView(iconTable);
    }

    /**
     * Shows a modal alert with the error title, the given message and a single close button.
     */
    public void showError(String message) {
        String title = getResources().getString(R.string.error_title);
        String buttonText = getResources().getString(R.string.dialog_button_close);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This dialog is the alert's DialogInterface parameter, not the fragment's
                        // dialog field, so only the alert closes.
                        dialog.dismiss();
                    }
                })
                .show();
        // Called after show(); once set, the back key and outside touches cannot close the alert,
        // so only the close button does.
        dialog.setCancelable(false);
    }

    @Override
    public void onClick(View view) {
        // Each id from 1 to 9 stores its own fixed category string and marks the IconState at
        // index id - 1; any other id changes nothing here, but the loop below still redraws the
        // icons.
        switch (view.getId()) {
            case 1:
                industryCategory = "\u30ea\u30e9\u30af\u30fb\u30dc\u30c7\u30a3\u30b1\u30a2";
                ((IconState) iconStates.get(0)).setSelected(true);
                break;
            case 2:
                industryCategory = "\u30d3\u30e5\u30fc\u30c6\u30a3";
                ((IconState) iconStates.get(1)).setSelected(true);
                break;
            case 3:
                industryCategory = "\u533b\u7642";
                ((IconState) iconStates.get(2)).setSelected(true);
                break;
            case 4:
                industryCategory = "\u8da3\u5473\u30fb\u6559\u80b2";
                ((IconState) iconStates.get(3)).setSelected(true);
                break;
            case 5:
                industryCategory = "\u66ae\u3089\u3057\u30fb\u751f\u6d3b";
                ((IconState) iconStates.get(4)).setSelected(true);
                break;
            case 6:
                industryCategory = "\u30b0\u30eb\u30e1";
                ((IconState) iconStates.get(5)).setSelected(true);
                break;
            case 7:
                industryCategory = "\u304a\u51fa\u304b\u3051\u30fb\u30ec\u30b8\u30e3\u30fc";
                ((IconState) iconStates.get(6)).setSelected(true);
                break;
            case 8:
                industryCategory = "\u30b7\u30e7\u30c3\u30d4\u30f3\u30b0";
                ((IconState) iconStates.get(7)).setSelected(true);
                break;
            case 9:
                industryCategory = "\u30d3\u30b8\u30cd\u30b9";
                ((IconState) iconStates.get(8)).setSelected(true);
                break;
        }

        // Each tap reloads and rescales every icon image. The marked entry gets its "_on" file and
        // its flag is reset, so at most one flag is set per tap and the next tap starts clean. For
        // example, tapping id 4 loads pop_icon_4_on.png into iconViews[3], and the other views get
        // the plain pop_icon_n.png.
        for (int i = 0; i < iconStates.size(); i++) {
            if (((IconState) iconStates.get(i)).isSelected()) {
                String iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_"+ (i + 1) +"_on.png";
                Bitmap iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
                if (activity.getScaleFactor() != 1.0f) {
                    float width = activity.getScaleFactor() * iconImage.getWidth();
                    float height = activity.getScaleFactor() * iconImage.getHeight();
                    iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
                }
                iconViews[i].setImageBitmap(iconImage);
                ((IconState) iconStates.get(i)).setSelected(false);
            } else {
                String iconImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_"+ (i + 1) +".png";
                Bitmap iconImage = ResourceUtil.loadBitmap(new File(iconImagePath).getAbsolutePath());
                if (activity.getScaleFactor() != 1.0f) {
                    float width = activity.getScaleFactor() * iconImage.getWidth();
                    float height = activity.getScaleFactor() * iconImage.getHeight();
                    iconImage = BitmapScaler.scaleBitmap(iconImage, width, height);
                }
                iconViews[i].setImageBitmap(iconImage);
            }
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog prepared in onCreate instead of building a new one, so the layout
        // from buildLayout is what gets shown.
        return dialog;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's search fragment's searching flag whenever this fragment is
        // destroyed, whichever button or route closed it.
        activity.wagamachiSearchFragment.searching = false;
    }

    /**
     * Inner class holding one grid cell's index, 1 to 9 as set by initIcons, and its selected
     * flag.
     */
    public class IconState {
        int index;
        boolean selected;

        public boolean isSelected() {
            return selected;
        }

        public void setIndex(int i) {
            this.index = i;
        }

        /**
         * The flag is true only between the switch in onClick and the redraw loop, which resets
         * it.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
