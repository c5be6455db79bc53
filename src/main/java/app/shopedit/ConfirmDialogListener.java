/*
 * Positive-button handler for that confirmation dialog, run only once the user agrees. It deletes
 * the stored shop entry, removes the row from the adapter's list, then hands the shortened list to
 * the activity's backController.
 */
package app.shopedit;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteListener;

    ConfirmDialogListener(final DeleteClickListener deleteClickListener) {
        this.deleteListener = deleteClickListener;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        final DeleteClickListener deleteClickListener = this.deleteListener;
        deleteClickListener.adapter.activity.removeShopEntry(String.valueOf(deleteClickListener.shop.getShopCode()), String.valueOf(this.deleteListener.shop.getId()));
        final DeleteClickListener deleteClickListener2 = this.deleteListener;
        // The position is read from the holder at press time, not at bind time, so rows moved or
        // removed since binding are accounted for.
        deleteClickListener2.adapter.removeItem(deleteClickListener2.holder.getAdapterPosition());
        final DeleteClickListener deleteClickListener3 = this.deleteListener;
        deleteClickListener3.adapter.activity.backController.setItems(deleteClickListener3.adapter.items);
    }
}
