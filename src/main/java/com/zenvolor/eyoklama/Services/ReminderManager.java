/*
 * Schedules local course reminders with AlarmManager and posts them when the alarms fire.
 * getNotificationData fetches the account's course times from the institute server, keeps the
 * earliest session per week, day and course, and calls setReminder for one or both reminder kinds.
 * setReminder computes each alarm time and passes it through setNoti to scheduleReminder, which
 * sets the alarm and records its PendingIntent in alarmMap under "true" for the first kind or
 * "false" for the second. clearGivenTypeReminder cancels the recorded alarms of a kind, and
 * onReceive posts the notification carried by a fired alarm.
 */
package com.zenvolor.eyoklama.Services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenvolor.eyoklama.Global;
import com.zenvolor.eyoklama.MainActivity;
import com.zenvolor.eyoklama.Models.CourseModel;
import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.zenvolor.eyoklama.Utils.SharedPreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderManager extends BroadcastReceiver {
    /**
     * Lives in static memory only, so alarms set before the process restarted are absent from
     * these lists and can't be cancelled through them.
     */
    private static Map<String, List<PendingIntent>> alarmMap = new HashMap<>();

    public static void clearAllReminders(Context context) {
        clearGivenTypeReminder(context, true);
        clearGivenTypeReminder(context, false);
    }

    /**
     * A kind that was never fetched has no list and returns at once. Entries stay in the list
     * after they are cancelled, and a failure on one entry is ignored so the rest are still
     * cancelled.
     */
    public static void clearGivenTypeReminder(Context context, boolean isFirst) {
        List<PendingIntent> pendingIntentList = alarmMap.get(String.valueOf(isFirst));
        if (pendingIntentList == null)
            return;

        for (int i = 0; i < pendingIntentList.size(); i++) {
            try {
                final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntentList.get(i));
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Returns the course start minus the lead time, in hours for the first kind and in minutes for
     * the second. For example, a course at 10:30:00 gives 08:30 with a first lead of 2 and 10:15
     * with a second lead of 15. Any parse failure returns 0.
     */
    private static long getDateTimeMillis(String dateTime, Boolean isFirst) {
        try {
            Date courseDate = Global.StringToDateYMDHMS(dateTime);
            int leadTime = isFirst ? SharedPreferenceManager.getFirstReminderTime() : SharedPreferenceManager.getSecondReminderTime();

            Calendar courseCalendar = Calendar.getInstance();
            courseCalendar.setTime(courseDate);
            // The fields are copied into a Calendar for the current moment, so its milliseconds
            // come from now, not from the parsed date.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, courseCalendar.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, courseCalendar.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, courseCalendar.get(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, courseCalendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, courseCalendar.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, courseCalendar.get(Calendar.SECOND));
            calendar.add(isFirst ? Calendar.HOUR : Calendar.MINUTE, leadTime * -1);
            return calendar.getTimeInMillis();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Tapping the notification opens MainActivity in a new task after the existing task is
     * cleared.
     */
    private static Notification getNotification(Context context, String courseName) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every reminder uses request code 1 and the same intent, so they all share one content
        // PendingIntent, which is therefore not one-shot.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, default_notification_id);
        builder.setContentTitle(context.getResources().getString(R.string.local_notification_title));
        builder.setContentText(courseName + " " + context.getResources().getString(R.string.local_notification_body));
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.beacon_icon);
        builder.setAutoCancel(true);
        // Replaces the default channel id given to the builder with the channel that onReceive
        // creates.
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        return builder.build();
    }

    /**
     * A null reminderType reschedules both kinds; otherwise only that kind is rescheduled. The
     * request is asynchronous, so alarms change in the callback after this method has returned.
     */
    public static void getNotificationData(Activity activity, Boolean reminderType) {

        Boolean firstReminderStatus = SharedPreferenceManager.getFirstReminderStatus();
        Boolean secondReminderStatus = SharedPreferenceManager.getSecondReminderStatus();
        // With both kinds turned off, all recorded alarms are cancelled and no request is sent.
        if (!firstReminderStatus && !secondReminderStatus) {
            ReminderManager.clearAllReminders(activity);
            return;
        }

        // Both lists must exist before scheduleReminder adds to them, because it does not create
        // them. They are kept, so a kind's alarms can still be cancelled after the other kind is
        // fetched.
        alarmMap.putIfAbsent(String.valueOf(true), new ArrayList<>());
        alarmMap.putIfAbsent(String.valueOf(false), new ArrayList<>());

        JSONObject object = new JSONObject();
        String endPoint = "";
        // Account types other than Student and Teacher leave endPoint empty, so the request goes
        // to the bare /terminal/ path.
        switch (SettingsBuilder.ActiveAccount.AccountType) {
            case Student:
                endPoint = "student_courses_time";
                break;
            case Teacher:
                endPoint = "academic_courses_time";
                break;
            default:
                break;
        }

        Global.sendHttpGetRequest(SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/" + endPoint, object, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request cancels every recorded alarm.
                ReminderManager.clearAllReminders(activity);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response with a failure status is only closed, and the existing alarms stay as
                // they are.
                if (response.isSuccessful()) {
                    String res = response.body().string();
                    try {
                        JSONObject json = new JSONObject(res);
                        JSONArray array = json.getJSONArray("courses");
                        List<CourseModel> courseModels = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            CourseModel model = new CourseModel(obj);
                            courseModels.add(model);
                        }

                        courseModels = ReminderManager.groupAndFilterCourses(courseModels);
                        // The old alarms of a kind are cancelled before new ones are set, so each
                        // fetch replaces the earlier schedule.
                        if (reminderType != null) {
                            ReminderManager.clearGivenTypeReminder(activity, reminderType);
                            ReminderManager.setReminder(activity, courseModels, reminderType);
                        } else {
                            ReminderManager.clearAllReminders(activity);
                            ReminderManager.setReminder(activity, courseModels, true);
                            ReminderManager.setReminder(activity, courseModels, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ReminderManager.clearAllReminders(activity);
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Keeps one course per week number, day number and course id, the one with the smallest start
     * time, then sorts by week. For example, sessions of one course on the same week and day at
     * "09:00" and "13:00" collapse to the 09:00 one. Start times compare as strings, so they order
     * correctly only when they have equal width.
     */
    private static List<CourseModel> groupAndFilterCourses(List<CourseModel> courses) {
        Map<String, List<CourseModel>> grouped = new HashMap<>();

        for (CourseModel course : courses) {
            String key = course.getCalWeekNumber() + "-" + course.getSchDayNumber() + "-" + course.getCouId();
            if (grouped.containsKey(key)) {
                List<CourseModel> list = grouped.get(key);
                list.add(course);
            } else {
                List<CourseModel> list = new ArrayList<>();
                list.add(course);
                grouped.put(key, list);
            }
        }

        List<CourseModel> result = new ArrayList<>();
        for (List<CourseModel> sublist : grouped.values()) {
            CourseModel minStartTimeCourse = Collections.min(sublist, new Comparator<CourseModel>() {
                @Override
                public int compare(CourseModel c1, CourseModel c2) {
                    return c1.getSchStartTime().compareTo(c2.getSchStartTime());
                }
            });
            result.add(minStartTimeCourse);
        }

        // Sorts by week only, so the order within a week follows HashMap iteration.
        Collections.sort(result, new Comparator<CourseModel>() {
            @Override
            public int compare(CourseModel c1, CourseModel c2) {
                return Integer.parseInt(c1.getCalWeekNumber()) - Integer.parseInt(c2.getCalWeekNumber());
            }
        });

        return result;
    }

    /**
     * id is the broadcast request code, negated minus one for the second kind so the two kinds of
     * one course never share a PendingIntent. Scheduling an equal intent with the same code updates
     * the existing PendingIntent instead of adding a new one.
     */
    private static void scheduleReminder(Context context, Notification notification, long at, int id, boolean isFirst) {
        try {
            // The alarm's broadcast comes back to this receiver, whose onReceive posts the
            // notification extra.
            Intent notificationIntent = new Intent(context, ReminderManager.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            notificationIntent.putExtra(NOTIFICATION_ID, id);
            notificationIntent.putExtra(NOTIFICATION, notification);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, isFirst ? id : -1 - id, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // On current Android, set is inexact, so the system may deliver the alarm later than
            // at.
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, pendingIntent);

            String key = String.valueOf(isFirst);
            // The list must already exist from getNotificationData; if it doesn't, the
            // NullPointerException is swallowed after the alarm is set, and that alarm goes
            // unrecorded.
            List<PendingIntent> pendingIntentList = alarmMap.get(key);
            pendingIntentList.add(pendingIntent);
            alarmMap.put(key, pendingIntentList);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        // On Android O and later a notification needs an existing channel; creating one with an id
        // already in use adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The id is the course index and is the same for both kinds, so a later alarm with an
        // equal index replaces a notification that is still showing.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(notificationId, notification);
    }

    private static String NOTIFICATION_ID = "notification_id";
    private static String NOTIFICATION = "notification";
    public static String NOTIFICATION_CHANNEL_ID = "1001";
    public static String default_notification_id = "default";


    /**
     * notificationRequestCode serves as the alarm request code and also as the notification id.
     */
    public static void setNoti(Context context, String courseName, int notificationRequestCode, long dateTimeMillis, boolean isFirst) {
        Notification notification = getNotification(context, courseName);
        scheduleReminder(context, notification, dateTimeMillis, notificationRequestCode, isFirst);
    }

    /**
     * Runs only while the kind is turned on. Each course's index in the filtered list becomes its
     * id.
     */
    private static void setReminder(Context context, List<CourseModel> data, boolean isFirst) {
        if ((isFirst && SharedPreferenceManager.getFirstReminderStatus()) || (!isFirst && SharedPreferenceManager.getSecondReminderStatus())) {
            for (int index = 0; index < data.size(); index++) {
                // Appends ":00" so that a start of 09:00 is parsed as 09:00:00.
                long time = getDateTimeMillis(data.get(index).getDayOfCourse() + " " + data.get(index).getSchStartTime() + ":00", isFirst);
                Calendar calNow = Calendar.getInstance();
                calNow.add(Calendar.MINUTE, 1);
                // Only reminders more than one minute ahead are set, which also drops the 0
                // returned for unparseable dates.
                if (time > calNow.getTimeInMillis()) {
                    setNoti(context, data.get(index).getCouName(), index, time, isFirst);
                }
            }
        } else {
            // A kind that is turned off has its recorded alarms cancelled.
            clearGivenTypeReminder(context, isFirst);
        }
    }
}
