/*
 * Handles a tap on a row's delete button in ShopDeleteAdapter by opening a confirmation dialog
 * that lists the app name and the stored user id. Unlike DeleteClickListener, it has no
 * duplicate-app shortcut: every delete goes through the dialog, and PlainConfirmDialogListener
 * performs the actual removal.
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

class PlainDeleteClickListener implements android.view.View.OnClickListener {
    final ShopDeleteAdapter adapter;
    final ShopAppInfoParser shop;
    final ShopDeleteAdapter.PlainEditViewHolder holder;

    PlainDeleteClickListener(ShopDeleteAdapter adapter, ShopAppInfoParser shop, ShopDeleteAdapter.PlainEditViewHolder holder) {
        this.adapter = adapter;
        this.shop = shop;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // adapter.context is set in onCreateViewHolder, which runs before any row can be bound and
        // clicked.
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
                .setPositiveButton(btnYes, new PlainConfirmDialogListener(this))
                .setNegativeButton(btnNegative, new PlainCancelDialogListener(this))
                .show();
        // Not cancelable, so the user must choose a button. The message view exists only after
        // show(), and gravity 17 (Gravity.CENTER) centers its text.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(android.R.id.message)).setGravity(17);
    }
}
