/*
 * Tests the change-log list, the change-log dialog that home shows after a build number change,
 * and the lesson reminders with the alarms they schedule. Each test first seeds `server.state()`,
 * a shared JSON tree, or stored preferences, then drives real activities under Robolectric.
 * `timetable` and `course` rewrite the JSON so chosen lessons land on chosen dates. `alarms` and
 * `awaitAlarms` compare the shadow AlarmManager's scheduled alarms with strings built by
 * `reminder`, each made of the notification text, " @ " and the trigger time. Polling is needed
 * because lists, dialogs and alarms appear only after asynchronous work.
 */
package com.zenvolor.eyoklama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvolor.eyoklama.Dialogs.ChangeLogDialog;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.zenvolor.eyoklama.Utils.SharedPreferenceManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class ChangeLogAndRemindersTest extends AppTestBase {
    /**
     * Robolectric's application context, used for intents, stored settings and system services in
     * every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void changeLogListsEachVersionWithItsLines() {
        ChangeLogActivity screen = start(ChangeLogActivity.class, new Intent(app, ChangeLogActivity.class));
        ListView list = screen.findViewById(R.id.lv_change_log);
        // The adapter is set only after the change log loads, so rows are counted once it exists.
        waitFor(() -> list.getAdapter() != null);

        // One row is expected per entry of the `change_log` array in the seeded state.
        assertEquals(server.state().getAsJsonArray("change_log").size(), list.getAdapter().getCount());
        // Row 0 is the newest version; passing a null convert view makes the adapter inflate a
        // fresh row.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("3.2.0", text(newest, R.id.txtVersionCode));
        assertEquals("20 November 2026", text(newest, R.id.txtVersionDate));
        // Only the newest row shows the "new" badge; the older row below expects it GONE.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.txtNew).getVisibility());
        assertEquals(Arrays.asList("Join by QR code", "Support tickets with images", "Faster course list"), lines(newest));
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("3.1.0", text(older, R.id.txtVersionCode));
        assertEquals(View.GONE, older.findViewById(R.id.txtNew).getVisibility());
        assertEquals(Arrays.asList("Notifications list, read and unread", "Bug fixes"), lines(older));
    }

    @Test
    public void aNewBuildNumberShowsTheNewestChangesOnceAndIsStored() {
        signInStudent();
        // A stored build number of "54" differs from the running build, so home is expected to
        // open the change-log dialog.
        SettingsBuilder.setBuildNumber(app, "54");

        MainActivity home = start(MainActivity.class, new Intent(app, MainActivity.class));
        // The fragment is added asynchronously and its view is built later still, so both are
        // waited for.
        waitFor(() -> changeLogDialog(home) != null && changeLogDialog(home).getView() != null);
        View dialog = changeLogDialog(home).getView();
        assertEquals("3.2.0", text(dialog, R.id.txtVersionCode));
        assertEquals(Arrays.asList("Join by QR code", "Support tickets with images", "Faster course list"), lines(dialog));
        // After showing the dialog, home stores "55" in place of "54", so the next start of home
        // finds nothing new.
        assertEquals("55", SettingsBuilder.BuildNumber.getValue(app));

        // A second start of home with the stored number now matching.
        MainActivity again = start(MainActivity.class, new Intent(app, MainActivity.class));
        ListView courses = again.findViewById(R.id.lvCourses);
        // Waiting for the course list and then advancing 500 ms gives a dialog time to appear, so
        // its absence below means something.
        waitFor(() -> courses.getAdapter() != null);
        advance(500);
        assertNull(changeLogDialog(again));
    }

    @Test
    public void reminderSettingsPersistScheduleAlarmsAndTheAlarmPostsANotification() {
        signInStudent();
        // Tomorrow at 10:00, so both lead times tested below still fall in the future.
        LocalDateTime lesson = LocalDate.now().plusDays(1).atTime(10, 0);
        // The week starts on the lesson's own date, so `timetable` gives its slot day number 1.
        timetable(lesson.toLocalDate(), course("102", "Physics I", lesson));

        // `setup()` runs create, start and resume, so the switches and spinners are live.
        ReminderSettingsActivity settings = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        // The custom action bar view carries the screen's title in its `header` text view.
        assertEquals(app.getString(R.string.reminder_settings),
                ((TextView) settings.getSupportActionBar().getCustomView().findViewById(R.id.header)).getText().toString());
        ((Switch) settings.findViewById(R.id.firstReminderSwitch)).performClick();
        // Turning the first reminder on with its default choice is expected to schedule one alarm
        // an hour before the lesson.
        awaitAlarms(reminder("Physics I", lesson.minusHours(1)));
        ((Spinner) settings.findViewById(R.id.firstReminderSpinner)).setSelection(2, false);
        awaitAlarms(reminder("Physics I", lesson.minusHours(3)));
        ((Switch) settings.findViewById(R.id.secondReminderSwitch)).performClick();
        awaitAlarms(reminder("Physics I", lesson.minusHours(3)), reminder("Physics I", lesson.minusMinutes(5)));
        ((Spinner) settings.findViewById(R.id.secondReminderSpinner)).setSelection(2, false);
        awaitAlarms(reminder("Physics I", lesson.minusHours(3)), reminder("Physics I", lesson.minusMinutes(15)));

        ((Switch) settings.findViewById(R.id.firstReminderSwitch)).performClick();
        awaitAlarms(reminder("Physics I", lesson.minusMinutes(15)));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only one alarm is left, so index 0 is the 15-minute one; firing it should post the
        // notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // The notification is posted asynchronously, so the list is polled until it is non-empty.
        waitFor(() -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Lesson reminder", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Physics I lesson is starting soon.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A fresh activity reads the stored settings, proving the switch and spinner states
        // persisted.
        ReminderSettingsActivity restarted = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        assertFalse(((Switch) restarted.findViewById(R.id.firstReminderSwitch)).isChecked());
        assertTrue(((Switch) restarted.findViewById(R.id.secondReminderSwitch)).isChecked());
        assertEquals("3 hours", ((Spinner) restarted.findViewById(R.id.firstReminderSpinner)).getSelectedItem());
        assertEquals("15 minutes", ((Spinner) restarted.findViewById(R.id.secondReminderSpinner)).getSelectedItem());
    }

    @Test
    public void remindersComeLeadTimeBeforeEachCourseDaysFirstStartAndPastOnesAreSkipped() {
        signInStudent();
        // First reminder 2 hours before and second 15 minutes before. The expected times below
        // bear this out, for example 08:30 giving 06:30 and 08:15.
        SharedPreferenceManager.setFirstReminderStatus(app, true);
        SharedPreferenceManager.setFirstReminderTime(app, 2);
        SharedPreferenceManager.setSecondReminderStatus(app, true);
        SharedPreferenceManager.setSecondReminderTime(app, 15);
        // Truncating to whole minutes makes each start time match the HH:mm the course slot
        // stores, so expected trigger times match exactly.
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        // A lesson 16 minutes from now puts its 15-minute reminder one minute ahead. None is
        // expected for it, while "Later" at 18 minutes gets one 3 minutes ahead.
        LocalDateTime withinAMinute = now.plusMinutes(16);
        LocalDateTime inThreeMinutes = now.plusMinutes(18);
        // The day after the near lessons, far enough ahead for both lead times.
        LocalDate day = withinAMinute.toLocalDate().plusDays(1);
        // Starting the week a day earlier gives "Yesterday" day number 1, the near lessons 2,
        // `day` 3 and the day after 4. "Yesterday" lies wholly in the past and expects no alarms.
        timetable(withinAMinute.toLocalDate().minusDays(1),
                course("901", "Yesterday", withinAMinute.minusDays(1)),
                course("902", "Soon", withinAMinute),
                course("903", "Later", inThreeMinutes),
                course("904", "Algebra", day.atTime(10, 0), day.atTime(8, 30), day.plusDays(1).atTime(9, 0)),
                course("905", "Physics", day.atTime(9, 0)));

        // Opening home is what schedules the reminders here; nothing else is touched.
        start(MainActivity.class, new Intent(app, MainActivity.class));

        // Algebra starts at both 08:30 and 10:00 on `day`, yet only the 08:30 start is expected to
        // get reminders: 06:30 and 08:15. Its next day's 09:00 gets 07:00 and 08:45, as does
        // Physics at 09:00.
        awaitAlarms(reminder("Later", inThreeMinutes.minusMinutes(15)),
                reminder("Algebra", day.atTime(6, 30)), reminder("Algebra", day.atTime(8, 15)),
                reminder("Algebra", day.plusDays(1).atTime(7, 0)), reminder("Algebra", day.plusDays(1).atTime(8, 45)),
                reminder("Physics", day.atTime(7, 0)), reminder("Physics", day.atTime(8, 45)));
    }

    private static String text(View parent, int id) {
        // Reads the text of a TextView found under `parent` by id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Collects, in child order, the `log` text of each child of the row's `logs` group; one child
     * stands for one change line.
     */
    private static List<String> lines(View row) {
        ViewGroup logs = row.findViewById(R.id.logs);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < logs.getChildCount(); i++)
            out.add(text(logs.getChildAt(i), R.id.log));
        return out;
    }

    private static ChangeLogDialog changeLogDialog(MainActivity home) {
        // Returns null when no fragment holds this tag or the fragment is of another type.
        Fragment f = home.getFragmentManager().findFragmentByTag("");
        return f instanceof ChangeLogDialog ? (ChangeLogDialog) f : null;
    }

    /** Makes the stand-in's current week start on weekStart and hold only these courses of the student. */
    private void timetable(LocalDate weekStart, JsonObject... courses) {
        // Holds the state's monitor for the whole edit, so any reader locking the same object sees
        // either the old or the new timetable.
        JsonObject state = server.state();
        synchronized (state) {
            int week = state.getAsJsonObject("term").get("current_week").getAsInt();
            // Setting the week count to the current week makes the current week the last one.
            state.getAsJsonObject("term").addProperty("week_count", week);
            // Weeks are numbered from 1, while the calendar array is indexed from 0.
            state.getAsJsonArray("calendar").get(week - 1).getAsJsonObject().addProperty("cal_week_start_date", weekStart.toString());
            JsonArray list = new JsonArray();
            for (JsonObject c : courses) {
                for (JsonElement slot : c.getAsJsonArray("schedule")) {
                    JsonObject s = slot.getAsJsonObject();
                    // The helper-only `date` key is removed and turned into a day number of (days
                    // after weekStart + 1) mod 7: weekStart gives 1, weekStart+2 gives 3,
                    // weekStart+6 gives 0.
                    long offset = ChronoUnit.DAYS.between(weekStart, LocalDate.parse(s.remove("date").getAsString()));
                    s.addProperty("sch_day_number", String.valueOf((offset + 1) % 7));
                }
                list.add(c);
            }
            // Replaces the whole courses array, so the seed's own courses are gone for this test.
            state.add("courses", list);
        }
    }

    /**
     * Builds one course JSON with one schedule slot per start time, each ending at 23:59. Student
     * "1001" is enrolled with status "1" and an empty attendance list; `timetable` later swaps
     * each slot's `date` for a day number.
     */
    private static JsonObject course(String id, String name, LocalDateTime... starts) {
        JsonArray schedule = new JsonArray();
        for (LocalDateTime start : starts) {
            JsonObject slot = new JsonObject();
            slot.addProperty("date", start.toLocalDate().toString());
            // Zero-padded hour and minute with seconds dropped, e.g. 08:05 becomes "08:05".
            slot.addProperty("sch_start_time", String.format("%02d:%02d", start.getHour(), start.getMinute()));
            slot.addProperty("sch_end_time", "23:59");
            slot.addProperty("sch_type", "0");
            slot.addProperty("cls_id", "11");
            slot.addProperty("cls_name", "A-101");
            schedule.add(slot);
        }
        JsonObject course = new JsonObject();
        course.addProperty("cou_id", id);
        course.addProperty("cou_name", name);
        course.addProperty("ct_code", "Z");
        course.addProperty("teacher_id", "2001");
        course.addProperty("absence_limit_ratio", 0.3);
        course.add("schedule", schedule);
        JsonObject students = new JsonObject();
        JsonObject enrolment = new JsonObject();
        enrolment.addProperty("cs_status", "1");
        enrolment.add("attendance", new JsonArray());
        students.add("1001", enrolment);
        course.add("students", students);
        return course;
    }

    private static String reminder(String courseName, LocalDateTime at) {
        // Matches the shape `alarms` produces. `LocalDateTime.toString` leaves out zero seconds,
        // so 06:30:00 prints as "...T06:30" on both sides.
        return courseName + " lesson is starting soon. @ " + at;
    }

    /** The scheduled alarms as "notification text @ trigger time", to the second. */
    private Set<String> alarms() {
        Set<String> out = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each alarm's PendingIntent holds a saved intent whose `notification` extra is the
            // Notification to post.
            Notification n = shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("notification");
            // The trigger time in epoch milliseconds becomes local time in the system zone,
            // truncated to seconds so leftover milliseconds cannot break the match.
            LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtTime), ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS);
            out.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " @ " + at);
        }
        return out;
    }

    private void awaitAlarms(String... expected) {
        // Compared as sets, so alarm order does not matter and duplicates collapse into one.
        Set<String> want = new HashSet<>(Arrays.asList(expected));
        // A 5-second wall-clock limit, after which the assertion below reports the difference.
        long end = System.currentTimeMillis() + 5000;
        while (!want.equals(alarms()) && System.currentTimeMillis() < end) {
            // Each round calls `advance(20)` and sleeps 20 ms, giving the app's work time to
            // progress before the next check.
            advance(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked, which fails the test.
                throw new RuntimeException(e);
            }
        }
        assertEquals(want, alarms());
    }
}
