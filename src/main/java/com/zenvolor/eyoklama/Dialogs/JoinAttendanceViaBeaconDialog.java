/*
 * Joins a beacon-based attendance from a dialog that is not cancelable. The dialog scans Bluetooth
 * LE advertisements for iBeacon frames that carry the institute's beacon UUID and posts hashed
 * keys of the beacons it has seen to the server. onCreateView calls initComponent, which binds the
 * views, starts the scan and builds the closing runnable. If start and end were set through the
 * chained setters, onCreateView then draws a random major/minor pair and calls setTimer. Timer
 * ticks call joinAttendance every two seconds until it succeeds, and getAttendanceInfo every ten
 * seconds to refresh the window. onDismiss and onDestroy stop the timer, the scanners and the
 * receiver.
 */
package com.zenvolor.eyoklama.Dialogs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.zenvolor.eyoklama.Global;
import com.zenvolor.eyoklama.Models.BeaconItem;
import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.Services.BeaconAttendanceService;
import com.zenvolor.eyoklama.Utils.BaseDialogFragment;
import com.zenvolor.eyoklama.Utils.Crypto;
import com.zenvolor.eyoklama.Utils.DatabaseHelper;
import com.zenvolor.eyoklama.Utils.FileHelper;
import com.zenvolor.eyoklama.Utils.Interfaces.DatabaseHelperInterface;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A caller builds it with CreateNew and configures it through setters that each return the same
 * instance. The setters must run before the dialog is shown, because onCreateView reads their
 * values once.
 */
public class JoinAttendanceViaBeaconDialog extends BaseDialogFragment {
    //region private variables
    private TextView lblTime, lblLoading;
    /**
     * Header label for week and attendance count, and the warning label that becomes visible after
     * a minute of ticks.
     */
    private TextView lblHaftaBilgisi, lblBtWarning;
    private ImageView imgClose, beaconImage;
    /**
     * The only countdown. setTimer replaces it whenever the server sends a fresh window.
     * Dismissal, destruction and fatal join errors cancel it.
     */
    private CountDownTimer timer = null;
    /**
     * start begins as the caller's value and is later overwritten with the server's current time,
     * so end minus start is always the time left. lastEndDate is written only by setEndTime.
     */
    private Date start = null, end = null, lastEndDate = null;
    private String attendanceID, numberOfAttendance, plannedAttendanceCount, week;
    /**
     * Three variants of the wait text that changeLoadingText cycles through. After a successful
     * join it is replaced by an empty array so the success label stays put.
     */
    private String[] loadingText;
    /**
     * loadingState indexes loadingText and runs 0, 1, 2, 0. tryTime marks that the platform scan
     * has already failed once. secondsForBtWarning adds 1000 per tick, so 61 ticks push it past
     * 60000.
     */
    private int loadingState = 0, tryTime= 0, secondsForBtWarning = 0;
    /**
     * Random per-dialog values, sent hashed inside bkey and handed to BeaconAttendanceService
     * after a successful join.
     */
    private int generatedMajor = 0, generatedMinor = 0;
    /**
     * Holds the same uid, major and minor as a JSON object, and is filled only in onCreateView.
     */
    private JSONObject beacon;
    /**
     * attended turns true on the first accepted join; it stops further join calls and picks the
     * success message in later alerts. showingalert turns true while a server alert is shown,
     * which makes runnable skip its auto-close.
     */
    private boolean attended = false, showingalert = false;
    /**
     * Location sent with each join request, narrowed to float at send time.
     */
    private double latitude, longitude;
    private TextView successText;
    /**
     * Created in onCreateView after initComponent and used only to log join requests and
     * responses.
     */
    private DatabaseHelperInterface dbHelper;
    /**
     * Counts attendance_info calls that have not yet had a response. The seventh call made while
     * six are still pending shows a connection error instead of sending.
     */
    private int requestCount = 0;
    //endregion
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings = null;
    /**
     * Cleared together with beaconList whenever a platform scan starts.
     */
    private ArrayList<String> peripheralList;
    /**
     * Upper-cased institute UUID. findBeaconPattern compares the upper-cased UUID of each scanned
     * frame against it.
     */
    private String beaconUid;
    /**
     * Distinct matching beacons seen since the last join request. setTimer swaps in a new list
     * right after each request.
     */
    private ArrayList<BeaconItem> beaconList;
    /**
     * Raw, empty filter list passed to the platform scanner, so that scanner reports every
     * advertiser.
     */
    private ArrayList filters;
    private BluetoothAdapter btAdapter;
    /**
     * Compat scanner and its callback. They are used only after the platform scan has failed
     * twice, and both shutdown paths stop them.
     */
    private BluetoothLeScannerCompat scannerNew;
    /**
     * Watches adapter state changes so the scan can resume after the adapter has been switched off
     * and on again.
     */
    private BroadcastReceiver receiver;
    private no.nordicsemi.android.support.v18.scanner.ScanCallback scanCallbackNew;
    /**
     * Request codes for activity results. onActivityResult handles only REQUEST_ENABLE_BT.
     */
    public static final int REQUEST_ENABLE_BT = 101;
    public static final int REQUEST_OPEN_SETTINGS = 102;
    /**
     * Caller's follow-up action from setRunnable. runnable calls it after closing the dialog.
     */
    private Runnable successRunnable;
    /**
     * Completion action given to Global.showAlertDuration. Each of those calls clears showingalert
     * first, so the dialog closes once the alert's time runs out.
     */
    private Runnable runnable;

    /**
     * setCancelable(false) ignores outside touches. Together with the empty onBackPressed in
     * onCreateDialog, the dialog closes only through the close icon, alert buttons or runnable.
     */
    public static JoinAttendanceViaBeaconDialog CreateNew() {
        JoinAttendanceViaBeaconDialog dialog = new JoinAttendanceViaBeaconDialog();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Fallback scan through the compat library. A report delay of 10000 ms with hardware batching
     * delivers results in batches about every ten seconds through onBatchScanResults, so
     * onScanResult stays empty. Any exception while starting is shown as a long toast.
     */
    private void bluetoothNew() {
        try {
            scannerNew = BluetoothLeScannerCompat.getScanner();
            no.nordicsemi.android.support.v18.scanner.ScanSettings settings =
                    new no.nordicsemi.android.support.v18.scanner.ScanSettings.Builder()
                            .setLegacy(true)
                            .setScanMode(no.nordicsemi.android.support.v18.scanner.ScanSettings.SCAN_MODE_BALANCED)
                            .setReportDelay(10000L)
                            .setUseHardwareBatchingIfSupported(true).build();
            scanCallbackNew = new no.nordicsemi.android.support.v18.scanner.ScanCallback() {
                @Override
                public void onScanResult(int callbackType, no.nordicsemi.android.support.v18.scanner.ScanResult result) {

                }

                @Override
                public void onBatchScanResults(List<no.nordicsemi.android.support.v18.scanner.ScanResult> results) {
                    // Each batched result is parsed the same way as a single platform result,
                    // using the device and the raw advertisement bytes.
                    super.onBatchScanResults(results);
                    for (no.nordicsemi.android.support.v18.scanner.ScanResult result : results) {
                        byte[] bytes = result.getScanRecord().getBytes();
                        findBeaconPattern(result.getDevice(), bytes);
                    }
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    super.onScanFailed(errorCode);
                    // Scan callbacks are not tied to the UI thread, so the alert is posted to it.
                    // The error code replaces the [error_code] placeholder in the message.
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getString(R.string.error), getString(R.string.cbn_scan_failed).replace("[error_code]", String.valueOf(errorCode)));
                        }
                    });
                }
            };
            List<no.nordicsemi.android.support.v18.scanner.ScanFilter> filters = new ArrayList<>();
            // A filter built with no criteria matches every advertiser, so findBeaconPattern does
            // all the selecting.
            filters.add(new no.nordicsemi.android.support.v18.scanner.ScanFilter.Builder().build());
            scannerNew.startScan(filters, settings, scanCallbackNew);
        } catch (Exception e) {
            notice.showLongToastWithUiThread(getHostActivity(), e.getMessage());
        }
    }

    /**
     * Platform callback used by scanForBeacon and by the receiver's STATE_ON branch. Every result
     * is parsed at once.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] bytes = result.getScanRecord().getBytes();
            findBeaconPattern(result.getDevice(), bytes);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are not parsed. The settings built in scanForBeacon set no report
            // delay, so results arrive one by one in onScanResult.
            for (ScanResult result : results) {
            }
        }

        // On the first failure, the handler stops the scan, disables the adapter and sets tryTime.
        // The receiver's TURNING_OFF branch then re-enables the adapter after 500 ms, and STATE_ON
        // restarts the platform scan. A second failure switches to the compat scanner in
        // bluetoothNew.
        @Override
        public void onScanFailed(final int errorCode) {
            try {
                if(tryTime == 0) {
                    mLEScanner.stopScan(mScanCallback);
                    BluetoothAdapter.getDefaultAdapter().disable();
                    tryTime++;
                }else{
                    bluetoothNew();
                }
            } catch (Exception e) {
                // Reached only when the retry itself throws. The error alert is posted to the UI
                // thread, and any further failure is only printed.
                try {
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getString(R.string.error), getString(R.string.cbn_scan_failed).replace("[error_code]", String.valueOf(errorCode)));
                        }
                    });
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    };

    /**
     * Masks each byte to 0..255 and writes it as two lowercase hex digits. For example, bytes 0x0A
     * and 0xFF give "0aff", and 16 UUID bytes give 32 characters.
     */
    public static String byteArrayToHexString(byte[] bytes){
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes){
            sb.append(String.format("%02x", b&0xff));
        }
        return sb.toString();
    }

    /**
     * Pre-Lollipop scan callback. It passes the raw advertisement record straight to the parser.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
            findBeaconPattern(device, bytes);
        }
    };

    /**
     * Tries offsets 2 to 5 for the iBeacon prefix 0x02 0x15. From the prefix onward, the frame
     * holds 16 UUID bytes at +4, big-endian major at +20 and +21, minor at +22 and +23, and tx
     * power at +24. In a common record starting 02 01 06 1A FF 4C 00 02 15, the prefix sits at
     * indexes 7 and 8, which means startByte is 5. The first prefix found ends the search whether
     * or not its UUID matches.
     */
    private void findBeaconPattern(final BluetoothDevice device, final byte[] scanRecord) {

        mainloop:{
        for (int startByte = 2; startByte <= 5; startByte++) {
            try {
                if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && ((int) scanRecord[startByte + 3] & 0xff) == 0x15) { // Bu iBeacon

                    byte[] uuidBytes = new byte[16];
                    System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
                    String hex = byteArrayToHexString(uuidBytes);
                    // Slices the 32 hex digits into the 8-4-4-4-12 dashed form. The result is
                    // lowercase, so it is upper-cased before comparison.
                    String uuid = hex.substring(0, 8) + "-" +
                            hex.substring(8, 12) + "-" +
                            hex.substring(12, 16) + "-" +
                            hex.substring(16, 20) + "-" +
                            hex.substring(20, 32);

                    // Two bytes make an unsigned 16-bit value. For example, 0x01 and 0x02 give 1 *
                    // 256 + 2 = 258, which is then stored as the string "258".
                    int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
                    int minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);

                    @SuppressWarnings("unused")
                    int txPower = (int) scanRecord[startByte + 24];

                    if (beaconUid.equals(uuid.toUpperCase())) // aranan beacon ise
                    {
                        BeaconItem item = new BeaconItem(uuid.toUpperCase(), "" + major, "" + minor, device.getAddress());
                        // A beacon counts once per uuid, major and minor. The device address is
                        // not part of the key, so two devices sending the same identifiers add one
                        // entry.
                        if (beaconList.size() == 0) {
                            beaconList.add(item);
                        } else {
                            boolean exists = false;
                            for (int i = 0; i < beaconList.size(); i++) {
                                if (beaconList.get(i).getMajor().equals(item.getMajor())
                                        && beaconList.get(i).getMinor().equals(item.getMinor())
                                        && beaconList.get(i).getUuid().toUpperCase().equals(item.getUuid())
                                ) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                beaconList.add(item);
                            }
                        }
                    }
                    break mainloop;
                }
            } catch (Exception e) {
                // Reading past the end of a short record throws, and the record is then dropped
                // silently.
                break mainloop;
            }
        }
        }
    }

    /**
     * Binds views, starts the blink animation and begins scanning before onCreateView creates
     * dbHelper or starts the timer. The loading text array must exist before the first tick calls
     * changeLoadingText.
     */
    private void initComponent(View v) {
        loadingText = new String[]{
                getHostActivity().getResources().getString(R.string.please_wait),
                getHostActivity().getResources().getString(R.string.please_wait) + ".",
                getHostActivity().getResources().getString(R.string.please_wait) + ".."
        };
        lblTime = (TextView) v.findViewById(R.id.lblTime);
        lblLoading = (TextView) v.findViewById(R.id.lblLoading);
        beaconImage = (ImageView) v.findViewById(R.id.beaconImage);
        imgClose = (ImageView) v.findViewById(R.id.imageButton);
        successText = (TextView) v.findViewById(R.id.successText);
        lblHaftaBilgisi = (TextView) v.findViewById(R.id.haftaBilgisi);
        lblBtWarning = (TextView) v.findViewById(R.id.lblBtWarning);
        imgClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                dismiss();
            }
        });
        // Tapping the Bluetooth warning opens a help page in an external viewer. The warning shows
        // once more than 60 seconds of ticks have passed.
        lblBtWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://app.example/cbn.html?os=android"));
                startActivity(i);
            }
        });
        startBlinkAnimation(beaconImage);
        scanForBeacon();
        // Closes the dialog, cancels the timer and runs the caller's action, unless a server alert
        // is on screen. Any exception from these steps is printed rather than thrown.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!showingalert) {
                    try {
                        dismiss();
                        if (timer != null) timer.cancel();
                        successRunnable.run();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Walks the running services and compares class names, which keeps joinAttendance from
     * starting the beacon service a second time.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getHostActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the join request. token is the SHA-1 of the user id, attendance id and a fixed
     * suffix. bkey_list holds the SHA-1 of uuid + major + minor for every beacon seen. bkey hashes
     * this device's own identifiers. The loop over beaconList runs before the method returns, so
     * setTimer can replace the list right after the call.
     */
    private void joinAttendance() {
        // The three parts are joined without separators, so their order decides the hash.
        String token = SettingsBuilder.ActiveAccount.UserUniqueID + attendanceID +  "YOUR_TOKEN_SALT";
        String url = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/student_attendance_by_beacons_v3";
        try {
            final JSONObject obj = new JSONObject();
            JSONArray beaconNames = new JSONArray();
            for (int i = 0; i < beaconList.size(); i++) {
                String name = beaconList.get(i).getUuid() + beaconList.get(i).getMajor() + beaconList.get(i).getMinor();
                beaconNames.put(Crypto.SHA1(name));
            }
            String ayarlanan = beaconUid + generatedMajor + generatedMinor;
            obj.put("token", Crypto.SHA1(token));
            obj.put("att_id", attendanceID);
            obj.put("bkey_list", beaconNames);
            obj.put("bkey", Crypto.SHA1(ayarlanan));
            // The float cast keeps about seven significant digits of each coordinate.
            obj.put("lat", (float) latitude);
            obj.put("lng", (float) longitude);
            Global.sendHttpGetRequest(url, obj, new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    Log.e(className, e.getMessage(), e);
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getDialog() != null && getDialog().isShowing()) {
                                Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error);
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // A non-successful HTTP status closes the response without reading or logging
                    // it.
                    if (response.isSuccessful()) {
                        try {
                            String result = response.body().string();
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray alertArray;
                            String alertRawJson = jsonObject.optString("alert");
                            // optString gives "" for a missing key and the text "null" for a JSON
                            // null. Both cases become an empty array so the alert loop below runs
                            // zero times.
                            if (alertRawJson.equals("null") || alertRawJson.equals("")) {
                                alertRawJson = "[]"; // when empty
                            }
                            alertArray = new JSONArray(alertRawJson);
                            boolean error = jsonObject.getBoolean("error");
                            if (error) {
                                String errMessage = null;
                                JSONObject jsonError = jsonObject.getJSONObject("error_details");
                                // Maps server error codes to messages. The beacon-mismatch code
                                // maps to null, so no alert appears and the next even tick simply
                                // tries again.
                                switch (jsonError.getString("code")) {
                                    case "ERROR_ATTENDANCE_TYPE_NOT_SUPPORTED":
                                        errMessage = getString(R.string.attendance_type_not_supported);
                                        break;
                                    case "ERROR_THERE_IS_NO_ACTIVE_ATTENDANCE":
                                        errMessage = getString(R.string.open_attendance_notfound);
                                        break;
                                    case "ERROR_PASSWORD_DOES_NOT_MATCH":
                                        errMessage = getString(R.string.wrong_password);
                                        break;
                                    case "ERROR_ATTENDANCE_NOT_FOUND":
                                        errMessage = getString(R.string.attendance_closed);
                                        break;
                                    case "ERROR_THIS_DEVICE_ALREADY_USED_TODAY_BY_ANOTHER_STUDENT":
                                        errMessage = getString(R.string.already_attent_this_device);
                                        break;
                                    case "ERROR_BEACONS_DID_NOT_MATCH_OR_NOT_ENOUGH_OR_THERE_IS_NO_MATCHED_TRUSTED_KEY":
                                        errMessage = null; // no failure is shown, joining is tried again
                                        break;
                                    case "ERROR_STUDENTS_IP_ADDRESS_IS_NOT_IN_RANGE_OF_CAMPUS_IP_RANGES":
                                        errMessage = getString(R.string.you_are_not_in_ip_range);
                                        break;
                                    default:
                                        errMessage = getString(R.string.unexpected_error) + " code: " + jsonError.getString("code");
                                        break;
                                }
                                // Only a real error stops the countdown, logs the exchange as
                                // failed and shows an alert whose OK button closes the dialog.
                                if (errMessage != null) {
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    dbHelper.insertLog(url, obj.toString(), result, DatabaseHelper.DatabaseLogStatusType.Fail);
                                    final String finalErrMessage = errMessage;
                                    getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getDialog() != null && getDialog().isShowing()) {
                                                Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getString(R.string.error), finalErrMessage, getString(R.string.ok), new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        Close();
                                                        sweetAlertDialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            } else {
                                // On success, the exchange is logged and attended is set, which
                                // stops further join calls. The service is then started with this
                                // dialog's generated identifiers.
                                dbHelper.insertLog(url, obj.toString(), result, DatabaseHelper.DatabaseLogStatusType.Success);
                                attended = true;
                                Intent intent = new Intent(getHostActivity(), BeaconAttendanceService.class);
                                intent.putExtra("uuid", beaconUid);
                                intent.putExtra("major", String.valueOf(generatedMajor));
                                intent.putExtra("minor", String.valueOf(generatedMinor));
                                // If the service is already running, it is not started again and
                                // keeps the identifiers it already had.
                                if (!isMyServiceRunning(BeaconAttendanceService.class)) {
                                    getHostActivity().startService(intent);
                                }
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Emptying the array stops changeLoadingText, so later
                                        // ticks cannot overwrite the joined label.
                                        loadingText = new String[]{};
                                        lblLoading.setText(R.string.joined_the_attendance_beacon2);
                                        beaconImage.setImageDrawable(getResources().getDrawable(R.drawable.beacon_success_icon));
                                        stopBlinkAnimation();
                                        imgClose.setVisibility(View.GONE);
                                        successText.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            // alert
                            if (alertArray.length() > 0) {
                                for (int i = 0; i < alertArray.length(); i++) {
                                    if (alertArray.getJSONObject(i).getBoolean("show_student")) {
                                        String alert_message_kw = alertArray.getJSONObject(i).optString("student_message_kw");
                                        final String alert_message2_kw = alertArray.getJSONObject(i).optString("message2_kw");
                                        String alert_message2 = Global.getString(SettingsBuilder.ActiveAccount.InstituteId, alert_message2_kw);
                                        String message2 = "";
                                        if (!alert_message2.isEmpty()) {
                                            message2 = "\n" + "(" + alert_message2 + ")";
                                        }
                                        // If both texts are empty, no alert is shown for that
                                        // entry.
                                        if (!alert_message_kw.isEmpty() || !message2.isEmpty()) {
                                            try {
                                                final String finalMessage = message2;
                                                getHostActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Setting this flag makes runnable skip its
                                                        // auto-close, so the dialog stays open behind the
                                                        // alert.
                                                        showingalert = true;
                                                        if (getDialog() != null && getDialog().isShowing()) {
                                                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getString(R.string.attention), Global.getString(SettingsBuilder.ActiveAccount.InstituteId, alert_message_kw) + ((!finalMessage.equals("") ? finalMessage : "")), getHostActivity().getString(R.string.ok), new SweetAlertDialog.OnSweetClickListener() {
                                                                @Override
                                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                    sweetAlertDialog.dismiss();
                                                                }
                                                            }, true);
                                                        }
                                                    }
                                                });
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A malformed body or a missing key ends the handling here, and its
                            // message appears as a toast.
                            ex.printStackTrace();
                            notice.showLongToastWithUiThread(getHostActivity(), ex.getMessage());
                        }
                    } else {
                        response.close();
                    }
                    // The loading view closes after every response, whatever its status or
                    // content.
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scans only from Lollipop on, and only while the adapter is enabled. It registers the state
     * receiver, builds low-latency settings and an empty filter list, clears the collected lists
     * and starts the platform scan. With the adapter off, it shows an alert whose OK button closes
     * the dialog.
     */
    private void scanForBeacon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            mLEScanner = btAdapter.getBluetoothLeScanner();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && btAdapter != null) {
            if (btAdapter.isEnabled()) {
                beaconList = new ArrayList<>();
                peripheralList = new ArrayList<>();
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, final Intent intent) {
                        String action = intent.getAction();
                        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            if (btAdapter != null) {
                                switch (state) {
                                    // Restarts the platform scan with the same settings and
                                    // filters. This is how scanning resumes after onScanFailed
                                    // turns the adapter off.
                                    case BluetoothAdapter.STATE_ON:
                                        if (btAdapter.isEnabled()) {
                                            mLEScanner = btAdapter.getBluetoothLeScanner();
                                            if(mLEScanner != null) {
                                                mLEScanner.startScan(filters, settings, mScanCallback);
                                            }
                                        }
                                        break;
                                    // Re-enables the adapter 500 ms after it starts turning off,
                                    // whether the user or onScanFailed turned it off. This repeats
                                    // as long as the receiver is registered.
                                    case BluetoothAdapter.STATE_TURNING_OFF:
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(className, "bluetooth adapter try to enable");
                                                BluetoothAdapter.getDefaultAdapter().enable();
                                            }
                                        }, 500);
                                        break;
                                }
                            }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // Registered on the host activity. onDismiss and onDestroy unregister it and clear
                // the field so it is not unregistered twice.
                getHostActivity().registerReceiver(receiver, filter);

                // Low-latency mode with no report delay sends each advertisement to onScanResult
                // as it arrives.
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                filters = new ArrayList();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    beaconList.clear();
                    peripheralList.clear();
                    btAdapter.startLeScan(leScanCallback);
                } else {
                    try {
                        beaconList.clear();
                        peripheralList.clear();
                        if (btAdapter.isEnabled()) {
                            mLEScanner = btAdapter.getBluetoothLeScanner();
                            if (mLEScanner != null) {
                                mLEScanner.startScan(filters, settings, mScanCallback);
                            }
                        }
                    } catch (Exception err) {
                        Log.e("hata", err.getMessage());
                    }
                }
            } else {
                // The alert is shown only while the dialog is visible. Its OK button closes the
                // dialog and cancels any timer.
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getDialog() != null && getDialog().isShowing()) {
                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.must_enabled_bt_for_join_attendance, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    dismiss();
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the UI thread because CountDownTimer and the labels need the main looper. If start
     * is before end, any running countdown is replaced by one of end minus start milliseconds with
     * one-second ticks. Otherwise it shows 00:00 and either confirms a finished join or asks the
     * server.
     */
    private void setTimer() {
        try {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Global.CompareDates(start, end) == Global.DateComparison.Date1BeforeDate2) {
                        if(timer != null){
                            timer.cancel();
                            timer = null;
                        }
                        timer = new CountDownTimer(Global.dateDiffByMiliSecond(start, end), 1000) {
                            // Elapsed milliseconds within this countdown only. It restarts at 0
                            // each time setTimer builds a new timer, while secondsForBtWarning
                            // keeps counting.
                            long duration = 0;

                            @Override
                            public void onTick(long millis) {
                                // Splits the remaining time for display. For example, 125000 ms
                                // gives 125 s, which is minute 2 and 5 seconds, shown as "02:05".
                                int seconds = (int) (millis / 1000);
                                int minute = seconds / 60;
                                seconds -= 60 * minute;
                                duration += 1000;
                                secondsForBtWarning += 1000;
                                lblTime.setText(
                                        (minute < 10 ? "0" + minute : minute) + ":" + ((seconds < 10) ? "0" + seconds : seconds)
                                );
                                changeLoadingText();
                                // Even ticks (2000, 4000 and so on) send a join until it succeeds.
                                // Replacing the list afterwards means each request carries only
                                // the beacons seen in the previous two seconds.
                                if (duration % 2000 == 0) {
                                    if (!attended) {
                                        joinAttendance();
                                        beaconList = new ArrayList<>();
                                    }
                                }
                                // Every tenth tick refreshes the window. A successful reply calls
                                // setTimer, which swaps this timer for a new one starting from the
                                // server's time.
                                if (duration % 10000 == 0) {
                                    getAttendanceInfo();
                                }
                                if(secondsForBtWarning > 60000) {
                                    lblBtWarning.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFinish() {
                                getAttendanceInfo();
                            }
                        };
                        timer.start();
                    } else {
                        lblTime.setText("00:00");
                        stopBlinkAnimation();
                        // A joined student whose window has ended gets a five-second success
                        // alert, after which runnable closes the dialog.
                        if (attended) {
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showingalert = false;
                                    Global.showAlertDuration(getHostActivity(), SweetAlertDialog.SUCCESS_TYPE, getHostActivity().getResources().getString(R.string.successfull_join), runnable, 5000);
                                }
                            });
                        } else {
                            getAttendanceInfo();
                        }
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Shows the current variant and advances the index, wrapping from 3 back to 0. It does nothing
     * once the array has been emptied.
     */
    public void changeLoadingText() {
        if (loadingText.length != 0) {
            lblLoading.setText(loadingText[loadingState]);
            loadingState++;
            if (loadingState == 3)
                loadingState = 0;
        }
    }

    /**
     * Fetches the attendance state and acts on its numeric error code. 0 refreshes the window and
     * restarts the timer. 1 means cancelled. 2 shows success or closed, depending on attended. 3
     * means closed and 6 means time ended. Each of these alerts closes the dialog through runnable
     * after 5000 ms, and other codes change nothing.
     */
    public void getAttendanceInfo() {
        requestCount++;
        if (requestCount < 7) {
            String url = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/attendance_info/" + attendanceID;
            Global.sendHttpGetRequest(url, new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    Log.e(className, e.getMessage(), e);
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A network failure resets the pending count and shows an alert whose
                            // OK button closes the dialog.
                            requestCount = 0;
                            Global.closeLoadingView();
                            if (getDialog() != null && getDialog().isShowing()) {
                                Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        dismiss();
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Every response lowers the count, so only calls still waiting add up toward
                    // the limit of seven.
                    requestCount--;
                    // The body is read before the status check, so non-successful bodies are
                    // consumed too.
                    String result = response.body().string();
                    if (response.isSuccessful()) {
                        try {
                            // Here error is an integer, whereas the join reply uses a boolean.
                            int error = new JSONObject(result).getInt("error");
                            if (error == 0) {
                                JSONObject jsonObject = new JSONObject(result).getJSONObject("data");
                                // start becomes the server's current time, which makes end minus
                                // start the time left by the server's clock rather than the
                                // device's.
                                start = Global.StringToDateYMDHMS(jsonObject.getString("att_server_date"));
                                end = Global.StringToDateYMDHMS(jsonObject.getString("att_end_time"));
                                setTimer();
                            } else if (error == 1) // canceled
                            {
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showingalert = false;
                                        Global.showAlertDuration(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getResources().getString(R.string.attendance_cancelled_error), runnable, 5000);
                                    }
                                });
                            } else if (error == 2)
                            {
                                if (attended) {
                                    getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showingalert = false;
                                            Global.showAlertDuration(getHostActivity(), SweetAlertDialog.SUCCESS_TYPE, getHostActivity().getResources().getString(R.string.successfull_join), runnable, 5000);
                                        }
                                    });
                                } else {
                                    getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showingalert = false;
                                            Global.showAlertDuration(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getResources().getString(R.string.attendance_closed), runnable, 5000);
                                        }
                                    });
                                }
                            } else if (error == 3) //closed
                            {
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showingalert = false;
                                        Global.showAlertDuration(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getResources().getString(R.string.attendance_closed), runnable, 5000);
                                    }
                                });
                            } else if (error == 6) {
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showingalert = false;
                                        Global.showAlertDuration(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getResources().getString(R.string.times_end_attendance_warning), runnable, 5000);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // A reply that can't be read sets no timer, so it ends the wait like a failed request.
                            onFailure(call, new IOException(e));
                        }
                    }
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                        }
                    });
                }
            });
        } else {
            // Callers run on the main thread, from ticks, onFinish or setTimer's posted block, so
            // the alert is shown directly.
            Global.closeLoadingView();
            if (getDialog() != null && getDialog().isShowing()) {
                Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.error_because_connection, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dismiss();
                    }
                });
            }
        }
    }

    /**
     * Returns the adapter's name, or its address when no name is set. It fetches the default
     * adapter if scanForBeacon has not yet stored one.
     */
    public String getLocalBluetoothName() {
        if (btAdapter == null) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        String name = btAdapter.getName();
        if (name == null) {
            name = btAdapter.getAddress();
        }
        return name;
    }

    /**
     * Result of a request to enable Bluetooth. Approval restarts the scan, and refusal shows an
     * alert whose OK button closes the dialog and cancels the timer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                scanForBeacon();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.must_enabled_bt_for_join_attendance, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                dismiss();
                                if (timer != null) {
                                    timer.cancel();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * A Dialog with an empty onBackPressed, so the back key does nothing while attendance is in
     * progress.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            // disable back button
            @Override
            public void onBackPressed() {
            }
        };
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is attached, which
        // DialogFragment does after this method returns.
        View v = inflater.inflate(R.layout.dialog_join_att_with_beacon, null);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.beacon_bg);
        initComponent(v);
        // The database helper exists only from this point, after scanning has started but before
        // any join response can arrive.
        FileHelper fh = FileHelper.getInstance(getHostActivity());
        dbHelper = new DatabaseHelper(getHostActivity(), fh);
        // Header reads as the week text, then "number/planned", then the attendances label, all
        // from setter values.
        lblHaftaBilgisi.setText(Global.weekToEnglish(getHostActivity(), week) + " - " + numberOfAttendance + "/" + plannedAttendanceCount + " " + getString(R.string.attendances));
        // Without both setter dates, no identifiers are drawn and no timer runs, so no join is
        // ever sent.
        if (start != null && end != null) {
            attended = false;
            // Each value falls in 0 to 65533, which fits the 16-bit major and minor fields.
            generatedMajor = new Random().nextInt(65534);
            generatedMinor = new Random().nextInt(65534);
            // Upper-cased here to match the upper-cased UUIDs that findBeaconPattern builds.
            beaconUid = SettingsBuilder.ActiveAccount.InstituteBeaconUid.toUpperCase();
            beacon = new JSONObject();
            try {
                beacon.put("uid", beaconUid);
                beacon.put("major", generatedMajor);
                beacon.put("minor", generatedMinor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setTimer();
        }
        return v;
    }

    /**
     * Stops the countdown, both scanners and the receiver when the fragment is destroyed. The
     * receiver field is cleared so a later unregister is skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mScanCallback != null) {
                if (mLEScanner != null)
                    mLEScanner.stopScan(mScanCallback);
            }
            if(receiver != null) {
                getHostActivity().unregisterReceiver(receiver);
                receiver = null;
            }
            if(scannerNew != null) {
                scannerNew.stopScan(scanCallbackNew);
            }
        }
    }

    /**
     * Runs the same shutdown on dismissal. Scans are stopped only while the adapter is enabled,
     * and each stop or unregister ignores the exception raised when it has already happened.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (timer != null) {
            timer.cancel();
        }
        if(btAdapter != null) {
            if (btAdapter != null && btAdapter.isEnabled()) {
                if (mScanCallback != null) {
                    if (mLEScanner != null) {
                        try {
                            mLEScanner.stopScan(mScanCallback);
                        } catch (IllegalStateException ignored) {

                        }
                    }
                }
                if(scannerNew != null) {
                    try {
                        scannerNew.stopScan(scanCallbackNew);
                    } catch (IllegalStateException ignored) {

                    }
                }
            }
            if(receiver != null) {
                try {
                    getHostActivity().unregisterReceiver(receiver);
                } catch (IllegalArgumentException ignored) {

                }
                receiver = null;
            }
        }
    }

    /**
     * Writes nothing to the bundle and does not call super, so setter values are not saved here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    //region Initializers
    public JoinAttendanceViaBeaconDialog setAttendanceID(String attendanceID) {
        this.attendanceID = attendanceID;
        return this;
    }

    /**
     * The end time is also kept in lastEndDate.
     */
    public JoinAttendanceViaBeaconDialog setEndTime(Date end) {
        this.end = end;
        this.lastEndDate = end;
        return this;
    }

    /**
     * Coordinates sent with every join request.
     */
    public JoinAttendanceViaBeaconDialog setLatituteAndLongitute(double latitute, double longitute) {
        this.latitude = latitute;
        this.longitude = longitute;
        return this;
    }

    public JoinAttendanceViaBeaconDialog setNumberOfAttendance(String numberOfAttendance) {
        this.numberOfAttendance = numberOfAttendance;
        return this;
    }

    public JoinAttendanceViaBeaconDialog setPlannedAttendanceCount(String plannedAttendanceCount) {
        this.plannedAttendanceCount = plannedAttendanceCount;
        return this;
    }

    /**
     * Stored as successRunnable and run by runnable after the dialog closes.
     */
    public JoinAttendanceViaBeaconDialog setRunnable(Runnable runnable) {
        this.successRunnable = runnable;
        return this;
    }

    /**
     * Initial window start. The first successful attendance_info reply replaces it with the
     * server's time.
     */
    public JoinAttendanceViaBeaconDialog setStartTime(Date start) {
        this.start = start;
        return this;
    }

    public JoinAttendanceViaBeaconDialog setWeek(String week) {
        this.week = week;
        return this;
    }
    //endregion
}
