/*
 * Turns millisecond timestamps into display strings for tasks, updates, donations, statistics,
 * comments and cards. getTaskDate and getUpdateTime format both the target time and the current
 * time with one pattern, then compare string prefixes to choose a today, yesterday, same-year or
 * full-date form. The methods ending in TW pin the zone to GMT+8, and getTaskDate falls back to
 * one of them when isTpeTimeZone finds the device's standard offset is not eight hours. The other
 * formatters use the device's default zone and locale, and getCommentHiddenDate groups a comment's
 * age into coarse ranges.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.welnedor.android.taxi.R;

public final class TimeDateFormat {

    private static final String TAG = "TimeDateFormat";

    public static String getTaskDate(Context context, long timeMillis) {
        // When the device's standard offset is not eight hours, the time is shown in GMT+8 with a
        // label instead of relative wording.
        if (!TimeDateFormat.isTpeTimeZone())
            return getTaskDateTW(context, timeMillis);
        // A SimpleDateFormat without a set zone uses the device's default zone. The first 10
        // characters are the yyyy/MM/dd part compared below, which assumes a four-digit year.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy/MM/dd E HH:mm");
        String date = dateFmt.format(timeMillis);
        String now = dateFmt.format(new Date(System.currentTimeMillis()));
        // Yesterday is taken as exactly 24 hours before now, then cut down to its calendar day.
        String date_yesterday = dateFmt.format(new Date(System.currentTimeMillis() - 86400000L));  // 24*60*60*1000

        Log.d(TAG, "date:" + date.substring(0, 10));
        Log.d(TAG, "date_yesterday:" + date_yesterday.substring(0, 10));

        // Checks run in order: same day gives the today label with HH:mm, the previous day gives
        // the yesterday label, the same year (first four characters) drops the year, and anything
        // else returns the full string.
        if (now.substring(0, 10).equals(date.substring(0, 10))) {
            return context.getString(R.string.task_date_today, new SimpleDateFormat("HH:mm").format(timeMillis));
        } else {
            if (date_yesterday.substring(0, 10).equals(date.substring(0, 10))) {
                return context.getString(R.string.task_date_yesterday, new SimpleDateFormat("HH:mm").format(timeMillis));
            } else {
                if (now.substring(0, 4).equals(date.substring(0, 4))) {  // same year
                    return new SimpleDateFormat("MM/dd E HH:mm").format(timeMillis);
                } else {
                    return date;
                }
            }  // if
        }  // if
    }  // function

    public static String getUpdateTime(Context context, long timeMillis) {
        // Uses the same day, yesterday and same-year logic as getTaskDate, but adds seconds and
        // always uses the device's zone.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy/MM/dd E HH:mm:ss");
        String date = dateFmt.format(timeMillis);
        String now = dateFmt.format(new Date(System.currentTimeMillis()));
        String date_yesterday = dateFmt.format(new Date(System.currentTimeMillis() - 86400000L));  // 24*60*60*1000

        Log.d(TAG, "date:" + date.substring(0, 10));
        Log.d(TAG, "date_yesterday:" + date_yesterday.substring(0, 10));

        if (now.substring(0, 10).equals(date.substring(0, 10))) {
            return context.getString(R.string.task_date_today, new SimpleDateFormat("HH:mm:ss").format(timeMillis));
        } else {
            if (date_yesterday.substring(0, 10).equals(date.substring(0, 10))) {
                return context.getString(R.string.task_date_yesterday, new SimpleDateFormat("HH:mm:ss").format(timeMillis));
            } else {
                if (now.substring(0, 4).equals(date.substring(0, 4))) {  // same year
                    return new SimpleDateFormat("MM/dd E HH:mm:ss").format(timeMillis);
                } else {
                    return date;
                }
            }  // if
        }  // if
    }  // function

    public static String getTaskDateTW(Context context, long timeMillis) {
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy/MM/dd E HH:mm");
        // The zone is forced to GMT+8 whatever the device zone is, and the result is placed into
        // the tpe_timezone_time resource text.
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String date = dateFmt.format(timeMillis);
        return context.getString(R.string.tpe_timezone_time, date);
    }  // function

    public static String formatDate(long timeMillis) {
        return new SimpleDateFormat("MM/dd").format(timeMillis);
    }  // function

    public static String formatTime(long timeMillis) {
        return new SimpleDateFormat("HH:mm").format(timeMillis);
    }  // function

    public static String formatDateTW(Context context, long timeMillis) {
        // DateUtils.isToday checks against the device's zone. On that branch the resource gets an
        // empty argument, so only the today wording shows.
        if (DateUtils.isToday(timeMillis)) {
            return context.getString(R.string.task_date_today, "");
        } else {
            SimpleDateFormat dateFmt = new SimpleDateFormat("MM/dd");
            dateFmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return dateFmt.format(timeMillis);
        }  // if
    }  // function

    public static String formatTimeTW(long timeMillis) {
        SimpleDateFormat dateFmt = new SimpleDateFormat("HH:mm");
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dateFmt.format(timeMillis);
    }  // function

    public static String formatDateTimeTW(long timeMillis) {
        SimpleDateFormat dateFmt = new SimpleDateFormat("MM/dd HH:mm");
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dateFmt.format(timeMillis);
    }  // function

    public static String getDonateTime(long timeMillis) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(timeMillis);
    }  // function

    public static String getDonateExpireDate(long timeMillis) {
        return new SimpleDateFormat("yyyy/MM/dd").format(timeMillis);
    }  // function

    public static String getDonateExpireShortDate(long timeMillis) {
        return new SimpleDateFormat("yyyy/MM/dd").format(timeMillis);
    }  // function

    public static boolean isTpeTimeZone() {
        GregorianCalendar date = new GregorianCalendar();
        TimeZone cal = date.getTimeZone();

        int timeOffset = cal.getRawOffset();
        // getRawOffset leaves out daylight saving, and TimeUnit conversion truncates toward zero.
        // An offset of 8h45m still gives 8 and returns true, while 9h gives false.
        timeOffset = (int)TimeUnit.HOURS.convert(timeOffset, TimeUnit.MILLISECONDS);
        Log.d(TAG, "timeOffset:" + timeOffset);
        if (timeOffset == 8) {
            return true;
        } else {
            return false;
        }  // if
    }  // function

    public static String getStatisticsTime(long timeMillis) {
        return new SimpleDateFormat("yyyy/MM/dd").format(timeMillis);
    }  // function

    public static String getCommentDate(long timeMillis) {
        return new SimpleDateFormat("yyyy/MM/dd").format(timeMillis);
    }  // function

    public static String getCommentHiddenDate(Context context, long timeMillis) {
        // A timestamp in the future gives a negative difference and lands in the recently bucket.
        long dt = System.currentTimeMillis() - timeMillis;
        // Under 30 days gives the recently text, under 90 days the 1-month text, under 365 days
        // the 3-month text, and anything older the 1-year text. For example, a comment 45 days old
        // yields comment_1_month_ago.
        if (dt < TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS)) {
            return context.getString(R.string.comment_recently);
        } else {
            if (dt < TimeUnit.MILLISECONDS.convert(90, TimeUnit.DAYS)) {
                return context.getString(R.string.comment_1_month_ago);
            } else {
                if (dt < TimeUnit.MILLISECONDS.convert(365, TimeUnit.DAYS)) {
                    return context.getString(R.string.comment_3_month_ago);
                } else {
                    return context.getString(R.string.comment_1_year_ago);
                }  // if
            }  // if

        }  // if
    }  // function

    public static String getCardExpDate(long timeMillis) {
        return new SimpleDateFormat("yyyy/MM/dd").format(timeMillis);
    }  // function

}  // class
