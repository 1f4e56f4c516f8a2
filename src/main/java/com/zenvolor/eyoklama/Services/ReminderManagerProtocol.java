/*
 * Declares reading and setting the on/off state and lead time of two reminder kinds, plus calls to
 * clear all reminders and to load reminder data.
 */
package com.zenvolor.eyoklama.Services;

import android.content.Context;

public interface ReminderManagerProtocol {
    boolean  getFirstReminderStatus();

    int getFirstReminderTime();

    boolean getSecondReminderStatus();

    int getSecondReminderTime();

    void clearAllReminders();

    void setFirstReminderStatus(Context context,boolean value);

    void setFirstReminderTime(Context context,int value);

    void setSecondReminderStatus(Context context,boolean value);

    void setSecondReminderTime(Context context,int value);

    void  getReminderData(Context context, Boolean isFirst);
}
