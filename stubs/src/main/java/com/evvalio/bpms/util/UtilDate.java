// Stand-in for the platform: date formatting and parsing.
package com.evvalio.bpms.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilDate {
    private static final String DATE = "yyyy-MM-dd";
    private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

    /** yyyy-MM-dd, or null for null */
    public static String yearFormat(Date d) {
        return new java.text.SimpleDateFormat("yyyy").format(d);
    }

    public static String monthFormat(Date d) {
        return new java.text.SimpleDateFormat("MM").format(d);
    }

    public static String dateFormat(Date d) {
        return d == null ? null : new SimpleDateFormat(DATE).format(d);
    }

    public static String datetimeFormat(Date d) {
        return d == null ? null : new SimpleDateFormat(DATETIME).format(d);
    }

    /** milliseconds of a "yyyy-MM-dd[ HH:mm:ss]" text */
    public static long getTimes(String s) {
        try {
            return new SimpleDateFormat(s.trim().length() > 10 ? DATETIME : DATE).parse(s.trim()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    /** a short form: the time for today, the date otherwise */
    public static String getAliasDatetime(Date d) {
        if (d == null) {
            return "";
        }
        String day = dateFormat(d);
        return day.equals(dateFormat(new Date())) ? new SimpleDateFormat("HH:mm").format(d) : day;
    }

    /** a "yyyy-MM-dd[ HH:mm:ss]" text as a date, or null when it cannot be read */
    public static Date parse(String s) {
        return s == null || s.trim().isEmpty() ? null : new Date(getTimes(s));
    }

    public static Date parse(String s, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseDatetime(String s) {
        return parse(s, DATETIME);
    }

    public static java.sql.Timestamp parseTsFromDateTime(String s) {
        Date d = parse(s);
        return d == null ? null : new java.sql.Timestamp(d.getTime());
    }

    public static String getAliasDate(java.sql.Timestamp t) {
        return getAliasDatetime(t);
    }

    public static String datetimeFormat2(java.sql.Timestamp t) {
        return t == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(t);
    }

    /** yyyy-MM-dd HH:mm:ss (24-hour clock); "" for null */
    public static String datetimeFormat24(Date d) {
        return d == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** a timestamp of a yyyy-MM-dd date (or date and time) text */
    public static java.sql.Timestamp parseTsFromDate(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return new java.sql.Timestamp(getTimes(s));
    }

    public static String dayFormat(Date d) {
        return new java.text.SimpleDateFormat("dd").format(d);
    }

    public static String datetimeFormat(Date d, String pattern) {
        return d == null ? null : new SimpleDateFormat(pattern).format(d);
    }

    public static int getYear(Date d) {
        return Integer.parseInt(datetimeFormat(d, "yyyy"));
    }

    public static int getMonth(Date d) {
        return Integer.parseInt(datetimeFormat(d, "MM"));
    }

    public static int getDay(Date d) {
        return Integer.parseInt(datetimeFormat(d, "dd"));
    }
}
