package jp.gartador.kobeshoes.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

import app.registration.RegistrationFragment;
import jp.gartador.kobeshoes.RootActivityImpl;

/**
 * The birthday picker of the registration form and of the settings: the picked date goes into the
 * form's birthday row, or is registered as the member's birthday.
 */
public class DatePickerFragment extends DialogFragment {

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog opens on today's month and day, twenty years back.
        Calendar today = Calendar.getInstance();
        return new DatePickerDialog(requireActivity(), (view, year, month, day) -> {
            // When the registration form is found by its tag, the date goes only there and nothing
            // is registered.
            RegistrationFragment form = (RegistrationFragment) requireActivity().getSupportFragmentManager()
                    .findFragmentByTag("RegistrationFragment");
            if (form != null) {
                // Calendar months are 0-based, so 1 is added: year 2000, month 0, day 5 gives
                // 2000-01-05. The settings path uses slashes instead.
                form.birthBox.setDate(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            } else {
                // The settings screen's birthday is registered with the server.
                RootActivityImpl.primaryTracker.setBirthday(String.format(Locale.US, "%04d/%02d/%02d", year, month + 1, day));
                ((RootActivityImpl) requireActivity()).navigate("SettingFragment", "setting_regist_birth", null);
            }
        }, today.get(Calendar.YEAR) - 20, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }
}
