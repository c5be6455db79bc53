package nfc;

import android.content.Context;

/** Reads the QR code id a stamp's NFC tag carries. */
public final class NfcTagParser {
    private NfcTagParser() {
    }

    /**
     * The tag's text is a stamp URL or code ending in the QR code id ("https://.../qr?id=12",
     * "qr,12", "12"): the id is the digits at its end, or the whole text when it ends in none.
     */
    public static String toQrCodeId(Context context, String tagText) {
        String text = tagText.trim();
        int start = text.length();
        while (start > 0 && Character.isDigit(text.charAt(start - 1))) start--;
        return start == text.length() ? text : text.substring(start);
    }
}
