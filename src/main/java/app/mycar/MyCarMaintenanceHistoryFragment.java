/*
 * Builds a screen listing six maintenance items for one car, each showing either a placeholder
 * icon or a saved date read from AppPreferences under a key made of an item prefix plus carId.
 * onCreate reads the car id, sizes and density data from the host activity and shows a progress
 * indicator. onCreateView inflates the layout and starts a thread whose run waits 700 ms, then
 * posts buildMaintenanceItems to the main thread, which adds every header, row and divider in code
 * and hides the indicator. Tapping an item's icon or date sets dialogPending and opens
 * MaintenanceDateDialog with that item's key. refreshDateView re-reads one key, swaps that item's
 * icon and date visibility, and is the only place that clears dialogPending.
 */
package app.mycar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import dialog.MaintenanceDateDialog;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.fragment.NavigationFragment;

// マイカー>整備履歴

public class MyCarMaintenanceHistoryFragment extends AbstractCommonFragment implements Runnable {
    // ルートレイアウト
    RelativeLayout rootLayout;
    /**
     * Host activity cast in onCreate. It supplies the scale factor, density, getTouchX,
     * navigation, progress display and the main fragments used in onResume, so it must be set
     * before buildMaintenanceItems or onResume runs.
     */
    RootActivityImpl mainActivity;
    Resources resources;
    /**
     * Display metrics of the activity's resources, used to convert dp values into pixels for onePt
     * and for the body text's extra line spacing.
     */
    DisplayMetrics displayMetrics;
    /**
     * Fixed pixel height of every item row, set in onCreate as getTouchX() * 0.13 truncated to
     * int; for example 1080 gives 140.
     */
    int rowHeight;
    /**
     * Suffix appended to every preference key, so each car keeps its own six dates. It is the
     * empty string when the CAR_ID argument is absent, and the keys then end in a bare underscore
     * such as DATE_WASHER_MYCAR_.
     */
    String carId;

    // カスタムパーツ参照
    ImageView washerIcon;
    /**
     * Each item has one of these placeholder icons and one of the date TextViews below, stacked in
     * the same date frame, and only one of the two is visible at a time. All twelve are created in
     * buildMaintenanceItems and read again in refreshDateView, so refreshDateView needs
     * buildMaintenanceItems to have run first.
     */
    ImageView wiperIcon;
    ImageView engineOilIcon;
    ImageView oilFilterIcon;
    ImageView batteryIcon;
    ImageView airFilterIcon;
    /**
     * Each date TextView holds the stored date as its text. Its click handler passes that text
     * back to the dialog as the initial value, so the text must stay equal to what is stored under
     * the key.
     */
    TextView washerDate;
    TextView wiperDate;
    TextView engineOilDate;
    TextView oilFilterDate;
    TextView batteryDate;
    TextView airFilterDate;

    // ダイアログポップアップ中フラグ
    public boolean dialogPending = false;

    // 選択肢ダイアログ表示
    private void showDateDialog(String prefKey, String initStr) {
        // フラグメントトランザクションを開始
        FragmentTransaction trans = this.getActivity().getSupportFragmentManager().beginTransaction();

        // フラグメントを作成して、そのフラグメントを表示
        MaintenanceDateDialog newFragment = MaintenanceDateDialog.newInstance(mainActivity);

        // 指定された引数をbundleにセット
        Bundle args = new Bundle();

        // Empty strings are left out of the bundle rather than stored. A tap on a placeholder icon
        // passes "" as initStr, so the dialog receives no MAINTENANCE_DAY entry at all, while the
        // key is normally always present because it is a non-empty prefix plus carId.
        if (!TextUtils.isEmpty(prefKey)) {
            args.putString("KEY_VALUE", prefKey);
        }
        if (!TextUtils.isEmpty(initStr)) {
            args.putString("MAINTENANCE_DAY", initStr);
        }
        newFragment.setArguments(args);

        // show() commits the transaction begun above and adds the dialog under the tag "Tag".
        // Nothing here clears dialogPending; only refreshDateView does.
        newFragment.show(trans, "Tag");
    }

    // 設定項目配置
    public void buildMaintenanceItems() {
        // スクロールビュー内のフレーム参照
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        // Every header, text, button, row and divider below is appended to this LinearLayout in
        // order, so the order of the addView calls is the on-screen order from top to bottom.
        LinearLayout scrollFrame = (LinearLayout) scrollView.findViewById(R.id.mycar_maintenance_history_frame);

        // 1dpをセット
        int onePt = (int) (1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) *
                mainActivity.getScaleFactor() / mainActivity.density);

        // ヘッダレイアウトを作成
        FrameLayout headerFrame = new FrameLayout(getActivity());
        // onePt, computed just above, is the pixel size of one dp multiplied by the scale factor
        // and divided by the activity's density. For example, 3.0 px per dp, a factor of 1 and a
        // density of 3.0 give 1. The int cast truncates, so a result below 1 becomes 0 and every
        // margin and divider built from onePt collapses. The header height is getTouchX() * 0.18
        // truncated; 1080 gives 194.
        headerFrame.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (mainActivity.getTouchX() * 0.18)));

        // タイトル文字列を追加
        TextView tv = new TextView(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The title sits in a FrameLayout, so CENTER gravity centers it both ways within the
        // header, independently of the close icon placed later in the same frame.
        lp.gravity = Gravity.CENTER;
        tv.setLayoutParams(lp);
        // setTextSize with one argument takes scaled pixels, so the 14 sp base size is multiplied
        // by the activity's scale factor; every other text size in this method follows the same
        // pattern.
        tv.setTextSize(14 * mainActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(34, 34, 34));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(getResources().getString(R.string.title_mycar_maintenance_history));
        headerFrame.addView(tv);

        // 閉じるアイコンの作成
        File imageFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "omiseapp/nav_icon_close.png");
        // Every image on this screen is read from a file under the base path returned by
        // getUrlCommon plus a fixed relative name. File is used only to get the absolute path
        // string that ResourceUtil.loadBitmap takes.
        String imagePath = imageFile.getAbsolutePath();

        // 画像を取り出す
        Bitmap image = ResourceUtil.loadBitmap(imagePath);
        // Scaling is skipped when the factor is exactly 1. Otherwise both dimensions are
        // multiplied by the factor; for example, a 48 x 48 image with a factor of 1.5 is scaled to
        // 72 x 72.
        if (mainActivity.getScaleFactor() != 1)
            image = BitmapScaler.scaleBitmap(image, image.getWidth() * mainActivity.getScaleFactor(),
                    image.getHeight() * mainActivity.getScaleFactor());

        // 閉じるアイコンを追加
        ImageView iv = new ImageView(getActivity());
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The close icon is pinned to the end edge of the header and vertically centered, 9 onePt
        // in from that edge.
        lp.gravity = Gravity.END | Gravity.CENTER;
        lp.rightMargin = onePt * 9;
        iv.setLayoutParams(lp);
        iv.setImageBitmap(image);
        iv.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 戻る
                mainActivity.navigate(fragmentTag, "page_back", null);
            }
        });
        headerFrame.addView(iv);

        // 区切り線
        ImageView view = new ImageView(getActivity());
        // The divider is 1 onePt high. Because FrameLayout children overlap, BOTTOM gravity lays
        // it along the header's lower edge instead of stacking it below the title.
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        lp.gravity = Gravity.BOTTOM;
        view.setLayoutParams(lp);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        headerFrame.addView(view);

        // マイカー項目リストフレームに追加
        scrollFrame.addView(headerFrame);

        // [本文]文言を追加
        tv = new TextView(getActivity());
        LinearLayout.LayoutParams lp1 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.CENTER_HORIZONTAL;
        // The body text starts 24 onePt below the header. The 20 onePt horizontal padding keeps
        // the full-width text away from both screen edges.
        lp1.topMargin = onePt * 24;
        tv.setLayoutParams(lp1);
        tv.setTextSize(14 * mainActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(34, 34, 34));
        tv.setPadding(onePt * 20, 0, onePt * 20, 0);
        tv.setTypeface(Typeface.DEFAULT);
        // Adds 6 dp, converted to pixels, of extra space between lines; the multiplier 1 leaves
        // the normal line height unchanged.
        tv.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics), 1);
        tv.setText(getResources().getString(R.string.text_body_mycar_maintenance_history));
        scrollFrame.addView(tv);

        // [フレーム] 履歴ボタンを配置
        // 履歴ボタン画像の作成
        imageFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/history_button.png");
        imagePath = imageFile.getAbsolutePath();

        // 画像を取り出す
        image = ResourceUtil.loadBitmap(imagePath);
        if (mainActivity.getScaleFactor() != 1)
            image = BitmapScaler.scaleBitmap(image, image.getWidth() * mainActivity.getScaleFactor(),
                    image.getHeight() * mainActivity.getScaleFactor());
        // tableWidth is the scaled width of the history button image. Each row's date frame uses
        // it as its width and the same 10 onePt right margin as the button, so the date column
        // lines up directly under the button.
        int tableWidth = image.getWidth();

        // 履歴ボタンを追加
        iv = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Right-aligned in the vertical LinearLayout, 32 onePt below the body text.
        lp1.gravity = Gravity.END;
        lp1.rightMargin = onePt * 10;
        lp1.topMargin = onePt * 32;

        iv.setLayoutParams(lp1);
        iv.setImageBitmap(image);
        iv.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 処理なし
            }
        });
        scrollFrame.addView(iv);

        // 区切り線
        view = new ImageView(getActivity());
        // This divider, with a 5 onePt top margin, opens the first item row; every later row is
        // opened the same way.
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        lp1.topMargin = onePt * 5;
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // [フレーム] 洗車サービス表示領域
        FrameLayout cell_frame = new FrameLayout(getActivity());
        // The row has a fixed height of rowHeight and a white background. Its children overlap
        // because it is a FrameLayout, so each child's horizontal position comes only from its
        // gravity and margins.
        cell_frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        cell_frame.setBackgroundColor(Color.rgb(255, 255, 255));

        // 洗車サービスアイコンを表示
        File iconFile =
                new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/icon-washer.png");

        // 画像を取り出す
        Bitmap iconImage = ResourceUtil.loadBitmap(iconFile.getAbsolutePath());
        // The item icon is scaled the same way as the header images. Its scaled width is used just
        // below to place the label.
        if (mainActivity.getScaleFactor() != 1) {
            iconImage = BitmapScaler.scaleBitmap(iconImage, iconImage.getWidth() * mainActivity.getScaleFactor(),
                    iconImage.getHeight() * mainActivity.getScaleFactor());
        }

        ImageView iconV = new ImageView(getActivity());
        FrameLayout.LayoutParams lpIcon = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        // The item icon sits 10 onePt from the row's start edge and is vertically centered.
        lpIcon.leftMargin = onePt * 10;
        iconV.setLayoutParams(lpIcon);
        iconV.setImageBitmap(iconImage);
        cell_frame.addView(iconV);

        // 洗車サービスラベル表示
        tv = new TextView(getActivity());
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        // The label starts after the icon plus a gap. With a 60 px icon and onePt of 3, the icon
        // spans 30–90 px and the label starts at 60 + 45 = 105 px, leaving a 15 px gap. The icon
        // margin is counted once in the label margin and once in the gap, which is how the 5 onePt
        // difference arises.
        lp.leftMargin = iconImage.getWidth() + onePt * 15;
        tv.setLayoutParams(lp);
        tv.setTextSize(12 * mainActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(51, 51, 51));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(getResources().getString(R.string.text_washer_service_mycar));
        cell_frame.addView(tv);

        // [フレーム] 日付用のFrame
        FrameLayout dateFrame = new FrameLayout(getActivity());

        // The date frame is tableWidth wide, sits 10 onePt from the row's end edge and is
        // vertically centered, so its two children can center themselves inside it.
        FrameLayout.LayoutParams lpDate =
                new FrameLayout.LayoutParams(tableWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpDate.rightMargin = onePt * 10;
        lpDate.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame.setLayoutParams(lpDate);

        // 整備履歴 未登録アイコンを取得（洗車サービス）
        File historyFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/history_unregistered.png");

        // アイコンを配置
        washerIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams lpIcon1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The placeholder icon is centered inside the date frame, in the same spot as the date
        // text, because only one of them is shown at a time.
        lpIcon1.gravity = Gravity.CENTER;
        washerIcon.setLayoutParams(lpIcon1);

        // 画像を取り出す
        Bitmap icon = ResourceUtil.loadBitmap(historyFile.getAbsolutePath());
        // The placeholder image from historyFile is decoded and scaled again for each row, so each
        // row's icon gets its own Bitmap object.
        if (mainActivity.getScaleFactor() != 1)
            icon = BitmapScaler.scaleBitmap(icon, icon.getWidth() * mainActivity.getScaleFactor(),
                    icon.getHeight() * mainActivity.getScaleFactor());

        washerIcon.setImageBitmap(icon);
        // Placeholder tap handler for this item. It opens the dialog with no initial date because
        // no date is stored yet when the icon is showing.
        washerIcon.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                // The flag is set before the dialog is created, so a second tap arriving before
                // the dialog appears already hits the return above.
                dialogPending = true;

                // 初期値は空で選択肢ダイアログを表示させる
                showDateDialog("DATE_WASHER_MYCAR_" + carId, "");
            }
        });
        dateFrame.addView(washerIcon);

        // テキストを配置
        washerDate = new TextView(getActivity());
        FrameLayout.LayoutParams lpDate1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpDate1.gravity = Gravity.CENTER;
        washerDate.setLayoutParams(lpDate1);
        // The date text uses 13 sp times the scale factor, one step larger than the 12 sp item
        // label.
        washerDate.setTextSize(13 * mainActivity.getScaleFactor());
        washerDate.setTextColor(Color.rgb(51, 51, 51));
        washerDate.setTypeface(Typeface.DEFAULT_BOLD);

        // Date tap handler. It sends the same key as the icon handler plus the date currently
        // shown, which was read from that key, so the dialog opens on the saved date.
        washerDate.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 既存値をセットして選択肢ダイアログを表示させる
                String savedDate = washerDate.getText().toString();
                // The key is rebuilt from the same prefix and carId as the icon handler and the
                // preference read below. All three must match for the edited value to reach this
                // row.
                showDateDialog("DATE_WASHER_MYCAR_" + carId, savedDate);
            }
        });
        dateFrame.addView(washerDate);

        // The date frame is added after the label, so if a long label reaches the date column,
        // FrameLayout draws the date frame on top of it.
        cell_frame.addView(dateFrame);

        // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
        AppPreferences preferences = AppPreferences.getInstance(getContext());
        // This row reads its key with getStringByName, and the washer branch of refreshDateView
        // uses the same getter.
        String date = preferences.getStringByName(
                "DATE_WASHER_MYCAR_" + carId);
        // An empty stored value shows the placeholder icon and hides the date with GONE. Any other
        // value is shown as the date text and hides the icon. The comparison calls equals on the
        // returned value, so it relies on the getter returning a non-null string.
        if (date.equals("")) {
            // アイコンを表示
            washerIcon.setVisibility(View.VISIBLE);
            // テキストを非表示
            washerDate.setVisibility(View.GONE);
        } else {
            // アイコンを非表示
            washerIcon.setVisibility(View.GONE);
            // テキストに日付をセット
            washerDate.setText(date);
            // テキストを表示
            washerDate.setVisibility(View.VISIBLE);
        }

        // The row is appended only after its date frame and initial visibility are set, so it
        // enters the list complete.
        scrollFrame.addView(cell_frame);

        // 区切り線
        view = new ImageView(getActivity());
        // This divider has no top margin and closes the row directly. The next divider, with a 5
        // onePt top margin, opens the following row, leaving two 1 onePt lines separated by a 5
        // onePt gap.
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // 区切り線
        view = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        lp1.topMargin = onePt * 5;
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // [フレーム] ワイパーサービス表示領域
        cell_frame = new FrameLayout(getActivity());
        // The wiper row repeats the washer row's structure and differs only in its icon file,
        // label string, key prefix DATE_WIPER_MYCAR_ and preference getter.
        cell_frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        cell_frame.setBackgroundColor(Color.rgb(255, 255, 255));

        // ワイパーサービスアイコンを表示
        iconFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/icon-wiper.png");

        // 画像を取り出す
        iconImage = ResourceUtil.loadBitmap(iconFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            iconImage = BitmapScaler.scaleBitmap(iconImage, iconImage.getWidth() * mainActivity.getScaleFactor(),
                    iconImage.getHeight() * mainActivity.getScaleFactor());
        }

        iconV = new ImageView(getActivity());
        lpIcon = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        lpIcon.leftMargin = onePt * 10;
        iconV.setLayoutParams(lpIcon);
        iconV.setImageBitmap(iconImage);
        cell_frame.addView(iconV);

        // ワイパーサービスラベル表示
        tv = new TextView(getActivity());
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        // The label offset again depends on this row's own scaled icon width, so icons of
        // different widths give different label positions.
        lp.leftMargin = iconImage.getWidth() + onePt * 15;
        tv.setLayoutParams(lp);
        tv.setTextSize(12 * mainActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(51, 51, 51));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(getResources().getString(R.string.text_wiper_service_mycar));
        cell_frame.addView(tv);

        // [フレーム] 日付用のFrame
        dateFrame = new FrameLayout(getActivity());

        // フレームセット
        lpDate = new FrameLayout.LayoutParams(tableWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Same width, margin and gravity as the washer date frame, which keeps all date columns
        // vertically aligned.
        lpDate.rightMargin = onePt * 10;
        lpDate.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame.setLayoutParams(lpDate);

        // アイコンを配置
        wiperIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams lpIcon2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon2.gravity = Gravity.CENTER;
        wiperIcon.setLayoutParams(lpIcon2);

        // 画像を取り出す
        icon = ResourceUtil.loadBitmap(historyFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1)
            icon = BitmapScaler.scaleBitmap(icon, icon.getWidth() * mainActivity.getScaleFactor(),
                    icon.getHeight() * mainActivity.getScaleFactor());

        wiperIcon.setImageBitmap(icon);
        // The icon and date handlers of this row both use the DATE_WIPER_MYCAR_ prefix, the prefix
        // refreshDateView tests in its wiper branch.
        wiperIcon.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 初期値は空で選択肢ダイアログを表示させる
                showDateDialog("DATE_WIPER_MYCAR_" + carId, "");

            }
        });

        dateFrame.addView(wiperIcon);

        // テキストを配置
        wiperDate = new TextView(getActivity());
        FrameLayout.LayoutParams lpDate2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpDate2.gravity = Gravity.CENTER;
        wiperDate.setLayoutParams(lpDate2);
        wiperDate.setTextSize(13 * mainActivity.getScaleFactor());
        wiperDate.setTextColor(Color.rgb(51, 51, 51));
        wiperDate.setTypeface(Typeface.DEFAULT_BOLD);

        wiperDate.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 既存値をセットして選択肢ダイアログを表示させる
                String savedDate = wiperDate.getText().toString();
                showDateDialog("DATE_WIPER_MYCAR_" + carId, savedDate);
            }
        });

        dateFrame.addView(wiperDate);

        cell_frame.addView(dateFrame);

        // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
        preferences = AppPreferences.getInstance(getContext());
        // The wiper row uses getSavedValue. refreshDateView uses the same getter.
        date = preferences.getSavedValue(
                "DATE_WIPER_MYCAR_" + carId);
        // The wiper row uses the same empty-string switch between icon and date as the washer row.
        if (date.equals("")) {
            // アイコンを表示
            wiperIcon.setVisibility(View.VISIBLE);
            // テキストを非表示
            wiperDate.setVisibility(View.GONE);
        } else {
            // アイコンを非表示
            wiperIcon.setVisibility(View.GONE);
            // テキストに日付をセット
            wiperDate.setText(date);
            // テキストを表示
            wiperDate.setVisibility(View.VISIBLE);
        }

        // The wiper row is appended after the washer row and its two dividers, keeping the fixed
        // item order.
        scrollFrame.addView(cell_frame);

        // 区切り線
        view = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // 区切り線
        view = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        lp1.topMargin = onePt * 5;
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // [フレーム] エンジンオイルサービス表示領域
        cell_frame = new FrameLayout(getActivity());
        // The engine oil row has the same structure, keyed by DATE_ENGINE_OIL_MYCAR_ plus carId.
        cell_frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        cell_frame.setBackgroundColor(Color.rgb(255, 255, 255));

        // エンジンオイルサービスアイコンを表示
        iconFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/icon-engineoil.png");

        // 画像を取り出す
        iconImage = ResourceUtil.loadBitmap(iconFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            iconImage = BitmapScaler.scaleBitmap(iconImage, iconImage.getWidth() * mainActivity.getScaleFactor(),
                    iconImage.getHeight() * mainActivity.getScaleFactor());
        }

        iconV = new ImageView(getActivity());
        lpIcon = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        lpIcon.leftMargin = onePt * 10;
        iconV.setLayoutParams(lpIcon);
        iconV.setImageBitmap(iconImage);
        cell_frame.addView(iconV);

        // エンジンオイルサービスラベル表示
        tv = new TextView(getActivity());
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = iconImage.getWidth() + onePt * 15;
        tv.setLayoutParams(lp);
        tv.setTextSize(12 * mainActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(51, 51, 51));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(getResources().getString(R.string.text_engineoil_service_mycar));
        cell_frame.addView(tv);

        // [フレーム] 日付用のFrame
        dateFrame = new FrameLayout(getActivity());

        // フレームセット
        lpDate = new FrameLayout.LayoutParams(tableWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpDate.rightMargin = onePt * 10;
        lpDate.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame.setLayoutParams(lpDate);

        // アイコンを配置
        engineOilIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams lpIcon3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon3.gravity = Gravity.CENTER;
        engineOilIcon.setLayoutParams(lpIcon3);

        // 画像を取り出す
        icon = ResourceUtil.loadBitmap(historyFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1)
            icon = BitmapScaler.scaleBitmap(icon, icon.getWidth() * mainActivity.getScaleFactor(),
                    icon.getHeight() * mainActivity.getScaleFactor());

        engineOilIcon.setImageBitmap(icon);
        // The placeholder tap handler passes an empty initial date, which showDateDialog leaves
        // out of the bundle.
        engineOilIcon.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 初期値は空で選択肢ダイアログを表示させる
                showDateDialog("DATE_ENGINE_OIL_MYCAR_" + carId, "");

            }
        });

        dateFrame.addView(engineOilIcon);

        // テキストを配置
        engineOilDate = new TextView(getActivity());
        FrameLayout.LayoutParams lpDate3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpDate3.gravity = Gravity.CENTER;
        engineOilDate.setLayoutParams(lpDate3);
        engineOilDate.setTextSize(13 * mainActivity.getScaleFactor());
        engineOilDate.setTextColor(Color.rgb(51, 51, 51));
        engineOilDate.setTypeface(Typeface.DEFAULT_BOLD);

        // The date tap handler passes the displayed text as the initial date, as in the other
        // rows.
        engineOilDate.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 既存値をセットして選択肢ダイアログを表示させる
                String savedDate = engineOilDate.getText().toString();
                showDateDialog("DATE_ENGINE_OIL_MYCAR_" + carId, savedDate);
            }
        });

        dateFrame.addView(engineOilDate);

        cell_frame.addView(dateFrame);

        // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
        preferences = AppPreferences.getInstance(getContext());
        // The engine oil row reads its key with getPlainValue, and refreshDateView uses
        // getPlainValue for this prefix as well.
        date = preferences.getPlainValue(
                "DATE_ENGINE_OIL_MYCAR_" + carId);
        if (date.equals("")) {
            // アイコンを表示
            engineOilIcon.setVisibility(View.VISIBLE);
            // テキストを非表示
            engineOilDate.setVisibility(View.GONE);
        } else {
            // アイコンを非表示
            engineOilIcon.setVisibility(View.GONE);
            // テキストに日付をセット
            engineOilDate.setText(date);
            // テキストを表示
            engineOilDate.setVisibility(View.VISIBLE);
        }

        scrollFrame.addView(cell_frame);

        // 区切り線
        view = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // 区切り線
        view = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        lp1.topMargin = onePt * 5;
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // [フレーム] オイルフィルタサービス表示領域
        cell_frame = new FrameLayout(getActivity());
        // The oil filter row has the same structure, keyed by DATE_OIL_FILTER_MYCAR_ plus carId.
        // This prefix shares no leading text with DATE_ENGINE_OIL_MYCAR, so the prefix tests in
        // refreshDateView cannot confuse the two.
        cell_frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        cell_frame.setBackgroundColor(Color.rgb(255, 255, 255));

        // オイルフィルタサービスアイコンを表示
        iconFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/icon-oilfilter.png");

        // 画像を取り出す
        iconImage = ResourceUtil.loadBitmap(iconFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            iconImage = BitmapScaler.scaleBitmap(iconImage, iconImage.getWidth() * mainActivity.getScaleFactor(),
                    iconImage.getHeight() * mainActivity.getScaleFactor());
        }

        iconV = new ImageView(getActivity());
        lpIcon = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        lpIcon.leftMargin = onePt * 10;
        iconV.setLayoutParams(lpIcon);
        iconV.setImageBitmap(iconImage);
        cell_frame.addView(iconV);

        // オイルフィルタサービスラベル表示
        tv = new TextView(getActivity());
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = iconImage.getWidth() + onePt * 15;
        tv.setLayoutParams(lp);
        tv.setTextSize(12 * mainActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(51, 51, 51));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(getResources().getString(R.string.text_oilfilter_service_mycar));
        cell_frame.addView(tv);

        // [フレーム] 日付用のFrame
        dateFrame = new FrameLayout(getActivity());

        // フレームセット
        lpDate = new FrameLayout.LayoutParams(tableWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpDate.rightMargin = onePt * 10;
        lpDate.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame.setLayoutParams(lpDate);

        // アイコンを配置
        oilFilterIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams lpIcon4 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon4.gravity = Gravity.CENTER;
        oilFilterIcon.setLayoutParams(lpIcon4);

        // 画像を取り出す
        icon = ResourceUtil.loadBitmap(historyFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1)
            icon = BitmapScaler.scaleBitmap(icon, icon.getWidth() * mainActivity.getScaleFactor(),
                    icon.getHeight() * mainActivity.getScaleFactor());

        oilFilterIcon.setImageBitmap(icon);
        oilFilterIcon.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 初期値は空で選択肢ダイアログを表示させる
                showDateDialog("DATE_OIL_FILTER_MYCAR_" + carId, "");

            }
        });

        dateFrame.addView(oilFilterIcon);

        // テキストを配置
        oilFilterDate = new TextView(getActivity());
        FrameLayout.LayoutParams lpDate4 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpDate4.gravity = Gravity.CENTER;
        oilFilterDate.setLayoutParams(lpDate4);
        oilFilterDate.setTextSize(13 * mainActivity.getScaleFactor());
        oilFilterDate.setTextColor(Color.rgb(51, 51, 51));
        oilFilterDate.setTypeface(Typeface.DEFAULT_BOLD);

        oilFilterDate.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 既存値をセットして選択肢ダイアログを表示させる
                String savedDate = oilFilterDate.getText().toString();
                showDateDialog("DATE_OIL_FILTER_MYCAR_" + carId, savedDate);
            }
        });

        dateFrame.addView(oilFilterDate);

        cell_frame.addView(dateFrame);

        // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
        preferences = AppPreferences.getInstance(getContext());
        // The oil filter row reads its key with getRawStringValue, matching the oil filter branch
        // of refreshDateView.
        date = preferences.getRawStringValue(
                "DATE_OIL_FILTER_MYCAR_" + carId);
        if (date.equals("")) {
            // アイコンを表示
            oilFilterIcon.setVisibility(View.VISIBLE);
            // テキストを非表示
            oilFilterDate.setVisibility(View.GONE);
        } else {
            // アイコンを非表示
            oilFilterIcon.setVisibility(View.GONE);
            // テキストに日付をセット
            oilFilterDate.setText(date);
            // テキストを表示
            oilFilterDate.setVisibility(View.VISIBLE);
        }

        scrollFrame.addView(cell_frame);

        // 区切り線
        view = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // 区切り線
        view = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        lp1.topMargin = onePt * 5;
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // [フレーム] バッテリーサービス表示領域
        cell_frame = new FrameLayout(getActivity());
        // The battery row has the same structure, keyed by DATE_BATTERY_MYCAR_ plus carId.
        cell_frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        cell_frame.setBackgroundColor(Color.rgb(255, 255, 255));

        // バッテリーサービスアイコンを表示
        iconFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/icon-battery.png");

        // 画像を取り出す
        iconImage = ResourceUtil.loadBitmap(iconFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            iconImage = BitmapScaler.scaleBitmap(iconImage, iconImage.getWidth() * mainActivity.getScaleFactor(),
                    iconImage.getHeight() * mainActivity.getScaleFactor());
        }

        iconV = new ImageView(getActivity());
        lpIcon = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        lpIcon.leftMargin = onePt * 10;
        iconV.setLayoutParams(lpIcon);
        iconV.setImageBitmap(iconImage);
        cell_frame.addView(iconV);

        // バッテリーサービスラベル表示
        tv = new TextView(getActivity());
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = iconImage.getWidth() + onePt * 15;
        tv.setLayoutParams(lp);
        tv.setTextSize(12 * mainActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(51, 51, 51));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(getResources().getString(R.string.text_battery_service_mycar));
        cell_frame.addView(tv);

        // [フレーム] 日付用のFrame
        dateFrame = new FrameLayout(getActivity());

        // フレームセット
        lpDate = new FrameLayout.LayoutParams(tableWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpDate.rightMargin = onePt * 10;
        lpDate.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame.setLayoutParams(lpDate);

        // アイコンを配置
        batteryIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams lpIcon5 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon5.gravity = Gravity.CENTER;
        batteryIcon.setLayoutParams(lpIcon5);

        // 画像を取り出す
        icon = ResourceUtil.loadBitmap(historyFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1)
            icon = BitmapScaler.scaleBitmap(icon, icon.getWidth() * mainActivity.getScaleFactor(),
                    icon.getHeight() * mainActivity.getScaleFactor());

        batteryIcon.setImageBitmap(icon);
        batteryIcon.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 初期値は空で選択肢ダイアログを表示させる
                showDateDialog("DATE_BATTERY_MYCAR_" + carId, "");

            }
        });
        dateFrame.addView(batteryIcon);

        // テキストを配置
        batteryDate = new TextView(getActivity());
        FrameLayout.LayoutParams lpDate5 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpDate5.gravity = Gravity.CENTER;
        batteryDate.setLayoutParams(lpDate5);
        batteryDate.setTextSize(13 * mainActivity.getScaleFactor());
        batteryDate.setTextColor(Color.rgb(51, 51, 51));
        batteryDate.setTypeface(Typeface.DEFAULT_BOLD);

        batteryDate.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 既存値をセットして選択肢ダイアログを表示させる
                String savedDate = batteryDate.getText().toString();
                showDateDialog("DATE_BATTERY_MYCAR_" + carId, savedDate);
            }
        });

        dateFrame.addView(batteryDate);

        cell_frame.addView(dateFrame);

        // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
        preferences = AppPreferences.getInstance(getContext());
        // The battery row reads its key with getStoredString, matching the battery branch of
        // refreshDateView.
        date = preferences.getStoredString(
                "DATE_BATTERY_MYCAR_" + carId);
        if (date.equals("")) {
            // アイコンを表示
            batteryIcon.setVisibility(View.VISIBLE);
            // テキストを非表示
            batteryDate.setVisibility(View.GONE);
        } else {
            // アイコンを非表示
            batteryIcon.setVisibility(View.GONE);
            // テキストに日付をセット
            batteryDate.setText(date);
            // テキストを表示
            batteryDate.setVisibility(View.VISIBLE);
        }

        scrollFrame.addView(cell_frame);

        // 区切り線
        view = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // 区切り線
        view = new ImageView(getActivity());
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        lp1.topMargin = onePt * 5;
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

        // [フレーム] エアフィルタサービス表示領域
        cell_frame = new FrameLayout(getActivity());
        // The air filter row has the same structure and is the last row, keyed by
        // DATE_AIR_FILTER_MYCAR_ plus carId.
        cell_frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        cell_frame.setBackgroundColor(Color.rgb(255, 255, 255));

        // エアフィルタサービスアイコンを表示
        iconFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/icon-airfilter.png");
        // 画像を取り出す
        iconImage = ResourceUtil.loadBitmap(iconFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1) {
            iconImage = BitmapScaler.scaleBitmap(iconImage, iconImage.getWidth() * mainActivity.getScaleFactor(),
                    iconImage.getHeight() * mainActivity.getScaleFactor());
        }

        iconV = new ImageView(getActivity());
        lpIcon = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon.gravity = Gravity.CENTER_VERTICAL;
        lpIcon.leftMargin = onePt * 10;
        iconV.setLayoutParams(lpIcon);
        iconV.setImageBitmap(iconImage);
        cell_frame.addView(iconV);

        // エアフィルタサービスラベル表示
        tv = new TextView(getActivity());
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = iconImage.getWidth() + onePt * 15;
        tv.setLayoutParams(lp);
        tv.setTextSize(12 * mainActivity.getScaleFactor());
        tv.setTextColor(Color.rgb(51, 51, 51));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(getResources().getString(R.string.text_airfilter_service_mycar));
        cell_frame.addView(tv);

        // [フレーム] 日付用のFrame
        dateFrame = new FrameLayout(getActivity());

        // フレームセット
        lpDate = new FrameLayout.LayoutParams(tableWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpDate.rightMargin = onePt * 10;
        lpDate.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        dateFrame.setLayoutParams(lpDate);

        // アイコンを配置
        airFilterIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams lpIcon6 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIcon6.gravity = Gravity.CENTER;
        airFilterIcon.setLayoutParams(lpIcon6);

        // 画像を取り出す
        icon = ResourceUtil.loadBitmap(historyFile.getAbsolutePath());
        if (mainActivity.getScaleFactor() != 1)
            icon = BitmapScaler.scaleBitmap(icon, icon.getWidth() * mainActivity.getScaleFactor(),
                    icon.getHeight() * mainActivity.getScaleFactor());

        airFilterIcon.setImageBitmap(icon);
        airFilterIcon.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 初期値は空で選択肢ダイアログを表示させる
                showDateDialog("DATE_AIR_FILTER_MYCAR_" + carId, "");

            }
        });
        dateFrame.addView(airFilterIcon);

        // テキストを配置
        airFilterDate = new TextView(getActivity());
        FrameLayout.LayoutParams lpDate6 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpDate6.gravity = Gravity.CENTER;
        airFilterDate.setLayoutParams(lpDate6);
        airFilterDate.setTextSize(13 * mainActivity.getScaleFactor());
        airFilterDate.setTextColor(Color.rgb(51, 51, 51));
        airFilterDate.setTypeface(Typeface.DEFAULT_BOLD);

        airFilterDate.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gnote画面ポップアップ中の場合はタップできない
                if (dialogPending) {
                    return;
                }
                dialogPending = true;

                // 既存値をセットして選択肢ダイアログを表示させる
                String savedDate = airFilterDate.getText().toString();
                showDateDialog("DATE_AIR_FILTER_MYCAR_" + carId, savedDate);
            }
        });

        dateFrame.addView(airFilterDate);

        cell_frame.addView(dateFrame);
        // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
        preferences = AppPreferences.getInstance(getContext());
        // The air filter row reads its key with getSavedValue, the same getter as the wiper row
        // and the air filter branch of refreshDateView.
        date = preferences.getSavedValue(
                "DATE_AIR_FILTER_MYCAR_" + carId);

        // Here the date is made visible before its text is set. Both orders leave the same final
        // state because the text and visibility are applied in the same pass.
        if (date.equals("")) {
            // アイコンを表示
            airFilterIcon.setVisibility(View.VISIBLE);
            // テキストを非表示
            airFilterDate.setVisibility(View.GONE);
        } else {
            // アイコンを非表示
            airFilterIcon.setVisibility(View.GONE);
            // テキストを表示
            airFilterDate.setVisibility(View.VISIBLE);
            // テキストに日付をセット
            airFilterDate.setText(date);

        }

        scrollFrame.addView(cell_frame);

        // 区切り線
        view = new ImageView(getActivity());
        // A single closing divider ends the list. No 5 onePt gap and second line follow the last
        // row.
        lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, onePt * 1);
        view.setLayoutParams(lp1);
        view.setBackgroundColor(Color.rgb(224, 224, 224));
        scrollFrame.addView(view);

    }

    // ポップアップ終了後に各日付を更新
    public void refreshDateView(String prefKey) {
        // The prefixes are matched without carId, so a key for this item on any car updates the
        // one set of views built for the current carId. The branches are tested in order with
        // startsWith. A key matching none of them changes no views but still clears dialogPending.
        // prefKey must be non-null, and the fields must already have been built by
        // buildMaintenanceItems.
        String date;

        // 洗車サービス
        if (prefKey.startsWith("DATE_WASHER_MYCAR")) {
            // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
            AppPreferences preferences = AppPreferences.getInstance(getContext());
            // The washer branch re-reads the key with the same getter used when the row was built,
            // so the refreshed state agrees with the initial one.
            date = preferences.getStringByName(prefKey);

            // As at build time, an empty value brings back the placeholder icon and any other
            // value replaces it with the date text.
            if (date.equals("")) {
                // アイコンを表示
                washerIcon.setVisibility(View.VISIBLE);

                // テキストを非表示
                washerDate.setVisibility(View.GONE);
            } else {
                // アイコンを非表示
                washerIcon.setVisibility(View.GONE);

                // テキストに日付をセット
                washerDate.setText(date);

                // テキストを表示
                washerDate.setVisibility(View.VISIBLE);
            }
        }
        // ワイパーサービス
        else if (prefKey.startsWith("DATE_WIPER_MYCAR")) {
            // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
            AppPreferences preferences = AppPreferences.getInstance(getContext());
            // The wiper row reads with getSavedValue, the same getter used at build time.
            date = preferences.getSavedValue(prefKey);

            // The wiper branch uses the same swap, so the views end in the same state whether a
            // value was set while this screen was open or before it was built.
            if (date.equals("")) {
                // アイコンを表示
                wiperIcon.setVisibility(View.VISIBLE);

                // テキストを非表示
                wiperDate.setVisibility(View.GONE);
            } else {
                // アイコンを非表示
                wiperIcon.setVisibility(View.GONE);

                // テキストに日付をセット
                wiperDate.setText(date);

                // テキストを表示
                wiperDate.setVisibility(View.VISIBLE);
            }
        }
        // エンジンオイル
        else if (prefKey.startsWith("DATE_ENGINE_OIL_MYCAR")) {
            // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
            AppPreferences preferences = AppPreferences.getInstance(getContext());
            // The engine oil branch re-reads with getPlainValue, the getter used for this row at
            // build time.
            date = preferences.getPlainValue(prefKey);

            if (date.equals("")) {
                // アイコンを表示
                engineOilIcon.setVisibility(View.VISIBLE);

                // テキストを非表示
                engineOilDate.setVisibility(View.GONE);
            } else {
                // アイコンを非表示
                engineOilIcon.setVisibility(View.GONE);

                // テキストに日付をセット
                engineOilDate.setText(date);

                // テキストを表示
                engineOilDate.setVisibility(View.VISIBLE);
            }

        }
        // オイルフィルター
        else if (prefKey.startsWith("DATE_OIL_FILTER_MYCAR")) {
            // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
            AppPreferences preferences = AppPreferences.getInstance(getContext());
            // The oil filter branch re-reads with getRawStringValue, the getter used for this row
            // at build time.
            date = preferences.getRawStringValue(prefKey);
            if (date.equals("")) {
                // アイコンを表示
                oilFilterIcon.setVisibility(View.VISIBLE);

                // テキストを非表示
                oilFilterDate.setVisibility(View.GONE);
            } else {
                // アイコンを非表示
                oilFilterIcon.setVisibility(View.GONE);

                // テキストに日付をセット
                oilFilterDate.setText(date);

                // テキストを表示
                oilFilterDate.setVisibility(View.VISIBLE);
            }
        }
        // バッテリー
        else if (prefKey.startsWith("DATE_BATTERY_MYCAR")) {
            // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
            AppPreferences preferences = AppPreferences.getInstance(getContext());
            // The battery branch re-reads with getStoredString, the getter used for this row at
            // build time.
            date = preferences.getStoredString(prefKey);
            if (date.equals("")) {
                // アイコンを表示
                batteryIcon.setVisibility(View.VISIBLE);

                // テキストを非表示
                batteryDate.setVisibility(View.GONE);
            } else {
                // アイコンを非表示
                batteryIcon.setVisibility(View.GONE);

                // テキストに日付をセット
                batteryDate.setText(date);

                // テキストを表示
                batteryDate.setVisibility(View.VISIBLE);
            }
        }
        // エアフィルター
        else if (prefKey.startsWith("DATE_AIR_FILTER_MYCAR")) {
            // 保存済みの日付の有無で、アイコンとテキスト表示をスイッチ
            AppPreferences preferences = AppPreferences.getInstance(getContext());
            // The air filter branch re-reads with getSavedValue, the getter used for this row at
            // build time.
            date = preferences.getSavedValue(prefKey);
            if (date.equals("")) {
                // アイコンを表示
                airFilterIcon.setVisibility(View.VISIBLE);

                // テキストを非表示
                airFilterDate.setVisibility(View.GONE);
            } else {
                // アイコンを非表示
                airFilterIcon.setVisibility(View.GONE);

                // テキストを表示
                airFilterDate.setVisibility(View.VISIBLE);

                // テキストに日付をセット
                airFilterDate.setText(date);
            }
        }

        // Reached on every path through the chain, including an unmatched key, so each call
        // re-enables taps on all twelve views.
        dialogPending = false;
    }

    // Fragment呼び出し後の処理
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  TAGをFragment名に設定
        fragmentTag = "MyCarMaintenanceHistoryFragment";
        // The host activity must be a RootActivityImpl, otherwise the cast throws before any other
        // setup runs.
        mainActivity = (RootActivityImpl) getActivity();
        // Both the resources and the display metrics come from the host activity, so dp
        // conversions use the activity's current configuration.
        resources = this.getActivity().getResources();

        // DPI情報を取得
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();

        // 設定項目の行の高さをセット
        rowHeight = (int) (mainActivity.getTouchX() * 0.13);

        // getArguments returns null when no arguments were set, so this fragment must be created
        // with a bundle. getInt returns 0 when POSITION is absent. The progress indicator shown at
        // the end of onCreate is hidden only by the block that run posts.
        Bundle args = getArguments();
        // The default "" keeps carId non-null, so the key concatenations never produce the text
        // "null".
        carId = args.getString("CAR_ID", "");

        // 表示位置をセット
        mainActivity.updateRetryCount = args.getInt("POSITION");

        // インジケータ表示
        mainActivity.showProgress(true);
    }

    // Viewの生成処理
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // テンプレートを使用
        if (rootLayout == null) {
            // The layout is inflated and the background build is started whenever there is no
            // rootLayout, including when the fragment is restored with saved state.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().
                    inflate(R.layout.fragment_mycar_maintenance_history, null);
            // The light grey root background shows in any space not covered by the white rows,
            // including the 5 onePt gaps between each pair of dividers.
            rootLayout.setBackgroundColor(Color.rgb(242, 242, 242));

            // バックグランドで再描画処理
            (new Thread(this)).start();
        }

        // While rootLayout is non-null, repeated calls return the same view tree without inflating
        // again or starting another build thread. Because inflate is given a null parent, the
        // root's layout_ attributes from the XML are not applied to it.
        return rootLayout;
    }

    // メモリー解放処理
    @Override
    public void onDestroyView() {
        // Viewを破棄
        if (rootLayout != null) {
            // Clearing the children and nulling the field makes the next onCreateView inflate a
            // fresh layout and start a new build. A build already posted from run sees the null
            // and skips buildMaintenanceItems.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroyView();
    }

    // 画面再表示時の処理
    @Override
    public void onResume() {
        // Runs on every return to this screen, not only on first display.
        super.onResume();
        // mainActivity is set in onCreate. The check keeps the toolbar updates from running if it
        // was not set.
        if (mainActivity != null) {
            // ビジーフラグクリア
            mainActivity.resetBusyFlag();

            // メイン画面菜単アイコンを更新
            if (mainActivity.mainFragment != null) {
                // The left button's icon and its click listener are set with the same argument,
                // and the right pair below likewise, so each button shows and handles the same
                // mode.
                mainActivity.mainFragment.updateLeftButton(3);
                mainActivity.mainFragment.setLeftClickListener(3);
                mainActivity.mainFragment.updateRightButton(4);
                mainActivity.mainFragment.setRightClickListener(4);
            }

            // When the second main fragment exists, the activity is told to hide a fragment
            // through setFragmentVisible(false).
            if (mainActivity.mainFragment2 != null) {
                mainActivity.setFragmentVisible(false);
            }
        }
    }

    // 非同期処理
    @Override
    public void run() {
        // Runs on the thread started in onCreateView. The 700 ms sleep delays the build without
        // blocking the main thread.
        try {
            // メインスレットを止めないようにスレッドのスリープにて処理を待つ
            Thread.sleep(700);

            // メインスレットに結果を設定
            // ハンドラを使用しない場合はrunOnUiThreadを使用
            Handler mHandler = new Handler(Looper.getMainLooper());
            // View work must happen on the main thread, so the build is posted to the main looper.
            // The build runs only if the view still exists, because onDestroyView may have nulled
            // rootLayout during the sleep. Hiding the progress indicator here pairs with
            // showProgress(true) in onCreate, and runInBackground(false) is called only when
            // mainFragment exists.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 設定項目を配置
                    if (rootLayout != null) buildMaintenanceItems();

                    // インジケータ表示を消す
                    mainActivity.showProgress(false);

                    // UIスレッドから呼び出す
                    if (mainActivity != null) {
                        // バックグラウンド状態を解除
                        if (mainActivity.mainFragment != null)
                            mainActivity.runInBackground(false);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception, such as an InterruptedException from the sleep, is logged through the
            // Sentry logcat adapter with this fragment's tag. In that case nothing is posted, so
            // the rows are not built and showProgress(false) is not called.
            SentryLogcatAdapter.e(fragmentTag, "Exception occurred:", e);
        }
    }
}
