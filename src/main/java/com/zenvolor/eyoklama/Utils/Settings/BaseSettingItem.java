/*
 * Base for settings items: subclasses set preferencesFileName and settingKey in their
 * constructors, and getPreferences and getEditor open that private preferences file on each call.
 */
package com.zenvolor.eyoklama.Utils.Settings;

import android.content.Context;
import android.content.SharedPreferences;

public class BaseSettingItem {
    protected String preferencesFileName;
    protected String settingKey;

    protected SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }

    protected SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }
}
