package jp.gartador.kobeshoes.common.method;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared helpers of the screens and parsers.
 */
public class BitmapScaler {

    /**
     * Parses text in the given pattern; null or unreadable text gives null.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null) return null;
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
