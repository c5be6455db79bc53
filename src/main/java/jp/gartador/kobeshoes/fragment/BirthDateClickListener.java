/*
 * Opens a date picker, which can't be cancelled, when the birthday text is tapped. The picker
 * starts at tomorrow's date and hands the picked date to BirthDateSetListener. On SDK above 16 it
 * also gets a negative button wired to DatePickerCancelListener.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import jp.gartador.kobeshoes.R;

/**
 * 生年月日のクリックリスナー
 */
class BirthDateClickListener implements View.OnClickListener {
	// コンストラクターからの変数を保持しておくためのフィールド
	final MemberFragment fragment;
	final float density;

	BirthDateClickListener(MemberFragment fragment, float density) {
		this.fragment = fragment;
		this.density = density;
	}

	public void onClick(View v2) {
		final TextView birthdayView = (TextView) v2;

		// 現在時刻の取得（日付は翌日を初期値にする）
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		// The day of month plus one is passed without normalizing through Calendar, so on the 31st
		// the value 32 is passed.
		int day = cal.get(Calendar.DATE) + 1;

		// インスタンス化
		DatePickerDialog datePickerDialog = new DatePickerDialog(fragment.getActivity(),
				new BirthDateSetListener(this, birthdayView), year,
				month, day);
		// キャンセルボタンを追加
		if (Integer.valueOf(Build.VERSION.SDK_INT) > 16) {
			datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					fragment.resources.getString(R.string.dialog_button_no),
					new DatePickerCancelListener(this));
		}
		// Back presses and outside taps cannot dismiss the picker, so it closes through its
		// buttons.
		datePickerDialog.setCancelable(false);
		datePickerDialog.show();

	}
}
