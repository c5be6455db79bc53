/*
 * Handles a tap on a row's delete button in ShopEditAdapter2. When another list entry shares the
 * shop's app id, the row is removed at once. Otherwise a confirmation dialog shows the app name
 * and the stored user id, and ConfirmDialogListener does the removal if the user agrees. Both
 * paths run the same three steps in the same order: delete the stored entry, remove the row, then
 * push the list to backController.
 */
package app.shopedit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import app.model.ShopAppInfoParser;
import app.storage.AppPreferences;

import jp.gartador.kobeshoes.R;

class DeleteClickListener implements android.view.View.OnClickListener {
    final ShopEditAdapter2 adapter;
    final ShopAppInfoParser shop;
    final ShopEditAdapter2.EditViewHolder holder;

    DeleteClickListener(ShopEditAdapter2 adapter, ShopAppInfoParser shop, ShopEditAdapter2.EditViewHolder holder) {
        this.adapter = adapter;
        this.shop = shop;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // Another entry still uses this app, so remove without asking.
        if (adapter.isDuplicateApp(shop.getShopCode(), shop.getId())) {
            adapter.activity.removeShopEntry(String.valueOf(shop.getShopCode()), String.valueOf(shop.getId()));
            adapter.removeItem(holder.getAdapterPosition());
            adapter.activity.backController.setItems(adapter.items);
            return;
        }
        // The user id is looked up with the app id as a string key and only feeds the dialog text.
        String s = AppPreferences.getInstance(adapter.context).getUserId(String.valueOf(shop.getId()));
        Resources res = adapter.context.getResources();
        String title = res.getString(R.string.dialog_confirm_title);
        StringBuilder msg = new StringBuilder()
                .append(res.getString(R.string.app_delete_attention))
                .append("\nAPP :").append(shop.getAppName())
                .append("\nモバイル会員番号 :").append(s);
        String btnYes = res.getString(R.string.dialog_button_yes);
        String btnNegative = res.getString(R.string.dialog_button_cancel);
        Dialog dialog = new android.app.AlertDialog.Builder(adapter.context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btnYes, new ConfirmDialogListener(this))
                .setNegativeButton(btnNegative, new CancelDialogListener(this))
                .show();
        // Not cancelable, so back or an outside touch can't close it and the user must pick a
        // button. The message view is found only after show() has built the dialog, and gravity 17
        // (Gravity.CENTER) centers its text.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(android.R.id.message)).setGravity(17);
    }
}
