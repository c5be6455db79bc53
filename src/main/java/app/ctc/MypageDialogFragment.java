/*
 * Shows a title-less dialog on a transparent background holding a code image and a close button,
 * both loaded from files and scaled by the activity's scale factor. onCreate builds the Dialog
 * itself and fills it through setupDialogViews, and onCreateDialog hands that same instance to the
 * fragment framework. As a result the views are in place before the dialog is shown.
 * onActivityCreated then sizes the window from the activity's touch X and Y values. Both images
 * are pushed down by the main fragment's bar height so they start below that bar.
 */
package app.ctc;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.RootActivityImpl;
import jp.gartador.kobeshoes.common.method.BitmapScaler;

import app.storage.ResourceUtil;
import app.storage.AppPreferences;

public class MypageDialogFragment extends DialogFragment {

	// ダイアログ
	private Dialog dialog;
	private RootActivityImpl activity;
	private FrameLayout dialogFrame;

	private ImageView codeImage;
	@SuppressWarnings("all")
	Button closeButton;
	Resources resources;

	private String tag = "CTCMypageDialog";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.activity		= (RootActivityImpl) this.getActivity();
		this.resources	= this.getActivity().getResources();
		this.dialog			= new Dialog(this.getActivity());
		// requestFeature has to run before setContentView below, since a window feature cannot be
		// requested once content has been added.
		this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); // タイトルを非表示

		Window window		= this.dialog.getWindow();

		// 画面全体にレイアウト
		window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// ダイアログ表示(背景透明)
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// dialogのベース
		this.dialog.setContentView(R.layout.fragment_ctc_detail_dialog);

		// Viewのセットアップ
		setupDialogViews();
	}

	/**
	 * Needs the dialog's content view to be set first, because it looks up ctc_detail_dialog_frame
	 * in it, and needs activity.mainFragment for the bar height.
	 */
	public void setupDialogViews(){

		this.activity.getTouchY();
		this.activity.getScaleFactor();

		this.dialogFrame = (FrameLayout)this.dialog.findViewById(R.id.ctc_detail_dialog_frame);

		//コード部画像設定
		Bitmap codeimg = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/login_popup_code.png").getAbsolutePath());
		// The unscaled width of the code image.
		int codeImgWidth = codeimg.getWidth();
		//reSize必要なら実施
		Bitmap reCodeimg;
		if(this.activity.getScaleFactor()!=1){
			reCodeimg = BitmapScaler.scaleBitmap(codeimg, codeimg.getWidth() * this.activity.getScaleFactor(), codeimg.getHeight() * this.activity.getScaleFactor());
		}else{
			reCodeimg = codeimg;
		}
		BitmapDrawable codeDrawable = new BitmapDrawable(getResources(), reCodeimg);
		codeImage = new ImageView(this.getActivity());
		codeImage.setBackground(codeDrawable);
		int codeTOP = 49; //DP
		// The 49 dp offset converted to pixels, e.g. 147 px at density 3.0, plus the bar height
		// gives the code image's top margin.
		float tmpTOP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, codeTOP, this.getActivity().getResources().getDisplayMetrics());

		//TOPは画像位置設定
		FrameLayout.LayoutParams tmpParams = new FrameLayout.LayoutParams(reCodeimg.getWidth(), reCodeimg.getHeight());
		tmpParams.topMargin = (int)tmpTOP + (int) this.activity.mainFragment.getBarHeight();
		tmpParams.gravity = Gravity.CENTER_HORIZONTAL;
		this.codeImage.setLayoutParams(tmpParams);
		dialogFrame.addView(this.codeImage);

		//閉じるボタン
		Bitmap closebtnimg = ResourceUtil.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/mypage_popup_btn_close.png").getAbsolutePath());
		//reSize必要なら実施
		Bitmap reCloseImg;
		if(this.activity.getScaleFactor()!=1){
			reCloseImg = BitmapScaler.scaleBitmap(closebtnimg, closebtnimg.getWidth() * this.activity.getScaleFactor(), closebtnimg.getHeight() * this.activity.getScaleFactor());
		}else{
			reCloseImg = closebtnimg;
		}
		BitmapDrawable closebtnDrawable = new BitmapDrawable(getResources(), reCloseImg);
		closeButton = new Button(this.getActivity());

		closeButton.setBackground(closebtnDrawable);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing through the fragment removes the fragment as well as closing its
				// window.
				MypageDialogFragment.this.dismiss();
			}
		});
		int codeTOP2 = 41; //DP
		// The button's top sits 41 dp plus the bar height from the frame's top, 8 dp above the
		// code image's top.
		float tmpTOP2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, codeTOP2, this.getActivity().getResources().getDisplayMetrics());
		int EX_LEFT = 8; //左余白
		float tmpEX_Left		= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EX_LEFT, this.getActivity().getResources().getDisplayMetrics());

		//TOPは画像位置設定
		FrameLayout.LayoutParams tmpParams2 = new FrameLayout.LayoutParams(reCloseImg.getWidth(), reCloseImg.getHeight());
		tmpParams2.gravity = Gravity.CENTER_HORIZONTAL;
		tmpParams2.topMargin = (int)tmpTOP2 + (int) this.activity.mainFragment.getBarHeight();
		// Half the difference between the scaled code width and the scaled button width, plus 8
		// dp, shifts the centred button; e.g. 400 px and 60 px widths with 16 px of margin give
		// 186 px.
		tmpParams2.leftMargin = (reCodeimg.getWidth()-reCloseImg.getWidth())/2 + (int)tmpEX_Left;
		closeButton.setLayoutParams(tmpParams2);
		dialogFrame.addView(closeButton);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returns the dialog already built in onCreate instead of creating a new one; onCreate
		// runs earlier in the fragment's lifecycle.
		return this.dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dialog			= this.getDialog();
		WindowManager.LayoutParams params	= dialog.getWindow().getAttributes();

		// The window's width and height take the activity's touch X and Y values, truncated to
		// int; getDialog here returns the instance handed out by onCreateDialog.
		params.width	= (int)this.activity.getTouchX();
		params.height = (int)this.activity.getTouchY();
		dialog.getWindow().setAttributes(params);
	}

}
