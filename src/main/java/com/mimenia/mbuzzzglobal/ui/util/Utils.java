/*
 * Provides static date, time and JSON helpers. They format device-clock milliseconds into fixed
 * text patterns, parse a CDR day back into milliseconds, and turn an "H:mm" string into 12-hour
 * form when the device is not set to 24-hour time. The constructor only records that device
 * setting. initDialer creates a Utils instance together with ChatImageStore and calls
 * CountryCodesList.getInstance, so their static state is ready before use.
 */
package com.mimenia.mbuzzzglobal.ui.util;

import android.content.Context;

import com.mimenia.mbuzzzglobal.utils.CountryCodesList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of Date, Time and util methods
 */
public class Utils{

    /**
     * Stays false until a Utils instance is built, so timeFormatter adds am/pm if it is called
     * before initDialer runs.
     */
    private static boolean sIs24HourFormat;
    /**
     * These formatters use the device's default time zone, so the strings they print and parse are
     * local times.
     */
    private static DateFormat dbdateFormat = new SimpleDateFormat("dd/MM/yyyy H:mm");
    private static DateFormat cdrlocaldbdf = new SimpleDateFormat("yyyy-MM-dd H:mm");
    private static DateFormat cdrdayformat = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
    private static DateFormat today = new SimpleDateFormat("dd/MM/yyyy");

    public Utils(Context context) {
        sIs24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
    }

    public static String getToday(){
        return  today.format(Calendar.getInstance().getTime());
    }

    public static String getYesterday(){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);

        return today.format(cal.getTime());
    }

    public static long getTime() {
        // Formats the current time with the 24-hour "HH" pattern, then parses it back with the
        // same pattern to get a millisecond value; a parse failure is logged and 0 is returned.
        Date today = Calendar.getInstance().getTime();
        Date mDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        long timeInMilliseconds = 0;
        try {
            mDate = sdf.parse(time.format(today));
            timeInMilliseconds = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return timeInMilliseconds;
    }

    /**
     * Text that neither an object nor an array accepts, including plain words, returns false.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // a valid JSONArray counts as valid as well
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * getTimeInMillis counts milliseconds since the epoch, a value that does not depend on the
     * time zone.
     */
    public static long GetCurrentUTCdatetime(){
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }

    public static long GetLastMonthUTCtime(){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);

        return cal.getTimeInMillis();
    }

    public static String GetUTCtoLocalDateAndTime(long utctime){
        Date date = new Date(utctime);
        return dbdateFormat.format(date);
    }

    public static String GetChatDateAndTime(long utctime){
        Date date = new Date(utctime);
        return dbdateFormat.format(date);
    }

    public static String GetCDRDateAndTime(long utctime){
        Date date = new Date(utctime);
        return cdrlocaldbdf.format(date);
    }

    /**
     * Reads a "yyyy-MM-dd" day as local midnight. It returns -1 when the text does not match the
     * pattern, and callers must tell that apart from a real time.
     */
    public static long getUTCfromCDRDate(String day){
        Date date = null;
        try {
            date = cdrdayformat.parse(day);
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        return instance.getTimeInMillis();
    }

    /**
     * Expects "H:mm" input: "14:05" becomes "2:05 pm", "12:30" becomes "12:30 pm", "9:15"
     * becomes "9:15 am" and "0:15" becomes "12:15 am". When the device uses 24-hour time, the
     * input comes back unchanged.
     */
    public static String timeFormatter(String timeinput) {

        String time = timeinput;
        if (!sIs24HourFormat) {

            String[] times = time.split(":");
            int hour = Integer.valueOf(times[0]);

            if (hour >= 12) {
                if (hour == 12) {
                    time += " pm";
                } else {
                    time = Integer.toString(hour - 12) + ":" + times[1] + " pm";
                }
            } else {
                time = (hour == 0 ? "12:" + times[1] : time) + " am";
            }
        }
        return time;
    }

    /**
     * Each call here sets up static state that later static calls read, and the created instances
     * are then discarded.
     */
    public static void initDialer(Context context){
        CountryCodesList.getInstance();
        new ChatImageStore(context);
        new Utils(context);
    }

}
