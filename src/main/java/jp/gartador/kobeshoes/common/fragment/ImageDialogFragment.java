package jp.gartador.kobeshoes.common.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.storage.AppPreferences;
import app.storage.ResourceUtil;

import widget.CustomImageView;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

/**
 * Full-screen transparent dialog that shows the drawable passed to setImageDrawable. A tap
 * dismisses it and a long press saves the bitmap.
 */
public class ImageDialogFragment extends DialogFragment {
    public CustomImageView imageView;
    private RootActivityImpl activity;
    Resources resources;
    Dialog dialog;
    private Drawable backgroundDrawable;

    /**
     * The drawable must be a BitmapDrawable set before onCreateDialog, where it is cast and
     * unwrapped.
     */
    public void setImageDrawable(Object backgroundDrawable) {
        this.backgroundDrawable = (Drawable) backgroundDrawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The dialog is built here so that onCreateDialog configures and returns this same
        // instance.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Touches outside the dialog window pass through to the windows behind it.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The bar image is loaded only so its scaled height can size the window.
        String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon();
        File file = new File(path + "nav_bar_bg.png");
        Bitmap bitmap = ResourceUtil.loadBitmap(file.getAbsolutePath());

        if (activity.getScaleFactor() != 1) {
            bitmap = BitmapScaler.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getScaleFactor(),
                    bitmap.getHeight() * activity.getScaleFactor());
        }

        WindowManager.LayoutParams parameters = dialog.getWindow().getAttributes();
        // The window is bottom-anchored and ends the bar's height above the touch point, e.g.
        // touch Y 1200 with a 100 px bar gives height 1100.
        parameters.height = (int) (activity.getTouchY() - bitmap.getHeight());
        parameters.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(parameters);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_image_dialog, null);
        FrameLayout mWebView = view;
        mWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Alpha 80 of 255 gives roughly a 31% black overlay.
        mWebView.setBackgroundColor(Color.argb(80, 0, 0, 0));
        Bitmap bitmap = null;
        if (backgroundDrawable != null) {
            android.graphics.drawable.BitmapDrawable bitmapDrawable = (android.graphics.drawable.BitmapDrawable) backgroundDrawable;
            bitmap = bitmapDrawable.getBitmap();
            bitmap = this.scaleBitmap(bitmap);
        }

        imageView = new CustomImageView(getActivity());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.inDialog = true;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        imageView.setLayoutParams(params);


        // The image is added only if the inflated root is visible; otherwise only the overlay is
        // shown.
        if (mWebView.getVisibility() == View.VISIBLE) {
            // 既に画像が入っている場合は消去
            mWebView.removeAllViews();
            mWebView.addView(imageView);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.bringToFront();
        }

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (imageView.getDrawable() != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
                    RootActivityImpl activity = (RootActivityImpl) getActivity();
                    // Returning true consumes the long press, so the click listener does not also
                    // dismiss the dialog.
                    activity.cacheManager2.saveBitmap(bitmapDrawable.getBitmap());
                }
                return true;
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.setContentView(mWebView);
        return dialog;
    }

    /**
     * Applies the same activity scale factor used for the bar image in onCreate.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        if (activity.getScaleFactor() != 1) {
            bitmap = BitmapScaler.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getScaleFactor(),
                    bitmap.getHeight() * activity.getScaleFactor());
        }
        return bitmap;
    }
}
