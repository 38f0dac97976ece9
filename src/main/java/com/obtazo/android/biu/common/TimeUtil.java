/*
 * Compares timestamps with the current time by calendar day, week and half-day, formats them with
 * SimpleDateFormat patterns, and converts between millisecond durations and "HH:MM:SS" text. Every
 * Calendar and formatter is created per call from the default time zone and locale, so results
 * shift with device settings, and no state is shared between methods.
 */
package com.obtazo.android.biu.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {
    private static final long CHAT_TIME_SPAN = 180000L;
    /**
     * Milliseconds in 24 hours; isSameWeekWithToday uses it to bound its window.
     */
    private static final long ONE_DAY        = 86400000L;

    public static boolean isSameDay(long timestamp, long timestampRef)
    {
        boolean res = false;

        // A zero reference counts as no reference and never matches, while a zero timestamp is
        // compared normally.
        if(timestampRef == 0)
        {
            return false;
        }
        
        Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(timestamp);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(timestampRef);
        // The day of the year repeats every year, so the year must match too.
        if(cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR))
        {
            res = true;
        }
        return res;
    }
        
    public static int getDayOfYear()
    {  
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(System.currentTimeMillis());
        return cal1.get(Calendar.DAY_OF_YEAR);  
        }  

    public static boolean isToday(long timestamp) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis());

        Calendar cal1 = Calendar.getInstance();
          
        cal1.setTimeInMillis(timestamp);
           
       if(cal1.get(Calendar.YEAR) == date.get(Calendar.YEAR)  &&  (cal1.get(Calendar.DAY_OF_YEAR) - date.get(Calendar.DAY_OF_YEAR))==0)
    {	   
       return true;
    }
       else
       {
    	   return false;
       }
    }
 
    public static boolean isYesterday(long timestamp)
    {        
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis());
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timestamp);       
               
        // Calendar.add carries into the year, so on the first day of a year "yesterday" is the
        // last day of the previous year and the year check still holds.
        date.add(Calendar.DAY_OF_YEAR, -1);
        if(cal1.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) - date.get(Calendar.DAY_OF_YEAR)==0)
         {
            return true; 
         }
        else
         {
            return false;
         }        
    }
     
    public static boolean isSameWeekWithToday(long timestamp){
        boolean b = false;
        Calendar today = Calendar.getInstance();
        Calendar otherDay = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        otherDay.setTimeInMillis(timestamp);
        int currentWeekIndex = today.get(Calendar.WEEK_OF_YEAR);
        int collectWeekIndex =  otherDay.get(Calendar.WEEK_OF_YEAR);

        // Week numbers repeat each year, so the 14-day window stops a timestamp from another year
        // with the same week number from matching; the first day of the week follows the default
        // locale.
        if (currentWeekIndex == collectWeekIndex
                && Math.abs(today.getTimeInMillis() - timestamp) < 14 * ONE_DAY) {
          b = true;
        }
        return b;
     }

    public static boolean isNotSameAmPm(long timestamp){
        Calendar  rightNow = Calendar.getInstance();
        rightNow.setTimeInMillis(timestamp);
        int day = rightNow.get(Calendar.AM_PM);

        // The same Calendar is reused, so the timestamp's AM_PM must be read before it is
        // overwritten with now; the day is not compared, so 10:00 yesterday and 11:00 today count
        // as the same half.
        rightNow.setTimeInMillis(System.currentTimeMillis());
        int currentDay = rightNow.get(Calendar.AM_PM);
        return day != currentDay;
    }

    public static String getTimeStringDetail(long timeline){
         SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
         return format.format(timeline);
    }

    public static String getFormatStringDetail(long timeline, String formatStr, Locale lo) {
        SimpleDateFormat format = new SimpleDateFormat(formatStr, lo);
        return format.format(timeline);
    }

    public static String getFormatStringDetail(long timeline, String formatStr) {
        SimpleDateFormat format = new SimpleDateFormat(formatStr);
        return format.format(timeline);
    }

    public static String getSimpleTimeStringDetail(long timeline) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(timeline);
    }

    public static String getHourAndMinute(long timeline, boolean isAM){
        SimpleDateFormat format;
        // The "a" pattern adds the AM/PM marker but HH stays 24-hour, so 14:05 shows as "PM 14:05"
        // in an English locale.
        if (isAM)
            format = new SimpleDateFormat("a HH:mm");
        else
            format = new SimpleDateFormat("HH:mm");

        return format.format(timeline);
    }
     
    public static String getWeekHourAndMinute(long timeline){
        SimpleDateFormat format = new SimpleDateFormat("EEEE HH:mm");
        return format.format(timeline);
    }
    
    public static String getSimpleWeek(long timeline){
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        return format.format(timeline);
    }

    public static String millionSeconds2StringColon(long millionSeconds){
        long second = 0;
        long minute = 0;
        long hour = 0;
        long temp;
        if(millionSeconds > 0){
            temp = millionSeconds / 1000;
            if(temp > 0){
                // Hours are not wrapped: 3,725,000 ms is 3725 s, giving 1 h with 125 s left, then
                // 2 min and 5 s, so "01:02:05"; 90,000,000 ms gives "25:00:00".
                hour = temp / 60 / 60;
                temp = temp - hour * 60 * 60;
                minute = temp / 60;
                temp = temp - minute * 60;
                second = temp % 60;
            }else{
                // A positive duration under one second is shown as one second, "00:00:01"; zero or
                // negative input stays "00:00:00".
                second = 1;
            }
        }

        return String.format("%1$02d:%2$02d:%3$02d", hour, minute, second);
    }

    public static String durationToString(long duration) {

        if (duration < 0) {
            return "00:00:00";
        }

        try {
            String durationString;
            // Fractions of a second are truncated; 3,725,900 ms is 3725 s, which is minute 62 and
            // second 5, and the branch below splits that into "01:02:05".
            int durationInSeconds = (int) (duration / 1000);
            int minute = durationInSeconds / 60;
            int second = durationInSeconds % 60;

            if (minute > 59) {
                int hour = minute / 60;
                minute = minute % 60;
                durationString = String.format("%02d:%02d:%02d", hour,
                        minute, second);
            } else {
                durationString = String.format("%02d:%02d:%02d", 0,
                        minute, second);
            }

            return durationString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "00:00:00";

    }

    public static long durationToLong(String duration){
        if(duration == null || duration.isEmpty()){
            return 0;
        }

        long time = 0;

        try{

            // Everything from the last dot on is dropped, so "01:02:05.500" parses as 3725 s and
            // returns 3,725,000 ms.
            if (duration.lastIndexOf(".") != -1) {
                duration = duration.substring(0,duration.lastIndexOf("."));
            }

            String times[] = duration.split(":");
            // Three parts are read as h:m:s and two as m:s; any other count leaves time at 0, and
            // a non-numeric part returns 0 through the catch.
            if (times.length == 3) {
                time += (Long.parseLong(times[0])) * 3600;
                time += (Long.parseLong(times[1])) * 60;
                time += (Long.parseLong(times[2]));
            }else if(times.length == 2){
                time += (Long.parseLong(times[0])) * 60;
                time += (Long.parseLong(times[1]));
            }

            time = time*1000;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return time;
    }

    /**
     * 获取今天的日期
     *
     * @return
     */
    public static String getToday() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        String ti = year + "/" + month + "/" + day + "  " + h + ":" + m;
        // Only the minutes are zero-padded and hour, month and day are not, so 9 h 5 min ends in
        // "9:05" after the two spaces.
        if (m < 10) {
            ti = year + "/" + month + "/" + day + "  " + h + ":" + "0" + m;
        }
        return ti;
    }
}
