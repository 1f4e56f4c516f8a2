/*
 * Shows one course to a student and lets them join that course's open attendance session. onCreate
 * reads the lesson id, student status and course-status JSON from the intent and fills the absence
 * warnings. loadForm then fetches the course info, draws status icons for the current week and for
 * the earlier weeks in a list, and may start a join automatically. joinAttendance asks the server
 * for the open session and branches on its type: password dialog, QR reader activity or beacon
 * dialog. Permission, Bluetooth and GPS checks come before each screen, and they loop back through
 * controlPermissions until the location accuracy is good enough.
 */
package com.zenvolor.eyoklama;

import android.Manifest.permission;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvolor.eyoklama.Dialogs.JoinAttendanceViaBeaconDialog;
import com.zenvolor.eyoklama.Dialogs.JoinAttendanceViaPasswdDialog;
import com.zenvolor.eyoklama.Models.InstituteModel;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.DatabaseHelper;
import com.zenvolor.eyoklama.Utils.FileHelper;
import com.zenvolor.eyoklama.Utils.GPSTracker;
import com.zenvolor.eyoklama.Utils.Interfaces.DatabaseHelperInterface;
import com.zenvolor.eyoklama.Utils.JSONAdapterForArray;
import com.zenvolor.eyoklama.Utils.ObjectListAdapter;
import com.zenvolor.eyoklama.Utils.Settings.AccountList;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentLessonActivity extends BaseActivity {
    /**
     * Intent extra key for the lesson id; onCreate reads it, and it is appended to both server
     * request paths.
     */
    public final static String LESSON_ID = "LESSON_ID";
    public final static String JOIN_ATTENDANCE = "JOIN_ATTENDANCE";
    /**
     * Extra keys that openScreenForWithQr puts on the intent it sends to StudentQRCodeReader, one
     * per field of the open attendance and course.
     */
    public static String WEEK="WEEK",START_DATE = "START_DATE",LATITUDE = "LATITUDE",LONGITUDE = "LONGITUDE",END_DATE="END_DATE",PLANNED_ATTENDANCE_COUNT ="PLANNED_ATTENDANCE_COUNT",CURRENT_ATTENDANCE ="CURRENT_ATTENDANCE";
    public static String COURSE_NAME ="COURSE_NAME", ATTENDANCE_ID ="ATTENDANCE_ID", COURSE_ID ="COURSE_ID";
    /**
     * Intent extra key for the student's status string; openAttendanceScreen only lets a join go
     * ahead when that value is "1".
     */
    public static String STUDENT_STATUS = "STUDENT_STATUS";
    /**
     * Intent extra key for a JSON string holding absence limits, counts and percents; onCreate
     * parses it into courseStatus.
     */
    public final static String COURSE_STATUS = "COURSE_STATUS";

    /**
     * Built once in initializeComponents and reused: dialog sends the user to app settings after
     * location permission is refused, locationDialog opens the system location settings, and
     * cbnRequestDialog asks for the permissions again.
     */
    private SweetAlertDialog dialog,locationDialog,cbnRequestDialog;
    private TextView lblLessonName;
    /**
     * Week number of the first open attendance in the course info response, or empty when none is
     * open; loadForm uses it to decide how to trim the list of past weeks.
     */
    public String currentWeek = "";
    private TextView lblDepartmentName;
    private TextView lblStudentInfo;
    private TextView lblAttendanceCount;
    private ListView lvAttendance;
    private TextView theoreticalNotAttendTxt;
    private TextView practicalNotAttendTxt;
    private Button btnJoinAttendance;
    private JSONAdapterForArray adapter;
    private ObjectListAdapter<InstituteModel.AttendanceInfo> attendanceAdapter;
    /**
     * Whole parsed response of the student_course_info request. joinAttendance reads its "course"
     * object, so it has to be set before a join runs.
     */
    private JSONObject lessonProgramInfo;
    /**
     * Course object that joinAttendance copies out of lessonProgramInfo; openScreenForWithQr reads
     * the course name and id from it.
     */
    private JSONObject lessonInfo;
    /**
     * Open attendance session returned by student_course_control; every openScreenFor method reads
     * its id, week, times and counts from here.
     */
    private JSONObject attendanceInfo;
    /**
     * Stays null when the intent carries no course status or the string does not parse.
     */
    private JSONObject courseStatus;
    private DatabaseHelperInterface dbHelper;
    /**
     * REQUEST_ENABLE_BT gets a reply in onActivityResult; REQUEST_OPEN_SETTINGS is only passed
     * when a settings screen is started.
     */
    public static final int REQUEST_ENABLE_BT = 101, REQUEST_OPEN_SETTINGS = 102;
    private BluetoothAdapter btAdapter;
    private BluetoothLeScanner mLEScanner;
    /**
     * Copied from the STUDENT_STATUS extra; openAttendanceScreen calls equals on it, so the extra
     * has to be present.
     */
    private String status;
    private String lessonID;
    /**
     * Join type chosen in joinAttendance and kept here, because onRequestPermissionsResult gets no
     * type and must pick the screen from this field.
     */
    private int attendanceType;
    private LocationManager locationManager = null;
    /**
     * Upper bound checked against GPSTracker.getAccuracy(). A larger reading makes the permission
     * and location check run again instead of opening the join screen.
     */
    double maxLocationAccuracy = 50;
    /**
     * The row setDayVisible adds an icon to: the last row of the icon's day table, or a new one.
     */
    TableRow currentTableRow = null;
    /**
     * First entry of the account list, read when initializeComponents runs.
     */
    AccountList.AccountItem selectedAccount;

    /**
     * Fills the theoretical and practical absence warnings from courseStatus. Each text shows the
     * absences that are still allowed, and its background colour reflects how much of the limit is
     * used up. A missing key throws a JSONException, which is printed, and any text not yet set
     * keeps its layout value.
     */
    private void configureNotAttendView()
    {
        try {
            // The limit comes as a double and is truncated to int: 14.5 hours becomes 14.
            int theoreticalMaxCount = Double.valueOf(courseStatus.getDouble("theoretical_not_attended_limit_as_hour")).intValue();
            int theoreticalNotAttendCount = courseStatus.getInt("theoretical_not_attended_count");
            int practicalMaxCount = Double.valueOf(courseStatus.getDouble("practical_not_attended_limit_as_hour")).intValue();
            int practicalNotAttendCount = courseStatus.getInt("practical_not_attended_count");
            int practicalNotAttendPercent = courseStatus.getInt("practical_not_attended_percent");
            int theoreticalNotAttendPercent = courseStatus.getInt("theoretical_not_attended_percent");

            // The "{count}" placeholder gets limit minus absences so far. Example: a limit of 14
            // with 5 absences shows 9, and the figure goes negative once the limit is passed.
            theoreticalNotAttendTxt.setText(getString(R.string.theoretical_lesson_warning).replace("{count}",String.valueOf(theoreticalMaxCount - theoreticalNotAttendCount)));
            practicalNotAttendTxt.setText(getString(R.string.practical_lesson_warning).replace("{count}",String.valueOf(practicalMaxCount - practicalNotAttendCount)));

            // Colour bands: 40 to 60 percent gives yellow, 61 to 80 orange, 81 to 100 red. Below
            // 40 or above 100 the layout's background stays as it is.
            if(practicalNotAttendPercent >= 40 && practicalNotAttendPercent <= 60)
                practicalNotAttendTxt.setBackground(getResources().getDrawable(R.drawable.rounded_rectange_yellow));
            else if(practicalNotAttendPercent > 60 && practicalNotAttendPercent <= 80)
                practicalNotAttendTxt.setBackground(getResources().getDrawable(R.drawable.rounded_rectange_orange));
            else if(practicalNotAttendPercent > 80 && practicalNotAttendPercent <= 100)
                practicalNotAttendTxt.setBackground(getResources().getDrawable(R.drawable.rounded_rectange_red));

            if(theoreticalNotAttendPercent >= 40 && theoreticalNotAttendPercent <= 60)
                theoreticalNotAttendTxt.setBackground(getResources().getDrawable(R.drawable.rounded_rectange_yellow));
            else if(theoreticalNotAttendPercent > 60 && theoreticalNotAttendPercent <= 80)
                theoreticalNotAttendTxt.setBackground(getResources().getDrawable(R.drawable.rounded_rectange_orange));
            else if(theoreticalNotAttendPercent > 80 && theoreticalNotAttendPercent <= 100)
                theoreticalNotAttendTxt.setBackground(getResources().getDrawable(R.drawable.rounded_rectange_red));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class OldAttendanceModal {
        private String gun,hafta;
        private JSONObject json;
    }

    /**
     * Sorts the records by week and returns a JSONArray made of one inner array per distinct week,
     * in ascending week order. Example: records for weeks 2, 1, 2 become [[week 1], [week 2, week
     * 2]]. Any exception makes the result null.
     */
    private JSONArray groupedAttendanceByWeek(JSONArray array) {
        try
        {
            ArrayList<String> weeks = new ArrayList<>();
            JSONArray list = new JSONArray();
            JSONArray arr = new JSONArray();

            array = sortJsonArray(array);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Weeks are told apart by their translated label. The first record seen for a
                // label pulls in every record whose raw att_week_number matches, through
                // groupByWeek.
                if (!weeks.contains(Global.weekToEnglish(getApplicationContext(), obj.getString("att_week_number")))) {
                    weeks.add(Global.weekToEnglish(getApplicationContext(), obj.getString("att_week_number")));
                    arr = new JSONArray();
                    arr = groupByWeek(array, obj.getString("att_week_number"));

                    list.put(arr);
                }
            }

            return list;
        }catch (Exception ex){return null;}

    }
    /**
     * Returns a new JSONArray sorted ascending by att_week_number read as an integer, so "10"
     * lands after "9" and not between "1" and "2". Entries that are not objects, or whose week
     * does not parse, compare as equal to anything.
     */
    public JSONArray sortJsonArray(JSONArray array)
    {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            jsons.add(array.optJSONObject(i));
        }
        Collections.sort( jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    Integer leftID = Integer.parseInt(rhs.getString("att_week_number"));
                    // Compares lhs with rhs, which gives ascending order; despite its name, leftID
                    // holds the right-hand value. Collections.sort is stable, so records from the
                    // same week keep their input order.
                    return Integer.valueOf(Integer.parseInt(lhs.getString("att_week_number"))).compareTo(leftID);

                } catch (Exception e) {
                    return 0;
                }
            }});
        return new JSONArray(jsons);
    }

    /**
     * Same sort as sortJsonArray, keyed on att_attendance_number. loadForm uses it to order the
     * open attendances of the current week before it draws their icons.
     */
    public static JSONArray sortCurrentAttendanceArrayByAttendanceNumber(JSONArray array)
    {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            jsons.add(array.optJSONObject(i));
        }
        Collections.sort( jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    Integer leftID = Integer.parseInt(rhs.getString("att_attendance_number"));
                    return Integer.valueOf(Integer.parseInt(lhs.getString("att_attendance_number"))).compareTo(leftID);

                } catch (Exception e) {
                    return 0;
                }
            }});
        return new JSONArray(jsons);
    }

    /**
     * Returns the records whose att_week_number string is exactly equal to week, in input order. A
     * JSONException prints its trace and returns null.
     */
    public JSONArray groupByWeek(JSONArray data,String week) {
        try {
            JSONArray list = new JSONArray();
            for (int i = 0; i<data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                if(obj.getString("att_week_number").equals(week)) {
                    list.put(obj);
                }
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Binds the views, fills the absence warnings and wires the buttons. It also builds the three
     * permission dialogs, gets the location service and reads the first saved account. It has to
     * run after setContentView and after courseStatus is parsed.
     */
    private void initializeComponents() {
        lblLessonName = (TextView) findViewById(R.id.lblLessonName);
        lblDepartmentName = (TextView) findViewById(R.id.lblDepartmentName);
        lblStudentInfo = (TextView) findViewById(R.id.lblStudentInfo);
        lvAttendance = (ListView) findViewById(R.id.lvAttendance);
        lblAttendanceCount = (TextView) findViewById(R.id.lblAttendanceCount);
        btnJoinAttendance = (Button) findViewById(R.id.btnJoinAttendance);
        theoreticalNotAttendTxt = findViewById(R.id.theoreticalNotAttendTxt);
        practicalNotAttendTxt  =  findViewById(R.id.practicalNotAttendTxt);

        // Runs after the two warning TextViews are bound, because it writes to them.
        configureNotAttendView();
        btnJoinAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttendanceScreen(true);
            }
        });

        // Shown by onRequestPermissionsResult when coarse location is refused; its confirm button
        // opens this app's details page in the system settings.
        dialog = new SweetAlertDialog(this)
                .setTitleText(getString(R.string.permission))
                .setContentText(getString(R.string.location_permission_error))
                .setCancelText(getString(R.string.not_give_permission))
                .setConfirmText(getString(R.string.open_settings))
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        openSettings();
                        sweetAlertDialog.dismiss();
                    }
                });
        dialog.setCancelable(false);

        // Shown when a GPSTracker reports that location is off; its confirm button opens the
        // system location source settings.
        locationDialog = new SweetAlertDialog(this)
                .setTitleText(getString(R.string.permission))
                .setContentText(getString(R.string.location_not_open_error))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.open_location))
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        sweetAlertDialog.dismiss();
                    }
                });
        locationDialog.setCancelable(false);

        // Its cancel listener dismisses through the field, so it only works once the assignment
        // has finished.
        cbnRequestDialog = new SweetAlertDialog(this)
                .setTitleText(getString(R.string.error))
                .setContentText(getString(R.string.location_permission_error))
                .setCancelText(getString(R.string.no))
                .setConfirmText(getString(R.string.ok))
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        cbnRequestDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Request code 1 sends the result to the case in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(StudentLessonActivity.this, getRequiredPermissions(), 1);
                        cbnRequestDialog.dismiss();
                    }
                });


        // Clicking the attendance count header folds the past-weeks list. The count lives in the
        // anonymous listener, so every activity instance starts at zero.
        lblAttendanceCount.setOnClickListener(new View.OnClickListener() {
            int clickCount = 0;
            @Override
            public void onClick(View v) {
                // Even counts hide the list and show a down arrow, odd counts show it with an up
                // arrow. The first click therefore hides a list that starts visible.
                if(clickCount % 2 == 0) {
                    lblAttendanceCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
                    lvAttendance.setVisibility(View.GONE);
                }
                else {
                    lblAttendanceCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);
                    lvAttendance.setVisibility(View.VISIBLE);
                }

                clickCount ++;
            }
        });
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        selectedAccount = SettingsBuilder.accountList.GetItem(this, 0);
    }

    /**
     * Opens the system Bluetooth settings; onActivityResult does not act on REQUEST_OPEN_SETTINGS.
     */
    private void openBluetooth() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intent, REQUEST_OPEN_SETTINGS);
    }

    /**
     * Asks the server for the lesson's open attendance and picks the join flow from the reply. The
     * server answers through OkHttp on a background thread, so every view or dialog step is sent
     * back with runOnUiThread. Error code 0 goes on to a join or to an "already joined" notice, 1
     * means no lesson and 2 means no open attendance. Codes 1 and 2 are also written to the local
     * log.
     */
    private void joinAttendance() {
        Global.showLoadingViewAsync(this, R.string.attendance_info_loading, 0);

        // Course-control endpoint of the active account's institute server, with the lesson id
        // appended.
        final String url = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/student_course_control/" + lessonID;

        Global.sendHttpGetRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(className, e.getMessage(), e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                        Global.showAlert(StudentLessonActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A response that is not successful skips parsing, and only the response and the
                // loading view are closed below.
                if (response.isSuccessful()) {
                    final String responseData;
                    try {
                        responseData = response.body().string();
                        // When the shared authority check returns false, the callback returns at
                        // once and skips the rest of this method.
                        if (!handleAuthorityViolation(StudentLessonActivity.this, responseData)) {
                            return;
                        }

                        final JSONObject json = new JSONObject(responseData);
                        // Any error code outside 0, 1 and 2 falls through the switch with no
                        // message, and only the loading view is closed.
                        int error = json.getInt("error");
                        switch (error) {
                            case 0:
                                attendanceInfo = json.getJSONObject("attendance");
                                // Needs lessonProgramInfo from loadForm. If it is still null, the
                                // exception lands in the catch below, which shows an error and
                                // finishes the activity.
                                lessonInfo = lessonProgramInfo.getJSONObject("course");

                                // A non-empty attst_id means the student already has a record for
                                // this session, so no join screen opens.
                                if (attendanceInfo.getString("attst_id") != null && !attendanceInfo.getString("attst_id").equals("")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Global.showAlert(StudentLessonActivity.this, SweetAlertDialog.SUCCESS_TYPE, R.string.successfull_join, R.string.already_joined_attendance);
                                        }
                                    });
                                }
                                else {
                                    if (attendanceInfo.getInt("att_type") == Global.AttendanceTypes.ViaPassword.getValue()) {
                                        //open screen for with code
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Double latitude = 0.0, longitude = 0.0;
                                                attendanceType = Global.AttendanceTypes.ViaPassword.getValue();
                                                // With save_location_info off, the password and QR
                                                // screens open at once with 0.0 coordinates. With it
                                                // on, controlPermissions must first get permissions
                                                // and a precise enough GPS fix.
                                                if (!Global.getAttendanceParamValueBoolean("save_location_info")) {
                                                    openScreenForWithPassword(latitude, longitude);
                                                } else
                                                    controlPermissions(Global.AttendanceTypes.ViaPassword.getValue());
                                            }
                                        });
                                    } else if (attendanceInfo.getInt("att_type") == Global.AttendanceTypes.ViaQr.getValue()) {
                                        //open screen for with qr code
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Double latitude = 0.0, longitude = 0.0;
                                                attendanceType = Global.AttendanceTypes.ViaQr.getValue();
                                                if (!Global.getAttendanceParamValueBoolean("save_location_info")) {
                                                    openScreenForWithQr(latitude, longitude);
                                                } else
                                                    controlPermissions(Global.AttendanceTypes.ViaQr.getValue());
                                            }
                                        });
                                    } else if (attendanceInfo.getInt("att_type") == Global.AttendanceTypes.ViaBeacon.getValue()) {
                                        //open screen for with beacon
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Beacon joins always go through
                                                // openScreenForWithBeacon, which checks Bluetooth
                                                // first whatever save_location_info says.
                                                attendanceType = Global.AttendanceTypes.ViaBeacon.getValue();
                                                openScreenForWithBeacon();
                                            }
                                        });
                                    }
                                }
                                break;
                            case 1:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stores the request URL and the raw reply as a failed
                                        // entry in the local database log.
                                        dbHelper.insertLog(url, "", responseData, DatabaseHelper.DatabaseLogStatusType.Fail);
                                        Global.showAlert(StudentLessonActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.no_lesson_found);
                                    }
                                });
                                break;
                            case 2:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dbHelper.insertLog(url, "", responseData, DatabaseHelper.DatabaseLogStatusType.Fail);
                                        Global.showAlert(StudentLessonActivity.this, SweetAlertDialog.WARNING_TYPE, getResources().getString(R.string.warning), getResources().getString(R.string.open_attendance_notfound));
                                    }
                                });
                                break;
                        }
                    } catch (final Exception ex) {
                        // Parse errors and missing keys end here: the message is shown, and
                        // confirming it closes the activity.
                        ex.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.closeLoadingView();
                                Global.showAlert(StudentLessonActivity.this, SweetAlertDialog.ERROR_TYPE, getString(R.string.error), ex.getMessage(), getString(R.string.ok), new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                });

                            }
                        });
                    }
                }
                // Closes the response for successful and unsuccessful replies alike, and only then
                // hides the loading view.
                response.close();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                    }
                });
            }
        });
    }
    /**
     * Loads the course info and fills the screen. Icons for the current week's open attendances go
     * into the current-week layout, and earlier weeks go into lvAttendance through an adapter that
     * draws one icon per scheduled day. Last, it may start a join automatically. A failed request
     * or an error flag in the reply shows an alert and finishes the activity.
     */
    private void loadForm() {
        Global.showLoadingViewAsync(this, R.string.schedule_loading, 0);

        String url = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/student_course_info/" + lessonID;
        Global.sendHttpGetRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(className, e.getMessage(), e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                        if (!isFinishing())
                            Global.showAlert(StudentLessonActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    finish();
                                }
                            });
                    }
                });
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseData = response.body().string();
                    if (!handleAuthorityViolation(StudentLessonActivity.this, responseData)) {
                        return;
                    }
                    // Kept in a field because joinAttendance later reads its "course" object.
                    StudentLessonActivity.this.lessonProgramInfo = new JSONObject(responseData);
                    // The error field here is a boolean, unlike the integer code in the
                    // course-control reply.
                    if (!StudentLessonActivity.this.lessonProgramInfo.getBoolean("error")) {
                        final JSONObject lessonInfo = StudentLessonActivity.this.lessonProgramInfo.getJSONObject("course");
                        JSONArray schedulules = lessonInfo.getJSONArray("schedule");
                        JSONArray calendar = StudentLessonActivity.this.lessonProgramInfo.getJSONArray("calendar");
                        // Per-week attendance statuses as groups split by "|", one character per
                        // scheduled session; the literal string "null" counts as absent.
                        final String csAttendance = lessonInfo.getString("cs_attendance");
                        JSONArray currentOpenAttendances = StudentLessonActivity.this.lessonProgramInfo.getJSONArray("current");
                        if (currentOpenAttendances.length() != 0) {
                            // The week is taken from the first entry before sorting; all open
                            // entries are taken to belong to this one week.
                            currentWeek = currentOpenAttendances.getJSONObject(0).getString("att_week_number");
                            // Keeps the unsorted array, whose first entry supplies the week dates
                            // shown in the header.
                            final JSONArray finalCurrentOpenAttendances = currentOpenAttendances;
                            currentOpenAttendances = sortCurrentAttendanceArrayByAttendanceNumber(currentOpenAttendances);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        findViewById(R.id.current_attendance_layout).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.lblAttendanceWeek)).setText(Global.weekToEnglish(getApplicationContext(), currentWeek));

                                        ((TextView) findViewById(R.id.lblAttendanceWeekDates)).setText(
                                                Global.ConvertYMDToDMY(finalCurrentOpenAttendances.getJSONObject(0).optString("cal_week_start_date")) + " - " +
                                                        Global.ConvertYMDToDMY(finalCurrentOpenAttendances.getJSONObject(0).optString("cal_week_end_date"))
                                        );
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            for (int i = 0; i < currentOpenAttendances.length(); ++i) {
                                final JSONObject jObj = currentOpenAttendances.getJSONObject(i);
                                // The i-th open attendance, after the sort, is paired with the
                                // i-th schedule entry. Fewer schedule entries than open
                                // attendances throws here, and the outer catch then shows the load
                                // error.
                                final String isLessonExam = schedulules.getJSONObject(i).getString("sch_type");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (jObj.getString("attst_id").equals("") && !jObj.getString("attst_id_temp").equals("")) {
                                            }
                                            // An sch_type of "0" sets isLessonExam, which picks
                                            // the _t icon variants in setDayVisible.
                                            setDayVisible(jObj.getString("sch_day_number"), StudentLessonActivity.this.findViewById(R.id.current_attendance_layout), jObj.getString("attst_type"), true, isLessonExam.equals("0"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                        try {
                            // Every calendar week gets the same schedule array, so each past-week
                            // row has one entry per scheduled session.
                            for (int z = 0; z < StudentLessonActivity.this.lessonProgramInfo.getJSONArray("calendar").length(); z++) {
                                JSONObject calendarDay = calendar.getJSONObject(z);
                                calendarDay.put("schedule", schedulules);
                            }
                            if (!currentWeek.isEmpty()) {
                                // Only the weeks before the current one are listed as past attendances
                                JSONArray newArray = new JSONArray();
                                // Keeps only the weeks before the current one. Example:
                                // currentWeek "5" keeps calendar entries 0 to 3.
                                for (int i = 0; i < Integer.parseInt(currentWeek) - 1; i++)
                                    newArray.put(calendar.getJSONObject(i));
                                calendar = newArray;
                            } else {
                                String[] csAttendances = new String[]{};
                                if (csAttendance != null && !csAttendance.isEmpty() && !csAttendance.equals("null")) {
                                    csAttendances = csAttendance.split("\\|");
                                }
                                // With no open attendance, removes entries from index
                                // csAttendances.length upward, so the list has one week per status
                                // group. Example: 14 weeks and 10 groups leaves entries 0 to 9.
                                // With no status string, every week is removed.
                                for (int k = calendar.length(); k >= csAttendances.length; k--) {
                                    calendar.remove(k);
                                }
                            }
                        } catch (Exception ex) {
                        }

                        // Rows come from the trimmed calendar; each row shows the week label, its
                        // date range and one icon per scheduled session.
                        StudentLessonActivity.this.adapter = new JSONAdapterForArray(StudentLessonActivity.this, calendar, R.layout.row_old_attendances) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View row = super.getView(position, convertView, parent);
                                // setDayVisible appends icons rather than replacing them, so a row
                                // that already carries a tag is returned as it is to avoid drawing
                                // its icons twice.
                                if (row.getTag() != null)
                                    return row;

                                try {
                                    LinearLayout oldAttendance = (LinearLayout) row.findViewById(R.id.old_attendance_layout);
                                    TextView lblAttendanceWeek = (TextView) row.findViewById(R.id.lblAttendanceWeek);
                                    TextView lblAttendanceWeekDates = (TextView) row.findViewById(R.id.lblAttendanceWeekDates);
                                    JSONObject obj = getItem(position);
                                    lblAttendanceWeek.setText(Global.weekToEnglish(getApplicationContext(), obj.optString("cal_week_number")));
                                    lblAttendanceWeekDates.setText(
                                            Global.ConvertYMDToDMY(obj.optString("cal_week_start_date")) + " - " +
                                                    Global.ConvertYMDToDMY(obj.optString("cal_week_end_date"))
                                    );
                                    String attendanceStringStatus = "";
                                    // The position-th "|" group holds this week's statuses. With
                                    // no status string, every session gets "X", which draws the
                                    // plain circle.
                                    if (csAttendance != null && !csAttendance.isEmpty() && !csAttendance.equals("null"))
                                        attendanceStringStatus = csAttendance.split("\\|")[position];
                                    else {
                                        for (int i = 0; i < obj.getJSONArray("schedule").length(); i++)
                                            attendanceStringStatus += "X";
                                    }
                                    for (int i = 0; i < obj.getJSONArray("schedule").length(); i++) {
                                        JSONObject oldAttendanceExist = obj.getJSONArray("schedule").getJSONObject(i);
                                        // Character i gives the status of schedule entry i.
                                        // Example: group "1X0" on three sessions draws
                                        // check_circle_t, circle and close_circle_t. A group
                                        // shorter than the schedule throws, and the catch below
                                        // leaves the row with no tag.
                                        StudentLessonActivity.this.setDayVisible(oldAttendanceExist.getString("sch_day_number"), row, String.valueOf(attendanceStringStatus.charAt(i)), false, null);
                                    }

                                    // optString gives "" when the key is missing, so the tag is
                                    // still non-null and the row counts as filled.
                                    row.setTag(obj.optString("att_week_number"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception ex) {
                                }
                                return row;
                            }
                        };

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Fields and adapter are set on the UI thread only once the
                                // adapter is built, because lvAttendance must be touched from the
                                // main thread.
                                StudentLessonActivity.this.putFormFields();
                                StudentLessonActivity.this.lvAttendance.setAdapter(StudentLessonActivity.this.adapter);
                                try {
                                    // When the server reports an existing attendance, a join
                                    // starts with no user action, and a status other than "1" is
                                    // ignored silently because showError is false.
                                    if (StudentLessonActivity.this.lessonProgramInfo.getInt("attendance_exist") > 0) {
                                        StudentLessonActivity.this.openAttendanceScreen(false);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else
                        throw new Exception(StudentLessonActivity.this.getString(R.string.loading_error));
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            Global.showAlert(StudentLessonActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    finish();
                                }
                            });
                        }
                    });
                }
                // Runs for success and failure alike, after the error alert is queued, but not
                // when the authority check returned early.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                    }
                });
            }
        });
    }

    /**
     * A status of "1" starts joinAttendance. Otherwise only a user-started call, with showError
     * true, shows the "cannot join" alert.
     */
    private void openAttendanceScreen(boolean showError) {
        if (this.status.equals("1"))
            joinAttendance();
        else if (showError)
            Global.showAlert(this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.cannot_join_attendance);
    }

    /**
     * Parses the intent extras, builds the database helper, then initializes views and starts
     * loading. getExtras() must not be null, because containsKey is called on it directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_student_lesson);
        FileHelper fileHelper = FileHelper.getInstance(this);
        dbHelper = new DatabaseHelper(this, fileHelper);

        if (getIntent().getExtras().containsKey(LESSON_ID))
            this.lessonID = getIntent().getExtras().getString(LESSON_ID);
        if (getIntent().getExtras().containsKey(STUDENT_STATUS))
            this.status = getIntent().getExtras().getString(STUDENT_STATUS);
        // Parsed before initializeComponents, because configureNotAttendView reads courseStatus.
        if( getIntent().getExtras().containsKey(COURSE_STATUS))
        {
            try {
                this.courseStatus = new JSONObject( getIntent().getExtras().getString(COURSE_STATUS));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        initializeComponents();
        // Started last, after every view that the network callbacks write to has been bound.
        loadForm();
    }

    /**
     * Shows the course name, the "ac_name_lastname" value and the active account's name and
     * number. A missing key stops at that field and prints the trace.
     */
    private void putFormFields() {
        try {
            JSONObject lessonInfo = this.lessonProgramInfo.getJSONObject("course");
            lblLessonName.setText(lessonInfo.getString("cou_name"));
            lblDepartmentName.setText(lessonInfo.getString("ac_name_lastname"));
            lblStudentInfo.setText(SettingsBuilder.ActiveAccount.UserFirstName + " " + SettingsBuilder.ActiveAccount.UserLastName + " - " + SettingsBuilder.ActiveAccount.UserNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one scaled status icon to the day table for dayNumber, from "0" for Sunday to "6" for
     * Saturday, inside viewId, and makes that day's layout visible. Any other dayNumber adds
     * nothing. isLessonExam is only read when isCurrentAttendance is true, so past rows can pass
     * null.
     */
    private void setDayVisible(String dayNumber, final View viewId, String attendanceStatus, Boolean isCurrentAttendance, Boolean isLessonExam) {
        ImageView objectImageView = new ImageView(getApplicationContext());
        TableLayout currentTable = null;
        TableRow.LayoutParams tableRowParams = null;
        // Current-week codes are "0" to "3", and isLessonExam picks the _t or _u variant; any
        // other code draws the plain circle.
        if (isCurrentAttendance) {
            BitmapDrawable drawableBitmap = null;
            if (attendanceStatus.equals("0"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(isLessonExam ? R.drawable.close_circle_t : R.drawable.close_circle_u));
            else if (attendanceStatus.equals("1"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(isLessonExam ? R.drawable.check_circle_t : R.drawable.check_circle_u));
            else if (attendanceStatus.equals("2"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(isLessonExam ? R.drawable.onleave_circle_t : R.drawable.onleave_circle_u));
            else if (attendanceStatus.equals("3"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(isLessonExam ? R.drawable.exempt_circle_t : R.drawable.exempt_circle_u));
            else
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.circle));
            Bitmap imageBitmap = drawableBitmap.getBitmap();
            // Every icon is scaled to 30 by 30 pixels; each drawable must be a BitmapDrawable, or
            // the cast fails.
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 30, 30, true);
            objectImageView.setImageDrawable(new BitmapDrawable(getResources(), imageBitmap));
        } else {
            // Past-week codes map straight to icons: 0 to 5 and I, J cover the variants, and "X"
            // or any unknown code gives the plain circle.
            BitmapDrawable drawableBitmap;
            if (attendanceStatus.equals("0"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.close_circle_t));
            else if (attendanceStatus.equals("1"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.check_circle_t));
            else if (attendanceStatus.equals("2"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.close_circle_u));
            else if (attendanceStatus.equals("3"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.check_circle_u));
            else if (attendanceStatus.equals("4"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.exempt_circle_t));
            else if (attendanceStatus.equals("5"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.exempt_circle_u));
            else if (attendanceStatus.equals("X"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.circle));
            else if (attendanceStatus.equals("I"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.onleave_circle_t));
            else if (attendanceStatus.equals("J"))
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.onleave_circle_u));
            else
                drawableBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.circle));

            Bitmap imageBitmap = drawableBitmap.getBitmap();
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 30, 30, true);
            objectImageView.setImageDrawable(new BitmapDrawable(getResources(), imageBitmap));
        }
        try {
            // Icons are laid out in rows of four per weekday table
            switch (dayNumber) {
                case "0":
                    viewId.findViewById(R.id.lytAttendanceDaySunday).setVisibility(View.VISIBLE);
                    currentTable = (TableLayout) viewId.findViewById(R.id.tableLayoutDaySunday);
                    // The first row of an empty table is centred; rows started later in the else
                    // branch are left-aligned.
                    if (currentTable.getChildCount() == 0) {
                        currentTableRow = new TableRow(this);
                        currentTableRow.setGravity(Gravity.CENTER);
                        tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                        currentTableRow.setLayoutParams(tableRowParams);
                    } else {
                        TableRow back = (TableRow) currentTable.getChildAt(currentTable.getChildCount() - 1);
                        currentTableRow = back;
                        // An icon joins the last row of its own day table unless the table is empty
                        // or that row already holds a multiple of four icons. Example: five Monday
                        // icons put four in the first row and start a second row with the fifth.
                        if (back.getChildCount() % 4 == 0) {
                            currentTableRow = new TableRow(this);
                            currentTableRow.setGravity(Gravity.LEFT);
                            tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                            currentTableRow.setLayoutParams(tableRowParams);
                        }
                    }
                    currentTableRow.addView(objectImageView);
                    // This addView only succeeds for a new row. For the reused last row it throws
                    // because the row already has a parent, and the empty catch below absorbs that
                    // after the icon is already in place.
                    currentTable.addView(currentTableRow);
                    break;
                case "1":
                    viewId.findViewById(R.id.lytAttendanceDayMonday).setVisibility(View.VISIBLE);
                    currentTable = (TableLayout) viewId.findViewById(R.id.tableLayoutDayMonday);
                    if (currentTable.getChildCount() == 0) {
                        currentTableRow = new TableRow(this);
                        currentTableRow.setGravity(Gravity.CENTER);
                        tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                        currentTableRow.setLayoutParams(tableRowParams);
                    } else {
                        TableRow back = (TableRow) currentTable.getChildAt(currentTable.getChildCount() - 1);
                        currentTableRow = back;
                        if (back.getChildCount() % 4 == 0) {
                            currentTableRow = new TableRow(this);
                            currentTableRow.setGravity(Gravity.LEFT);
                            tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                            currentTableRow.setLayoutParams(tableRowParams);
                        }
                    }

                    currentTableRow.addView(objectImageView);
                    currentTable.addView(currentTableRow);
                    break;
                case "2":
                    viewId.findViewById(R.id.lytAttendanceDayTuesday).setVisibility(View.VISIBLE);
                    currentTable = (TableLayout) viewId.findViewById(R.id.tableLayoutDayTuesday);
                    if (currentTable.getChildCount() == 0) {
                        currentTableRow = new TableRow(this);
                        currentTableRow.setGravity(Gravity.CENTER);
                        tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                        currentTableRow.setLayoutParams(tableRowParams);

                    } else {
                        TableRow back = (TableRow) currentTable.getChildAt(currentTable.getChildCount() - 1);
                        currentTableRow = back;
                        if (back.getChildCount() % 4 == 0) {
                            currentTableRow = new TableRow(this);
                            currentTableRow.setGravity(Gravity.LEFT);
                            tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                            currentTableRow.setLayoutParams(tableRowParams);
                        }
                    }
                    currentTableRow.addView(objectImageView);
                    currentTable.addView(currentTableRow);
                    break;
                case "3":
                    viewId.findViewById(R.id.lytAttendanceDayWednesday).setVisibility(View.VISIBLE);
                    currentTable = (TableLayout) viewId.findViewById(R.id.tableLayoutDayWednesday);

                    if (currentTable.getChildCount() == 0) {
                        currentTableRow = new TableRow(this);
                        currentTableRow.setGravity(Gravity.CENTER);
                        tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                        currentTableRow.setLayoutParams(tableRowParams);
                    } else {
                        TableRow back = (TableRow) currentTable.getChildAt(currentTable.getChildCount() - 1);
                        currentTableRow = back;
                        if (back.getChildCount() % 4 == 0) {
                            currentTableRow = new TableRow(this);
                            currentTableRow.setGravity(Gravity.LEFT);
                            tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                            currentTableRow.setLayoutParams(tableRowParams);
                        }
                    }
                    currentTableRow.addView(objectImageView);
                    currentTable.addView(currentTableRow);
                    break;
                case "4":
                    viewId.findViewById(R.id.lytAttendanceDayThursday).setVisibility(View.VISIBLE);
                    currentTable = (TableLayout) viewId.findViewById(R.id.tableLayoutDayThursday);

                    if (currentTable.getChildCount() == 0) {
                        currentTableRow = new TableRow(this);
                        currentTableRow.setGravity(Gravity.CENTER);
                        tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                        currentTableRow.setLayoutParams(tableRowParams);
                    } else {
                        TableRow back = (TableRow) currentTable.getChildAt(currentTable.getChildCount() - 1);
                        currentTableRow = back;
                        if (back.getChildCount() % 4 == 0) {
                            currentTableRow = new TableRow(this);
                            currentTableRow.setGravity(Gravity.LEFT);
                            tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                            currentTableRow.setLayoutParams(tableRowParams);
                        }
                    }
                    currentTableRow.addView(objectImageView);
                    currentTable.addView(currentTableRow);
                    break;
                case "5":
                    viewId.findViewById(R.id.lytAttendanceDayFriday).setVisibility(View.VISIBLE);
                    currentTable = (TableLayout) viewId.findViewById(R.id.tableLayoutDayFriday);

                    if (currentTable.getChildCount() == 0) {
                        currentTableRow = new TableRow(this);
                        currentTableRow.setGravity(Gravity.CENTER);
                        tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                        currentTableRow.setLayoutParams(tableRowParams);

                    } else {
                        TableRow back = (TableRow) currentTable.getChildAt(currentTable.getChildCount() - 1);
                        currentTableRow = back;
                        if (back.getChildCount() % 4 == 0) {
                            currentTableRow = new TableRow(this);
                            currentTableRow.setGravity(Gravity.LEFT);
                            tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                            currentTableRow.setLayoutParams(tableRowParams);
                        }
                    }

                    currentTableRow.addView(objectImageView);
                    currentTable.addView(currentTableRow);
                    break;
                case "6":
                    viewId.findViewById(R.id.lytAttendanceDaySaturday).setVisibility(View.VISIBLE);
                    currentTable = (TableLayout) viewId.findViewById(R.id.tableLayoutDaySaturday);

                    if (currentTable.getChildCount() == 0) {
                        currentTableRow = new TableRow(this);
                        currentTableRow.setGravity(Gravity.CENTER);
                        tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                        currentTableRow.setLayoutParams(tableRowParams);
                    } else {
                        TableRow back = (TableRow) currentTable.getChildAt(currentTable.getChildCount() - 1);
                        currentTableRow = back;
                        if (back.getChildCount() % 4 == 0) {
                            currentTableRow = new TableRow(this);
                            currentTableRow.setGravity(Gravity.LEFT);
                            tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                            currentTableRow.setLayoutParams(tableRowParams);
                        }
                    }

                    currentTableRow.addView(objectImageView);
                    currentTable.addView(currentTableRow);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Handles only the Bluetooth enable request; other request codes just reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is on now, so this second pass of openScreenForWithBeacon goes on to
                // the permission check.
                openScreenForWithBeacon();
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The alert's button opens Bluetooth settings; there is no automatic retry
                        // from there.
                        Global.showAlert(StudentLessonActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.must_enabled_bt_for_join_attendance, R.string.open_settings, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                openBluetooth();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Always asks with request code 1, so a permission result for any join type comes back to the
     * same case in onRequestPermissionsResult.
     */
    private void controlPermissions(int value) {
        requestAppPermissions(getRequiredPermissions(), 0, 1,value);
    }

    /**
     * The Handler is made on the calling thread, which here is the main thread, and the check runs
     * again after 1000 ms.
     */
    private void retryControlPermissions(final int value) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                controlPermissions(value);
            }
        }, 1000);
    }

    /**
     * Builds the full permission list that must all be granted before a join screen opens,
     * together with the location permissions.
     */
    public static String[] getRequiredPermissions() {
        List<String> requiredPermissions = new ArrayList<String>();
        requiredPermissions.add(permission.FLASHLIGHT);
        requiredPermissions.add(permission.BLUETOOTH);
        requiredPermissions.add(permission.BLUETOOTH_ADMIN);

        requiredPermissions.add(permission.ACCESS_FINE_LOCATION);
        requiredPermissions.add(permission.ACCESS_COARSE_LOCATION);
        requiredPermissions.add(permission.ACCESS_NETWORK_STATE);

        // storage permissions
        requiredPermissions.add(permission.WRITE_EXTERNAL_STORAGE);

        // The new Bluetooth permissions exist from API 31 and Nearby Wi-Fi from API 33, so they
        // are only listed on those versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions.add(permission.BLUETOOTH_SCAN);
            requiredPermissions.add(permission.BLUETOOTH_CONNECT);
            requiredPermissions.add(permission.BLUETOOTH_ADVERTISE);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { requiredPermissions.add(permission.NEARBY_WIFI_DEVICES); }
        return requiredPermissions.toArray(new String[0]);
    }

    /**
     * Opens the password join dialog with the open session's times, id, week and counts, and with
     * the given coordinates. A JSON or date parse error prints its trace and no dialog appears.
     */
    private void openScreenForWithPassword(Double latitude, Double longitude) {
        try {
            JoinAttendanceViaPasswdDialog.CreateNew()
                    .setStartTime(Global.StringToDateYMDHMS(attendanceInfo.getString("att_server_date")))
                    .setEndTime(Global.StringToDateYMDHMS(attendanceInfo.getString("att_end_time")))
                    .setAttendanceID(attendanceInfo.getString("att_id"))
                    .setWeek(attendanceInfo.getString("att_week_number"))
                    .setNumberOfAttendance(attendanceInfo.getString("att_attendance_number"))
                    .setPlannedAttendanceCount(attendanceInfo.getString("att_planned_attendance_count"))
                    .setSuccessRunnable(attendanceSuccess)
                    .setLatituteAndLongitute(latitude, longitude)
                    .show(getFragmentManager(), JOIN_ATTENDANCE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks Bluetooth before a beacon join. With Bluetooth on, it goes to controlPermissions;
     * with it off, it asks to enable it and onActivityResult takes over. Below API 21, or on a
     * device with no Bluetooth adapter, nothing happens.
     */
    private void openScreenForWithBeacon() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    if (btAdapter.isEnabled())
                        controlPermissions(Global.AttendanceTypes.ViaBeacon.getValue());
                    else {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Beacon-join dialog; takes the same fields as the password dialog and gets attendanceSuccess
     * through setRunnable.
     */
    private void openScreenForWithCBN(Double latitude, Double longitude) {
        try {
            JoinAttendanceViaBeaconDialog.CreateNew()
                    .setStartTime(Global.StringToDateYMDHMS(attendanceInfo.getString("att_server_date")))
                    .setEndTime(Global.StringToDateYMDHMS(attendanceInfo.getString("att_end_time")))
                    .setAttendanceID(attendanceInfo.getString("att_id"))
                    .setWeek(attendanceInfo.getString("att_week_number"))
                    .setNumberOfAttendance(attendanceInfo.getString("att_attendance_number"))
                    .setPlannedAttendanceCount(attendanceInfo.getString("att_planned_attendance_count"))
                    .setLatituteAndLongitute(latitude, longitude)
                    .setRunnable(attendanceSuccess)
                    .show(getFragmentManager(), JOIN_ATTENDANCE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens this app's details page, where the user can grant the refused permissions by hand.
     */
    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_OPEN_SETTINGS);
    }

    /**
     * Handles request code 1 from controlPermissions and cbnRequestDialog. The screen is picked
     * from the attendanceType field, and any type other than password or QR goes to the beacon
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                Double latitude = 0.0, longitude = 0.0;
                // Without location saving, the screen opens with 0.0 coordinates whatever was
                // granted.
                if (!Global.getAttendanceParamValueBoolean("save_location_info")) {
                    if (attendanceType == Global.AttendanceTypes.ViaPassword.getValue())
                        openScreenForWithPassword(latitude, longitude);
                    else if (attendanceType == Global.AttendanceTypes.ViaQr.getValue())
                        openScreenForWithQr(latitude, longitude);
                    else
                        openScreenForWithCBN(latitude, longitude);

                    return;
                }
                // Goes on when location was granted; GPSTracker works with the coarse permission too.
                if (grantResults.length > 0 && grantResults[Arrays.asList(permissions).indexOf(permission.ACCESS_COARSE_LOCATION)] == PackageManager.PERMISSION_GRANTED) {
                    GPSTracker gpsTracker = new GPSTracker(getApplicationContext());
                    if (gpsTracker.isLocationEnabled()) {
                        try {
                            if (attendanceType == Global.AttendanceTypes.ViaPassword.getValue()) {
                                // A fix worse than maxLocationAccuracy asks again at once through
                                // controlPermissions, with no delay here, unlike the retry in
                                // requestAppPermissions.
                                if (gpsTracker.getAccuracy() > maxLocationAccuracy)
                                    controlPermissions(Global.AttendanceTypes.ViaPassword.getValue());
                                else
                                    openScreenForWithPassword(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                            } else if (attendanceType == Global.AttendanceTypes.ViaQr.getValue()) {
                                if (gpsTracker.getAccuracy() > maxLocationAccuracy)
                                    controlPermissions(Global.AttendanceTypes.ViaQr.getValue());
                                else
                                    openScreenForWithQr(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                            } else {
                                if (gpsTracker.getAccuracy() > maxLocationAccuracy)
                                    controlPermissions(Global.AttendanceTypes.ViaBeacon.getValue());
                                else
                                    openScreenForWithCBN(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else
                        locationDialog.show();
                } else
                    dialog.show();
                // Denied coarse location shows the settings dialog; location turned off shows the
                // location dialog.
                break;
            }
        }
    }

    /**
     * Opens the join screen for attendanceTypeValue only when every requested permission is
     * granted and location is on. Otherwise it shows the permission warning or the location
     * dialog. stringId is not read.
     */
    private void requestAppPermissions(final String[] requestedPermissions,
                                       final int stringId, final int requestCode, int attendanceTypeValue) {
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        for (String permission : requestedPermissions) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when
            // all are granted. Example: two denied permissions give -2.
            permissionCheck = permissionCheck + ContextCompat.checkSelfPermission(getApplicationContext(),
                    permission);
        }


        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Global.showAlert(StudentLessonActivity.this, SweetAlertDialog.WARNING_TYPE, R.string.warning, R.string.location_permission_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // The result arrives in onRequestPermissionsResult with the
                            // requestCode passed in, which is 1 from controlPermissions.
                            ActivityCompat.requestPermissions(StudentLessonActivity.this, requestedPermissions, requestCode);
                            sweetAlertDialog.dismiss();
                        }
                    }, R.string.no,
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    }, true);
        } else {
            // Each pass builds a new GPSTracker. When the reported accuracy is worse than
            // maxLocationAccuracy, controlPermissions runs again a second later, so the check
            // repeats until a close enough fix arrives.
            GPSTracker gpsTracker = new GPSTracker(this, 10L, 10000L)
            {
                // These overrides only pass through to GPSTracker.
                @Override
                public void onLocationChanged(Location location) {
                    super.onLocationChanged(location);
                }
                @Override
                public void onProviderDisabled(String provider) {
                    super.onProviderDisabled(provider);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    super.onProviderEnabled(provider);
                }
            };
            // Location off shows locationDialog and stops; nothing retries on its own.
            if (gpsTracker.isLocationEnabled()) {
                try {
                    if (attendanceTypeValue == Global.AttendanceTypes.ViaPassword.getValue()) {
                        if (gpsTracker.getAccuracy() > maxLocationAccuracy)
                            retryControlPermissions(Global.AttendanceTypes.ViaPassword.getValue());
                        else
                            openScreenForWithPassword(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                    } else if (attendanceTypeValue == Global.AttendanceTypes.ViaQr.getValue()) {
                        if (gpsTracker.getAccuracy() > maxLocationAccuracy)
                            retryControlPermissions(Global.AttendanceTypes.ViaQr.getValue());
                        else
                            openScreenForWithQr(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                    } else if (attendanceTypeValue == Global.AttendanceTypes.ViaBeacon.getValue())
                    {
                        // Beacon joins always reach this method, so the save_location_info check
                        // is made here; without it the beacon dialog opens with 0.0 coordinates
                        // and no accuracy wait.
                        if(!Global.getAttendanceParamValueBoolean("save_location_info"))
                            openScreenForWithCBN( 0.0, 0.0);
                        else
                        {
                            if (gpsTracker.getAccuracy() > maxLocationAccuracy)
                                retryControlPermissions(Global.AttendanceTypes.ViaBeacon.getValue());
                            else
                                openScreenForWithCBN(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else
                locationDialog.show();
        }
    }

    /**
     * Starts StudentQRCodeReader with the open session's fields, the course name and id, and the
     * coordinates. Needs both attendanceInfo and lessonInfo from joinAttendance; a parse error
     * prints its trace and the reader does not start.
     */
    private void openScreenForWithQr(Double latitude, Double longitude) {
        try {
            Intent intent = new Intent(getApplicationContext(), StudentQRCodeReader.class);
            intent.putExtra(ATTENDANCE_ID, attendanceInfo.getString("att_id"));
            intent.putExtra(WEEK, attendanceInfo.getString("att_week_number"));
            intent.putExtra(START_DATE, Global.StringToDateYMDHMS(attendanceInfo.getString("att_server_date")));
            intent.putExtra(END_DATE, Global.StringToDateYMDHMS(attendanceInfo.getString("att_end_time")));
            intent.putExtra(PLANNED_ATTENDANCE_COUNT, attendanceInfo.getString("att_planned_attendance_count"));
            intent.putExtra(CURRENT_ATTENDANCE, attendanceInfo.getString("att_attendance_number"));
            intent.putExtra(COURSE_NAME, lessonInfo.getString("cou_name"));
            intent.putExtra(COURSE_ID, lessonInfo.getString("cou_id"));
            intent.putExtra(LATITUDE, latitude);
            intent.putExtra(LONGITUDE, longitude);

            // Passed through a static field rather than the intent, so the reader can finish this
            // activity after a successful join.
            StudentQRCodeReader.successRunnable = attendanceSuccess;

            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes this activity; it is handed to the password and beacon dialogs and to the QR reader
     * as their success action.
     */
    public Runnable attendanceSuccess = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * The home arrow enabled in initializeComponents closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
