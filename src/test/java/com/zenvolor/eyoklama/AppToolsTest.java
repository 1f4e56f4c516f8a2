/*
 * Checks app-wide tools: the SQLite request log written for each server call and for uncaught
 * exceptions, the web page screen, BaseActivity's delayed runner, and two dialog fragments.
 * Dialogs are shown on a WebviewActivity opened on about:blank, used only as a host screen. logs()
 * reads the log straight from the app's database file and keys its rows by the status column.
 */
package com.zenvolor.eyoklama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenvolor.eyoklama.Dialogs.AttendanceInfoDialog;
import com.zenvolor.eyoklama.Dialogs.GerekceDialog;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.zenvolor.eyoklama.Utils.UnCaughtException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AppToolsTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void eachCallsOutcomeIsStoredInTheRequestLog() {
        signInStudent();
        // The attendance window runs from now to 600000 ms (ten minutes) later, so both scans fall
        // inside it and reach the server.
        StudentQRCodeReader reader = start(StudentQRCodeReader.class, new Intent(app, StudentQRCodeReader.class)
                .putExtra(StudentLessonActivity.ATTENDANCE_ID, "5002")
                .putExtra(StudentLessonActivity.START_DATE, new Date())
                .putExtra(StudentLessonActivity.END_DATE, new Date(System.currentTimeMillis() + 600000)));

        // A code the server rejects is answered with ERROR_PASSWORD_DOES_NOT_MATCH and shown as
        // the wrong_password alert; the next scan sends an accepted code.
        reader.handleResult(new Result("EYQR-WRONG", null, null, BarcodeFormat.QR_CODE));
        waitForAlert(reader.getString(R.string.wrong_password));
        reader.handleResult(new Result("EYQR-102-7F3A9C", null, null, BarcodeFormat.QR_CODE));
        // Rows are written after each answer arrives on another thread, so the test waits until
        // both are stored.
        waitFor(() -> logs().size() == 2);

        // Status "0" is the failed call and "1" the successful one; logs() keeps one row per
        // status.
        Map<String, String> failed = logs().get("0"), succeeded = logs().get("1");
        for (Map<String, String> row : Arrays.asList(failed, succeeded)) {
            assertEquals(SettingsBuilder.ActiveAccount.UserUniqueID, row.get("user_id"));
            assertEquals(server.url() + "/terminal/student_attendance_v3", row.get("endpoint"));
            // The time column is local time in yyyy-MM-dd HH:mm:ss form, checked to be within 60 s
            // of now.
            LocalDateTime time = LocalDateTime.parse(row.get("time"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            assertTrue(Math.abs(ChronoUnit.SECONDS.between(time, LocalDateTime.now())) < 60);
        }
        assertTrue(failed.get("parameters").contains("\"att_pass\":\"EYQR-WRONG\""));
        assertTrue(failed.get("response").contains("ERROR_PASSWORD_DOES_NOT_MATCH"));
        assertTrue(succeeded.get("response").contains("attst_id"));
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndHandedOn() {
        // Saves both the JVM default handler and UnCaughtException's static previousHandler so the
        // finally block can restore them for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Object beforeInstalled = ReflectionHelpers.getStaticField(UnCaughtException.class, "previousHandler");
        List<Throwable> handedOn = new ArrayList<>();
        // The recording handler is installed before MainActivity is created, so the app's handler,
        // installed during creation, must pass exceptions on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            Robolectric.buildActivity(MainActivity.class).create();
            IllegalStateException crash = new IllegalStateException("boom");
            // Calls the installed default handler directly with a known exception instead of
            // crashing a thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
            Map<String, String> row = logs().get("0");
            // No account is active (setup clears it), so the row's user is Anonymous, the
            // parameters column holds the thread name and the response starts with the exception's
            // text.
            assertEquals("Anonymous", row.get("user_id"));
            assertEquals("UncaughtException", row.get("endpoint"));
            assertEquals(Thread.currentThread().getName(), row.get("parameters"));
            assertTrue(row.get("response").startsWith("java.lang.IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            ReflectionHelpers.setStaticField(UnCaughtException.class, "previousHandler", beforeInstalled);
        }
    }

    @Test
    public void webPageLoadsItsUrlUnderItsHeaderAndPdfsThroughTheViewer() {
        // A page URL is loaded unchanged, and HEADER becomes the text of the action bar's custom
        // header view.
        WebviewActivity page = start(WebviewActivity.class, new Intent(app, WebviewActivity.class)
                .putExtra("URL", "https://eyoklama.example/help.html").putExtra("HEADER", "Help"));
        assertEquals("https://eyoklama.example/help.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Help", ((TextView) page.getSupportActionBar().getCustomView().findViewById(R.id.header)).getText().toString());

        // A .pdf URL is instead loaded through an online document viewer, with the original URL
        // percent-encoded as its url parameter.
        WebviewActivity pdf = start(WebviewActivity.class, new Intent(app, WebviewActivity.class)
                .putExtra("URL", "https://eyoklama.example/guide.pdf").putExtra("HEADER", "Guide"));
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Feyoklama.example%2Fguide.pdf",
                shadowOf((WebView) pdf.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void runDelayedWaitsTheGivenTime() {
        AtomicInteger calls = new AtomicInteger();
        // runDelayed is a BaseActivity method called by reflection on a host screen with a 1000 ms
        // delay; it must not run at 900 ms and must run once at 1000 ms, measured on the main
        // looper clock.
        ReflectionHelpers.callInstanceMethod(BaseActivity.class, host(), "runDelayed",
                ClassParameter.from(Runnable.class, (Runnable) calls::incrementAndGet), ClassParameter.from(long.class, 1000L));
        advance(900);
        assertEquals(0, calls.get());
        advance(100);
        assertEquals(1, calls.get());
    }

    @Test
    public void attendanceInfoShowsThePercentCountsDownThenCallsItsListenerAndCloses() {
        Activity host = host();
        AtomicInteger calls = new AtomicInteger();
        // 3 of 4 is shown as the text "3/4" and as progress 75, that is 3 * 100 / 4.
        AttendanceInfoDialog dialog = AttendanceInfoDialog.CreateNew().setValues(3, 4).setListener(calls::incrementAndGet);
        dialog.show(host.getFragmentManager(), "info");
        waitFor(() -> dialog.getView() != null);

        assertEquals("3/4", ((TextView) dialog.getView().findViewById(R.id.progress_text)).getText().toString());
        assertEquals(75, ((ProgressBar) dialog.getView().findViewById(R.id.progress_bar)).getProgress());
        TextView countdown = dialog.getView().findViewById(R.id.countdown_text);
        // The countdown text must reach three seconds before the listener is called; the listener
        // then runs once when it ends.
        waitFor(() -> countdown.getText().toString().equals("This window will close in 3 seconds."));
        assertEquals(0, calls.get());
        waitFor(() -> calls.get() == 1);
        advance(100);
        // After the listener, the looper runs briefly so the dialog's removal from its host
        // completes.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void attendanceInfoWithNoTotalDoesNotCountDown() throws InterruptedException {
        Activity host = host();
        AtomicInteger calls = new AtomicInteger();
        // With a total of 0, no countdown starts.
        AttendanceInfoDialog dialog = AttendanceInfoDialog.CreateNew().setValues(0, 0).setListener(calls::incrementAndGet);
        dialog.show(host.getFragmentManager(), "info");
        waitFor(() -> dialog.getView() != null);

        // Sleeps in real time and also advances the looper, so a countdown of either kind would
        // have had time to change the text or call the listener.
        Thread.sleep(1500);
        advance(100);
        assertEquals("", ((TextView) dialog.getView().findViewById(R.id.countdown_text)).getText().toString());
        assertEquals(0, calls.get());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void reasonDialogShowsTheStudentAndSaveHandsOnTheTypedReason() {
        Activity host = host();
        AtomicReference<String> saved = new AtomicReference<>();
        // The student's name and number are shown joined by " | ", and Save hands the typed reason
        // to the given function.
        GerekceDialog dialog = GerekceDialog.CreateNew().setStudentName("Elif Demir").setStudentNumber("20231001")
                .setButtonClickedFunction(saved::set);
        dialog.show(host.getFragmentManager(), "reason");
        waitFor(() -> dialog.getView() != null);

        assertEquals("Elif Demir | 20231001", ((TextView) dialog.getView().findViewById(R.id.ogrenciBilgisi)).getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.txtReason)).setText("Hospital appointment");
        dialog.getView().findViewById(R.id.btnSave).performClick();
        assertEquals("Hospital appointment", saved.get());
    }

    @Test
    public void reasonDialogRecreatedAfterRotationClosesInsteadOfCrashingOnSave() {
        // Keeps the ActivityController so the host can be recreated the way a rotation does.
        ActivityController<WebviewActivity> host = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(app, WebviewActivity.class).putExtra("URL", "about:blank").putExtra("HEADER", "")).setup();
        GerekceDialog.CreateNew().setStudentName("Elif Demir").setStudentNumber("20231001").setButtonClickedFunction(text -> { })
                .show(host.get().getFragmentManager(), "reason");
        assertNotNull(fragment(host.get(), GerekceDialog.class));

        // Recreation destroys the host and builds a new one; the fragment manager restores the
        // dialog with its student line.
        host.recreate();
        GerekceDialog recreated = fragment(host.get(), GerekceDialog.class);
        assertEquals("Elif Demir | 20231001", ((TextView) recreated.getView().findViewById(R.id.ogrenciBilgisi)).getText().toString());
        // Save on the restored dialog must leave no reason dialog on the host, and the click must
        // not throw.
        recreated.getView().findViewById(R.id.btnSave).performClick();
        assertNull(fragment(host.get(), GerekceDialog.class));
    }

    /** An app screen to show the dialogs on. */
    private Activity host() {
        // Opens about:blank with an empty header, giving the dialogs an app activity with a
        // fragment manager.
        return start(WebviewActivity.class, new Intent(app, WebviewActivity.class).putExtra("URL", "about:blank").putExtra("HEADER", ""));
    }

    /** The rows of the request log keyed by status ("0" failed, "1" succeeded), each as column to value. */
    private Map<String, Map<String, String>> logs() {
        Map<String, Map<String, String>> rows = new HashMap<>();
        // Before any call is logged the database file does not exist, so an empty map is returned
        // instead of creating the file.
        if (!app.getDatabasePath("eyoklama.sqlite3").exists())
            return rows;
        // Opened read only so reading the log cannot change the app's database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("eyoklama.sqlite3").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.query("logs", null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                // Every column is read as a string, so numeric columns such as status come back as
                // text like "0" or "1".
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.put(c.getColumnName(i), c.getString(i));
                // A later row with the same status replaces an earlier one.
                rows.put(row.get("status"), row);
            }
        } finally {
            // The cursor is closed by try-with-resources and the database here, even when a read
            // throws.
            db.close();
        }
        return rows;
    }
}
