/*
 * Handles the cancel button of a reload row's delete dialog by only dismissing the dialog, leaving
 * the list and stored data untouched.
 */
package app.shopedit;

import android.content.DialogInterface;

class ReloadDeleteCancelListener implements DialogInterface.OnClickListener
{
    final ReloadDeleteListener listener;

    ReloadDeleteCancelListener(ReloadDeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }
}
