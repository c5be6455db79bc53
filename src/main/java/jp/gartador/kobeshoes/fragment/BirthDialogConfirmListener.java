/*
 * Applies a confirmed birthday. It restyles and repositions the tapped text view, shows the date
 * in a locale-dependent order, reports it to the tracker, and asks the fragment's callback to
 * navigate with the date in a Bundle.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

import jp.gartador.kobeshoes.RootActivityImpl;

class BirthDialogConfirmListener implements DialogInterface.OnClickListener {
	final BirthDateSetListener dateSetListener;

	BirthDialogConfirmListener(BirthDateSetListener dateSetListener ) {
		this.dateSetListener = dateSetListener;
	}

	// ダイアログ内Yesボタンでの表示
	public void onClick( DialogInterface dialog, int which ){
		// 文字色黒
		dateSetListener.birthdayView.setTextColor( Color.BLACK );
		// フォントを大きく
		dateSetListener.birthdayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		// Yesボタンおした所は太字に
		dateSetListener.birthdayView.setTypeface(null, Typeface.BOLD);

		// Width 400 and height 90 are dp values multiplied by the screen density to get pixels; at
		// density 3 this gives 1200 by 270.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int)(400*dateSetListener.clickListener.density), (int)(90*dateSetListener.clickListener.density));
		flp.gravity = Gravity.RIGHT;

		// The top margin comes from the activity's getTouchX value scaled by 0.55, so 1000 gives
		// 550. The Nexus 6 check below uses 0.56 instead.
		flp.topMargin = (int)(dateSetListener.clickListener.fragment.activity.getTouchX() *0.55);

		// Nexus 6 は少し下げる
		if(dateSetListener.clickListener.fragment.deviceModel.contains("Google Nexus 6")){
			flp.topMargin = (int)(dateSetListener.clickListener.fragment.activity.getTouchX() *0.56);
		}

		flp.rightMargin = (int)(55*dateSetListener.clickListener.density);
		dateSetListener.birthdayView.setLayoutParams(flp);

		// 矢印を非表示にする
		dateSetListener.clickListener.fragment.arrowView.setVisibility(View.INVISIBLE);

		// The tracker gets year/month/day whatever the locale.
		RootActivityImpl.primaryTracker.setBirthday(dateSetListener.clickListener.fragment.birthYear+"/"+dateSetListener.clickListener.fragment.birthMonth+"/"+dateSetListener.clickListener.fragment.birthDay);

		Bundle prms = new Bundle();
		// The Bundle stores the same date string under the fragment's tag as its key.
		prms.putString( dateSetListener.clickListener.fragment.fragmentTag, dateSetListener.clickListener.fragment.birthYear+"/"+dateSetListener.clickListener.fragment.birthMonth+"/"+dateSetListener.clickListener.fragment.birthDay );

		// Matching uses the whole default locale string, so "ja" matches anywhere in it, while
		// zh_TW and yo must match exactly. These give Y/M/D, th or vi give D/M/Y, and all others
		// give M/D/Y.
		if( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
			dateSetListener.birthdayView.setText(dateSetListener.clickListener.fragment.birthYear + "/" + dateSetListener.clickListener.fragment.birthMonth + "/" + dateSetListener.clickListener.fragment.birthDay);
		}else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
			dateSetListener.birthdayView.setText(dateSetListener.clickListener.fragment.birthDay + "/" + dateSetListener.clickListener.fragment.birthMonth + "/" + dateSetListener.clickListener.fragment.birthYear);
		}else{
			dateSetListener.birthdayView.setText(dateSetListener.clickListener.fragment.birthMonth + "/" + dateSetListener.clickListener.fragment.birthDay + "/" + dateSetListener.clickListener.fragment.birthYear);
		}

		// Disabling the view stops another tap from reopening the picker.
		dateSetListener.birthdayView.setEnabled(false);

		dateSetListener.clickListener.fragment.callback.navigate(dateSetListener.clickListener.fragment.fragmentTag, "setting_regist_birth",prms);
	}
}
