/*
 * Supplies display defaults for missing profile values. A null or empty signature becomes "...",
 * and a null or zero birthday becomes a fixed calendar date; otherwise the birthday, given in Unix
 * seconds, becomes a Date.
 */
package com.garvino.activites.util;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ValueDefaultUtil {
    private static final String Tag = "ValueDefaultUtil";

    public static String getDefaultSignature(String signature){
        if(null == signature || signature.equals(""))
            return "...";
        return signature;
    }

    public static Date getDefaultBirthday(Long birthday){
        Date defaultBirthday;
        if(null != birthday && 0 != birthday){
            Log.d(Tag,"birthday: "+birthday);
            // Seconds are scaled to milliseconds; for example, 86400 becomes 86,400,000 ms, one
            // day after the epoch.
            defaultBirthday = new Date(birthday*1000);
        }
        else{
            // GregorianCalendar months are zero-based, and the date is built at local midnight in
            // the device's default time zone.
            Calendar calendar = new GregorianCalendar(1990, 0, 1);
            defaultBirthday = calendar.getTime();
        }
        return defaultBirthday;
    }

    public static Date getDefaultBirthday(Integer birthday){
        Date defaultBirthday;
        if(null != birthday && 0 != birthday)
            defaultBirthday = new Date(birthday*1000L);
        else{
            Calendar calendar = new GregorianCalendar(1990, 0, 1);
            defaultBirthday = calendar.getTime();
        }
        return defaultBirthday;
    }
}
