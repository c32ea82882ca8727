/*
 * Formats dates for display: plain date and time strings, plus activity start, end, sign-up and
 * join times taken from ActivityInfo or ActivityModel. Both getActivityTime overloads pass their
 * start and end times to setActivityTimeFormatter. It uses a compact form when both ends share a
 * month and day, and a longer form otherwise. Every call builds new formatters in the default
 * locale and time zone.
 */
package com.garvino.activites.util;

import com.garvino.activites.addactivity.ActivityInfo;
import com.garvino.activites.models.ActivityModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public final static String DATE_FORMAT = "yyyy-MM-dd";
	public final static String TIME_FORMAT = "HH:mm:ss";
	public static String formatDate(Date date){
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		String dateString = formatter.format(date);
		return dateString;
	}

	public static String formatTime(Date date){
		SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);
		String dateString = formatter.format(date);
		return dateString;
	}

	/**
	 * Wraps the date in a Calendar in the default zone so that month and day fields can be read.
	 */
	public static Calendar dateToCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

    public static String getActivityTime(ActivityInfo activityInfo){
        return setActivityTimeFormatter(activityInfo.getStartTime(), activityInfo.getEndTime());

    }

    public static String getActivityTime(ActivityModel activityInfo){
        return setActivityTimeFormatter(activityInfo.getStartTime(), activityInfo.getEndTime());

    }

    /**
     * In the pattern, "E" is the day of the week, as in the sample shown.
     */
    public static String getActivitySignUpTime(ActivityInfo activityInfo){
        //05月16日 w 09:00
        DateFormat formatter = new SimpleDateFormat("MM月dd日 E HH:mm");
        Date date = activityInfo.getSignUpTime();
        return formatter.format(date);
    }

    public static String getActivityJoinTime(ActivityModel activityModel){
        return setJoinTimeFormatter(activityModel.getJoinStartTime());

    }

    /**
     * Same pattern as the sign-up time: month, day, weekday name and 24-hour time.
     */
    private static String setJoinTimeFormatter(Date joinTime){

        DateFormat formatter= new SimpleDateFormat("MM月dd日 E HH:mm");
        return formatter.format(joinTime);
    }
	
	private static String setActivityTimeFormatter(Date startTime, Date endTime){
		DateFormat sameDayStartFormat = new SimpleDateFormat("MM月dd日 E HH:mm");
		DateFormat sameDayEndFormat = new SimpleDateFormat("HH:mm");
		
		DateFormat startFormat = new SimpleDateFormat("MM月dd日 HH:mm");
		// Same pattern as startFormat, so both ends of a multi-day range show month and day.
		DateFormat endFormat = new SimpleDateFormat("MM月dd日 HH:mm");
		
		
		Calendar start = DateUtil.dateToCalendar(startTime);
		Calendar end = DateUtil.dateToCalendar(endTime);
		
		// Day of month and month decide the branch. For example, 09:00 to 18:00 on one day gives
		// "MM月dd日 E 09:00-18:00". Ends on different days give two month-day-time strings joined by
		// " 至 ".
		if ( start.get(Calendar.DAY_OF_MONTH) == end.get(Calendar.DAY_OF_MONTH)
			&& start.get(Calendar.MONTH) == end.get(Calendar.MONTH)	
				){
			return String.format("%s-%s", sameDayStartFormat.format(start.getTime()), sameDayEndFormat.format(end.getTime()));
		}else{
			return String.format("%s 至 %s", startFormat.format(start.getTime()), endFormat.format(end.getTime()));
		}
	}
	
}
