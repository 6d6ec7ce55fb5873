package com.jaltatix.util;

import com.jaltatix.common.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CommonUtil {

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Unboxes in list order; a null element throws NullPointerException, and an empty list gives
     * an empty array.
     */
    public static long[] ArrayListToArray(ArrayList<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * The longest non-null string. On a tie the first one wins, and an empty or all-null array
     * gives the empty string.
     */
    public static String getMaxLengthString(String[] strings) {
        String max = "";
        for (String s : strings) {
            if (s != null && s.length() > max.length()) {
                max = s;
            }
        }
        return max;
    }

    /**
     * month is zero-based as in Calendar, so 0 is January.
     */
    public static Calendar getCalendar(int year, int month, int day, int hour, int minute, int second) {
        return new GregorianCalendar(year, month, day, hour, minute, second);
    }

    public static String getTimeString(String pattern, Calendar calendar) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // must not be shared.
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    // a moment as the server writes it: in its own zone (Config.GpsTimeZone, GMT-7)
    public static String convertTimeZoneToMinus7(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone(Config.GpsTimeZone));
        return format.format(millis);
    }

    // type 1: a server time (GMT-7) to the phone's local time, both as yyyy-MM-dd HH:mm:ss
    public static String transTime(String time, int type) {
        SimpleDateFormat server = new SimpleDateFormat(TIME_PATTERN);
        server.setTimeZone(TimeZone.getTimeZone(Config.GpsTimeZone));
        try {
            // Parses in the server's zone and formats in the phone's default zone. If
            // Config.GpsTimeZone is GMT-7 and the phone is at GMT+8, 10:00:00 becomes 01:00:00 on
            // the next day. Unparsable text comes back unchanged, and a null time throws.
            return new SimpleDateFormat(TIME_PATTERN).format(server.parse(time.trim()));
        } catch (ParseException e) {
            return time;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see the interrupt; the sleep only
            // ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
