/*
 * Turns birthday editing off when the picker's negative button is pressed, so BirthDateSetListener
 * ignores the next date-set call.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.DialogInterface;

// コンストラクターからの変数をフィールドに代入
class DatePickerCancelListener implements DialogInterface.OnClickListener {
	final BirthDateClickListener clickListener;
	DatePickerCancelListener(BirthDateClickListener clickListener){
		this.clickListener = clickListener;
	}

	public void onClick(DialogInterface dialog, int which) {
		clickListener.fragment.birthdayEditing = false;
	}

}
