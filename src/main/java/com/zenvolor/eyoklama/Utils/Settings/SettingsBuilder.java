/*
 * Holds static settings state for the whole process: the account list, the active account, and the
 * build number, all backed by the "settings" preferences file. Load must run first, because it
 * creates the static items that setActiveAccount and setBuildNumber use.
 */
package com.zenvolor.eyoklama.Utils.Settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvolor.eyoklama.Utils.SharedPreferenceManager;

import java.util.List;

public class SettingsBuilder {
    public static AccountList.AccountItem ActiveAccount;
    public static SettingItem BuildNumber;

    public static AccountList accountList;

    private static SettingItem ActiveAccountID;

    public static final String fileName = "settings";

    public static void Load(Context context) {
        SharedPreferenceManager.Load(context);
        accountList = new AccountList();
        ActiveAccountID = new SettingItem("ActiveAccountID");
        BuildNumber = new SettingItem("BuildNumber");

        // ActiveAccount is set only when a stored account's ID matches the saved ID. Otherwise it
        // keeps its previous value, which is null on first load, for example while ActiveAccountID
        // is still empty.
        List<AccountList.AccountItem> accountItems = accountList.getValue(context);
        String activeAccountID = ActiveAccountID.getValue(context);
        for (AccountList.AccountItem item : accountItems) {
            if (item.UserUniqueID.equals(activeAccountID)) {
                ActiveAccount = item;
                break;
            }
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * Updates memory and storage together, and drops the saved attendance screen state left from
     * the previous account.
     */
    public static void setActiveAccount(Context context, AccountList.AccountItem accountItem) {
        ActiveAccount = accountItem;
        ActiveAccountID.setValue(context, accountItem.UserUniqueID);
        SharedPreferenceManager.clearAttendanceActivityBundle(context);
    }

    public static void setBuildNumber(Context context, String buildNumber) {
        BuildNumber.setValue(context, buildNumber);
    }
}
