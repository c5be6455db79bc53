package jp.gartador.kobeshoes.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

import app.registration.RegistrationFragment;

/**
 * The birthday picker of the registration form: the picked date goes into the form's birthday row.
 */
public class DatePickerFragment extends DialogFragment {

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        return new DatePickerDialog(requireActivity(), (view, year, month, day) -> {
            RegistrationFragment form = (RegistrationFragment) requireActivity().getSupportFragmentManager()
                    .findFragmentByTag("RegistrationFragment");
            if (form != null) {
                form.birthBox.setDate(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            }
        }, today.get(Calendar.YEAR) - 20, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }
}
