/*
 * Handles the delete button of a shop edit row. It builds a non-cancelable confirmation dialog
 * that names the app and shows its stored mobile member number. The yes and cancel buttons go to
 * ShopEditDeleteConfirmListener and ShopEditDeleteCancelListener, which read this listener's
 * adapter, appInfo and holder. Unlike the reload row, it always asks before deleting.
 */
package app.shopedit;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import jp.gartador.kobeshoes.R;

import app.model.ShopAppInfoParser;
import app.storage.AppPreferences;

class ShopEditDeleteListener implements View.OnClickListener
{
    final ShopEditAdapter adapter;
    final ShopAppInfoParser appInfo;
    final ShopEditAdapter.ShopEditHolder holder;

    ShopEditDeleteListener(ShopEditAdapter adapter, ShopAppInfoParser appInfo, ShopEditAdapter.ShopEditHolder holder)
    {
        this.adapter = adapter;
        this.appInfo = appInfo;
        this.holder = holder;
    }

    @Override
    public void onClick(View view)
    {
        // adapter.context is set in onCreateViewHolder, which has run for the row that owns this
        // button; the member number is looked up by the app id as a string.
        String mobileId = AppPreferences
                .getInstance(adapter.context)
                .getUserId(String.valueOf(appInfo.getId()));

        String title = adapter.context.getResources().getString(R.string.dialog_confirm_title);
        String message = adapter.context.getResources().getString(R.string.app_delete_attention) +
                "\nAPP :" + appInfo.getAppName() +
                "\nモバイル会員番号 :" + mobileId;
        String positive = adapter.context.getResources().getString(R.string.dialog_button_yes);
        String netative = adapter.context.getResources().getString(R.string.dialog_button_cancel);

        // 確認ダイアログ表示
        AlertDialog dialog = new AlertDialog.Builder(adapter.context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new ShopEditDeleteConfirmListener(ShopEditDeleteListener.this))
                .setNegativeButton(netative, new ShopEditDeleteCancelListener(ShopEditDeleteListener.this))
                .show();
        // Set after show(), so the back key and taps outside do not close the dialog.
        dialog.setCancelable(false);
        // The message view exists only once the dialog is shown, which is why it is centered here
        // rather than through the builder.
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }
}
