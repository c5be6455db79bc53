package widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

/**
 * A list the user picks one option from, in a dialog with a title. Its second listener also hears
 * the option that was already picked being picked again.
 */
public class OptionPicker extends AppCompatSpinner {
    private OnItemSelectedListener unchangedListener;

    public OptionPicker(Context context, List<String> options) {
        super(context, android.widget.Spinner.MODE_DIALOG);
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, options));
    }

    public void set_title(String title) {
        setPrompt(title);
    }

    /** The picker's dialog closes on a tap outside it, whatever the caller asks. */
    public void set_cancelable(boolean cancelable) {
    }

    public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
        unchangedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        // This is checked before super.setSelection, which changes the selected position.
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position);
        // Picking the position already selected raises no normal selection event, so this listener
        // is called directly.
        if (unchanged && unchangedListener != null) {
            unchangedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        } else if (!unchanged && !isAttachedToWindow() && getOnItemSelectedListener() != null) {
            // A picker that is shown only as its dialog is never laid out, so it tells the pick itself.
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    public void release() {
        // Both listeners are dropped, so later selections are reported to neither.
        setOnItemSelectedListener(null);
        unchangedListener = null;
    }
}
