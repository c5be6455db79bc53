/*
 * Handles the delete button of a reload row. When another row has the same app id under a
 * different shop code, the entry is removed at once. Otherwise a non-cancelable confirmation
 * dialog shows the app name and the stored mobile member number. Its confirm and cancel buttons
 * are served by ReloadDeleteConfirmListener and ReloadDeleteCancelListener, which read this
 * listener's adapter, summary and holder.
 */
package app.shopedit;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import jp.gartador.kobeshoes.R;

import app.model.ShopAppInfoParser;
import app.storage.AppPreferences;

/**
 * ShopEditReloadAdapterのDeleteのButtonのリスナー
 */
class ReloadDeleteListener implements View.OnClickListener
{
    final ShopEditReloadAdapter adapter;
    final ShopAppInfoParser summary;
    final ShopEditReloadAdapter.ReloadShopEditHolder holder;

    ReloadDeleteListener(ShopEditReloadAdapter adapter, ShopAppInfoParser summary, ShopEditReloadAdapter.ReloadShopEditHolder holder)
    {
        this.adapter = adapter;
        this.summary = summary;
        this.holder = holder;
    }

    @Override
    public void onClick(View view)
    {
        // True only if some row shares this id but has another shop code; for example, rows
        // ("A",5) and ("B",5) let either one be deleted without the dialog.
        if (adapter.hasDuplicateApp(summary.getShopCode(), summary.getId()))
        {
            // 重複しているAPPが存在する場合は確認ダイヤログ出さない
            // データ削除
            adapter.activity.removeShopEntry(
                    String.valueOf(summary.getShopCode()),
                    String.valueOf(summary.getId()));

            // リストから削除
            adapter.removeItem(holder.getAdapterPosition());
            // 画面のリストを更新
            adapter.activity.appleCarEditShopFragment.refreshItems(adapter.items);
            return;
        }

        // The member number is looked up by the app id as a string and is used only in the dialog
        // message.
        String mobileId = AppPreferences
                .getInstance(adapter.context)
                .getUserId(String.valueOf(summary.getId()));

        String title = adapter.context.getResources().getString(R.string.dialog_confirm_title);
        String message = adapter.context.getResources().getString(R.string.app_delete_attention) +
                "\nAPP :" + summary.getAppName() +
                "\nモバイル会員番号 :" + mobileId;
        String positive = adapter.context.getResources().getString(R.string.dialog_button_yes);
        String netative = adapter.context.getResources().getString(R.string.dialog_button_cancel);

        // 確認ダイアログ表示
        AlertDialog dialog = new AlertDialog.Builder(adapter.context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new ReloadDeleteConfirmListener(ReloadDeleteListener.this))
                .setNegativeButton(netative, new ReloadDeleteCancelListener(ReloadDeleteListener.this))
                .show();
        // Set after show(), so the back key and taps outside do not close the dialog; only its two
        // buttons do.
        dialog.setCancelable(false);
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }
}
