/*
 * Negative-button handler for the delete confirmation dialog opened by DeleteClickListener; it
 * only dismisses the dialog, so the row and stored entry stay.
 */
package app.shopedit;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteListener;

    CancelDialogListener(final DeleteClickListener deleteClickListener) {
        this.deleteListener = deleteClickListener;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }
}
