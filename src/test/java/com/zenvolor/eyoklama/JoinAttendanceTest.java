/*
 * Tests joining an open attendance by password dialog, by QR reader activity and by Bluetooth
 * beacon, along with the join's failure alerts. Opening course 101 brings up the password dialog
 * by itself, course 102 starts the QR reader and course 103 opens a dialog that scans for beacons.
 * Location, permissions and Bluetooth are therefore set through Robolectric shadows before
 * `openCourse`. Success is read back from the `joined` map of each attendance in `server.state()`,
 * and `server.failWith` replaces an endpoint's reply to test alerts. A beacon join also starts
 * `BeaconAttendanceService`, checked here by building it directly.
 */
package com.zenvolor.eyoklama;

import static com.zenvolor.eyoklama.CourseAndJoinTest.attendance;
import static com.zenvolor.eyoklama.CourseAndJoinTest.nextStarted;
import static com.zenvolor.eyoklama.CourseAndJoinTest.openCourse;
import static com.zenvolor.eyoklama.CourseAndJoinTest.openHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenvolor.eyoklama.Services.BeaconAttendanceService;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Joining the open attendance by password, QR and beacon, and the join's errors. */
public class JoinAttendanceTest extends AppTestBase {
    /**
     * The uuid these tests expect a beacon join to accept; a beacon with another uuid is ignored.
     */
    private static final String BEACON_UID = "3F7A2C1E-9B4D-4E8A-A6F1-2D5C7B9E0A13";

    private JsonObject joined(String attId) {
        // Map from student id to join record for the given attendance; empty until someone joins.
        return attendance(server.state(), attId).getAsJsonObject("joined");
    }

    private static DialogFragment joinDialog(StudentLessonActivity course) {
        // The dialog is added asynchronously, so the tag is polled before the fragment is read.
        waitFor(() -> course.getFragmentManager().findFragmentByTag(StudentLessonActivity.JOIN_ATTENDANCE) != null);
        return (DialogFragment) course.getFragmentManager().findFragmentByTag(StudentLessonActivity.JOIN_ATTENDANCE);
    }

    private static void typePassword(DialogFragment dialog, String password) {
        // Fills the dialog's password field and presses the dialog's own join button.
        EditText field = dialog.getDialog().findViewById(R.id.txtPassword);
        field.setText(password);
        dialog.getDialog().findViewById(R.id.btnJoinAttendance).performClick();
    }

    private static void confirmAlert() {
        // Presses confirm on the most recent dialog, which is the alert just waited for.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    /** Bluetooth on, with BLE and advertising, as the beacon join and its service need. */
    private static void enableAdvertising() {
        // Multiple advertisement support is needed for the service's transmitter; the BLE feature
        // flag lets the scan start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void allowLocation(double lat, double lng) {
        // A default accuracy of 10 metres, close enough for the fix to be accepted.
        allowLocation(lat, lng, 10);
    }

    /** Grants every permission the join asks for, turns location on and gives GPS a fix this close in metres. */
    private static void allowLocation(double lat, double lng, float accuracy) {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the join asks for is granted. Location and the GPS provider are turned
        // on, and GPS reports the given last known fix.
        shadowOf(app).grantPermissions(StudentLessonActivity.getRequiredPermissions());
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void saveLocationInfo() {
        // Turns on location recording in the attendance params, which makes joins wait for a fix
        // and send it.
        server.state().getAsJsonObject("attendance_params").addProperty("save_location_info", "1");
    }

    @Test
    public void joinsByPassword() throws Exception {
        StudentLessonActivity course = openCourse(openHome(), "101");
        DialogFragment dialog = joinDialog(course);
        TextView time = dialog.getDialog().findViewById(R.id.lblTime);
        // The countdown shows two digits starting with 2 or 3, a colon and two more digits; the
        // wait is for its first real value.
        waitFor(() -> time.getText().toString().matches("[23]\\d:\\d\\d"));
        String shown = time.getText().toString();
        // Two seconds later the label must have changed, proving it ticks.
        advance(2000);
        assertNotEquals(shown, time.getText().toString());

        // A wrong password brings the wrong-password alert and records no join.
        typePassword(dialog, "1111");
        waitForAlert(course.getString(R.string.wrong_password));
        assertEquals(0, joined("5001").size());

        // After the alert, pressing join again must bring a new dialog instance, not the old one.
        confirmAlert();
        course.findViewById(R.id.btnJoinAttendance).performClick();
        waitFor(() -> joinDialog(course) != dialog);
        // The seeded password for attendance 5001.
        typePassword(joinDialog(course), "4827");
        waitForAlert(course.getString(R.string.successfull_join));
        assertTrue(joined("5001").has("1001"));
        // After a successful join the screen stays open and finishes only about 5 seconds later.
        assertFalse(course.isFinishing());
        advance(5000);
        assertTrue(course.isFinishing());
    }

    @Test
    public void passwordJoinShowsTheStudentAlertAndClosesOnOk() throws Exception {
        // The join endpoint answers with success plus an alert meant for the student. Its message
        // keyword is shown as the alert text, and the screen closes on OK, not by itself.
        server.failWith("student_attendance_v3", 200, "{\"error\":false,\"data\":{\"attst_id\":\"1\"},"
                + "\"alert\":[{\"show_student\":true,\"student_message_kw\":\"LATE_JOIN\",\"message2_kw\":\"\"}]}");
        StudentLessonActivity course = openCourse(openHome(), "101");
        typePassword(joinDialog(course), "4827");
        waitForAlert("LATE_JOIN");
        assertFalse(course.isFinishing());
        confirmAlert();
        assertTrue(course.isFinishing());
    }

    @Test
    public void passwordJoinThatCannotReachTheServerClosesTheLoadingView() throws Exception {
        StudentLessonActivity course = openCourse(openHome(), "101");
        DialogFragment dialog = joinDialog(course);
        // Points requests at a loopback port with no listener, so the join request fails to
        // connect.
        SettingsBuilder.ActiveAccount.InstituteServerURL = "http://127.0.0.1:1";
        typePassword(dialog, "4827");
        waitForAlert(course.getString(R.string.unexpected_error));
        // The static `LoadingView` in `Global` must be null again after the failure.
        assertNull(ReflectionHelpers.getStaticField(Global.class, "LoadingView"));
    }

    @Test
    public void passwordDialogCountsDownAgainWhenTheAttendanceIsExtended() throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The attendance is set to end 20 seconds from now, in the same "yyyy-MM-dd HH:mm:ss" form
        // the seed uses.
        synchronized (server.state()) {
            attendance(server.state(), "5001").addProperty("att_end_time", LocalDateTime.now().plusSeconds(20).format(format));
        }
        StudentLessonActivity course = openCourse(openHome(), "101");
        TextView time = joinDialog(course).getDialog().findViewById(R.id.lblTime);
        // Once the dialog is open, the end moves 30 minutes out. Advancing past the old 20-second
        // end, the label must show the longer countdown again.
        synchronized (server.state()) {
            attendance(server.state(), "5001").addProperty("att_end_time", LocalDateTime.now().plusMinutes(30).format(format));
        }
        advance(21000);
        waitFor(() -> time.getText().toString().matches("[23]\\d:\\d\\d"));
    }

    @Test
    public void passwordJoinWaitsForLocationAndSendsIt() throws Exception {
        saveLocationInfo();
        // Permissions are granted but location is off, so opening the course must alert and open
        // no join dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StudentLessonActivity.getRequiredPermissions());
        shadowOf(locationManager()).setLocationEnabled(false);
        MainActivity home = openHome();

        StudentLessonActivity course = openCourse(home, "101");
        waitForAlert(course.getString(R.string.location_not_open_error));
        assertNull(course.getFragmentManager().findFragmentByTag(StudentLessonActivity.JOIN_ATTENDANCE));

        // Cancels the alert, then turns location on with a fix and tries again.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        allowLocation(41.0151, 28.9795);
        course.findViewById(R.id.btnJoinAttendance).performClick();
        typePassword(joinDialog(course), "4827");
        waitFor(() -> joined("5001").has("1001"));
        JsonObject record = joined("5001").getAsJsonObject("1001");
        // The join record carries the fix, compared to within 1e-4 degrees.
        assertEquals(41.0151, record.get("lat").getAsDouble(), 1e-4);
        assertEquals(28.9795, record.get("lng").getAsDouble(), 1e-4);
    }

    @Test
    public void deniedLocationOffersTheSettings() throws Exception {
        saveLocationInfo();
        allowLocation(41.0151, 28.9795);
        // Location permissions are denied after `allowLocation` granted them, so only the location
        // checks fail.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        StudentLessonActivity course = openCourse(openHome(), "101");
        waitForAlert(course.getString(R.string.location_permission_error));
        confirmAlert();

        // Replays the app's last permission request with the current, denied results, as the
        // system would answer it.
        String[] asked = shadowOf(course).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++)
            answers[i] = course.checkSelfPermission(asked[i]);
        course.onRequestPermissionsResult(1, asked, answers);
        TextView cancel = ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button);
        // The follow-up alert's cancel button offers not giving the permission.
        assertEquals(course.getString(R.string.not_give_permission), cancel.getText().toString());
        assertNull(course.getFragmentManager().findFragmentByTag(StudentLessonActivity.JOIN_ATTENDANCE));
    }

    @Test
    public void passwordJoinWaitsForACloseFix() throws Exception {
        saveLocationInfo();
        // No last known fix is available, so the app must ask for location updates; the fix later
        // given is 72 m accurate.
        allowLocation(41.0151, 28.9795, 72);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        StudentLessonActivity course = openCourse(openHome(), "101");
        waitFor(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        advance(1000);
        // No dialog opens while the only fix is 72 metres accurate.
        assertNull(course.getFragmentManager().findFragmentByTag(StudentLessonActivity.JOIN_ATTENDANCE));

        // A second 72 m fix still opens nothing.
        allowLocation(41.0151, 28.9795, 72);
        advance(1000);
        assertNull(course.getFragmentManager().findFragmentByTag(StudentLessonActivity.JOIN_ATTENDANCE));

        // A 35 m fix is close enough where 72 m was not, and the dialog opens.
        allowLocation(41.0151, 28.9795, 35);
        advance(1000);
        joinDialog(course);
    }

    @Test
    public void joinsByQrCode() throws Exception {
        saveLocationInfo();
        allowLocation(39.92, 32.85);
        // Course 102 starts the QR reader with the attendance, course and current fix as extras.
        StudentLessonActivity course = openCourse(openHome(), "102");
        Intent scan = nextStarted(StudentQRCodeReader.class);
        assertEquals("5002", scan.getStringExtra(StudentLessonActivity.ATTENDANCE_ID));
        assertEquals("Physics I", scan.getStringExtra(StudentLessonActivity.COURSE_NAME));
        assertEquals("102", scan.getStringExtra(StudentLessonActivity.COURSE_ID));
        assertEquals(39.92, scan.getExtras().getDouble(StudentLessonActivity.LATITUDE), 1e-9);
        assertEquals(32.85, scan.getExtras().getDouble(StudentLessonActivity.LONGITUDE), 1e-9);

        // The camera permission is granted before the reader starts, which it needs to scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        StudentQRCodeReader reader = start(StudentQRCodeReader.class, scan);
        // The first code is rejected with the wrong-password alert and no join is recorded.
        reader.handleResult(new Result("EYQR-102-0000", null, null, BarcodeFormat.QR_CODE));
        waitForAlert(reader.getString(R.string.wrong_password));
        assertEquals(0, joined("5002").size());

        // The second code is accepted, and the join record carries the fix passed to the reader.
        reader.handleResult(new Result("EYQR-102-7F3A9C", null, null, BarcodeFormat.QR_CODE));
        waitForAlert(reader.getString(R.string.successfull_join));
        assertEquals(39.92, joined("5002").getAsJsonObject("1001").get("lat").getAsDouble(), 1e-4);
        assertEquals(32.85, joined("5002").getAsJsonObject("1001").get("lng").getAsDouble(), 1e-4);
        // Five seconds after success, both the reader and the course screen finish.
        advance(5000);
        assertTrue(reader.isFinishing());
        assertTrue(course.isFinishing());
    }

    @Test
    public void qrJoinShowsALoneWarningAndClosesTheLoadingViewOnNetworkFailure() throws Exception {
        openCourse(openHome(), "102");
        StudentQRCodeReader reader = start(StudentQRCodeReader.class, nextStarted(StudentQRCodeReader.class));
        // The reply is replaced only after the reader has started, so only this join gets the
        // alert.
        server.failWith("student_attendance_v3", 200, "{\"error\": false, \"data\": {\"attst_id\": \"7702\"},"
                + " \"alert\": [{\"show_student\": true, \"student_message_kw\": \"Joined late.\"}]}");
        reader.handleResult(new Result("EYQR-102-7F3A9C", null, null, BarcodeFormat.QR_CODE));
        waitForAlert("Joined late.");
        // Confirming the lone warning finishes the reader.
        confirmAlert();
        assertTrue(reader.isFinishing());

        // An unreachable server URL makes the next scan fail with the loading error and clears
        // `LoadingView`.
        SettingsBuilder.ActiveAccount.InstituteServerURL = "http://127.0.0.1:1";
        reader.handleResult(new Result("EYQR-102-0000", null, null, BarcodeFormat.QR_CODE));
        waitForAlert(reader.getString(R.string.loading_error));
        assertNull(ReflectionHelpers.getStaticField(Global.class, "LoadingView"));
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data 02 15, uuid, major, minor, tx power. */
    private static ScanResult beacon(String uuid, int major, int minor) {
        // 30 bytes: 9 of header, 16 of uuid, 2 each of major and minor, and 1 of tx power.
        UUID id = UUID.fromString(uuid);
        ByteBuffer record = ByteBuffer.allocate(30)
                .put(new byte[]{2, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // `ScanRecord.parseFromBytes` is hidden API, so it is called by reflection.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record.array()));
        // A fixed device address, RSSI of -60 and timestamp 0; only the record's contents matter
        // here.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), scanRecord, -60, 0);
    }

    private static void see(ScanResult result) {
        // Delivers the result to every scan callback the app has registered.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** Gives an answer that changes nothing on screen time to arrive. */
    private static void settle() throws InterruptedException {
        // About half a second of idling the main looper and sleeping in 10 ms steps.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void joinsByBeaconAndStartsAdvertising() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        enableAdvertising();
        allowLocation(0, 0);
        StudentLessonActivity course = openCourse(openHome(), "103");
        DialogFragment dialog = joinDialog(course);
        View success = dialog.getDialog().findViewById(R.id.successText);

        // A beacon with a foreign uuid gives no success and no alert.
        see(beacon("0A0B0C0D-0000-4000-8000-000000000001", 1203, 42));
        advance(2000);
        settle();
        assertEquals(View.GONE, success.getVisibility());
        assertNull(latestAlertText());

        // The matching uuid joins attendance 5003 and shows the success text.
        see(beacon(BEACON_UID, 1203, 42));
        advance(2000);
        waitFor(() -> success.getVisibility() == View.VISIBLE);
        assertTrue(joined("5003").has("1001"));

        // The join also starts the advertising service with the beacon uuid as an extra.
        Intent advertise = shadowOf(app).getNextStartedService();
        assertEquals(BeaconAttendanceService.class.getName(), advertise.getComponent().getClassName());
        assertEquals(BEACON_UID, advertise.getStringExtra("uuid"));
        // The service is built and started directly, since Robolectric only records the start.
        BeaconAttendanceService service = Robolectric.buildService(BeaconAttendanceService.class, advertise)
                .create().startCommand(0, 1).get();
        assertTrue(service.bTransmitter.beaconTransmitter.isStarted());
        // The transmitter's beacon id is the uuid in lower case, as `UUID.toString` prints it.
        assertEquals(BEACON_UID.toLowerCase(), service.bTransmitter.beacon.getId1().toString());
        service.stoptimertask();
    }

    @Test
    public void beaconScanTurnsBluetoothBackOnAfterItsFirstFailure() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on with BLE but without advertising support, enough for the scan to start.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        allowLocation(0, 0);
        joinDialog(openCourse(openHome(), "103"));

        // Iterates over a copy, so the loop is unaffected if a callback changes the registered
        // set.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // The first scan failure is expected to turn Bluetooth off.
        assertFalse(adapter.isEnabled());
        // A turning-off broadcast, followed by a second of advancing, must end with Bluetooth
        // enabled again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        advance(1000);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void aSecondStartOfTheBeaconServiceCountsItsFiveMinutesAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        enableAdvertising();
        // The service reads uuid, major and minor as string extras.
        Intent advertise = new Intent(app, BeaconAttendanceService.class)
                .putExtra("uuid", BEACON_UID).putExtra("major", "1203").putExtra("minor", "42");
        ServiceController<BeaconAttendanceService> controller = Robolectric.buildService(BeaconAttendanceService.class, advertise)
                .create().startCommand(0, 1);
        BeaconAttendanceService service = controller.get();
        // Puts the counter one second short of 300, i.e. five minutes.
        service.second = 299;

        // A second start command must reset the counter. After 1.5 s it is at most 3 and
        // advertising is still on.
        controller.startCommand(0, 2);
        Thread.sleep(1500);
        assertTrue(service.bTransmitter.beaconTransmitter.isStarted());
        assertTrue(service.second <= 3);
        service.stoptimertask();
    }

    @Test
    public void joinErrorsShowTheirAlerts() throws Exception {
        MainActivity home = openHome();
        StudentLessonActivity course = openCourse(home, "101");
        DialogFragment dialog = joinDialog(course);
        // Attendance 5001 is closed after its dialog opened, so a right password gets the
        // no-open-attendance alert.
        attendance(server.state(), "5001").addProperty("closed", true);
        typePassword(dialog, "4827");
        waitForAlert(course.getString(R.string.open_attendance_notfound));

        openCourse(home, "102");
        StudentQRCodeReader reader = start(StudentQRCodeReader.class, nextStarted(StudentQRCodeReader.class));
        // Removing attendance 5002 entirely makes a valid QR code get the closed-attendance alert.
        server.state().getAsJsonArray("attendances").remove(attendance(server.state(), "5002"));
        reader.handleResult(new Result("EYQR-102-7F3A9C", null, null, BarcodeFormat.QR_CODE));
        waitForAlert(reader.getString(R.string.attendance_closed));
    }
}
