/*
 * Wraps one string under the given key in the shared "settings" file. A key never set reads as the
 * empty string, and writes commit synchronously.
 */
package com.zenvolor.eyoklama.Utils.Settings;

import android.content.Context;

public class SettingItem extends BaseSettingItem {
    public SettingItem(String key) {
        this.settingKey = key;
        this.preferencesFileName = SettingsBuilder.fileName;
    }

    public String getValue(Context context) {
        return getPreferences(context).getString(settingKey, "");
    }

    public void setValue(Context context, String value) {
        getEditor(context).putString(settingKey, value).commit();
    }
}
