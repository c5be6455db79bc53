/*
 * Handles the confirm button of a reload row's delete dialog: it removes the stored shop entry,
 * drops the row from the adapter and hands the shortened list to the fragment.
 */
package app.shopedit;

import android.content.DialogInterface;

class ReloadDeleteConfirmListener implements DialogInterface.OnClickListener
{
    final ReloadDeleteListener listener;

    ReloadDeleteConfirmListener(ReloadDeleteListener listener)
    {
        this.listener = listener;
    }

    /**
     * The row position is read from the holder when the button is pressed, so it reflects any
     * moves made while the dialog was open.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // データ削除
        listener.adapter.activity.removeShopEntry(
                String.valueOf(listener.summary.getShopCode()),
                String.valueOf(listener.summary.getId()));

        // リストから削除
        listener.adapter.removeItem(listener.holder.getAdapterPosition());
        // 画面のリストを更新
        listener.adapter.activity.appleCarEditShopFragment.refreshItems(listener.adapter.items);
    }
}
