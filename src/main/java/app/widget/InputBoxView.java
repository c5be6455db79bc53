package app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A labelled input row of the registration form: a text field, a value picked from a list, or a
 * date. The label is its tag; the date is kept as yyyy-MM-dd to be sent.
 */
public class InputBoxView extends LinearLayout {

    public enum BoxType { REGISTRATIONBOX_TEXTBOX, REGISTRATIONBOX_DATEBOX }

    private final TextView label;
    private final FrameLayout field;
    private final EditText editBox;
    private final TextView textBox;
    /**
     * Empty until setDate is called, and setDate is the only thing that changes it.
     */
    private String sendDate = "";

    public InputBoxView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextColor(Color.DKGRAY);
        addView(label);
        // The field frame holds whichever of editBox or textBox an init method adds. A view has
        // only one parent, so adding the same one twice throws.
        field = new FrameLayout(context);
        addView(field);
        editBox = new EditText(context);
        textBox = new TextView(context);
        textBox.setTextColor(Color.BLACK);
        textBox.setGravity(Gravity.CENTER_VERTICAL);
        // The form reads a picked value as the editable text an EditText keeps.
        textBox.setText("", TextView.BufferType.EDITABLE);
    }

    /** A row showing a value (text, or a date when the type is DATEBOX), with the tag as its label. */
    public void initBox(String tag, String value, BoxType type, boolean emphasize) {
        label.setText(tag);
        textBox.setHint(tag);
        textBox.setText(value);
        field.addView(textBox);
    }

    /** A row the user types a card number into. */
    public void initCardInput(String tag, String hint, boolean emphasize) {
        label.setText(tag);
        // A null tag hides the label, and GONE also frees its space.
        label.setVisibility(tag == null ? GONE : VISIBLE);
        editBox.setHint(hint);
        field.addView(editBox);
    }

    /** A row the user types text into. */
    public void initInput(String placeholder, String value) {
        editBox.setHint(placeholder);
        editBox.setText(value);
        field.addView(editBox);
    }

    /** Tapping the row lets the user pick its value from the items. */
    public void setPickerItems(String title, ArrayList items) {
        String[] options = new String[items.size()];
        // Items are shown through String.valueOf, so a null item shows as "null".
        for (int i = 0; i < options.length; i++) options[i] = String.valueOf(items.get(i));
        // The whole row takes the tap. A pick replaces textBox's text and leaves sendDate
        // unchanged.
        setOnClickListener(v -> new AlertDialog.Builder(getContext()).setTitle(title)
                .setItems(options, (dialog, which) -> textBox.setText(options[which])).show());
    }

    public EditText getEditBox() {
        return editBox;
    }

    public TextView getTextBox() {
        return textBox;
    }

    /** The chosen date as yyyy-MM-dd, or "" when none is chosen. */
    public String getSendDate() {
        return sendDate;
    }

    /** Shows and keeps a date given as yyyy-MM-dd. */
    public void setDate(String date) {
        sendDate = date;
        // The date is shown as yyyy/MM/dd, while sendDate keeps the dashes for sending.
        textBox.setText(date.replace('-', '/'));
    }
}
