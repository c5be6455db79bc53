package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import jp.gartador.kobeshoes.R;
import jp.gartador.kobeshoes.fragment.nfc.NFCReadWorker;

/**
 * The NFC stamp dialog: while it shows, the phone reads NFC tags; a tag's NDEF message is read by
 * NFCReadWorker, whose broadcast text goes to the listener. Without NFC the listener is told so
 * (no NFC on the phone, or NFC switched off).
 */
public class NfcDialogManager extends DialogFragment {
    public static final String ACTION_FINISH_READ_NFC = "android.biz.action.FINISH_READ_NFC";

    public interface NfcDialogListener {
        void onQrCodeScanned(String qrData);

        void showNfcSettingsDialog();

        void showNfcDisabledDialog();
    }

    private NfcDialogListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if (listener != null && result != null && !result.isEmpty()) listener.onQrCodeScanned(result);
        }
    };

    public static NfcDialogManager newInstance(NfcDialogListener listener) {
        NfcDialogManager dialog = new NfcDialogManager();
        dialog.listener = listener;
        return dialog;
    }

    public void showDialog(FragmentTransaction transaction) {
        show(transaction, "NFCDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_nfc_title)
                .setMessage(R.string.dialog_nfc_message)
                .setNegativeButton(R.string.dialog_button_cancel, null).create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog restored with its activity has no listener to report to: it closes.
        if (listener == null) {
            dismiss();
            return;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter == null) {
            listener.showNfcDisabledDialog();
            return;
        }
        if (!adapter.isEnabled()) {
            listener.showNfcSettingsDialog();
            return;
        }
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, new IntentFilter(ACTION_FINISH_READ_NFC));
        adapter.enableReaderMode(getActivity(), tag -> {
            Ndef ndef = Ndef.get(tag);
            NdefMessage message = ndef == null ? null : ndef.getCachedNdefMessage();
            if (message == null) return;
            WorkManager.getInstance(requireContext().getApplicationContext()).enqueue(
                    new OneTimeWorkRequest.Builder(NFCReadWorker.class)
                            .setInputData(new Data.Builder().putByteArray("message", message.toByteArray()).build())
                            .build());
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                | NfcAdapter.FLAG_READER_NFC_V, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter != null && adapter.isEnabled()) {
            adapter.disableReaderMode(getActivity());
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        }
    }
}
