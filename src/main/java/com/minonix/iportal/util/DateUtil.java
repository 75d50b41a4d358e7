/*
 * Provides time-window checks and formatted date texts. The window checks compare the absolute
 * difference with a strict limit, so times in the future count as close too. Day grouping relies
 * on getSubTime, which rounds a time down to local midnight; isInSameDay and getDateStr2 build on
 * it. Every text is formatted with a new SimpleDateFormat in Locale.CHINA.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.db.app.MicroApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time windows and date texts.
 */
public class DateUtil {

    private static final long MINUTE = 60 * 1000L;
    /**
     * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus 1 (Sunday is 1).
     */
    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /** Whether the two times are less than the given seconds apart. */
    public static boolean isInSeconds(long last, long now, int seconds) {
        // The check is strict: with seconds 5, times 5000 ms apart give false and 4999 ms give
        // true.
        return Math.abs(now - last) < seconds * 1000L;
    }

    /** Whether the two times are less than the given minutes apart. */
    public static boolean isInMinutes(long last, long now, int minutes) {
        // minutes is widened through MINUTE, which is a long, so large windows do not overflow
        // int.
        return Math.abs(now - last) < minutes * MINUTE;
    }

    public static boolean isInTenMinutes(long time) {
        return isInMinutes(time, System.currentTimeMillis(), 10);
    }

    public static boolean isInFifteenMinutes(long last, long now) {
        return isInMinutes(last, now, 15);
    }

    public static boolean isInTwentyMinutes(long time) {
        return isInMinutes(time, System.currentTimeMillis(), 20);
    }

    public static boolean isInThreetyMinutes(long time) {
        return isInMinutes(time, System.currentTimeMillis(), 30);
    }

    /** Whether the two times are less than 24 hours apart. */
    public static boolean isInOneDay(long last, long now) {
        // Twenty-four hours is expressed as 1440 minutes.
        return isInMinutes(last, now, 24 * 60);
    }

    /** Whether the two times fall on the same calendar day. */
    public static boolean isInSameDay(long a, long b) {
        // Two times are the same day when their local midnights match, so 23:59 and 00:01 on the
        // next day give false.
        return getSubTime(a).equals(getSubTime(b));
    }

    /** Whether the app's stored validate code was fetched within the last 30 minutes. */
    public static boolean isValidTimeStamp(Context context, MicroApp app) {
        long time = PreferenceUtil.getInstance(context).queryCacheUserLong(SettingManager.validCodeTimeKey(app));
        // The time > 0 test stops a code that was never stored (0) from counting as valid.
        return time > 0 && isInThreetyMinutes(time);
    }

    /** e.g. "03月08日". */
    public static String getDateMD(long time) {
        return format("MM月dd日", time);
    }

    /** Today's week day, e.g. "星期一". */
    public static String getWeekend() {
        // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives indexes 0 to 6 into WEEK_DAYS.
        return WEEK_DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** e.g. "2024-03-08 14:05:09". */
    public static String convertLongToDateString(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    /** e.g. "2024-03-08". */
    public static String convertLongToDateStringDd(long time) {
        return format("yyyy-MM-dd", time);
    }

    public static Date convertLongToDate(long time) {
        return new Date(time);
    }

    /** Message time: "14:05" today, "03-08 14:05" this year, else "2023-03-08 14:05". */
    public static String getDateStr2(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // The same-day test comes first. Only other days fall through to the year comparison.
        if (isInSameDay(now.getTimeInMillis(), then.getTimeInMillis())) {
            return format("HH:mm", date.getTime());
        }
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            return format("MM-dd HH:mm", date.getTime());
        }
        return format("yyyy-MM-dd HH:mm", date.getTime());
    }

    /** e.g. "2024-03-08 14:05". */
    public static String getDateStr3(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    /** Start of the day of the time, in ms as text (a key that groups a day). */
    public static String getSubTime(long time) {
        // Midnight is taken in the default time zone, so the same instant can give a different key
        // elsewhere.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return String.valueOf(c.getTimeInMillis());
    }

    /** As getSubTime(long) for a time in ms as text. */
    public static String getSubTime(String time) {
        // The text is trimmed before parsing, and anything that is not a whole number throws.
        return getSubTime(Long.parseLong(time.trim()));
    }

    private static String format(String pattern, long time) {
        // A new formatter is made per call, so calls on different threads never share one.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }
}
