// Stand-in for the ERP platform's date/time helper (calendar arithmetic and HHMM time values).
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Dates are millisecond instants in the default time zone. Times of day and durations are numbers
 * in the HHMM form: 130 is one hour and thirty minutes, 12530 is 125 hours and thirty minutes.
 */
public class TimeUtils {

    /** Period kinds for {@link TimeUtils#getInicioPeriodo}. */
    public enum TipoPeriodo {
        MES
    }

    private static final BigDecimal CEM = BigDecimal.valueOf(100L);

    private static final BigDecimal SESSENTA = BigDecimal.valueOf(60L);

    private TimeUtils() {
    }

    private static Calendar calendar(long time) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(time);
        return c;
    }

    private static void clearTimeFields(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** Adds the amount to the Calendar field (Calendar.DAY_OF_MONTH, Calendar.MINUTE, ...). */
    public static long add(long time, int amount, int field) {
        Calendar c = calendar(time);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    /** Midnight of the same day. */
    public static long clearTime(long time) {
        Calendar c = calendar(time);
        clearTimeFields(c);
        return c.getTimeInMillis();
    }

    public static Timestamp clearTime(Timestamp ts) {
        return ts == null ? null : new Timestamp(clearTime(ts.getTime()));
    }

    /** The time of day only, in milliseconds since midnight (0 when the instant has no time part). */
    public static long clearDate(long time) {
        return time - clearTime(time);
    }

    /** Last second of the same day (23:59:59). */
    public static long getDayEnd(long time) {
        Calendar c = calendar(time);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** First day of the month, at midnight. */
    public static long getMonthStart(long time) {
        Calendar c = calendar(time);
        clearTimeFields(c);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** Last day of the month, at midnight. */
    public static long getMonthEnd(long time) {
        Calendar c = calendar(time);
        clearTimeFields(c);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTimeInMillis();
    }

    /** Start of the period that contains the date; null stays null. */
    public static Timestamp getInicioPeriodo(Timestamp date, TipoPeriodo tipo) {
        if (date == null) {
            return null;
        }
        return new Timestamp(getMonthStart(date.getTime()));
    }

    /** Today at midnight. */
    public static long getToday() {
        return clearTime(System.currentTimeMillis());
    }

    /**
     * Today, keeping from the current instant only the given Calendar time fields (e.g. HOUR_OF_DAY and
     * MINUTE); the other time fields are zero.
     */
    public static long getToday(int[] fieldsToKeep) {
        Calendar now = new GregorianCalendar();
        Calendar c = calendar(now.getTimeInMillis());
        clearTimeFields(c);
        if (fieldsToKeep != null) {
            for (int i = 0; i < fieldsToKeep.length; i++) {
                c.set(fieldsToKeep[i], now.get(fieldsToKeep[i]));
            }
        }
        return c.getTimeInMillis();
    }

    public static Timestamp getNow() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** The current instant formatted with the SimpleDateFormat pattern. */
    public static String getNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new java.util.Date());
    }

    public static Timestamp getValueOrNow(Timestamp ts) {
        return ts == null ? getNow() : ts;
    }

    /** The "no date" marker: 01/01/1900 at midnight. */
    public static long getZeroDate() {
        return new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis();
    }

    public static String buildPrintableTimestamp(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new java.util.Date(time));
    }

    public static String formataDDMMYYYY(Timestamp ts) {
        return ts == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(ts);
    }

    private static Timestamp parse(String text, String[] patterns) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String s = text.trim();
        for (int i = 0; i < patterns.length; i++) {
            SimpleDateFormat f = new SimpleDateFormat(patterns[i]);
            f.setLenient(false);
            try {
                java.util.Date d = f.parse(s);
                if (f.format(d).length() == s.length()) {
                    return new Timestamp(d.getTime());
                }
            } catch (ParseException e) {
                // next pattern
            }
        }
        try {
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Data inválida: " + text);
        }
    }

    /**
     * Parses "dd/MM/yyyy", "dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm:ss" or the ISO forms "yyyy-MM-dd[ HH:mm:ss]";
     * null or blank gives null.
     */
    public static Timestamp buildTimestamp(String text) {
        return parse(text, new String[] { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm", "yyyy-MM-dd" });
    }

    /** Parses "dd/MM/yyyy" (a time part is accepted); null or blank gives null. */
    public static Timestamp toTimestamp(String text) {
        return buildTimestamp(text);
    }

    /** Parses "dd/MM/yyyy" into its instant. */
    public static long toDate(String text) {
        Timestamp ts = buildTimestamp(text);
        if (ts == null) {
            throw new IllegalArgumentException("Data não informada.");
        }
        return ts.getTime();
    }

    /** Compares the calendar dates only, ignoring the time of day. */
    public static int compareOnlyDates(Timestamp a, Timestamp b) {
        long x = clearTime(a.getTime());
        long y = clearTime(b.getTime());
        return x < y ? -1 : (x == y ? 0 : 1);
    }

    /** Day of the week as Calendar.DAY_OF_WEEK (1 Sunday ... 7 Saturday). */
    public static Integer dayOfWeek(Timestamp ts) {
        return Integer.valueOf(calendar(ts.getTime()).get(Calendar.DAY_OF_WEEK));
    }

    public static int getDayOfMonth(Timestamp ts) {
        return calendar(ts.getTime()).get(Calendar.DAY_OF_MONTH);
    }

    /** The year and month as the number yyyyMM. */
    public static BigDecimal getYearMonth(Timestamp ts) {
        Calendar c = calendar(ts.getTime());
        return BigDecimal.valueOf(c.get(Calendar.YEAR) * 100L + c.get(Calendar.MONTH) + 1);
    }

    /** Calendar days between the two dates, as a positive number. */
    public static int getDifference(Timestamp a, Timestamp b) {
        return getDifference(a, b, true);
    }

    /**
     * Calendar days from b to a (a - b), ignoring the time of day; absolute when asked.
     */
    public static int getDifference(Timestamp a, Timestamp b, boolean absolute) {
        Calendar ca = calendar(clearTime(a.getTime()));
        Calendar cb = calendar(clearTime(b.getTime()));
        long offA = ca.get(Calendar.ZONE_OFFSET) + ca.get(Calendar.DST_OFFSET);
        long offB = cb.get(Calendar.ZONE_OFFSET) + cb.get(Calendar.DST_OFFSET);
        long days = Math.round(((ca.getTimeInMillis() + offA) - (cb.getTimeInMillis() + offB)) / 86400000.0);
        return (int) (absolute ? Math.abs(days) : days);
    }

    /** Whole minutes between the two instants, as a positive number. */
    public static long getDifferenceInMinutes(Timestamp a, Timestamp b) {
        return Math.abs(a.getTime() - b.getTime()) / 60000L;
    }

    /** Calendar months between the two dates (by year and month only), as a positive number. */
    public static int getDifferenceInMonths(Timestamp a, Timestamp b) {
        Calendar ca = calendar(a.getTime());
        Calendar cb = calendar(b.getTime());
        int months = (cb.get(Calendar.YEAR) - ca.get(Calendar.YEAR)) * 12 + cb.get(Calendar.MONTH) - ca.get(Calendar.MONTH);
        return Math.abs(months);
    }

    /** Minutes since midnight of the instant. */
    public static int getTimeInMinutes(Timestamp ts) {
        Calendar c = calendar(ts.getTime());
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** The time of day as the number HHmmss. */
    public static BigDecimal timestamp2BigDecimal(Timestamp ts) {
        Calendar c = calendar(ts.getTime());
        return BigDecimal.valueOf(c.get(Calendar.HOUR_OF_DAY) * 10000L + c.get(Calendar.MINUTE) * 100L + c.get(Calendar.SECOND));
    }

    /** HHMM to minutes: 130 gives 90. Null stays null. */
    public static BigDecimal time2Minutes(BigDecimal time) {
        if (time == null) {
            return null;
        }
        BigDecimal[] hm = time.divideAndRemainder(CEM);
        return hm[0].multiply(SESSENTA).add(hm[1]);
    }

    public static BigDecimal time2Minutes(int time) {
        return BigDecimal.valueOf((time / 100) * 60L + time % 100);
    }

    /** Minutes to HHMM: 90 gives 130. Null stays null. */
    public static BigDecimal minutes2Time(BigDecimal minutes) {
        if (minutes == null) {
            return null;
        }
        BigDecimal[] hm = minutes.divideAndRemainder(SESSENTA);
        return hm[0].multiply(CEM).add(hm[1]);
    }

    public static BigDecimal minutes2Time(int minutes) {
        return BigDecimal.valueOf((minutes / 60) * 100L + minutes % 60);
    }

    /** True when the HHMM value is whole and its minutes are below 60. */
    public static boolean isValidTime(BigDecimal time) {
        if (time == null) {
            return false;
        }
        if (time.signum() != 0 && time.stripTrailingZeros().scale() > 0) {
            return false;
        }
        return time.remainder(CEM).abs().intValue() < 60;
    }

    /** HHMM as "HH:MM" (130 gives "01:30", -45 gives "-00:45"); null gives the empty text. */
    public static String getDisplayableTime(BigDecimal time) {
        if (time == null) {
            return "";
        }
        return getDisplayableTime(time.intValue());
    }

    public static String getDisplayableTime(int time) {
        String sign = time < 0 ? "-" : "";
        int t = Math.abs(time);
        int h = t / 100;
        int m = t % 100;
        return sign + (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    /** Moves a Saturday or Sunday forward to the next Monday. */
    public static long weekendFoward(long time) {
        Calendar c = calendar(time);
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /** Moves a Saturday or Sunday back to the previous Friday. */
    public static long weekendReward(long time) {
        Calendar c = calendar(time);
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c.getTimeInMillis();
    }
}
