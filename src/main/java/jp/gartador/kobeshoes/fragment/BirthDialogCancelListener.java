/*
 * Clears the fragment's stored confirm dialog when its negative button is pressed, so the date-set
 * guard accepts the next picked date.
 */
package jp.gartador.kobeshoes.fragment;

import android.content.DialogInterface;

// コンストラクターからの変数をフィールドに代入
class BirthDialogCancelListener implements DialogInterface.OnClickListener {
	final BirthDateSetListener dateSetListener;

	BirthDialogCancelListener(BirthDateSetListener dateSetListener ) {
		this.dateSetListener = dateSetListener;
	}

	// 確認ダイアログの参照を破棄して再選択できるようにする
	public void onClick( DialogInterface dialog, int which ){
		dateSetListener.clickListener.fragment.dialog = null;
	}
}
