/*
 * Handles the confirm button of a shop edit row's delete dialog: it removes the stored entry,
 * drops the row from the adapter and passes the shortened list to editShopFragment.updateShops.
 */
package app.shopedit;

import android.content.DialogInterface;

class ShopEditDeleteConfirmListener implements DialogInterface.OnClickListener
{
    final ShopEditDeleteListener listener;

    ShopEditDeleteConfirmListener(ShopEditDeleteListener listener)
    {
        this.listener = listener;
    }

    /**
     * The shop code is passed as is, while the id is turned into a string; the position is read at
     * press time.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // データ削除
        listener.adapter.activity.removeShopEntry(
                listener.appInfo.getShopCode(),
                String.valueOf(listener.appInfo.getId()));

        // リストから削除
        listener.adapter.removeItem(listener.holder.getAdapterPosition());
        // 画面のリストを更新
        listener.adapter.activity.editShopFragment.updateShops(listener.adapter.items);
    }
}
