package sba.common.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date and time helpers, in the default time zone.
 */
public final class DateUtil {

    /** Millis of the first and last instant of 1970-01-01 in the epoch calendar. */
    public static final long MIN_VALID_TIME;
    public static final long MAX_VALID_TIME;

    static {
        final Calendar cal = newEpochCalendar();
        MIN_VALID_TIME = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        MAX_VALID_TIME = cal.getTimeInMillis() - 1;
    }

    /**
     * Returns a new Gregorian calendar in the default time zone set to 1970-01-01 00:00:00.000.
     */
    public static Calendar newEpochCalendar() {
        final Calendar cal = new GregorianCalendar();
        cal.clear();
        return cal;
    }

    public static Timestamp toTimestamp(Calendar cal) {
        return new Timestamp(cal.getTimeInMillis());
    }

    public static Timestamp toTimestamp(Date date) {
        return new Timestamp(date.getTime());
    }

    /**
     * Formats a date: style 0 gives "yyyy-MM-dd HH:mm:ss", style 2 "HH:mm:ss".
     */
    public static String fastDateFormat(Date date, int style) {
        if (style != 0 && style != 2)
            throw new IllegalArgumentException(Integer.toString(style));
        final Calendar cal = newEpochCalendar();
        cal.setTime(date);
        final StringBuffer sb = new StringBuffer(29);
        if (style == 0) {
            append(sb, cal.get(Calendar.YEAR), 4, '-');
            append(sb, cal.get(Calendar.MONTH) + 1, 2, '-');
            append(sb, cal.get(Calendar.DAY_OF_MONTH), 2, ' ');
        }
        append(sb, cal.get(Calendar.HOUR_OF_DAY), 2, ':');
        append(sb, cal.get(Calendar.MINUTE), 2, ':');
        append(sb, cal.get(Calendar.SECOND), 2, '\0');
        return sb.toString();
    }

    /**
     * Formats a timestamp as "yyyy-MM-dd HH:mm:ss.fffffffff" (nanoseconds).
     */
    public static String fastDateFormat(Timestamp ts) {
        final StringBuffer sb = new StringBuffer(fastDateFormat(ts, 0)).append('.');
        append(sb, ts.getNanos(), 9, '\0');
        return sb.toString();
    }

    /**
     * Appends a number left-padded with zeros to the width, then the separator unless it is '\0'.
     */
    private static void append(StringBuffer sb, int value, int width, char separator) {
        final String s = Integer.toString(value);
        for (int i = s.length(); i < width; i++)
            sb.append('0');
        sb.append(s);
        if (separator != '\0')
            sb.append(separator);
    }

    private DateUtil() {}
}
