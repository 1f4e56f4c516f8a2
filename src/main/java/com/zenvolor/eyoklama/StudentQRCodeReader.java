/*
 * Scans QR codes with the camera and submits each newly read text as the password for one
 * attendance session. The request also carries a hashed token, the attendance id and the location
 * passed in through the intent. initializeComponents wires the scanner view, reads the session
 * details from the intent extras and starts a countdown display. The scanner then calls
 * handleResult, which filters repeats and calls joinAttendance. joinAttendance posts to the
 * institute server and, on its background callback, maps error codes to messages, logs the
 * exchange to the local database and shows alerts on the UI thread. The showingalert flag and the
 * static runnable together decide when the screen closes after a join.
 */
package com.zenvolor.eyoklama;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.Crypto;
import com.zenvolor.eyoklama.Utils.DatabaseHelper;
import com.zenvolor.eyoklama.Utils.FileHelper;
import com.zenvolor.eyoklama.Utils.Interfaces.DatabaseHelperInterface;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentQRCodeReader extends BaseActivity
implements ZXingScannerView.ResultHandler{

    /**
     * Camera view that decodes frames; it is started in onResume and stopped in onPause, onDestroy
     * and on back press.
     */
    private ZXingScannerView qrReader;
    private TextView lblLessonName, lblWeekInfo, lblLessonId,
    lblTime;
    private String courseName, couId, week, numberOfAttendance, plannedAttendance, attendanceID;
    private Date startTime, endTime;
    private List<BarcodeFormat> supportedFormats;
    private DatabaseHelperInterface dbHelper;
    /**
     * Static, so they can be reached without an instance. runnable closes this screen and then
     * runs successRunnable, which this class never assigns.
     */
    public static Runnable runnable, successRunnable;
    private SweetAlertDialog dialog;
    private double latitude, longitude;
    /**
     * tempQr holds the last text that was submitted, so a code held in front of the camera is sent
     * only once; currentQr is the text just read.
     */
    private String tempQr = "", currentQr = "";
    /**
     * True while a server warning alert is on screen; runnable does nothing while it is set, so
     * the screen is not closed under the warning.
     */
    private boolean showingalert = false;
    /**
     * Null until setTimer starts one; it is cancelled when the server reports an error.
     */
    CountDownTimer countDownTimer = null;
    /**
     * Asks for the camera with request code 1, the code that onRequestPermissionsResult checks
     * before showing the settings dialog.
     */
    private void controlPermissions() {
        requestAppPermissions(
            new String[] {
                Manifest.permission.CAMERA
            }, 0, 1
        );
    }

    /**
     * Must run after setContentView, since it looks up the views, and before onResume starts the
     * camera, since it sets the result handler and limits decoding to QR codes.
     */
    private void initializeComponents() {
        controlPermissions();

        qrReader = (ZXingScannerView)findViewById(R.id.qrReader);
        lblLessonName = (TextView)findViewById(R.id.lblLessonName);
        lblWeekInfo = (TextView)findViewById(R.id.lblLessonWeek);
        lblLessonId = (TextView)findViewById(R.id.lblLessonId);
        lblTime = (TextView)findViewById(R.id.lblTime);
        supportedFormats = new ArrayList<>();
        supportedFormats.add(BarcodeFormat.QR_CODE);
        qrReader.setFormats(supportedFormats);
        qrReader.setResultHandler(this);
        // Laser, mask and border are all hidden so only the plain camera image shows.
        qrReader.setLaserEnabled(false);
        qrReader.setMaskColor(Color.TRANSPARENT);
        qrReader.setBorderColor(Color.TRANSPARENT);
        runnable  = new Runnable() {
            public void run() {
                // If a warning is open, closing is left to the warning's OK button, which resets
                // this flag and calls runnable again.
                if (!showingalert){
                    finish();
                    successRunnable.run();
                }
            }
        };
        // Shown from onRequestPermissionsResult when the camera is refused. Cancel closes the
        // screen; confirm opens this app's system settings page and dismisses the dialog.
        dialog = new SweetAlertDialog(this)
                .setTitleText(getString(R.string.error))
                .setContentText(getString(R.string.camera_permission_error))
                .setCancelText(getString(R.string.turn_back))
                .setConfirmText(getString(R.string.open_settings))
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        finish();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        openSettings();
                        dialog.dismiss();
                    }
                });

        // Session details are read only when the caller supplied an attendance id; otherwise the
        // labels stay empty and no timer runs. Missing latitude or longitude extras read as 0.0.
        if (getIntent().getExtras().containsKey(StudentLessonActivity.ATTENDANCE_ID)){
            attendanceID = getIntent().getExtras().getString(StudentLessonActivity.ATTENDANCE_ID);
            endTime = (Date) getIntent().getExtras().get(StudentLessonActivity.END_DATE);
            startTime = (Date) getIntent().getExtras().get(StudentLessonActivity.START_DATE);
            plannedAttendance = getIntent().getExtras().getString(StudentLessonActivity.PLANNED_ATTENDANCE_COUNT);
            numberOfAttendance = getIntent().getExtras().getString(StudentLessonActivity.CURRENT_ATTENDANCE);
            couId = getIntent().getExtras().getString(StudentLessonActivity.COURSE_ID);
            courseName = getIntent().getExtras().getString(StudentLessonActivity.COURSE_NAME);
            week = getIntent().getExtras().getString(StudentLessonActivity.WEEK);
            latitude = getIntent().getExtras().getDouble(StudentLessonActivity.LATITUDE);
            longitude = getIntent().getExtras().getDouble(StudentLessonActivity.LONGITUDE);
            lblLessonName.setText(courseName + " - ");
            lblLessonId.setText(couId);
            // With week "3", 1 attendance taken and 2 planned, this reads "3. <week> - 1/2
            // <attendances>", with the words taken from string resources.
            lblWeekInfo.setText(week + ". " + getString(R.string.week) + " - " + numberOfAttendance +
                    "/" + plannedAttendance + " " + getString(R.string.attendances));
            setTimer();
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void joinAttendance(String qrCode){ // the text read from the QR code is sent as the attendance password
        // Shows a loading view, then sends the request asynchronously; the callback runs on an
        // OkHttp thread, so each UI change below is posted with runOnUiThread.
        Global.showLoadingViewAsync(this, R.string.attendance_info_loading, 0);

        JSONObject params = new JSONObject();
        // token is the SHA-1 of the user id, the attendance id and a shared salt
        String token= SettingsBuilder.ActiveAccount.UserUniqueID + attendanceID + "TOKEN_SALT_PLACEHOLDER";
        try {
            params.put("token", Crypto.SHA1(token));
            params.put("att_id",attendanceID);
            params.put("att_pass",qrCode);
            // Coordinates are narrowed to float before they are put into the request.
            params.put("lat", (float)latitude);
            params.put("lng", (float)longitude);
            String service = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/student_attendance_v3";
            Global.sendHttpGetRequest(service, params, new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // On a network failure the loading view is closed and an error alert is shown,
                    // but the screen stays open. Scanning the same code again does not resend it,
                    // because tempQr already holds that text.
                    Log.e(className, e.getMessage(), e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            Global.showAlert(StudentQRCodeReader.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response){
                    if (response.isSuccessful()){
                        try {
                            String result = response.body().string();
                            // When handleAuthorityViolation returns false, the callback ends here
                            // before any parsing.
                            if (!handleAuthorityViolation(StudentQRCodeReader.this, result)){
                                return;
                            }
                            JSONObject o = new JSONObject(result);
                            // optString yields "" for a missing key and "null" for a JSON null;
                            // both become an empty array, so the warning loop below does nothing.
                            String alertRawJson = o.optString("alert");
                            if(alertRawJson.equals("null") || alertRawJson.equals(""))
                                alertRawJson = "[]";
                            JSONArray warningArray = new JSONArray(alertRawJson);
                            // getBoolean throws if "error" is absent, which lands in the catch at
                            // the end and shows the exception text as a toast.
                            boolean error = o.getBoolean("error");

                            if (error) {
                                JSONObject error_details = o.getJSONObject("error_details");
                                // The countdown is stopped on every server error, leaving the
                                // label at its last value.
                                if (countDownTimer != null){
                                    countDownTimer.cancel();
                                }
                                String code = error_details.getString("code");
                                int message;
                                // Server error codes map to string resources; any code not listed
                                // falls to the generic unexpected-error message.
                                switch(code){
                                    case "ERROR_THERE_IS_NO_ACTIVE_ATTENDANCE":
                                        message = R.string.open_attendance_notfound;
                                        break;
                                    case "ERROR_ATTENDANCE_NOT_FOUND":
                                        message = R.string.attendance_closed;
                                        break;
                                    case "ERROR_ATTENDANCE_TYPE_NOT_SUPPORTED":
                                        message = R.string.attendance_type_not_supported;
                                        break;
                                    case "ERROR_THIS_DEVICE_ALREADY_USED_TODAY_BY_ANOTHER_STUDENT":
                                        message = R.string.already_attent_this_device;
                                        break;
                                    case "ERROR_STUDENTS_IP_ADDRESS_IS_NOT_IN_RANGE_OF_CAMPUS_IP_RANGES":
                                        message = R.string.you_are_not_in_ip_range;
                                        break;
                                    case "ERROR_PASSWORD_DOES_NOT_MATCH":
                                        message = R.string.wrong_password;
                                        break;
                                    default:
                                        message = R.string.unexpected_error;
                                        break;
                                }
                                // The request parameters and raw response are written to the local
                                // log with Fail status before the alert is shown; the alert's OK
                                // button closes the screen.
                                dbHelper.insertLog(service, params.toString(), result, DatabaseHelper.DatabaseLogStatusType.Fail);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.showAlert(StudentQRCodeReader.this, SweetAlertDialog.ERROR_TYPE, R.string.error,
                                                message, R.string.ok,
                                                new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        finish();
                                                    }
                                                });
                                    }
                                });
                            } else {
                                // getString throws if data or attst_id is missing; that skips the
                                // success log and alert and ends in the toast shown by the catch
                                // below.
                                JSONObject data = o.getJSONObject("data");
                                String attstId = data.getString("attst_id");
                                dbHelper.insertLog(service, params.toString(), result, DatabaseHelper.DatabaseLogStatusType.Success);
                                // The camera is stopped so no further code is read while the
                                // success alert is showing. After 5000 ms, showAlertDuration runs
                                // runnable, which closes the screen unless a warning is showing.
                                qrReader.stopCamera();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.showAlertDuration(StudentQRCodeReader.this, SweetAlertDialog.SUCCESS_TYPE,
                                                getResources().getString(R.string.successfull_join), runnable, 5000);
                                    }
                                });
                            }
                            // Warnings are handled after both the success path and the error path;
                            // only entries whose show_student is true are shown.
                            if (warningArray.length() > 0) {
                                for (int i = 0; i < warningArray.length(); i++) {
                                    if (warningArray.getJSONObject(i).getBoolean("show_student")){
                                        String alertMessage = warningArray.getJSONObject(i).optString("student_message_kw");
                                        String message2 = warningArray.getJSONObject(i).optString("message2_kw");
                                        // The message2_kw key is resolved with Global.getString
                                        // for the active institute. A non-empty result is put in
                                        // parentheses on a new line, so "x" becomes "\n(x)".
                                        String optionalMessage = Global.getString(SettingsBuilder.ActiveAccount.InstituteId, message2);
                                        optionalMessage = !optionalMessage.isEmpty() ? "\n" + "(" + optionalMessage + ")" : "";

                                        // An entry is skipped when both its main message key and
                                        // its optional text are empty.
                                        if (!alertMessage.isEmpty() || !optionalMessage.isEmpty()) {
                                            try {
                                                String finalOptionalMessage = optionalMessage;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Set on the UI thread before the alert appears, so
                                                        // a success alert that expires meanwhile finds the
                                                        // flag true and leaves the screen open.
                                                        showingalert = true;
                                                        Global.showAlert(StudentQRCodeReader.this, SweetAlertDialog.ERROR_TYPE, getString(R.string.attention),
                                                                Global.getString(SettingsBuilder.ActiveAccount.InstituteId,alertMessage) + (!finalOptionalMessage.equals("") ? finalOptionalMessage : ""),
                                                                getString(R.string.ok), new SweetAlertDialog.OnSweetClickListener() {
                                                                    @Override
                                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                        sweetAlertDialog.dismiss();
                                                                        // After a join, OK closes the screen; after an error, the error alert does.
                                                                        showingalert = error;
                                                                        runnable.run();
                                                                    }
                                                                }, true);
                                                    }
                                                });
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any parsing or lookup failure in the block above ends here: the
                            // stack trace is printed, the message is shown as a long toast, and
                            // the screen stays open.
                            e.printStackTrace();
                            notice.showLongToastWithUiThread(StudentQRCodeReader.this, e.getMessage());
                        }
                    }
                    else {
                        // Non-2xx response: the body is closed unread, and a generic error alert
                        // is shown whose OK closes the screen.
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.showAlert(StudentQRCodeReader.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.error_accurred, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                    // Posted after the success, error, non-2xx and exception paths; the early
                    // return for an authority violation does not reach it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                        }
                    });
                }
            });
        } catch (Exception e2) { }

    }

    /**
     * Opens the system app-details page for this package so the user can grant camera access; it
     * is started with request code 101.
     */
    private void openSettings(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum is
     * 0 only when every permission is held. With two permissions and one refused, the sum is -1
     * and all of them are requested again.
     */
    private void requestAppPermissions(final String[] requestedPermissions, final int stringId, int requestCode) {
        int permissionCount = 0;
        for(final String permission : requestedPermissions) {
            permissionCount += ContextCompat.checkSelfPermission(this, permission);
        }
        if (permissionCount != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
        }
    }

    /**
     * The countdown length is the span from startTime to endTime, not from now, and it starts only
     * when startTime is the earlier date. Otherwise the label simply shows "00:00". Any earlier
     * timer is cancelled first.
     */
    private void setTimer(){
        if(Global.CompareDates(startTime, endTime) == Global.DateComparison.Date1BeforeDate2){
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(Global.dateDiffByMiliSecond(startTime, endTime), 1000) {
                public void onTick(long millisUntilFinished) {
                    // With 125000 ms left this gives 125 seconds, then 2 minutes and 5 seconds,
                    // shown as "02:05"; values below ten get a leading zero.
                    int seconds = (int) (millisUntilFinished / 1000);
                    int minutes = seconds / 60;
                    seconds = seconds - minutes * 60;
                    lblTime.setText(String.format("%s:%s",(minutes < 10 ? "0" + minutes : minutes), (seconds < 10 ? "0" + seconds :seconds)));
                }
                public void onFinish() {
                    lblTime.setText("00:00");
                }
            }.start();
        } else {
            lblTime.setText("00:00");
        }
    }

    @Override
    public void handleResult(Result result) {
        // The preview is resumed on both branches so scanning continues; only text that differs
        // from the last submitted text triggers a new join.
        currentQr = result.getText();
                if (!currentQr.equals(tempQr)) {
                    tempQr = currentQr;
                    qrReader.resumeCameraPreview(this);
                    joinAttendance(result.getText());
                } else {
                    qrReader.resumeCameraPreview(this);
                }
    }

    @Override
    public void onBackPressed() {
        Log.d("QrCodeReader","onBackPressed");
        // The camera is released before the activity is popped.
        qrReader.stopCameraPreview();
        qrReader.stopCamera();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_qrcode_reader);
        // initializeComponents runs before the title is set and before dbHelper exists; dbHelper
        // is first used only inside the join callback, which comes after a scan.
        initializeComponents();
        getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.scan_qr_code));

        FileHelper fileHelper = FileHelper.getInstance(StudentQRCodeReader.this);
        dbHelper = new DatabaseHelper(this, fileHelper);
    }

    @Override
    protected void onDestroy() {
        Log.d("QrCodeReader","DESTROY");
        qrReader.stopCameraPreview();
        qrReader.stopCamera();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in initializeComponents, closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Log.d("QrCodeReader","PAUSE");
        qrReader.stopCameraPreview();
        qrReader.stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the one used by controlPermissions, is handled; a refusal or an
        // empty result opens the settings dialog.
        if(requestCode == 1){
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                dialog.show();
            }
        }
    }

    @Override
    public void onResume() {
        Log.d("QrCodeReader","RESUME");
        qrReader.setResultHandler(this);
        // Camera 0 is started each time the screen resumes, including after the user returns from
        // the settings page.
        qrReader.startCamera(0);
        super.onResume();
    }
}
