/*
 * Works with millisecond timestamps using Calendar in the default time zone, compared against the
 * current clock. It formats timestamps with a new SimpleDateFormat for each call. It also converts
 * durations between milliseconds and "HH:MM:SS" text. Every method is static and shares no state
 * except the constant day length.
 */
package com.obtazo.utm4j.common;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {
    /**
     * 86,400,000 ms; isSameWeekWithToday uses it for its seven-day window.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    private static final long CHAT_TIME_SPAN = 3 * 60 * 1000;

    /**
     * 判断时间戳是否是同一天
     *
     * @param newTime
     * @param lastTime
     * @return
     */
    public static boolean isSameDay(final long newTime, final long lastTime) {
        // Calendar dates are compared in the default time zone. lastTime 0 gives false.
        boolean ret = (lastTime != 0);
        Calendar tmpCalendar = Calendar.getInstance();
        tmpCalendar.setTimeInMillis(newTime);
        Calendar lastCalendar = Calendar.getInstance();
        lastCalendar.setTimeInMillis(lastTime);
        if (ret && (tmpCalendar.get(Calendar.YEAR) != lastCalendar.get(Calendar.YEAR)
                || tmpCalendar.get(Calendar.DAY_OF_YEAR) != lastCalendar.get(Calendar.DAY_OF_YEAR))) // 不是同一天
        {
            ret = false;
        }
        return ret;
    }


    public static int getDayOfYear() {
        final Calendar calendar = Calendar.getInstance();
        long nowTime = System.currentTimeMillis();
        calendar.setTimeInMillis(nowTime);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(final long timeMillis) {
        // 创建一个 Calendar 对象
        final Calendar nowCalendar = Calendar.getInstance();
        final long nowTime = System.currentTimeMillis();
        nowCalendar.setTimeInMillis(nowTime);

        final Calendar theCalendar = Calendar.getInstance();
        theCalendar.setTimeInMillis(timeMillis); // 毫秒时间值

        // 判断年 - 月 - 日
        boolean isSameYMD = false;
        // A timestamp later today also counts as today, because only year and day-of-year are
        // compared.
        if ((theCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR))) // 是今年
        {
            int timeOffsetDay = theCalendar.get(Calendar.DAY_OF_YEAR) - nowCalendar.get(Calendar.DAY_OF_YEAR);

            if (timeOffsetDay == 0) // 是同一天
            {
                isSameYMD = true;
            }
        }

        return isSameYMD;
    }

    public static boolean isYesterday(final long timeMillis) {
        // 创建一个 Calendar 对象
        final Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(System.currentTimeMillis());
        // On 1 January, this turns nowCalendar into 31 December of the previous year, so a
        // timestamp from that day matches.
        nowCalendar.add(Calendar.DAY_OF_YEAR, -1);

        final Calendar theCalendar = Calendar.getInstance();
        theCalendar.setTimeInMillis(timeMillis); // 毫秒时间值

        // 判断年 - 月 - 日
        boolean isSameYMD = false;
        // Compared with the day before today, so year boundaries are handled.
        if ((theCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR))) // 是今年
        {
            int timeOffsetDay = theCalendar.get(Calendar.DAY_OF_YEAR) - nowCalendar.get(Calendar.DAY_OF_YEAR);
            if (timeOffsetDay == 0){
                isSameYMD = true;
            }

        }

        return isSameYMD;
    }

    @SuppressLint("WrongConstant")
    public static boolean isSameWeekWithToday(final long timeMillis) {
        final Calendar nowCalendar = Calendar.getInstance();
        final Calendar theCalendar = Calendar.getInstance();

        nowCalendar.setTimeInMillis(System.currentTimeMillis()); // 毫秒时间值
        // WEEK_OF_YEAR numbers repeat every year, so the seven-day limit keeps a date from a year
        // earlier out of the same week number.
        theCalendar.setTimeInMillis(timeMillis);
        // The week number is compared for timestamps less than seven days apart. Week boundaries
        // follow the default locale's first day of week.
        return Math.abs(nowCalendar.getTimeInMillis() - timeMillis) < 7 * ONE_DAY
                && (nowCalendar.get(Calendar.WEEK_OF_YEAR ) == theCalendar.get(Calendar.WEEK_OF_YEAR));
    }

    /**
     * Only the half of the day is compared, not the date: 09:00 yesterday against 15:00 now gives
     * true, and against 10:00 now gives false.
     */
    public static boolean isNotSameAmPm(final long timeMillis) {
        final Calendar theCalendar = Calendar.getInstance();
        theCalendar.setTimeInMillis(timeMillis); // 毫秒时间值
        int theTimeAmPm = theCalendar.get(Calendar.AM_PM);

        final Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(System.currentTimeMillis());
        int nowTimeAmPm = nowCalendar.get(Calendar.AM_PM);

        return (theTimeAmPm != nowTimeAmPm);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeStringDetail(long chatTimeMillis) {
        // Uses the default locale and time zone; each call builds its own formatter, so no
        // formatter instance is shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // 精确到分

        return format.format(chatTimeMillis);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFormatStringDetail(long timeMillis, String parse, Locale getDefault) {
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException; month and weekday names follow the given locale.
        SimpleDateFormat format = new SimpleDateFormat(parse, getDefault);
        return format.format(timeMillis);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFormatStringDetail(long timeMillis, String parse) {
        SimpleDateFormat format = new SimpleDateFormat(parse);
        return format.format(timeMillis);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getSimpleTimeStringDetail(long chatTimeMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); // 精确到天

        return format.format(chatTimeMillis);
    }

    /**
     * @param timeMillis 传进来是毫秒
     * @param is_ap_flag 是否带上a / p标志
     * */
    @SuppressLint("SimpleDateFormat")
    public static String getHourAndMinute(long timeMillis, boolean is_ap_flag) {
        SimpleDateFormat format = null;
        if (is_ap_flag) {
            // "a" adds the locale's AM/PM marker, but HH stays 24-hour, so 15:05 prints as "PM
            // 15:05" in an English locale.
            format = new SimpleDateFormat("a HH:mm"); // 精确到分
        } else {
            format = new SimpleDateFormat("HH:mm"); // 精确到分
        }

        // --时间显示成 xx:xx--
        return format.format(timeMillis);
    }

    /**
     * @param timeMillis 传进来是毫秒
     * */
    @SuppressLint("SimpleDateFormat")
    public static String getWeekHourAndMinute(long timeMillis) {
        // EEEE is the full weekday name in the default locale, for example "Monday 09:30".
        SimpleDateFormat format = new SimpleDateFormat("EEEE HH:mm"); // 精确到分
        // --时间显示成 星期 xx:xx--
        return format.format(timeMillis);
    }

    /**
     * 获取星期
     * @param timeMillis 传进来是毫秒
     * */
    @SuppressLint("SimpleDateFormat")
    public static String getSimpleWeek(long timeMillis) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        // --时间显示成 星期一  星期四--
        return format.format(timeMillis);
    }

    /***
     *  将毫秒数转换为字符串 00:00:00
     *
     * @param millionSeconds 毫秒
     */
    public static String millionSeconds2StringColon(long millionSeconds) {
        long hour = 0, min = 0, sec = 0;

        // Zero or negative input gives "00:00:00", and 1 to 999 ms shows as "00:00:01". Hours are
        // not capped at two digits. Example: 3,725,000 ms gives 3725 s, 62 min total, hour 1, min
        // 2, sec 5, so "01:02:05".
        if (millionSeconds > 0) {
            long sec_total = millionSeconds / 1000;
            if (sec_total > 0) {
                long min_total = sec_total / 60;
                hour = min_total / 60;
                min = min_total - hour * 60;
                sec = sec_total - hour * 60 * 60 - min * 60;
            } else {
                // 不足一秒按一秒显示
                sec = 1;
            }
        }

        return String.format("%1$02d:%2$02d:%3$02d", hour, min, sec);
    }

    /**
     * Duration转成人可读的字符串。 00:00:00
     *
     * @param duration 毫秒
     */
    public static String durationToString(long duration) {
        try {
            if (duration < 0) {
                return "00:00:00";
            }
            // Fractions of a second are cut off, so 999 ms gives "00:00:00". Example: 3,725,999 ms
            // gives 3725 s, min_total 62 and sec 5, then h 1 and min 2, so "01:02:05".
            int seconds_total = (int) (duration / 1000);
            int min_total = seconds_total / 60;
            int sec = seconds_total % 60;
            if (min_total > 59) {
                int h = min_total / 60;
                int min = min_total % 60;
                return String.format("%02d:%02d:%02d", h, min, sec);
            } else {
                // Under one hour the hour field is always 00.
                return String.format("%02d:%02d:%02d", 0, min_total, sec);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "00:00:00";
        }
    }

    /**
     * Duration转成long 单位：毫秒
     */
    public static long durationToLong(String duration) {
        if (duration == null || duration.isEmpty()) {
            return 0;
        }
        long toLong = 0;
        try {
            // Text after the last dot is dropped, so "01:02:05.500" is read as "01:02:05", which
            // gives 3725 s and then 3,725,000 ms.
            if (duration.lastIndexOf(".") != -1) {
                duration = duration.substring(0, duration.lastIndexOf("."));
            }

            String[] temps = duration.split(":");
            if (temps.length == 3) {
                long h = Long.parseLong(temps[0]) * 60 * 60;
                long min = Long.parseLong(temps[1]) * 60;
                long sec = Long.parseLong(temps[2]);
                toLong = h + min + sec;
            } else if (temps.length == 2) {
                long min = Long.parseLong(temps[0]) * 60;
                long sec = Long.parseLong(temps[1]);
                toLong = min + sec;
            }
            return toLong * 1000;// 毫秒
        } catch (Exception e) {
            // A non-numeric part throws NumberFormatException, which is printed before the method
            // returns 0.
            e.printStackTrace();
        }
        return 0;
    }

    @SuppressLint("DefaultLocale")
    public static String getToday(){
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Two spaces separate date and time. Month, day and hour are not zero-padded, and only the
        // minute is padded below ten, so minute 5 shows as ":05".
        String date = year + "/" + month + "/" + day + "  " + hour + ":" + minute;
        if (minute < 10){
            date = year + "/" + month + "/" + day + "  " + hour + ":" + "0" + minute;
        }
        return date;
    }
}
