/*
 * Declares the database helper's operations: saving and deleting device info, writing logs either
 * with a DatabaseHelper.DatabaseLogStatusType or with explicit date, time and status value and
 * name, exporting the database under a timestamp, deleting logs, and reporting the database path.
 */
package com.zenvolor.eyoklama.Utils.Interfaces;

import android.content.Context;

import com.zenvolor.eyoklama.Utils.DatabaseHelper;

public interface DatabaseHelperInterface {

    //INFO: Cihaz bilgileri

    void insertDeviceInfo(String stringDeviceId, String stringDeviceName, String stringDeviceOS, String stringDeviceAppVersion);

    void deleteDeviceInfo();


    //INFO: Log işlemleri

    void insertLog(String stringUserID, String stringUserBarcode, String stringLogMessage, DatabaseHelper.DatabaseLogStatusType logStatusType);
    void insertLog(String stringLogDate, String stringLogTime, String stringUserID, String stringUserBarcode, String stringLogMessage, String stringLogStatusValue, String stringLogStatusName);

    String exportDatabase(Context context, String timestamp);

    void deleteLogs();


    //INFO: Path
    String getPath();
}
