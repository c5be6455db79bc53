/*
 * Edits one timeline entry made of a date, a comment of up to 100 characters and four photo slots,
 * and turns the form into query strings. onCreate reads the arguments and finds the stored item.
 * onCreateView builds every view in code and restores that item, asking ImageAccessor for stored
 * photos, which onImageLoaded draws on the main thread. Tapping a slot stores pendingSlot and runs
 * the permission steps, which end in a timeline_edit_get navigation; the picked bitmap comes back
 * through applyPickedImage. getPendingUri and assignImageId then step through picked photos in
 * slot order, and buildSaveQuery collects the text and ids.
 */
package jp.gartador.kobeshoes.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment;
import jp.gartador.kobeshoes.common.method.BitmapScaler;
import jp.gartador.kobeshoes.network.accessor.ImageAccessor;
import jp.gartador.kobeshoes.utils.PermissionObserver;
import app.model.TimelineData.TimelineItem;
import app.storage.AppPreferences;
import app.storage.FileSizeCalculator;
import app.storage.ResourceUtil;

/**
 * Implements ImageAccessor.ImageCallback so that stored photos requested in restoreTimelineItem
 * arrive in onImageLoaded. Each photo slot is a parallel set of fields sharing a suffix from 1 to
 * 4: an id, a flag, a camera-icon base view, an overlay image view and a picked URI. Code that
 * touches one slot has a twin for each of the other three, so a change to one slot normally has to
 * be repeated for all four.
 */
public class TimelineEditFragment extends AbstractCommonFragment implements ImageAccessor.ImageCallback {
    RootActivityImpl rootActivity;
    Resources resources;
    RelativeLayout  rootLayout;

    /**
     * Taken from the TIMELINE_DATE_DETAIL argument. A value of 0 makes buildEditQuery parse date
     * with the yyyy/MM/dd pattern and reformat it; any other value makes it split date as it
     * stands.
     */
    int dateDetail = 0;

    String date;
    /**
     * -1 marks a new entry: no stored item is looked up, no delete button is shown, and neither
     * query carries an id field.
     */
    int timelineId;
    /**
     * Slot ids: -1 means nothing is assigned, 0 means a photo was picked on the device and has no
     * id yet, and any other value comes from the stored item or from assignImageId. Only positive
     * ids go into buildSaveQuery, and onImageLoaded matches each loaded image against these
     * values.
     */
    int imageId1 = -1, imageId2 = -1, imageId3 = -1, imageId4 = -1;
    /**
     * True from the moment a photo is picked for the slot until assignImageId gives it an id;
     * getPendingUri, assignImageId, getTotalImageSize and hasAnyImage all read these flags.
     */
    boolean hasImage1, hasImage2, hasImage3, hasImage4;
    /**
     * The photoButton views carry the camera icon as background and take the taps; the photoImage
     * views sit on top of them, slightly inset, and show the photo once one is set.
     */
    ImageView photoButton1, photoButton2, photoButton3, photoButton4;
    ImageView photoImage1, photoImage2, photoImage3, photoImage4;
    EditText editText;
    /**
     * Size of the scaled camera icon, recorded in buildLayout and read again in applyPickedImage.
     */
    int thumbHeight,thumbWidth;
    /**
     * Product of the activity's shake level and scale factor; every margin in buildLayout is a
     * base number multiplied by it and cast to int.
     */
    float parcent;
    /**
     * Content URI of the photo picked for each slot, read by getPendingUri and getTotalImageSize.
     */
    Uri photoUri1, photoUri2, photoUri3, photoUri4;
    ImageAccessor imageAccessor;

    // 写真ピッカーの「応答待ち」フラグ
    boolean pickerBusy = false;
    /**
     * The stored entry being edited; it stays null for a new entry or when no stored item matches.
     */
    TimelineItem timelineItem=null;
    // 「どのスロットからの呼び出しか」を覚える（0=未指定, 1..4）
    int pendingSlot = 0;

    /**
     * Reads the date, id and date detail from the arguments and, for an existing entry, finds the
     * stored item to edit. Views are not touched here, because they are only built later in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTag = "TimelineEditFragment";
        // フラグ初期化
        pickerBusy = false;
        // The accessor is created and its callback registered here, before restoreTimelineItem can
        // request images, so every response is routed to onImageLoaded.
        imageAccessor = new ImageAccessor(getActivity());
        imageAccessor.setCallback(this);
        // The arguments must be present and hold these keys. Bundle.getInt returns 0 for a missing
        // key, so a missing TIMELINE_ID would be read as 0 rather than as -1.
        Bundle bundle = this.getArguments();
        date = bundle.getString("TIMELINE_DATE");
        timelineId = bundle.getInt("TIMELINE_ID");
        dateDetail = bundle.getInt("TIMELINE_DATE_DETAIL");
        rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        // Stored items whose comment equals this text are skipped, so such an item is never loaded
        // as the entry to edit.
        String ins_text=resources.getString(R.string.timeline_install_txt);

        if (timelineId !=-1) //既存データを取得
        {
            // The first stored item with a matching id and a different comment wins; any later
            // item with the same id is ignored because of the break.
            ArrayList<TimelineItem> timelineItems = (ArrayList<TimelineItem>) RootActivityImpl.sharedPrefs.getTimelineItems();
            for (TimelineItem item : timelineItems) {
                if (item.getTimelineId()==timelineId && !item.getComment().equals(ins_text)){
                    timelineItem = item;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on a fresh create or when no rootLayout exists. When a saved state exists
        // and rootLayout is already set, it keeps whatever it held before and nothing is rebuilt here.
        if (savedInstanceState == null || rootLayout == null) {
            // Inflated with a null parent. Because onDestroy sets rootLayout back to null, a later
            // onCreateView always takes this rebuild branch.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_edit, null);
            rootActivity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();
            // Backgroundを取得
            Bitmap backgroundBitmap = ResourceUtil.loadBitmap(
                    new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png").getAbsolutePath());
            BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
            rootLayout.setBackground(backgroundDrawable);
            // buildLayout must run before restoreTimelineItem, because restoring writes into
            // editText and the image callbacks write into the photo views that buildLayout
            // creates.
            buildLayout();
            restoreTimelineItem(); // ← 既存データを復元
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Removing the children and nulling rootLayout makes the next onCreateView rebuild
        // everything instead of returning a stale layout.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Creates every view in code and adds it to the FrameLayout inside the scroll view. Positions
     * are top and left margins of the form (int)(base * parcent), so with parcent 1.5 the first
     * photo slot sits at top (int)(80*1.5)=120 and left (int)(16*1.5)=24. A view added later is
     * drawn above the ones added earlier.
     */
    private void buildLayout() {
        // The layout file must supply scrollView1 containing timeline_edit_frame; every other view
        // is added below.
        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
        FrameLayout mainLayout = scrollView.findViewById(R.id.timeline_edit_frame);

        // Must be set before any of the margins below are computed.
        parcent = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();

        //タイトル
        String reverai_text=resources.getString(R.string.timeline_edit_title);
        TextView tv_title = new TextView(getActivity());
        tv_title.setTextSize(16 * rootActivity.getScaleFactor());
        tv_title.setGravity(Gravity.CENTER_HORIZONTAL);
        tv_title.setTextColor(Color.BLACK);
        tv_title.setText(reverai_text);
        FrameLayout.LayoutParams layoutParamstv_title = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams frameParamstv_title = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamstv_title.gravity = Gravity.TOP;
        int returnHeight = (int)(18 * parcent);
        layoutParamstv_title.topMargin = returnHeight;
        tv_title.setLayoutParams(layoutParamstv_title);
        mainLayout.addView(tv_title);

        //フレームライン
        float bvl_wd=6;
        // Six dp converted to pixels. At a display density of 2.0 this is 12 px, and each
        // photoImage is that many pixels narrower and shorter than its slot's camera icon.
        int bvl_wi = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bvl_wd, getActivity().getResources().getDisplayMetrics());

        //カメラアイコンを取得
        Bitmap bt= ResourceUtil.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png").getAbsolutePath());
        // Scaling is skipped when the factor is exactly 1, which leaves the loaded bitmap as it
        // is.
        if (rootActivity.getScaleFactor()!=1) {
            bt = BitmapScaler.scaleBitmap(bt, bt.getWidth() * rootActivity.getScaleFactor(), bt.getHeight() * rootActivity.getScaleFactor());
        }
        // The first slot's scaled icon size is kept for applyPickedImage. All four slots load the
        // same file with the same factor, so this size holds for every slot.
        thumbHeight = bt.getHeight();
        thumbWidth =bt.getWidth();
        ////1枚目
        photoButton1 = new ImageView(getActivity());
        photoButton1.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 画像を拡大縮小しセンタリング
        photoImage1 = new ImageView(getActivity());
        photoImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 画像を拡大縮小しセンタリング
        BitmapDrawable drawable1 = new BitmapDrawable(getResources(), bt);
        // The base view and the overlay share one drawable, so both show the camera icon until a
        // photo clears their backgrounds.
        photoButton1.setBackground(drawable1);
        photoImage1.setBackground(drawable1);
        // The busy check comes first, so while pickerBusy is true a tap neither changes
        // pendingSlot nor starts the permission flow.
        photoButton1.setOnClickListener((view) -> {
            if (pickerBusy) return;        // 二重到達防止
            // ★まずスロットを記録してピッカー起動
            pendingSlot = 1;
            pickPhoto();
        });
        // Returning true consumes the long press, so it is not also treated as a tap that would
        // start picking. In this class the overlay's drawable is only set through setImageBitmap,
        // which is why the cast to BitmapDrawable holds.
        photoButton1.setOnLongClickListener(v -> {
            // オブジェクトがNULLじゃなかったら
            if (photoImage1.getDrawable()!=null) {
                //キャッシュマネージャーにセット
                rootActivity.cacheManager2.saveBitmap(((BitmapDrawable) photoImage1.getDrawable()).getBitmap());
            }
            return true;
        });
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(bt.getWidth(), bt.getHeight());
        FrameLayout.LayoutParams layoutParams1s = new FrameLayout.LayoutParams(bt.getWidth()-bvl_wi, bt.getHeight()-bvl_wi);
        layoutParams1.gravity = Gravity.TOP;
        returnHeight = (int)(80 * parcent);
        int returnWidth = (int)(16 * parcent);
        layoutParams1.topMargin = returnHeight;
        layoutParams1.leftMargin = returnWidth;
        photoButton1.setLayoutParams(layoutParams1);
        //キッチリかさねるために少しずらして保管
        layoutParams1s.gravity = Gravity.TOP;
        // Worked example with parcent 1.0: the icon is placed at left 16, top 80 and the overlay
        // at left 22, top 86, six pixels further right and down.
        returnHeight = (int)(86 * parcent);
        returnWidth = (int)(22 * parcent);
        layoutParams1s.topMargin = returnHeight;
        layoutParams1s.leftMargin = returnWidth;
        photoImage1.setLayoutParams(layoutParams1s);
        photoImage1.setVisibility(View.GONE);
        mainLayout.addView(photoButton1);    // ←土台を先に
        mainLayout.addView(photoImage1);     // ←画像を後から（=前面に表示される）

        // A fresh icon bitmap and drawable are made for each slot, so each slot's background is a
        // separate object.
        bt= ResourceUtil.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png").getAbsolutePath());
        if (rootActivity.getScaleFactor()!=1) {
            bt = BitmapScaler.scaleBitmap(bt, bt.getWidth() * rootActivity.getScaleFactor(), bt.getHeight() * rootActivity.getScaleFactor());
        }
        ////2枚目
        photoButton2 = new ImageView(getActivity());
        photoButton2.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 画像を拡大縮小しセンタリング
        BitmapDrawable drawable2 = new BitmapDrawable(getResources(), bt);
        photoImage2 = new ImageView(getActivity());
        photoImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 画像を拡大縮小しセンタリング
        photoButton2.setBackground(drawable2);
        photoImage2.setBackground(drawable2);
        // Same guard as slot 1; pendingSlot tells applyPickedImage which slot the result belongs
        // to.
        photoButton2.setOnClickListener((view) -> {
            if (pickerBusy) return;        // 二重到達防止
            // ★まずスロットを記録してピッカー起動
            pendingSlot = 2;
            pickPhoto();
        });
        photoButton2.setOnLongClickListener(v -> {
            // オブジェクトがNULLじゃなかったら
            if (photoImage2.getDrawable()!=null) {
                //キャッシュマネージャーにセット
                rootActivity.cacheManager2.saveBitmap(((BitmapDrawable) photoImage2.getDrawable()).getBitmap());
            }
            return true;
        });

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(bt.getWidth(), bt.getHeight());
        FrameLayout.LayoutParams layoutParams2s = new FrameLayout.LayoutParams(bt.getWidth()-bvl_wi, bt.getHeight()-bvl_wi);

        layoutParams2.gravity = Gravity.TOP;
        returnHeight = (int)(80 * parcent);
        // Slot 2 shares slot 1's row at top 80 and sits at left 359. Together with slots 3 and 4
        // at top 420, the four slots form a two-by-two grid.
        returnWidth = (int)(359 * parcent);
        layoutParams2.topMargin = returnHeight;
        layoutParams2.leftMargin = returnWidth;
        photoButton2.setLayoutParams(layoutParams2);

        //キッチリかさねるために少しずらして保管
        layoutParams2s.gravity = Gravity.TOP;
        returnHeight = (int)(86 * parcent);
        returnWidth = (int)(365 * parcent);
        layoutParams2s.topMargin = returnHeight;
        layoutParams2s.leftMargin = returnWidth;
        photoImage2.setLayoutParams(layoutParams2s);
        photoImage2.setVisibility(View.GONE);

        mainLayout.addView(photoButton2);    // ←土台を先に
        mainLayout.addView(photoImage2);     // ←画像を後から（=前面に表示される）

        bt= ResourceUtil.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png").getAbsolutePath());
        if (rootActivity.getScaleFactor()!=1) {
            bt = BitmapScaler.scaleBitmap(bt, bt.getWidth() * rootActivity.getScaleFactor(), bt.getHeight() * rootActivity.getScaleFactor());
        }
        ////3枚目
        photoButton3 = new ImageView(getActivity());
        photoButton3.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 画像を拡大縮小しセンタリング
        BitmapDrawable drawable3 = new BitmapDrawable(getResources(), bt);
        photoImage3 = new ImageView(getActivity());
        photoImage3.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 画像を拡大縮小しセンタリング
        photoButton3.setBackground(drawable3);
        photoImage3.setBackground(drawable3);
        // pendingSlot 3 routes the picked photo to the slot at left 16, top 420.
        photoButton3.setOnClickListener((view) -> {
            if (pickerBusy) return;        // 二重到達防止
            // ★まずスロットを記録してピッカー起動
            pendingSlot = 3;
            pickPhoto();
        });
        photoButton3.setOnLongClickListener(v -> {
            // オブジェクトがNULLじゃなかったら
            if (photoImage3.getDrawable()!=null) {
                //キャッシュマネージャーにセット
                rootActivity.cacheManager2.saveBitmap(((BitmapDrawable) photoImage3.getDrawable()).getBitmap());
            }
            return true;
        });

        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(bt.getWidth(), bt.getHeight());
        FrameLayout.LayoutParams layoutParams3s = new FrameLayout.LayoutParams(bt.getWidth()-bvl_wi, bt.getHeight()-bvl_wi);

        layoutParams3.gravity = Gravity.TOP;
        returnHeight = (int)(420 * parcent);
        returnWidth = (int)(16 * parcent);
        layoutParams3.topMargin = returnHeight;
        layoutParams3.leftMargin = returnWidth;
        photoButton3.setLayoutParams(layoutParams3);

        //キッチリかさねるために少しずらして保管
        layoutParams3s.gravity = Gravity.TOP;
        returnHeight = (int)(426 * parcent);
        returnWidth = (int)(22 * parcent);
        layoutParams3s.topMargin = returnHeight;
        layoutParams3s.leftMargin = returnWidth;
        photoImage3.setLayoutParams(layoutParams3s);
        photoImage3.setVisibility(View.GONE);

        mainLayout.addView(photoButton3);    // ←土台を先に
        mainLayout.addView(photoImage3);     // ←画像を後から（=前面に表示される）

        bt= ResourceUtil.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "history/add_history_icon_camera.png").getAbsolutePath());
        if (rootActivity.getScaleFactor()!=1) {
            bt = BitmapScaler.scaleBitmap(bt, bt.getWidth() * rootActivity.getScaleFactor(), bt.getHeight() * rootActivity.getScaleFactor());
        }
        ////4枚目
        photoButton4 = new ImageView(getActivity());
        photoButton4.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 画像を拡大縮小しセンタリング
        BitmapDrawable drawable4 = new BitmapDrawable(getResources(), bt);
        photoImage4 = new ImageView(getActivity());
        photoImage4.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 画像を拡大縮小しセンタリング
        photoButton4.setBackground(drawable4);
        photoImage4.setBackground(drawable4);
        // pendingSlot 4 routes the picked photo to the slot at left 359, top 420.
        photoButton4.setOnClickListener((view) -> {
            if (pickerBusy) return;        // 二重到達防止
            // ★まずスロットを記録してピッカー起動
            pendingSlot = 4;
            pickPhoto();
        });
        photoButton4.setOnLongClickListener(v -> {
            // オブジェクトがNULLじゃなかったら
            if (photoImage4.getDrawable()!=null) {
                //キャッシュマネージャーにセット
                rootActivity.cacheManager2.saveBitmap(((BitmapDrawable) photoImage4.getDrawable()).getBitmap());
            }
            return true;
        });

        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(bt.getWidth(), bt.getHeight());
        FrameLayout.LayoutParams layoutParams4s = new FrameLayout.LayoutParams(bt.getWidth()-bvl_wi, bt.getHeight()-bvl_wi);

        layoutParams4.gravity = Gravity.TOP;
        returnHeight = (int)(420 * parcent);
        returnWidth = (int)(359 * parcent);
        layoutParams4.topMargin = returnHeight;
        layoutParams4.leftMargin = returnWidth;
        photoButton4.setLayoutParams(layoutParams4);

        //キッチリかさねるために少しずらして保管
        layoutParams4s.gravity = Gravity.TOP;
        returnHeight = (int)(426 * parcent);
        returnWidth = (int)(365 * parcent);
        layoutParams4s.topMargin = returnHeight;
        layoutParams4s.leftMargin = returnWidth;
        photoImage4.setLayoutParams(layoutParams4s);
        photoImage4.setVisibility(View.GONE);

        mainLayout.addView(photoButton4);    // ←土台を先に
        mainLayout.addView(photoImage4);     // ←画像を後から（=前面に表示される）

        //コメントアイコンを取得
        bt= ResourceUtil.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "history/history_comment.png").getAbsolutePath());
        if (rootActivity.getScaleFactor()!=1) {
            bt = BitmapScaler.scaleBitmap(bt, bt.getWidth() * rootActivity.getScaleFactor(), bt.getHeight() * rootActivity.getScaleFactor());
        }
        // The comment icon is set with setImageBitmap rather than as a background, and it has no
        // listener.
        ImageView ivcomment = new ImageView(getActivity());
        ivcomment.setImageBitmap(bt);

        FrameLayout.LayoutParams layoutParamscomment = new FrameLayout.LayoutParams(bt.getWidth(), bt.getHeight());
        layoutParamscomment.gravity = Gravity.TOP;
        returnHeight = (int)(795 * parcent);
        returnWidth = (int)(14 * parcent);
        layoutParamscomment.topMargin = returnHeight;
        layoutParamscomment.leftMargin = returnWidth;
        ivcomment.setLayoutParams(layoutParamscomment);
        mainLayout.addView(ivcomment);

        //日付を追加
        TextView tvdate1 = new TextView(getActivity());
        tvdate1.setTextSize(15 * rootActivity.getScaleFactor());
        tvdate1.setGravity(Gravity.CENTER_HORIZONTAL);
        tvdate1.setTextColor(Color.LTGRAY);
        String[] txtdate;
        // Locale.toString gives forms such as ja_JP, so contains matches any region of a language,
        // while zh_TW and yo must match exactly. For these locales the date string is shown
        // unchanged.
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo") || Locale.getDefault().toString().contains("en")) {
            tvdate1.setText(date);
        }else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            // With date split into parts p0/p1/p2, Thai and Vietnamese show p2/p1/p0 and all
            // remaining locales show p1/p2/p0. A date with fewer than three parts would throw
            // ArrayIndexOutOfBoundsException here.
            txtdate = date.split("/");
            tvdate1.setText(txtdate[2] + "/" + txtdate[1] + "/" + txtdate[0]);
        }else{
            txtdate = date.split("/");
            tvdate1.setText(txtdate[1] + "/" + txtdate[2] + "/" + txtdate[0]);
        }
        FrameLayout.LayoutParams layoutParamstvdate1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamstvdate1.gravity = Gravity.TOP;
        // The date text sits to the right of the comment icon: with parcent 1.0 it is placed at
        // left 465, top 823, while the icon is at left 14, top 795.
        returnHeight = (int)(823 * parcent);
        returnWidth = (int)(465 * parcent);
        layoutParamstvdate1.topMargin = returnHeight;
        layoutParamstvdate1.leftMargin = returnWidth;
        tvdate1.setLayoutParams(layoutParamstvdate1);
        mainLayout.addView(tvdate1);

        //テキストエリアを追加
        String hint = resources.getString(R.string.timeline_edit_hint);
        String hint2 = resources.getString(R.string.timeline_edit_hint_2);
        String hint3 = resources.getString(R.string.timeline_edit_hint_3);

        editText = new EditText(getActivity());
        editText.setHintTextColor(Color.parseColor("#CBCBCB"));
        // The hint is wrapped in a small tag and split by a line break, so hint and hint2 share
        // the first line and hint3 takes the second.
        editText.setHint(Html.fromHtml("<small>"+hint+" "+hint2+"<br>"+hint3+"</small>"));

        editText.setGravity(Gravity.TOP);
        editText.setPadding(0, 0, 0, 0); // パディングを0にする
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Returning false leaves the event unconsumed, so the EditText still handles touches
        // itself.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // タッチイベントは消費しない
                return false;
            }
        });
        // The size follows the activity's touch width, not parcent: for a touch width of 1000 the
        // box is 870 by 158 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(rootActivity.getTouchX()*0.87),(int)(rootActivity.getTouchX()*0.158));
        layoutParams.gravity = Gravity.TOP;
        returnHeight = (int)(906* parcent);
        returnWidth = (int)(50 * parcent);
        layoutParams.topMargin = returnHeight;
        layoutParams.leftMargin = returnWidth;
        editText.setLayoutParams(layoutParams);
        mainLayout.addView(editText);

        //newじゃなければ削除ボタンを設置
        if(timelineId != -1){
            //ボタンを追加
            //ボタンを取得
            bt= ResourceUtil.loadBitmap(
                    new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "history/timeline_edit_delete.png").getAbsolutePath());
            if (rootActivity.getScaleFactor()!=1) {
                bt = BitmapScaler.scaleBitmap(bt, bt.getWidth() * rootActivity.getScaleFactor(), bt.getHeight() * rootActivity.getScaleFactor());
            }
            ImageButton button1 = new ImageButton(getActivity());
            // ImageButton の画像を設定
            button1.setImageBitmap(bt);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the busy flag before navigating, so a later tap on a photo slot is
                    // not ignored.
                    pickerBusy = false;
                    callback.navigate(fragmentTag,"timeline_edit_remove",null);
                }
            });
            FrameLayout.LayoutParams layoutParams99 = new FrameLayout.LayoutParams(bt.getWidth(), bt.getHeight());
            // Centred horizontally, so only a top margin is needed.
            layoutParams99.gravity = Gravity.CENTER_HORIZONTAL;
            returnHeight = (int)(1083 * parcent);
            layoutParams99.topMargin = returnHeight;
            button1.setLayoutParams(layoutParams99);
            mainLayout.addView(button1);
        }else{
            // A new entry gets no delete button; the text box is given the same size and position
            // as set above.
            FrameLayout.LayoutParams layoutParams99 = new FrameLayout.LayoutParams((int)(rootActivity.getTouchX()*0.87),(int)(rootActivity.getTouchX()*0.158));
            layoutParams99.gravity = Gravity.TOP;
            returnHeight = (int)(906* parcent);
            returnWidth = (int)(50 * parcent);
            layoutParams99.topMargin = returnHeight;
            layoutParams99.leftMargin = returnWidth;
            editText.setLayoutParams(layoutParams99);
        }
    }

    /**
     * Fills the form from the stored item found in onCreate; for a new entry nothing happens. A
     * comment of exactly one space is treated as no comment and leaves the hint visible. For each
     * positive photo id, the id is written into its slot field before the request, because
     * onImageLoaded places the returned bitmap by comparing against these fields. The same id
     * string is passed as both arguments of requestImage.
     */
    private void restoreTimelineItem() {
        if (timelineItem == null) return;

        // テキスト復元
        if (!timelineItem.getComment().equals(" ")) {
            editText.setText(timelineItem.getComment());
        }

        // 画像IDを持っているものは getSmallImage で再取得させる
        if (timelineItem.getPhotoId1() > 0) {
            imageId1 = timelineItem.getPhotoId1();
            imageAccessor.requestImage(getActivity(), String.valueOf(imageId1), String.valueOf(imageId1));
        }
        if (timelineItem.getPhotoId2() > 0) {
            imageId2 = timelineItem.getPhotoId2();
            imageAccessor.requestImage(getActivity(), String.valueOf(imageId2), String.valueOf(imageId2));
        }
        if (timelineItem.getPhotoId3() > 0) {
            imageId3 = timelineItem.getPhotoId3();
            imageAccessor.requestImage(getActivity(), String.valueOf(imageId3), String.valueOf(imageId3));
        }
        if (timelineItem.getPhotoId4() > 0) {
            imageId4 = timelineItem.getPhotoId4();
            imageAccessor.requestImage(getActivity(), String.valueOf(imageId4), String.valueOf(imageId4));
        }
    }

    /**
     * Until requestImagePermission has stored its preference flag, the explanation dialog is shown
     * first; once the flag is stored, later taps go straight to the system permission steps.
     */
    private void pickPhoto() {
        if(!AppPreferences.getInstance(getContext()).isReadWritePermission()) {
            showPermissionDialog();
        }else{
            requestImagePermission();
        }
    }

    // 権限が付与済みの場合
    private Unit onPermissionGranted() {
        // Reached through runPermissionCheck once the permission is held. It asks the callback to
        // navigate with timeline_edit_get and leaves pendingSlot set for applyPickedImage, then
        // returns null in place of the Kotlin Unit value.
        callback.navigate(fragmentTag,"timeline_edit_get",null);

        return null;
    }

    // 権限が無い場合
    private Unit onPermissionDenied() {
        // Shows the activity's permission error dialog; like onPermissionGranted, it returns null
        // for the Unit result.
        rootActivity.showPermissionErrorDialog();
        return null;
    }

    /**
     * Hands the image permission key to the activity's PermissionObserver, with one callback for
     * the granted case and one for the denied case; the observer decides which one runs.
     */
    private void runPermissionCheck() {
        rootActivity.permissionObserver.checkPermission(PermissionObserver.Companion.getImagePermissionKey()
                , () -> onPermissionGranted()
                , () -> onPermissionDenied()
        );
    }

    /**
     * Reset in onStart. Within one start, the first refusal leads to another system request, and
     * any call after that goes to runPermissionCheck.
     */
    private boolean permissionRequested = false;
    // 許可を求めるダイアログ
    private void showPermissionDialog() {
        // The dialog only explains the request. Only the positive button continues to
        // requestImagePermission; the negative button dismisses without asking and leaves the
        // preference flag unset, so the next tap shows this dialog again.
        String title = getResources().getString(R.string.button_location_on);
        String msg = getResources().getString(R.string.dialog_explain_permission);
        String ok = getResources().getString(R.string.dialog_expalain_permission_agree);
        String cancel = getResources().getString(R.string.dialog_expalain_permission_disagree);

        // From API 29 the theme follows night mode. If the night bits are neither NO nor YES, no
        // case matches and dialogTheme keeps whatever value the activity held before.
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() >= 29) {
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                //ライトモードの場合はレイアウトを白基調
                case Configuration.UI_MODE_NIGHT_NO:
                    rootActivity.dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    rootActivity.dialogTheme = AlertDialog.THEME_HOLO_DARK;
                    break;
            }

        } else {
            rootActivity.dialogTheme = AlertDialog.THEME_HOLO_LIGHT;
        }

        new android.app.AlertDialog.Builder(getContext(), rootActivity.dialogTheme)
                .setTitle(title) // タイトル
                .setMessage(msg) // メッセージ
                .setPositiveButton(ok, new DialogInterface.OnClickListener() { // ボタン1
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestImagePermission();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() { // ボタン2
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show()
                .setCancelable(false); // ダイアログ以外の領域をタッチしても、ダイアログを消えなくする false
    }

    /**
     * First records in preferences that the explanation step is done, then picks the permission by
     * API level: READ_MEDIA_IMAGES with request code 1004 from API 33, and READ_EXTERNAL_STORAGE
     * with code 1 below that. A held permission goes to runPermissionCheck. A missing one is
     * requested from the system when a rationale should be shown or when this is the first request
     * since onStart; otherwise runPermissionCheck lets the observer decide. Because the activity
     * is passed to requestPermissions, the system answer goes to the activity.
     */
    public void requestImagePermission() {
        AppPreferences.getInstance(getContext()).setReadWritePermission(true);
        // 画像へのアクセス権を持っているか判定
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() >= 33) {
            String[] permissions = {
                    Manifest.permission.READ_MEDIA_IMAGES,
            };
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_IMAGES)) {
                    // 一度許可を求めた
                    permissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1004);
                } else {
                    if (!permissionRequested) { // 初回の呼び出しの場合
                        permissionRequested = true;
                        // 権限の付与を求めるダイアログが表示される
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1004);
                    } else {
                        // 権限チェックへ進む
                        runPermissionCheck();
                    }
                }
            } else {
                // 許可済み
                runPermissionCheck();
            }
        } else {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // 一度許可を求めた
                    permissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                } else {
                    if (!permissionRequested) { // 初回の呼び出しの場合
                        permissionRequested = true;
                        // 権限の付与を求めるダイアログが表示される
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                    } else {
                        // 権限チェックへ進む
                        runPermissionCheck();
                    }
                }
            } else {
                // 許可済み
                runPermissionCheck();
            }
        }
    }

    /**
     * Puts a picked bitmap into the slot recorded in pendingSlot. The slot's id becomes 0 and its
     * flag becomes true, so buildSaveQuery leaves the slot out until assignImageId supplies an id.
     * The camera icon backgrounds are cleared so that only the photo shows.
     */
    public void applyPickedImage(Bitmap picked, Uri uri) {
        Bitmap bitmap = picked;

        // When the bitmap is wider than the touch width, it is scaled by touch width divided by
        // its width. The height check then runs on the result and scales by touch height divided
        // by its height; both sides use the same factor each time.
        if (bitmap.getWidth() > rootActivity.getTouchX()) {
            float imgsc = rootActivity.getTouchX() / bitmap.getWidth();
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth()*imgsc, bitmap.getHeight()*imgsc);
        }
        if (bitmap.getHeight() > rootActivity.getTouchY()) {
            float imgsc = rootActivity.getTouchY() / bitmap.getHeight();
            bitmap = BitmapScaler.scaleBitmap(bitmap, bitmap.getWidth()*imgsc, bitmap.getHeight()*imgsc);
        }

        int bw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getActivity().getResources().getDisplayMetrics());
        float parcent = rootActivity.getShakeLevel() * rootActivity.getScaleFactor();
        float returnWidth = bw * parcent;
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams((int)(thumbWidth - returnWidth), (int)(thumbHeight - returnWidth));

        // pendingSlot に応じて反映
        switch (pendingSlot) {
            case 1:
                imageId1 = 0;
                hasImage1 = true;
                photoButton1.setBackground(null);
                photoImage1.setBackground(null);
                photoImage1.setImageBitmap(bitmap);
                photoImage1.setVisibility(View.VISIBLE);
                photoUri1 = uri;
                break;
            case 2:
                imageId2 = 0;
                hasImage2 = true;
                photoButton2.setBackground(null);
                photoImage2.setBackground(null);
                photoImage2.setImageBitmap(bitmap);
                photoImage2.setVisibility(View.VISIBLE);
                photoUri2 = uri;
                break;
            case 3:
                imageId3 = 0;
                hasImage3 = true;
                photoButton3.setBackground(null);
                photoImage3.setBackground(null);
                photoImage3.setImageBitmap(bitmap);
                photoImage3.setVisibility(View.VISIBLE);
                photoUri3 = uri;
                break;
            case 4:
                imageId4 = 0;
                hasImage4 = true;
                photoButton4.setBackground(null);
                photoImage4.setBackground(null);
                photoImage4.setImageBitmap(bitmap);
                photoImage4.setVisibility(View.VISIBLE);
                photoUri4 = uri;
                break;
            default:
                // 何も選択されていない場合は何もしない
                break;
        }

        // Cleared after every call, so a second call without a new tap falls into the default
        // branch and changes nothing.
        pendingSlot = 0;
    }

    /**
     * Builds a query string from the date and the id. The content and image fields are constant
     * values here, not data from the form.
     */
    public String buildEditQuery() {
        String ymd[] ;
        //日付詳細が取得出来ていなければ
        if(dateDetail == 0) {
            //詳細日付を取得
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            // With dateDetail 0, the date is parsed as yyyy/MM/dd and reformatted for the locale;
            // outside the listed locales this gives MM/dd/yyyy, so the split yields month, day and
            // year in that order.
            Date detailDate = null;
            try {
                detailDate = sdf.parse(date);
            } catch (ParseException e) {
            }

            SimpleDateFormat sdf2;
            //出力フォーマットを切り替える
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                sdf2 = new SimpleDateFormat("yyyy/MM/dd");
            }else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                sdf2 = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                sdf2 = new SimpleDateFormat("MM/dd/yyyy");
            }
            String detailDateD = sdf2.format(detailDate);
            ymd = detailDateD.split("/");
        }else{
            // A nonzero dateDetail means date is split as it stands, and the locale branch below
            // decides which part is the year, month or day.
            ymd = date.split("/");
        }
        //APIリクエストを組み立て
        String streq = "";
        //timelineIdが存在すれば追記
        if (timelineId != -1) {
            // The id comes first only for an existing entry; for a new entry the string begins
            // with &year=.
            streq = "id=" + String.valueOf(timelineId);
        }
        // The index choice mirrors sdf2: parts are year/month/day for ja, zh_TW and yo,
        // day/month/year for th and vi, and month/day/year for the rest.
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            //年月日を追記
            streq += "&year=" + ymd[0];
            streq += "&month=" + ymd[1];
            streq += "&date=" + ymd[2];
        }else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
            //年月日を追記
            streq += "&year=" + ymd[2];
            streq += "&month=" + ymd[1];
            streq += "&date=" + ymd[0];
        }else{
            //年月日を追記
            streq += "&year=" + ymd[2];
            streq += "&month=" + ymd[0];
            streq += "&date=" + ymd[1];
        }
        //空
        streq += "&content= ";
        //空
        streq += "&image1_id=-1";
        //空
        streq += "&image2_id=0";
        //空
        streq += "&image3_id=0";
        //空
        streq += "&image4_id=0";

        return streq;
    }

    /**
     * Adds the file sizes of only those slots whose photo has been picked but has no id yet, as
     * reported by FileSizeCalculator. The order of the additions does not change the sum, and with
     * no picked photo the result is 0.
     */
    public Long getTotalImageSize() {
        Long totalSize = 0L;
        FileSizeCalculator ft = new FileSizeCalculator(requireContext());
        if(hasImage3) {
            totalSize += ft.getFileSize(photoUri3);
        }
        if(hasImage4) {
            totalSize += ft.getFileSize(photoUri4);
        }
        if(hasImage1) {
            totalSize += ft.getFileSize(photoUri1);
        }
        if(hasImage2) {
            totalSize += ft.getFileSize(photoUri2);
        }
        return totalSize;
    }

    /**
     * Builds the save query from date, the trimmed comment and the positive slot ids. The date is
     * split as it stands, using the same locale-to-index mapping as buildEditQuery.
     */
    public String buildSaveQuery() {
        String ymd[] = date.split("/");
        //APIリクエストを組み立て
        String streq = "";
        //timelineIdが存在すれば追記
        if(timelineId != -1){
            streq = "id=" + String.valueOf(timelineId);
        }
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            //年月日を追記
            streq += "&year="+ymd[0];
            streq += "&month="+ymd[1];
            streq += "&date="+ymd[2];
        }else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
            //年月日を追記
            streq+= "&year="+ymd[2];
            streq += "&month="+ymd[1];
            streq += "&date="+ymd[0];
        }else {
            //年月日を追記
            streq += "&year=" + ymd[2];
            streq += "&month=" + ymd[0];
            streq += "&date=" + ymd[1];
        }
        //テキストボックスを取得
        String ctext = editText.getText().toString().trim();
        //テキストが入力されていないか100文字を超えていれば終了
        if (ctext.isEmpty() || ctext.length()==0 || ctext.length() > 100) {
            // An empty string is the rejection result. A trimmed comment of 0 or 101 characters
            // returns "" and clears the busy flag, while one of exactly 100 characters passes. An
            // accepted comment goes through BitmapScaler.convertText, and a single space is sent
            // if the conversion leaves nothing.
            pickerBusy = false;
            return "";
        }else{
            //文字列を変換
            ctext = BitmapScaler.convertText(ctext);
            //content=ctext
            streq += "&content="+(ctext.isEmpty() ? " " : ctext);
        }

        //IDをセット
        if(imageId1 >0){
            // Slots at -1 (never set) or at 0 (picked, no id yet) send no image field.
            streq += "&image1_id=" + String.valueOf(imageId1);
        }
        if(imageId2 >0){
            streq += "&image2_id=" + String.valueOf(imageId2);
        }
        if(imageId3 >0){
            streq += "&image3_id=" + String.valueOf(imageId3);
        }
        if(imageId4 >0){
            streq += "&image4_id=" + String.valueOf(imageId4);
        }

        return streq;
    }

    /**
     * Returns the URI of the lowest-numbered slot still waiting for an id, or null when no slot is
     * waiting. Because assignImageId clears the flags in the same 1-to-4 order, alternating
     * getPendingUri and assignImageId walks through the picked slots one at a time.
     */
    public Uri getPendingUri() {
        if (hasImage1) return photoUri1;
        if (hasImage2) return photoUri2;
        if (hasImage3) return photoUri3;
        if (hasImage4) return photoUri4;
        return null; // いずれも未設定
    }

    /**
     * Gives newId to the first slot whose flag is set and clears that flag; with no flag set, the
     * call changes nothing. The id is taken as given, so buildSaveQuery only sends it later if
     * newId is positive.
     */
    public void assignImageId(int newId) {
       if(hasImage1) {
           imageId1 = newId;
           hasImage1 = false;
       }else if(hasImage2) {
           imageId2 = newId;
           hasImage2 = false;
       }else if(hasImage3) {
           imageId3 = newId;
           hasImage3 = false;
       }else if(hasImage4) {
           imageId4 = newId;
           hasImage4 = false;
       }
    }

    /**
     * An id of "maintenance" navigates to the maintenance screen directly. Any other id is handled
     * on the main looper, where it is parsed as an integer and matched against the slot ids in
     * order from 1 to 4. Only the first matching slot is updated. An id that no slot holds, such
     * as one replaced by a newly picked photo, is dropped.
     */
    @Override
    public void onImageLoaded(final Bitmap bitmap,final String imgid) {
        // Callbackが来るのはUIスレッドで無いのでUI操作をUIスレッドにしてもらうようにリクエスト
        if(imgid.equals("maintenance")){
            //メンテナンス画面表示
            callback.navigate(fragmentTag, "maintenance",null);
        }else{
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //idを判別して配置
                    int sid = Integer.valueOf(imgid);
                    if(imageId1 == sid){
                        //背景画像を透明に
                        photoButton1.setBackground(null);
                        photoImage1.setBackground(null);
                        photoImage1.setImageBitmap(bitmap);
                        photoImage1.setVisibility(View.VISIBLE);
                        photoImage1.invalidate();  // 再描画をリクエスト
                    }else if(imageId2 == sid){
                        //背景画像を透明に
                        photoButton2.setBackground(null);
                        photoImage2.setBackground(null);
                        photoImage2.setImageBitmap(bitmap);
                        photoImage2.setVisibility(View.VISIBLE);
                        photoImage2.invalidate();  // 再描画をリクエスト
                    }else if(imageId3 == sid){
                        //背景画像を透明に
                        photoButton3.setBackground(null);
                        photoImage3.setBackground(null);
                        photoImage3.setImageBitmap(bitmap);
                        photoImage3.setVisibility(View.VISIBLE);
                        photoImage3.invalidate();  // 再描画をリクエスト
                    }else if(imageId4 == sid){
                        //背景画像を透明に
                        photoButton4.setBackground(null);
                        photoImage4.setBackground(null);
                        photoImage4.setImageBitmap(bitmap);
                        photoImage4.setVisibility(View.VISIBLE);
                        photoImage4.invalidate();  // 再描画をリクエスト
                    }
                }
            });
        }
    }

    /**
     * True while any picked photo is still waiting for an id; slots restored from stored ids do
     * not count.
     */
    public boolean hasAnyImage() {
        return hasImage1 || hasImage2 || hasImage3 || hasImage4;
    }

    /**
     * Each time the fragment comes to the front, it clears the activity's busy flag and passes 2
     * to the main fragment's left-button methods and 3 to its right-button methods. It also calls
     * setFragmentVisible(false) when mainFragment2 exists.
     */
    @Override  // Fragmentが前面に来たタイミングで実行
    public void onResume() {
        super.onResume();
        if (rootActivity != null) {
            rootActivity.resetBusyFlag();
            if (rootActivity.mainFragment != null) {
                rootActivity.mainFragment.updateLeftButton(2);
                rootActivity.mainFragment.setLeftClickListener(2);
                rootActivity.mainFragment.updateRightButton(3);
                rootActivity.mainFragment.setRightClickListener(3);
            }
            if (rootActivity.mainFragment2 != null) {
                rootActivity.setFragmentVisible(false);
            }
        }
    }

    /**
     * Resetting permissionRequested allows one fresh system request after each start before
     * requestImagePermission falls back to runPermissionCheck.
     */
    @Override
    public void onStart() {
        super.onStart();
        permissionRequested = false;

    }

    /**
     * Test-and-set on pickerBusy: it returns the previous value, so false means the caller now
     * holds the flag and true means the flag was already held. Two calls in a row return false and
     * then true. Nothing else in this class sets the flag to true; it is cleared in onCreate, by
     * the delete button and by buildSaveQuery's rejection path.
     */
    public boolean acquireBusy() {
        boolean was = pickerBusy;
        if (!was) pickerBusy = true;
        return was; // 以前がfalse→成功（今からtrueになる）/ 以前がtrue→失敗（既に処理中）
    }
}
