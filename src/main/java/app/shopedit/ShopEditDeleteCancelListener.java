/*
 * Handles the cancel button of a shop edit row's delete dialog by only dismissing the dialog,
 * leaving the list and stored data untouched.
 */
package app.shopedit;

import android.content.DialogInterface;

class ShopEditDeleteCancelListener implements DialogInterface.OnClickListener
{
    final ShopEditDeleteListener listener;

    ShopEditDeleteCancelListener(ShopEditDeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }
}
