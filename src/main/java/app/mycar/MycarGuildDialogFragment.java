/*
 * Shows a full-screen dialog holding one guide image with a close mark at its top end. onCreate
 * builds the Dialog, sets its window flags and content layout, then calls buildLayout;
 * onCreateDialog later returns that same Dialog, so the layout is built before the dialog is
 * handed over. buildLayout loads three bitmaps from paths under AppPreferences, multiplies their
 * size by the activity's scale factor when it is not 1, and sizes every view from the activity's
 * touchX value and a one-unit spacing.
 */
package app.mycar;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;
import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

public class MycarGuildDialogFragment extends DialogFragment {

    private RootActivityImpl rootActivity;
    /**
     * Created in onCreate and returned from onCreateDialog; the close mark's listener also
     * dismisses it directly.
     */
    private Dialog dialog;
    FrameLayout dialogFrame;
    Resources resources;
    int screenWidth;

    /**
     * Needs dialog to already hold its content view, because every lookup below goes through
     * dialog.findViewById and a missing view would throw when cast or used.
     */
    private void buildLayout() {
        // 画面にset
        dialogFrame = (FrameLayout) dialog.findViewById(R.id.mycar_dialog_fragment);
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        //メインとなるFrameLayout
        FrameLayout parentView = (FrameLayout) scrollView.findViewById(R.id.dialog_mycar_guild_frame);
        // One spacing unit in pixels: one dp in pixels, times the scale factor, divided by the
        // activity's density, cut to an int. With density 3.0, scale factor 2 and activity density
        // 3.0 this gives 3 * 2 / 3 = 2; any result below 1 truncates to 0 and removes every margin
        // built from it.
        int separateLine = (int) (1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics()) * rootActivity.getScaleFactor()
                / rootActivity.density);

        // navigation_bar
        String navigation_bg = "nav_bar_bg.png";
        File navigeta_bg_file = new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlTemplateCommon() + navigation_bg);
        Bitmap navigaBitmap = ResourceUtil.loadBitmap(navigeta_bg_file.getAbsolutePath());
        // Bitmaps are resized only when the scale factor differs from 1, to their own width and
        // height times that factor.
        if (rootActivity.getScaleFactor() != 1) {
            navigaBitmap = BitmapScaler.scaleBitmap(navigaBitmap,
                    navigaBitmap.getWidth() * rootActivity.getScaleFactor(),
                    navigaBitmap.getHeight() * rootActivity.getScaleFactor());
        }
        FrameLayout.LayoutParams layoutParamsDIalog = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Starts the panel below the navigation bar image, pulled up by 2% of touchX: a bar 132 px
        // high with touchX 1080 gives 132 - (int) 21.6 = 111.
        layoutParamsDIalog.topMargin = navigaBitmap.getHeight() - (int)(rootActivity.getTouchX() * 0.02);
        dialogFrame.setLayoutParams(layoutParamsDIalog);
        // Alpha 229 of 255 makes the white panel about 90% opaque.
        dialogFrame.setBackgroundColor(Color.argb(229, 255, 255, 255));

        // レイアウト
        FrameLayout.LayoutParams layoutParamsParent = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // With touchX 1080 the content starts (int) 237.6 = 237 px below the panel top.
        layoutParamsParent.topMargin = (int)(rootActivity.getTouchX() * 0.22);
        layoutParamsParent.gravity = Gravity.CENTER_HORIZONTAL;
        parentView.setLayoutParams(layoutParamsParent);

        // ガイド画像
        FrameLayout videoView = new FrameLayout(getActivity());
        // The guide frame has a fixed size from touchX, 864 by 1188 px when touchX is 1080,
        // whatever the bitmap's own size.
        FrameLayout.LayoutParams stlp = new FrameLayout.LayoutParams((int)(rootActivity.getTouchX()*0.8),(int)(rootActivity.getTouchX()*1.1));
        // Margins are whole multiples of the spacing unit, so they become 0 when that unit
        // truncates to 0.
        stlp.topMargin = 3 * separateLine;
        stlp.rightMargin = 4 * separateLine;
        stlp.leftMargin = 4 * separateLine;
        videoView.setLayoutParams(stlp);
        AppPreferences appPreferences = AppPreferences.getInstance(getContext());
        String editPath = "gnote/login_popup.png";
        File videoImgFile = new File(appPreferences.getUrlCommon() + editPath);
        Bitmap videoBitmap = ResourceUtil.loadBitmap(videoImgFile.getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1) {
            videoBitmap = BitmapScaler.scaleBitmap(videoBitmap,
                    videoBitmap.getWidth() * rootActivity.getScaleFactor(),
                    videoBitmap.getHeight() * rootActivity.getScaleFactor());
        }
        // 背景
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), videoBitmap);
        // Used as a background, the guide bitmap is stretched to the frame's fixed size instead of
        // keeping its aspect ratio.
        videoView.setBackground(bitmapDrawable);
        parentView.addView(videoView);

        // ×マーク
        AppPreferences prefs = AppPreferences.getInstance(getContext());
        String fileCloseImg = prefs.getUrlCommonCommon() + "beacon/pop_close.png";
        File closSource = new File(fileCloseImg);
        Bitmap clsBitmap = ResourceUtil.loadBitmap(closSource.getAbsolutePath());
        if (rootActivity.getScaleFactor() != 1) {
            clsBitmap = BitmapScaler.scaleBitmap(clsBitmap,
                    clsBitmap.getWidth() * rootActivity.getScaleFactor(),
                    clsBitmap.getHeight() * rootActivity.getScaleFactor());
        }
        ImageView lblClose = new ImageView(getActivity());
        FrameLayout.LayoutParams  lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Added after the guide frame in the same FrameLayout, the close mark is drawn over the
        // guide image's top end corner.
        lp.gravity = Gravity.END;
        lblClose.setLayoutParams(lp);
        lblClose.setImageBitmap(clsBitmap);
        lblClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        parentView.addView(lblClose);
    }

    /**
     * Takes no arguments and puts none in a Bundle; all content comes from stored paths and the
     * activity.
     */
    public static MycarGuildDialogFragment newInstance() {
        return new MycarGuildDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // ダイアログ用にfragmentの表示設定
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // タイトルなしのFull Sizeの Dialogを設定
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // ステータスバーを消す
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // ロック画面上での表示と画面点灯の維持
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        /* Show your window even if the keyguard is still active */
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        /* Turn on the screen */
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        /* Show the keyguard and then automatically dismiss it when user enters correct credentials. */
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        /* Don't let the device sleep while your dialog is active. */
        );
        // 透明にする
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features above are requested before this call, since Android requires features to
        // be requested before content is added.
        dialog.setContentView(R.layout.dialog_mycar_guild);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Must follow setContentView, because buildLayout finds its views in the dialog's inflated
        // layout.
        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog built in onCreate rather than creating a new one, so onCreate must
        // run first, as the DialogFragment lifecycle does.
        return this.dialog;
    }
}
