/*
 * Negative-button handler for the dialog opened by PlainDeleteClickListener; it only dismisses the
 * dialog, leaving the row and stored entry as they are.
 */
package app.shopedit;

import android.content.DialogInterface;

class PlainCancelDialogListener implements DialogInterface.OnClickListener {
    final PlainDeleteClickListener deleteListener;

    PlainCancelDialogListener(final PlainDeleteClickListener plainDeleteClickListener) {
        this.deleteListener = plainDeleteClickListener;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }
}
