package app.ctc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The my page's popup for using the membership in a store (DialogType 0) or for delivery
 * (DialogType 1): it shows the member's name and points from the latest member info.
 */
public class CtcDialogFragment extends DialogFragment {
    /**
     * Starts as "{}" so that a dialog shown before setMemberInfo still parses. optString gives ""
     * for missing keys, so the message is "\n pt".
     */
    private String memberInfo = "{}";

    public void setMemberInfo(String json) {
        memberInfo = json;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments, or any DialogType other than 1, the store title is used.
        boolean delivery = getArguments() != null && getArguments().getInt("DialogType") == 1;
        String message;
        // Unparsable member info leaves the message empty, and the dialog is still shown.
        try {
            JSONObject info = new JSONObject(memberInfo);
            message = info.optString("memberName") + "\n" + info.optString("point") + " pt";
        } catch (JSONException e) {
            message = "";
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(delivery ? "\u30c7\u30ea\u30d0\u30ea\u30fc" : "\u5e97\u8217\u3067\u3054\u5229\u7528")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
