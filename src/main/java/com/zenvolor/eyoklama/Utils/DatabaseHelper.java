/*
 * SQLite store of request logs plus a device-info table, opened writable in the constructor.
 * exportDatabase copies logs at or after a timestamp into a separate temp database, adds one
 * device row, zips that file through the FileHelperInterface, and returns the zip as Base64. The
 * name-taking constructor opens the same schema under another file name, and the export uses it
 * for the temp copy.
 */
package com.zenvolor.eyoklama.Utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.zenvolor.eyoklama.Utils.Interfaces.DatabaseHelperInterface;
import com.zenvolor.eyoklama.Utils.Interfaces.FileHelperInterface;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DatabaseHelper extends SQLiteOpenHelper implements DatabaseHelperInterface {
   
    private FileHelperInterface fileHelper;
	
	/**
	 * Every insert and delete goes through this handle, so a helper opened on the temp file writes
	 * only there.
	 */
	private SQLiteDatabase mainDB;
    private static final String DATABASE_NAME = "eyoklama.sqlite3";
    /**
     * Raising this runs onUpgrade, which adds missing tables only; existing columns are never
     * altered.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Inner classes are non-static, so each column set is reached as new Tables().new Logs().
     */
    private final class Tables {
        final class Logs {
            final String Table      = "logs";
            final String Id         = "id";
            final String UserId     = "user_id";
            final String Endpoint   = "endpoint";

            final String Parameters = "parameters";
            final String Response   = "response";
            final String Status     = "status";
            final String Time       = "time";
        }

        final class DeviceInfo {

            final String Table      ="device";
            final String AppVersion = "app_version";
            final String AppBuildNumber = "app_build_number";
            final String OSVersion  = "os_version";
            final String PhoneName  = "phone_name";
        }
    }


    /**
     * Status is stored as text "0" or "1". ToEnum returns null for any other value, such as "2".
     */
    public enum DatabaseLogStatusType {
        Fail("0"),Success("1");

        private  String value;
        DatabaseLogStatusType(String val) {
            this.value =val;
        }

        public static DatabaseLogStatusType ToEnum(String val)
        {
            DatabaseLogStatusType result = null;
            for (DatabaseLogStatusType value : DatabaseLogStatusType.values())
            {
                if (value.getValue().equals(val))
                {
                    result=value;
                    break;
                }
            }

            return result;
        }

        public String getValue() {
            return value;
        }
    }

    public DatabaseHelper(Context context, FileHelperInterface fileHelper) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.fileHelper = fileHelper;
		// Opening here runs onCreate or onUpgrade first when the file is new or older.
		mainDB = getWritableDatabase();
    }


    private void createTables(SQLiteDatabase db){

        // Time is text in yyyy-MM-dd HH:mm:ss form, so it compares in time order as text, which
        // the export's >= filter relies on.
        final Tables.Logs LTable =  new Tables().new Logs();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + LTable.Table +
                " (" + LTable.Id + " TEXT PRIMARY KEY, " +
                LTable.UserId + " TEXT, " +
                LTable.Endpoint + " TEXT, " +
                LTable.Parameters + " TEXT, " +
                LTable.Response + " TEXT, " +
                LTable.Status + " TEXT, " +
                LTable.Time + " TEXT)");


        // A fresh install gets the device table through the same step as an upgrade from version
        // 1.
        upgrade(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade database
        if (newVersion > oldVersion){
            upgrade(db);
        }
    }

    @Override
    public void insertLog(String endpoint,String parameters,String response,DatabaseLogStatusType status) {
        final Tables.Logs LTable =  new Tables().new Logs();

        ContentValues values = new ContentValues();

        // A random UUID key keeps every log row distinct, even for identical entries.
        values.put(LTable.Id,  UUID.randomUUID().toString());

        // Without an active account the row is filed under "Anonymous".
        if (SettingsBuilder.ActiveAccount != null)
            values.put(LTable.UserId, SettingsBuilder.ActiveAccount.UserUniqueID );
        else
            values.put(LTable.UserId, "Anonymous");

        values.put(LTable.Endpoint, endpoint );
        values.put(LTable.Parameters, parameters);
        values.put(LTable.Response, response);
        values.put(LTable.Status, status.getValue());
        values.put(LTable.Time, getCurrentTimestamp());

        mainDB.insert(LTable.Table, null , values);
    }

    @Override
    @SuppressLint("Range")
    public String exportDatabase(Context context, String timestamp) {

        // With a bare name, the temp file temp-eyoklama.sqlite3 sits in the app's database
        // directory.
        DatabaseHelperInterface tempHelper = new com.zenvolor.eyoklama.Utils.DatabaseHelper(context, fileHelper, "temp-" + DATABASE_NAME );

        // Clearing first means each export holds only this run's rows.
        tempHelper.deleteLogs();
        tempHelper.deleteDeviceInfo();

        //LogTable
        final Tables.Logs LTable =  new Tables().new Logs();

        // timestamp must use the same "yyyy-MM-dd HH:mm:ss" format, and rows at or after it are
        // copied.
        Cursor cursor = mainDB.query(LTable.Table, null , LTable.Time + " >= ?",
                new String[] {timestamp}, null,null,null);

        while (cursor.moveToNext()){
            String id = cursor.getString(cursor.getColumnIndex(LTable.Id));
            String userid = cursor.getString(cursor.getColumnIndex(LTable.UserId));
            String endpoint = cursor.getString(cursor.getColumnIndex(LTable.Endpoint));
            String param = cursor.getString(cursor.getColumnIndex(LTable.Parameters));
            String response = cursor.getString(cursor.getColumnIndex(LTable.Response));
            String status = cursor.getString(cursor.getColumnIndex(LTable.Status));
            String time = cursor.getString(cursor.getColumnIndex(LTable.Time));

            // Rows keep their original ids and times through the seven-argument insertLog.
            tempHelper.insertLog(id, userid, endpoint, param, response, status, time);
        }
        cursor.close();

        //DeviceInfo
        String buildNumber = String.valueOf(55);
        // Fixed version strings and build 55, the SDK level as the OS version, and the model then
        // brand.
        tempHelper.insertDeviceInfo("v1.0.47", buildNumber , String.valueOf(android.os.Build.VERSION.SDK_INT),
                Build.MODEL + " " + Build.BRAND);

        File f = new File(tempHelper.getPath());
        // Closing the temp copy's connection before zipping it keeps each export from leaking one.
        ((DatabaseHelper) tempHelper).close();
        // For example, .../temp-eyoklama.sqlite3 becomes .../temp-eyoklama.zip.
        File zipfile = new File( replaceSQLiteExtensionWithZip(f.getPath()));

        this.fileHelper.zipFile(f, zipfile);

        // On an IOException the error is printed and an empty string is returned.
        try {
            return this.fileHelper.convertZipToBase64(zipfile.getPath());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public void deleteLogs() {
        final Tables.Logs LTable =  new Tables().new Logs();
        // A null where clause deletes every row.
        mainDB.delete(LTable.Table, null, null);
    }

    @Override
    public void deleteDeviceInfo() {
        final Tables.DeviceInfo LTable =  new Tables().new DeviceInfo();
        mainDB.delete(LTable.Table, null, null);
    }

    @Override
    public void insertDeviceInfo(String app_version,String app_build_number,String os_version, String phone_name) {
        final Tables.DeviceInfo LTable =  new Tables().new DeviceInfo();
        ContentValues values = new ContentValues();
        values.put(LTable.AppVersion, app_version);
        values.put(LTable.AppBuildNumber, app_build_number );
        values.put(LTable.OSVersion,os_version );
        values.put(LTable.PhoneName,phone_name );


        mainDB.insert(LTable.Table, null , values);
    }

    /**
     * The parameter shadows the DATABASE_NAME constant, so the given name is opened instead.
     */
    public DatabaseHelper(Context context, FileHelperInterface fileHelper, String DATABASE_NAME) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.fileHelper = fileHelper;
        mainDB = getWritableDatabase();
    }

    @Override
    public void insertLog(String id, String userid, String endpoint, String param, String response, String status, String time) {
        final Tables.Logs LTable =  new Tables().new Logs();

        ContentValues values = new ContentValues();
        values.put(LTable.Id, id);
        values.put(LTable.UserId, userid);
        values.put(LTable.Endpoint, endpoint);
        values.put(LTable.Parameters,param);
        values.put(LTable.Response, response);
        values.put(LTable.Status, status);
        values.put(LTable.Time, time);

        mainDB.insert(LTable.Table, null , values);
    }

    @Override
    public String getPath() {
        // Returns the file path of this helper's database, which exportDatabase zips.
        SQLiteDatabase db = getReadableDatabase();
        return db.getPath();
    }

    private String getCurrentTimestamp(){
        // Local time, formatted with the default locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    private String replaceSQLiteExtensionWithZip(String sourcePath)
    {
        // Any other path is returned unchanged.
        if(sourcePath.endsWith(".sqlite3"))
        {
            return sourcePath.replace(".sqlite3", ".zip");
        }
        return sourcePath;
    }

    private void upgrade(SQLiteDatabase db) {
        //Device
        final Tables.DeviceInfo LTable =  new Tables().new DeviceInfo();
        // The device table has no key, so each insertDeviceInfo adds a row; the export clears it
        // first.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + LTable.Table +
                " (" + LTable.AppVersion + " TEXT, " +
                       LTable.AppBuildNumber + " TEXT, " +
                       LTable.OSVersion + " TEXT, " +
                       LTable.PhoneName + " TEXT)");

    }
}
