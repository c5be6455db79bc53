package ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads the text records (NFC Forum RTD "T") of an NDEF message. */
public final class NdefMessageParser {
    private NdefMessageParser() {
    }

    /** The message's text records, in order; records of other types are skipped. */
    public static List<TextRecord> parse(NdefMessage message) {
        List<TextRecord> records = new ArrayList<>();
        for (NdefRecord record : message.getRecords()) {
            // Both the TNF and the type are checked, since a type of "T" means text only under
            // TNF_WELL_KNOWN.
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                records.add(TextRecord.parse(record));
            }
        }
        return records;
    }

    /** A text record: status byte (bit 7 UTF-16, bits 0-5 language code length), language code, text. */
    public static final class TextRecord {
        private final String text;

        private TextRecord(String text) {
            this.text = text;
        }

        static TextRecord parse(NdefRecord record) {
            byte[] payload = record.getPayload();
            // Status bit 7 set means UTF-16, otherwise UTF-8. An empty payload throws here.
            Charset charset = (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
            // Only bits 0 to 5 give the length; bit 6 is left out.
            int languageLength = payload[0] & 0x3f;
            // Example: status 0x02 with "en" and text "hi" is 5 bytes, so the text starts at 3
            // with length 2.
            return new TextRecord(new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset));
        }

        public String text() {
            return text;
        }
    }
}
