/*
 * Shows a full-screen yes/no confirmation popup over the current screen, built in code from images
 * on disk. onCreate creates the Dialog with a full-screen theme and window flags, sets its layout,
 * reads the id and position arguments and calls buildDialog; onCreateDialog then returns that
 * prebuilt dialog. buildDialog sizes and places the popup from getTouchX, the activity's scale
 * factor and the nav bar image height, and wires three image buttons. The no, close and yes taps
 * and cancelling all set the adapter's dialogShown flag back to false; yes first stores position
 * in updateRetryCount and selects itemId on the adapter.
 */
package app.ralmevex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

public class MyCarDialogFragment extends DialogFragment {

    private RootActivityImpl rootActivity;
    /**
     * Built in onCreate, filled by buildDialog, and returned from onCreateDialog.
     */
    private Dialog dialog;
    FrameLayout dialogFrame;
    int screenWidth;
    Resources resources;
    /**
     * Read from the "id" argument and passed to the adapter's select on a yes tap.
     */
    String itemId;
    /**
     * Replaced in onCreate by the "position" argument; Bundle.getInt returns 0 if that key is
     * absent.
     */
    int position =-1;

    /**
     * ビューを構築する
     */
    private void buildDialog(){
        dialogFrame = (FrameLayout)dialog.findViewById(R.id.mycar_fragment_dialog);
        //スクロールビュー
        FrameLayout frame = (FrameLayout)((ScrollView)dialog.findViewById(R.id.scrollView1)).findViewById(R.id.dialog_mycar_frame);
        float onePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Truncated to an int, e.g. 3.0 * 1.5 / 3.0 = 1.5 gives 1, so small ratios can collapse
        // the margins below to 0.
        int density = (int) (onePx*rootActivity.getScaleFactor()/rootActivity.density);
        String templatePath = AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlTemplateCommon();
        //ヘッダー画像挿入
        Bitmap navBar = null;
        {
            String navBarPath = templatePath +"nav_bar_bg.png";
            Bitmap bmNavBar = ResourceUtil.loadBitmap(new File(navBarPath).getAbsolutePath());
            if ( rootActivity.getScaleFactor() != 1.0f ){
                navBar = BitmapScaler.scaleBitmap( bmNavBar, bmNavBar.getWidth()*rootActivity.getScaleFactor(), bmNavBar.getHeight()*rootActivity.getScaleFactor() );
            }else{
                navBar = bmNavBar;
            }
        }
        //ダイアログ枠の位置と背景
        {
            FrameLayout.LayoutParams dialogFrameLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // E.g. nav bar height 120 and getTouchX 1000 give 120 - 20 = 100 px, leaving the nav
            // bar area uncovered.
            dialogFrameLp.topMargin = navBar.getHeight()-(int)(rootActivity.getTouchX()*0.02);     //ナビゲーションバーの分だけ除いて上部マージン
            dialogFrame.setLayoutParams(dialogFrameLp);
            // 半透明の白背景
            dialogFrame.setBackgroundColor(Color.argb(229, 255, 255, 255));
        }
        //全体の親フレーム設定
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The popup starts 45% of getTouchX from the top and is centred horizontally.
            lp.topMargin = (int)(rootActivity.getTouchX()*0.45);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            frame.setLayoutParams(lp);
        }
        //ポップアップ背景設定
        FrameLayout dialogParents = new FrameLayout(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = density*3;
        lp.leftMargin = lp.rightMargin = density*4;
        dialogParents.setLayoutParams(lp);
        {
            String dialogImgPath = rootActivity.getUserCommonDirPath()+"ralmevex/mycardate_popup.png";
            Bitmap bmDialog = ResourceUtil.loadBitmap(new File(dialogImgPath).getAbsolutePath());
            if (rootActivity.getScaleFactor() != 1.0f) {// 倍率調整
                bmDialog = BitmapScaler.scaleBitmap(bmDialog, bmDialog.getWidth()*rootActivity.getScaleFactor(), bmDialog.getHeight()*rootActivity.getScaleFactor());
            }
            // As a background, the popup image's intrinsic size sets the minimum size of this
            // wrap_content frame, and the buttons are placed inside it.
            dialogParents.setBackground(new BitmapDrawable(getResources(), bmDialog));
        }
        //「いいえ」ボタン設定
        {
            String buttonImgPath = rootActivity.getUserCommonDirPath()+"ralmevex/mycardate_button_no.png";
            Bitmap bmDialogButton = ResourceUtil.loadBitmap(new File(buttonImgPath).getAbsolutePath());
            if (rootActivity.getScaleFactor()!= 1.0f) {// 倍率調整
                bmDialogButton = BitmapScaler.scaleBitmap(bmDialogButton, bmDialogButton.getWidth()*rootActivity.getScaleFactor(), bmDialogButton.getHeight()*rootActivity.getScaleFactor());
            }
            ImageView dialogButton = new ImageView(getActivity());
            // lp is reassigned to new params for each button, so views added earlier keep their
            // own.
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT;
            lp.topMargin = (int)(rootActivity.getTouchX()*0.30);
            // The no button sits 30% of getTouchX down and 6% in from the left; the yes button
            // mirrors it on the right.
            lp.leftMargin = (int)(rootActivity.getTouchX()*0.06);
            dialogButton.setLayoutParams(lp);
            dialogButton.setImageBitmap(bmDialogButton);
            //クリック処理
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    rootActivity.dataProvider.adapter.dialogShown = false;
                }
            });
            dialogParents.addView(dialogButton);
        }
        //「はい」ボタン設定
        {
            String buttonImgPath = rootActivity.getUserCommonDirPath()+"ralmevex/mycardate_button_yes.png";
            Bitmap bmDialogButton = ResourceUtil.loadBitmap(new File(buttonImgPath).getAbsolutePath());
            if (rootActivity.getScaleFactor()!= 1.0f) {// 倍率調整
                bmDialogButton = BitmapScaler.scaleBitmap(bmDialogButton, bmDialogButton.getWidth()*rootActivity.getScaleFactor(), bmDialogButton.getHeight()*rootActivity.getScaleFactor());
            }
            ImageView dialogButton = new ImageView(getActivity());
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT;
            lp.topMargin = (int)(rootActivity.getTouchX()*0.30);
            lp.rightMargin = (int)(rootActivity.getTouchX()*0.06);
            dialogButton.setLayoutParams(lp);
            dialogButton.setImageBitmap(bmDialogButton);
            //クリック処理
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry count and selection are set before dismissing, while the adapter
                    // is read through the activity.
                    rootActivity.updateRetryCount = position;
                    rootActivity.dataProvider.adapter.select(itemId);
                    dialog.dismiss();
                    rootActivity.dataProvider.adapter.dialogShown = false;
                }
            });
            dialogParents.addView(dialogButton);
        }
        frame.addView(dialogParents);
        //×ボタン
        {
            // The close image comes from the common root path, unlike the popup images from the
            // user common directory.
            String buttonImgPath = rootActivity.getCommonRootPath()+"beacon/pop_close.png";
            Bitmap bmDialogButton = ResourceUtil.loadBitmap(new File(buttonImgPath).getAbsolutePath());
            if (rootActivity.getScaleFactor()!= 1.0f) {// 倍率調整
                bmDialogButton = BitmapScaler.scaleBitmap(bmDialogButton, bmDialogButton.getWidth()*rootActivity.getScaleFactor(), bmDialogButton.getHeight()*rootActivity.getScaleFactor());
            }
            ImageView dialogButton = new ImageView(getActivity());
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.END;//右寄せ
            dialogButton.setLayoutParams(lp);
            dialogButton.setImageBitmap(bmDialogButton);
            //クリック処理
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    rootActivity.dataProvider.adapter.dialogShown = false;
                }
            });
            // Added to the outer frame rather than the popup, so the close button is placed at the
            // frame's end edge over the popup.
            frame.addView(dialogButton);
        }

        // The bounce animation plays on the frame as the dialog is built.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);
        frame.startAnimation(anim);
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MyCarDialogFragment(){
    }

    public static MyCarDialogFragment newInstance() {
        // No arguments are set here; callers must supply "id" and "position" through setArguments
        // before showing, since onCreate reads getArguments without a null check.
        MyCarDialogFragment fragment = new MyCarDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        //全画面ダイアログ
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        //ダイアログのタイトル領域非表示
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Lays the window out over the whole screen; the added flags keep the screen on, show it
        // over the lock screen, turn the screen on and dismiss the keyguard.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A transparent window background leaves only the translucent frame visible over the
        // screen behind.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Must precede buildDialog, which finds its views inside this layout.
        dialog.setContentView(R.layout.dialog_mycar);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        Bundle args = getArguments();
        itemId = args.getString("id");
        position = args.getInt("position");
        //ビュー生成
        buildDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog already built in onCreate, which runs earlier in the fragment
        // lifecycle.
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Back press or an outside touch also resets the adapter's flag, matching the button
        // paths.
        rootActivity.dataProvider.adapter.dialogShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
