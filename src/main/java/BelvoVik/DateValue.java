package BelvoVik;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date and time value.
 */
public class DateValue {
    /**
     * The forms tried in turn when no input format is given.
     */
    private static final String[] FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
            "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "EEE, dd MMM yyyy HH:mm:ss zzz"};

    private final Date date;

    public DateValue(Date date) {
        this.date = date;
    }

    public static DateValue current() {
        return new DateValue(new Date());
    }

    /**
     * Reads text in the given format, or in the first of FORMATS that takes it when format is
     * null. Null or empty text gives fallback.
     */
    public static DateValue parse(String text, DateValue fallback, String format) throws ParseException {
        if (text == null || text.length() == 0) {
            return fallback;
        }
        String[] formats = format != null ? new String[] {format} : FORMATS;
        for (int i = 0; ; i++) {
            SimpleDateFormat parser = new SimpleDateFormat(formats[i], java.util.Locale.US);
            parser.setLenient(false);
            try {
                return new DateValue(parser.parse(text));
            } catch (ParseException e) {
                if (i == formats.length - 1) {
                    throw e;
                }
            }
        }
    }

    /**
     * 0 for Sunday through 6 for Saturday.
     */
    public int dayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * The SQL time stamp form, yyyy-mm-dd hh:mm:ss.fff.
     */
    public String toString() {
        return new Timestamp(date.getTime()).toString();
    }
}
