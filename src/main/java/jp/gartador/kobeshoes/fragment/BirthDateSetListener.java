/*
 * Receives the picked date, stores it on the fragment as zero-padded strings, and opens a yes/no
 * confirm dialog whose listeners finish or abandon the choice. The fragment's birthdayEditing flag
 * and dialog reference form a guard shared with the cancel listeners.
 */
package jp.gartador.kobeshoes.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import jp.gartador.kobeshoes.R;

// コンストラクターからの変数をフィールドに代入
class BirthDateSetListener implements DatePickerDialog.OnDateSetListener {
	final BirthDateClickListener clickListener;
	final TextView birthdayView;

	BirthDateSetListener(BirthDateClickListener clickListener,
						 TextView birthdayView) {
		this.clickListener = clickListener;
		this.birthdayView = birthdayView;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
						  int dayOfMonth) {
		// Skips when the picker's cancel button cleared birthdayEditing or a confirm dialog is
		// still held. The flag is set back to true so the next pick is accepted.
		if (!clickListener.fragment.birthdayEditing
				|| clickListener.fragment.dialog != null) {
			// ここ通るときは "はい"以外押されたとき
			clickListener.fragment.birthdayEditing = true;
			return;
		}
		// 日付をフィールドに保持
		clickListener.fragment.birthYear = String.format("%1$04d", year);
		// monthOfYear is zero-based, so January (0) becomes "01". Year 1990 and day 5 give "1990"
		// and "05".
		clickListener.fragment.birthMonth = String.format("%1$02d",
				(monthOfYear + 1));
		clickListener.fragment.birthDay = String.format("%1$02d", dayOfMonth);

		String title = clickListener.fragment.resources
				.getString(R.string.dialog_confirm_title);
		String msg = clickListener.fragment.resources
				.getString(R.string.setting_birthday_attention);
		String yes = clickListener.fragment.resources
				.getString(R.string.dialog_button_yes);
		String no = clickListener.fragment.resources
				.getString(R.string.dialog_button_no);
		// Storing the dialog on the fragment makes the guard above reject further picks until the
		// cancel listener clears it.
		clickListener.fragment.dialog = new AlertDialog.Builder(
				clickListener.fragment.getActivity()).setTitle(title)
				.setMessage(msg).setPositiveButton(yes, new BirthDialogConfirmListener(this))
				.setNegativeButton(no, new BirthDialogCancelListener(this))
				.show();
		clickListener.fragment.dialog.setCancelable(false);
	}

}
