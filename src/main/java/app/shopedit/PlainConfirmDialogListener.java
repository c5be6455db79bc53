/*
 * Positive-button handler for PlainDeleteClickListener's dialog. It deletes the stored shop entry,
 * removes the row from ShopDeleteAdapter at the holder's current position, then passes the updated
 * list to the activity's editShopFragment.
 */
package app.shopedit;

import android.content.DialogInterface;

class PlainConfirmDialogListener implements DialogInterface.OnClickListener {
    final PlainDeleteClickListener deleteListener;

    PlainConfirmDialogListener(final PlainDeleteClickListener plainDeleteClickListener) {
        this.deleteListener = plainDeleteClickListener;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        final PlainDeleteClickListener deleteClickListener = this.deleteListener;
        deleteClickListener.adapter.activity.removeShopEntry(deleteClickListener.shop.getShopCode(), String.valueOf(this.deleteListener.shop.getId()));
        final PlainDeleteClickListener deleteClickListener2 = this.deleteListener;
        deleteClickListener2.adapter.removeItem(deleteClickListener2.holder.getAdapterPosition());
        final PlainDeleteClickListener deleteClickListener3 = this.deleteListener;
        // Runs after removeItem so updateShops receives the list without the deleted shop.
        deleteClickListener3.adapter.activity.editShopFragment.updateShops(deleteClickListener3.adapter.items);
    }
}
