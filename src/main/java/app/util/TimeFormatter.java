/*
 * Converts timestamps and spans into display strings and parses date text back to epoch
 * milliseconds. The relative-time helpers pick the largest unit that fits and read unit words from
 * string resources through the given Context. The absolute formatters build a new SimpleDateFormat
 * on each call. Units differ by method: formatDateTime, formatDate, formatDayDate and parseDate
 * use epoch milliseconds. formatShortDate, timeAgo and timeAgoOrNull take epoch seconds.
 * formatDuration, formatElapsed and formatHms take a span in seconds.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.tortefen.mykara.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /**
     * Produces [h:]mm:ss and shows the hour part only when it is nonzero. For example, 3725.9
     * gives hours 1 and a remainder of 125, since the int cast drops the fraction, so the result
     * is 1:02:05. 59 gives 00:59. Hours are not zero-padded.
     */
    public static String formatDuration(double totalSeconds)
    {
        int totalSecs = (int) (totalSeconds / 3600f);
        int hours =  totalSecs;
        totalSecs = (int) (totalSeconds % 3600);
        int minutes = (int) totalSecs / 60;
        int seconds = (int) totalSecs % 60;
        String hourStr = hours > 0 ? hours + ":" : "";
        String secondStr = seconds < 10 ? "0" + seconds : ""  + seconds;
        String minuteStr = minutes < 10 ? "0" + minutes : "" + minutes;
        return hourStr + minuteStr + ":" + secondStr;
    }

    /**
     * Returns a count and unit for the largest unit whose count is at least one, using fixed
     * 30-day months and 360-day years. Counts are truncated, so 90000 seconds gives 1 day. A count
     * of 1 picks the singular string, anything above picks the plural. Spans under one second,
     * including negative ones, return just_now.
     */
    public static String formatElapsed(long timeInSeconds, Context context) {
        int month_unit_s = 30 * 24 * 60 * 60;
        int day_as_s = 24 * 60 * 60;
        int hours_as_s = 60 * 60;
        int mins_as_s = 60;

        int year_as_s = 12 * 30 * 24 * 60 * 60;
        int temp_time = (int) (timeInSeconds / year_as_s);
        if ( temp_time > 1 ) {
            return String.format(Locale.US, "%d %s", temp_time,  context.getString(R.string.years));
        } else if ( temp_time == 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.year));
        }
        temp_time = (int) (timeInSeconds / month_unit_s);
        if ( temp_time > 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.months));
        } else if ( temp_time == 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.month));
        }
        temp_time = (int) (timeInSeconds / day_as_s);
        if ( temp_time > 1 ) {

            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.days));
        } else if ( temp_time == 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.day));
        }
        temp_time = (int) (timeInSeconds / hours_as_s);
        if ( temp_time > 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.hours));
        } else if ( temp_time == 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.hour));
        }
        temp_time = (int) (timeInSeconds / mins_as_s);
        if ( temp_time > 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.mins));
        } else if ( temp_time == 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.min));
        }
        temp_time = (int) (timeInSeconds);
        if ( temp_time > 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.seconds));
        } else if ( temp_time == 1 ) {
            return String.format(Locale.US, "%d %s", temp_time, context.getString(R.string.second));

        }
        return  context.getString(R.string.just_now);
    }


    /**
     * Always renders zero-padded HH:mm:ss with ASCII digits through Locale.US. For example, 3725
     * gives 01:02:05. Hours past 99 widen the field rather than wrapping.
     */
    public static String formatHms(int time_secs, Context context) {
        int hours = time_secs / 3600;
        time_secs %= 3600;
        int minutes = time_secs / 60;
        time_secs %= 60;
        int seconds = time_secs;
        String h_short = context.getString(R.string.hour_short);
        String m_short = context.getString(R.string.minute_short);
        String s_short = context.getString(R.string.second_short);
        return String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Parses with the default locale and time zone. Empty or null text, or text that does not
     * match the pattern, yields 0, so 0 stands for both a failed parse and the epoch itself.
     */
    public static long parseDate(String time, String pattern) {
        if ( TextUtils.isEmpty(time))
            return 0;
        DateFormat sdf =  new SimpleDateFormat(pattern);
        long ret = 0;
        try {
            ret =  sdf.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Takes epoch milliseconds and formats in the default time zone on a 24-hour clock.
     */
    public static String formatDateTime(long time) {
        SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        return sdf.format(date);
    }

    public static String formatDate(long time, String pattern) {
        SimpleDateFormat sdf =  new SimpleDateFormat(pattern);
        Date date = new Date(time);
        return sdf.format(date);
    }

    /**
     * Output is an abbreviated weekday name, a comma, then the date as dd-MM-yyyy.
     */
    public static String formatDayDate(long time) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time);
        String date = android.text.format.DateFormat
                .format("E, dd-MM-yyyy", calendar).toString();
        return date;
    }


    /**
     * Compares an epoch-seconds time with the current clock and labels the gap by the first
     * matching range, using an average year and month in seconds. The comparisons are strict, so
     * exact boundaries such as 60 or 3600 seconds match no branch and keep the just_now default,
     * as do future times. For example, a gap of 7200 seconds falls in the hour range and gives 2,
     * the hour string and the ago suffix. A gap of 100 seconds gives the min string with no
     * number.
     */
    public static String timeAgo(long time, Context context) {
        String time_result = context.getResources().getString(R.string.just_now);
        String ago =  " " + context.getResources().getString(R.string.ago);
        // The clock is read in seconds, so the time argument must be in epoch seconds too. The
        // difference is cast to int, which holds gaps of roughly 68 years.
        Long now = System.currentTimeMillis() / 1000;
        int time_span = (int) (now - time);

        int year_as_s = 31556926;
        int month_as_s = 2629743;
        int day_as_s = 86400;
        int hours_as_s = 3600;
        int mins_as_s = 60;

        if (time_span > year_as_s) {
            time_span /= year_as_s;
            time_result = time_span + " " + context.getResources().getString(R.string.years) + ago;
        } else if (year_as_s > time_span && time_span > month_as_s) {
            time_span = (int)(time_span / month_as_s);
            time_result = time_span + " " + context.getResources().getString(R.string.month) + ago;
        } else if (month_as_s > time_span && time_span > (day_as_s * 2))  {
            time_span = (int) (time_span / day_as_s);
            time_result = time_span + " " + context.getResources().getString(R.string.days) + ago;
        } else if (day_as_s * 2 > time_span && time_span > day_as_s) {
            time_result =  context.getResources().getString(R.string.yesterday);
        }
        else if (day_as_s > time_span && time_span > (hours_as_s)) {
            time_span = time_span / hours_as_s;
            time_result = time_span + " " + context.getResources().getString(R.string.hour) + ago;
        } else if ((hours_as_s) > time_span && time_span > (mins_as_s * 2)) {
            time_span = time_span / mins_as_s;
            time_result = time_span + " " + context.getResources().getString(R.string.mins) + ago;
        } else if ((mins_as_s * 2) > time_span && time_span > mins_as_s ) {
            time_result = context.getResources().getString(R.string.min) + ago;
        } else if (mins_as_s > time_span) {
            time_result = context.getResources().getString(R.string.just_now);
        }
        return time_result;
    }


    /**
     * Takes epoch seconds and widens them to milliseconds before formatting as dd/MM/yyyy in the
     * default time zone.
     */
    public static String formatShortDate(long time) {
        SimpleDateFormat sdf =  new SimpleDateFormat("dd/MM/yyyy");
        Date date = new Date((long) time * 1000);
        return sdf.format(date);
    }

    /**
     * Uses the same ranges as timeAgo but returns from each branch. An exact boundary gap, such as
     * 86400 or 60 seconds, matches none of them and yields null instead of just_now.
     */
    public static String timeAgoOrNull(long time, Context context) {
        Long now = System.currentTimeMillis() / 1000;
        int time_span = (int) (now - time);
        int year_as_s = 31556926;
        int month_as_s = 2629743;
        int day_as_s = 86400;
        int hours_as_s = 3600;
        int mins_as_s = 60;
        String ago =  " " + context.getResources().getString(R.string.ago);
        if (time_span > year_as_s) {
            time_span /= year_as_s;
            return time_span + " " + context.getResources().getString(R.string.years) + ago;
        } else if (year_as_s > time_span && time_span > month_as_s) {
            time_span = (int)(time_span / month_as_s);
            return time_span + " " + context.getResources().getString(R.string.month) + ago;
        } else if (month_as_s > time_span && time_span > (day_as_s * 2))  {
            time_span = (int) (time_span / day_as_s);
            return time_span + " " + context.getResources().getString(R.string.days) + ago;
        } else if (day_as_s * 2 > time_span && time_span > day_as_s) {
            return context.getResources().getString(R.string.yesterday);
        }
        else if (day_as_s > time_span && time_span > (hours_as_s)) {
            time_span = time_span / hours_as_s;
            return time_span + " " + context.getResources().getString(R.string.hour) + ago;
        } else if ((hours_as_s) > time_span && time_span > (mins_as_s * 2)) {
            time_span = time_span / mins_as_s;
            return time_span + " " + context.getResources().getString(R.string.mins) + ago;
        } else if ((mins_as_s * 2) > time_span && time_span > mins_as_s ) {
            return context.getResources().getString(R.string.min) + ago;
        } else if (mins_as_s > time_span) {
            return context.getResources().getString(R.string.just_now);
        }
        return null;
    }
}
