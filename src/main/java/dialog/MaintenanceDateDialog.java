package dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

import app.mycar.MyCarMaintenanceHistoryFragment;
import app.storage.AppPreferences;
import jp.gartador.kobeshoes.RootActivityImpl;

/**
 * Picks the date a maintenance item of a car was last done. Arguments: KEY_VALUE (the setting's
 * key, e.g. "DATE_WASHER_MYCAR_" + car id) and MAINTENANCE_DAY (the stored "yyyy/MM/dd", if any).
 * The picked date is stored under the key and the history screen shows it.
 */
public class MaintenanceDateDialog extends DialogFragment {

    /**
     * The fragment manager needs this empty constructor to recreate the dialog; its state travels
     * in the arguments.
     */
    public MaintenanceDateDialog() {
    }

    /** The point card screen keeps one by it, made with its context. */
    public MaintenanceDateDialog(android.content.Context context) {
    }

    public static MaintenanceDateDialog newInstance(RootActivityImpl activity) {
        return new MaintenanceDateDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String key = requireArguments().getString("KEY_VALUE", "");
        Calendar day = Calendar.getInstance();
        // Only a stored value that splits into three parts presets the picker; otherwise the
        // picker opens on today.
        String[] saved = requireArguments().getString("MAINTENANCE_DAY", "").split("/");
        // Calendar months start at 0, hence the - 1; the listener adds it back.
        if (saved.length == 3) day.set(Integer.parseInt(saved[0]), Integer.parseInt(saved[1]) - 1, Integer.parseInt(saved[2]));
        return new DatePickerDialog(requireActivity(), (picker, year, month, dayOfMonth) -> {
            // The value is stored zero-padded in the same "yyyy/MM/dd" layout this dialog reads
            // back. Locale.JAPAN keeps the digits ASCII.
            AppPreferences.getInstance(requireContext()).applyRawValue(key,
                    String.format(Locale.JAPAN, "%04d/%02d/%02d", year, month + 1, dayOfMonth));
            // The history screen is found by its tag. When it isn't there, the date is only
            // stored.
            Fragment screen = requireActivity().getSupportFragmentManager()
                    .findFragmentByTag("MyCarMaintenanceHistoryFragment");
            if (screen instanceof MyCarMaintenanceHistoryFragment) {
                ((MyCarMaintenanceHistoryFragment) screen).refreshDateView(key);
            }
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /** No date picked: the history screen shows the stored one again and takes taps. */
    @Override
    public void onCancel(android.content.DialogInterface dialog) {
        super.onCancel(dialog);
        Fragment screen = requireActivity().getSupportFragmentManager().findFragmentByTag("MyCarMaintenanceHistoryFragment");
        if (screen instanceof MyCarMaintenanceHistoryFragment) {
            ((MyCarMaintenanceHistoryFragment) screen).refreshDateView(requireArguments().getString("KEY_VALUE", ""));
        }
    }
}
