/*
 * Turns a timestamp into a Chinese relative-time label, such as minutes or days ago. format
 * measures the gap from now and picks the first band that fits it. getPassed takes Unix seconds
 * and converts them to milliseconds first. Each unit is derived by integer division down a chain,
 * using 30-day months and 360-day years.
 */
package com.callevex.qiba.utils;

import java.util.Date;

/**
 * 获取时间计算
 */
public class DDTimePassComputer{

    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final long ONE_WEEK = 7 * ONE_DAY;
    private static final String ONE_SECOND_AGO="秒前";
    private static final String ONE_MINUTE_AGO="分钟前";
    private static final String ONE_HOUR_AGO="小时前";
    private static final String ONE_DAY_AGO="天前";
    private static final String ONE_MONTH_AGO="月前";
    private static final String ONE_YEAR_AGO="年前";

    public static String getPassed(long time){
    	return DDTimePassComputer.format(new Date(time*1000));
    }
    
    /**
     * Any count below 1 is raised to 1, so a future date, which gives a negative delta, reads as 1
     * second ago. Example: a 50-minute gap falls in the hour band, and 50/60 = 0 is shown as 1
     * hour.
     */
    public static String format(java.util.Date date){
        String text = "";
        long delta = new Date().getTime() - date.getTime();
        if(delta < 1L * ONE_MINUTE) {
            long seconds = toSeconds(delta);
            text = (seconds <= 0 ? 1 : seconds) + ONE_SECOND_AGO;
        }else if(delta < 45L * ONE_MINUTE) {
            long minutes = toMinutes(delta);
            text = (minutes <= 0 ? 1 : minutes) + ONE_MINUTE_AGO;
        }else if(delta < 24L * ONE_HOUR) {
            long hours = toHours(delta);
            text = (hours <= 0 ? 1 : hours) + ONE_HOUR_AGO;
        }else if(delta < 48L * ONE_HOUR) {
            // Gaps from 24 up to 48 hours get the fixed yesterday label instead of a count.
            text = "昨天";
        }else if(delta < 30L * ONE_DAY) {
            long days = toDays(delta);
            text = (days <= 0 ? 1 : days) + ONE_DAY_AGO;
        }else if(delta < 48L * ONE_WEEK) {
            long months = toMonths(delta);
            text = (months <= 0 ? 1 : months) + ONE_MONTH_AGO;
        }else {
        	long years = toYears(delta);
            text = (years <= 0 ? 1 : years) + ONE_YEAR_AGO;
        }
        return text;
    }

    private static long toSeconds(long date) {
        return date/1000L;
    }

    private static long toMinutes(long date){
        return toSeconds(date)/60;
    }

    private static long toHours(long date) {
        return toMinutes(date)/60;
    }

    private static long toDays(long date){
        return toHours(date)/24;
    }

    private static long toMonths(long date){
        return toDays(date)/30;
    }

    private static long toYears(long date){
        return toMonths(date)/12;
    }
}
