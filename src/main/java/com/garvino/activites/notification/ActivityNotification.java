/*
 * Schedules a repeating daily alarm that broadcasts to NotificationBroadCast, and separately posts
 * a reminder notification that counts cached ongoing activities starting tomorrow.
 * sendNotification only arms the alarm. setNotification asks statistic for the count and posts
 * nothing when the count is zero. statistic reads the ongoing-activity list from ListDataStorage
 * and parses it through ActivityDataHandle.handleDataForActivityList. The notification opens
 * ActivityContainerActivity with extras selecting a fragment and a "tomorrow" filter.
 */
package com.garvino.activites.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.common.base.MoreObjects;
import com.garvino.activites.R;
import com.garvino.activites.broadcastReceiver.NotificationBroadCast;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.mainui.activity.ActivityContainerActivity;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.service.ActivityDataHandle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ActivityNotification {
    private static final String Tag = "ActivityNotification" ;

    public static void sendNotification(Activity activity) {
        Intent myIntent = new Intent(activity, NotificationBroadCast.class);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with no flags yields the same PendingIntent on every call, so each call
        // replaces the previously scheduled alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, myIntent, 0);
        // Daily reminder at 21:00
        Calendar calendar = Calendar.getInstance();
        // Gives today's date at 21:00:00, keeping the current milliseconds; if it is already past
        // 21:00, the trigger time is in the past and AlarmManager fires it immediately.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY,21);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the final long factor makes the last
        // multiplication long.
        long interval = 24 * 60 * 60 * 1000L;
        Log.d(Tag, "set alarm");
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    public static void setNotification(Context context) {
        int number = statistic(context);
        Log.d(Tag, "number = " + number);
        // A zero count posts nothing and leaves any earlier reminder as it is; a positive count
        // posts under notification id 1, so a newer reminder replaces the previous one.
        if(number>0){
            // 一、设置Notification内容
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("活动备忘录")
                    .setContentText("你明天有"+number+"个活动要参加，别爽约哟");// 消息内容
            // 点击消息后弹出的界面
            Intent intent = new Intent(context, ActivityContainerActivity.class);//跳转到推送消息点击后弹出的界面
            intent.putExtra("type","OngoingActivityFragment");
            intent.putExtra("filter", "tomorrow");
            // Request code 1 with FLAG_UPDATE_CURRENT refreshes the extras of an existing
            // PendingIntent instead of keeping stale ones.
            PendingIntent sender = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(sender);
            // 二、发动Notification
            //从系统获取通知管理器
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //利用mBuilder.build()为Notification对象赋值
            Notification notification = mBuilder.build();
            //设置Notification消失的标志
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            //发送Notification
            nm.notify(1, notification);
        }
    }


    /**
     * Falls back to an empty list when nothing is cached or the cached map has no activities key,
     * so the result is then 0. Activities are matched by calendar year and day-of-year in the
     * default time zone.
     */
    private static int statistic(Context context) {
        int no = 0;
        ListDataStorage dataStorage = ListDataStorage.getInstance(context);
        Map<String, Object> data = dataStorage.getCacheList(ListDataStorage.ONGOING_ACTIVITY_LIST);
        List<ActivityModel> activityList = MoreObjects.firstNonNull(ActivityDataHandle.handleDataForActivityList(data), new ArrayList<ActivityModel>());
        Calendar tomorrow = Calendar.getInstance();
        // add() carries into the next year, so on the last day of a year tomorrow is day 1 of the
        // following year.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        for (ActivityModel activityModel : activityList) {
            // An activity without a start time does not start tomorrow.
            if (activityModel.getStartTime() == null) continue;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(activityModel.getStartTime());

            // The year must match too; otherwise an activity with the same day-of-year in another
            // year would be counted.
            if (calendar.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) no++;

        }
        return no;
    }


}
