package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date checks for the stored "yyyy/MM/dd" dates of the app's preferences.
 */
public class DateUtils {

    /**
     * A stored date is valid once it lies before today; an unreadable date is not valid.
     */
    public static boolean isDateValid(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            // Strict parsing: a day 32 or a month 13 throws instead of rolling over into the next
            // month.
            format.setLenient(false);
            Date stored = format.parse(date);
            Calendar today = Calendar.getInstance();
            // This is today at midnight in the default time zone. A date stored as today is not
            // yet valid; only yesterday or earlier is.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return stored.before(today.getTime());
        } catch (ParseException e) {
            return false;
        }
    }
}
