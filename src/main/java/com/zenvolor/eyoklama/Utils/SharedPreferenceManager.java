package com.zenvolor.eyoklama.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reminder settings and the saved attendance screen state, kept in their own preferences file.
 * Load must run before the getters, which read through the preferences it keeps; SettingsBuilder.Load
 * calls it whenever a screen starts. The first reminder time is in hours and the second in minutes.
 */
public class SharedPreferenceManager {

    private static final String fileName = "shared_preferences";

    private static final String FirstReminderStatus = "FirstReminderStatus";
    private static final String SecondReminderStatus = "SecondReminderStatus";
    private static final String FirstReminderTime = "FirstReminderTime";
    private static final String SecondReminderTime = "SecondReminderTime";
    private static final String AttendanceActivityBundle = "AttendanceActivityBundle";

    private static SharedPreferences preferences;

    public static void Load(Context context) {
        preferences = getPreferences(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * Both reminders are off until switched on.
     */
    public static boolean getFirstReminderStatus() {
        return preferences.getBoolean(FirstReminderStatus, false);
    }

    public static void setFirstReminderStatus(Context context, boolean status) {
        getPreferences(context).edit().putBoolean(FirstReminderStatus, status).commit();
    }

    public static boolean getSecondReminderStatus() {
        return preferences.getBoolean(SecondReminderStatus, false);
    }

    public static void setSecondReminderStatus(Context context, boolean status) {
        getPreferences(context).edit().putBoolean(SecondReminderStatus, status).commit();
    }

    /**
     * Hours before the course, 1 until set.
     */
    public static int getFirstReminderTime() {
        return preferences.getInt(FirstReminderTime, 1);
    }

    public static void setFirstReminderTime(Context context, int hours) {
        getPreferences(context).edit().putInt(FirstReminderTime, hours).commit();
    }

    /**
     * Minutes before the course, 5 until set.
     */
    public static int getSecondReminderTime() {
        return preferences.getInt(SecondReminderTime, 5);
    }

    public static void setSecondReminderTime(Context context, int minutes) {
        getPreferences(context).edit().putInt(SecondReminderTime, minutes).commit();
    }

    public static void clearAttendanceActivityBundle(Context context) {
        getPreferences(context).edit().remove(AttendanceActivityBundle).commit();
    }
}
