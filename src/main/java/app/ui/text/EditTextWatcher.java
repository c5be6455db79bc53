/*
 * Adapts Android's TextWatcher so each of its three callbacks is passed on with the EditText given
 * at construction as the view argument. Subclasses must implement onEditableChanged, which fires
 * after each change. onTextWillChange and onTextDidChange are empty hooks to override only when
 * the before or during events are needed.
 */
package app.ui.text;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public abstract class EditTextWatcher implements TextWatcher {

    private EditText editText;

    public EditTextWatcher(Context context, EditText editText) {
        this.editText = editText;
    }

    public abstract void onEditableChanged(View editText, Editable editable);

    @Override
    public void afterTextChanged(Editable editable) {
        onEditableChanged(this.editText, editable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        onTextWillChange(this.editText, s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextDidChange(this.editText, s, start, before, count);
    }

    public void onTextWillChange(View editText, CharSequence s, int start, int count, int after) {

    }

    public void onTextDidChange(View editText, CharSequence s, int start, int before, int count) {

    }
}
