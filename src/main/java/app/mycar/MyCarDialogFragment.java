/*
 * Shows a full-screen confirmation popup with no, yes and close image buttons over a translucent
 * white panel. onCreate creates its own Dialog, sets up the window and content view, reads the
 * car_id and position arguments and then calls buildDialog; onCreateDialog just returns that
 * prepared Dialog. buildDialog loads and scales the images and places them using margins derived
 * from getTouchX() and the activity scale factor. Yes navigates with MYCAR_UPDATE_LIST, passing
 * the same two values. The no, yes and close clicks and onCancel each clear
 * activity.dataProvider.adapter.dialogShown.
 */
package app.mycar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
    /**
     * Built in onCreate and returned from onCreateDialog, so the fragment shows this instance
     * rather than a default one.
     */
    private Dialog dialog;

    private RootActivityImpl activity;

    FrameLayout contentLayout;

    int screenWidth;

    Resources resources;

    /**
     * Read from the arguments in onCreate and forwarded unchanged when yes is tapped.
     */
    String carId;

    int position;

    /**
     * Needs dialog to already have R.layout.dialog_mycar as content, because every view is looked
     * up inside it.
     */
    private void buildDialog() {

        contentLayout = (FrameLayout) dialog.findViewById(R.id.mycar_fragment_dialog);
        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);
        FrameLayout dialogLayout = scrollView.findViewById(R.id.dialog_mycar_frame);

        DisplayMetrics displayMetrics;
        displayMetrics = getResources().getDisplayMetrics();
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // Example: with a scale factor of 2, dp of 3.0 and activity.density of 3.0, the margin is
        // (2 × 3) / 3 = 2 px. The cast truncates, so 1.5 becomes 1.
        int defaultMargin = (int) ((activity.getScaleFactor() * dp) / activity.density);

        Bitmap img_nav_bmp = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon()+"nav_bar_bg.png").getAbsolutePath());
        if(this.activity.getScaleFactor()!=1.0f){
            //densityの拡大・縮小
            img_nav_bmp = BitmapScaler.scaleBitmap(
                    img_nav_bmp,
                    img_nav_bmp.getWidth() * this.activity.getScaleFactor(),
                    img_nav_bmp.getHeight() * this.activity.getScaleFactor()
            );
        }


        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The panel starts just below the nav bar image, overlapping it by 2% of getTouchX(). A
        // 120 px bar with getTouchX() = 1080 gives 120 − 21 = 99.
        layoutParams.topMargin = img_nav_bmp.getHeight() - (int)(this.activity.getTouchX() * 0.02);
        contentLayout.setLayoutParams(layoutParams);
        // An alpha of 229 out of 255 makes the white panel about 90% opaque.
        contentLayout.setBackgroundColor(Color.argb(229,255,255,255));

        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The popup frame is centred horizontally and pushed down by 0.45 × getTouchX(), which is
        // 486 px for 1080.
        lparams.topMargin = (int)(this.activity.getTouchX() * 0.45);

        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        dialogLayout.setLayoutParams(lparams);

        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The popup image gets 3 × defaultMargin above it and 4 × on each side.
        imageViewParams.topMargin = (int) defaultMargin * 3;
        imageViewParams.leftMargin = (int) defaultMargin * 4;
        imageViewParams.rightMargin = (int) defaultMargin * 4;


        FrameLayout portFrame = new FrameLayout(getActivity());

        portFrame.setLayoutParams(imageViewParams);


        Bitmap ailogin_back = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon()+"gnote/mycardate_popup.png").getAbsolutePath());
        if(this.activity.getScaleFactor()!=1.0f){
            //densityの拡大・縮小
            ailogin_back = BitmapScaler.scaleBitmap(
                    ailogin_back,
                    ailogin_back.getWidth() * this.activity.getScaleFactor(),
                    ailogin_back.getHeight() * this.activity.getScaleFactor()
            );
        }
        BitmapDrawable backgroundBmp = new BitmapDrawable(getResources(),ailogin_back);
        portFrame.setBackground(backgroundBmp);

        Bitmap img_no = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon()+"gnote/mycardate_button_no.png").getAbsolutePath());
        if(this.activity.getScaleFactor()!=1.0f){
            //densityの拡大・縮小
            img_no = BitmapScaler.scaleBitmap(
                    img_no,
                    img_no.getWidth() * this.activity.getScaleFactor(),
                    img_no.getHeight() * this.activity.getScaleFactor()
            );
        }
        ImageView noButton = new ImageView(getActivity());

        FrameLayout.LayoutParams noParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        noParams.gravity = Gravity.LEFT ;
        // Both buttons sit 0.3 × getTouchX() below the popup's top, 0.06 × in from their edge; for
        // 1080 that is 324 and 64.
        noParams.topMargin = (int)(this.activity.getTouchX() * 0.3);
        noParams.leftMargin = (int)(this.activity.getTouchX() * 0.06);

        noButton.setLayoutParams(noParams);
        noButton.setImageBitmap(img_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every exit path clears dialogShown on the shared adapter, alongside dismissing
                // the dialog.
                dialog.dismiss();
                activity.dataProvider.adapter.dialogShown = false;
            }
        });

        portFrame.addView(noButton);

        //yes
        Bitmap img_yes = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon()+"gnote/mycardate_button_yes.png").getAbsolutePath());
        if(this.activity.getScaleFactor()!=1.0f){
            //densityの拡大・縮小
            img_yes = BitmapScaler.scaleBitmap(
                    img_yes,
                    img_yes.getWidth() * this.activity.getScaleFactor(),
                    img_yes.getHeight() * this.activity.getScaleFactor()
            );
        }
        ImageView yesButton = new ImageView(getActivity());

        FrameLayout.LayoutParams yesParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        yesParams.gravity = Gravity.RIGHT ;
        yesParams.topMargin = (int)(this.activity.getTouchX() * 0.3);
        yesParams.rightMargin = (int)(this.activity.getTouchX() * 0.06);


        yesButton.setLayoutParams(yesParams);
        yesButton.setImageBitmap(img_yes);
        yesButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The same keys the arguments were read from are passed on, so the
                // MYCAR_UPDATE_LIST target gets the tapped car and its position.
                Bundle bn = new Bundle();
                bn.putInt("position",position);
                bn.putString("car_id",carId);
                activity.navigate("", "MYCAR_UPDATE_LIST", bn);
                dialog.dismiss();
                activity.dataProvider.adapter.dialogShown = false;
            }
        });
        portFrame.addView(yesButton);


        dialogLayout.addView(portFrame);

        // Unlike the other images, the close icon is loaded from getUrlTemplate() instead of
        // getUrlCommon().
        Bitmap img_close = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlTemplate() + "beacon/pop_close.png").getAbsolutePath());
        if(this.activity.getScaleFactor()!=1.0f){
            //densityの拡大・縮小
            img_close = BitmapScaler.scaleBitmap(
                    img_close,
                    img_close.getWidth() * this.activity.getScaleFactor(),
                    img_close.getHeight() * this.activity.getScaleFactor()
            );
        }
        ImageView closeButton = new ImageView(getActivity());

        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        closeParams.gravity = Gravity.END ;

        closeButton.setLayoutParams(closeParams);
        closeButton.setImageBitmap(img_close);
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
                activity.dataProvider.adapter.dialogShown = false;
            }
        });
        dialogLayout.addView(closeButton);

        // The bounce animation runs on the popup container, so the popup and close button animate
        // together.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);
        dialogLayout.startAnimation(anim);
    }

    /**
     * Returns an instance with no arguments; the caller must call setArguments with car_id and
     * position before it is created, since onCreate reads them.
     */
    public static MyCarDialogFragment newInstance() {
        return new MyCarDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();

        //ダイアログのレイアウトを設定
        this.dialog = new Dialog(getActivity(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestFeature must be called before setContentView below, or the window throws.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A transparent window background lets only the translucent panel from buildDialog tint
        // the screen.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.setContentView(R.layout.dialog_mycar);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;

        // getArguments() must not be null here, otherwise getString throws.
        Bundle bn = this.getArguments();
        this.carId = bn.getString("car_id");
        this.position = bn.getInt("position");

        // Runs after setContentView and after carId and position are set, because the yes handler
        // captures these fields.
        this.buildDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreate has already built and filled this Dialog, and it runs before onCreateDialog.
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Covers dismissals that don't go through the no, yes or close buttons, such as the back
        // key.
        activity.dataProvider.adapter.dialogShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
