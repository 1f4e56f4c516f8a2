/*
 * Tests the course screen: its header, absence warnings and per-week attendance icons, and the
 * alerts from its join button when no join screen opens. Its static helpers are shared with the
 * join tests. `openHome` signs in and waits for the course list, `openCourse` taps a row and
 * starts the activity home asked for, and `nextStarted` drains Robolectric's started-activity
 * queue. `attendance` and `enrolment` reach into `server.state()` so a test can change the seed
 * before opening screens. Icons are counted as ImageViews in a row's view tree.
 */
package com.zenvolor.eyoklama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The course screen, and the answers of its join button. */
public class CourseAndJoinTest extends AppTestBase {

    /** Signs the seed's student in and opens home, waiting for its courses and the institute's params. */
    static MainActivity openHome() throws Exception {
        signInStudent();
        Application app = RuntimeEnvironment.getApplication();
        // Stores the installed package's own versionCode as the build number. Home then finds no
        // build change, since in the change-log tests a differing number brings up a dialog.
        SettingsBuilder.setBuildNumber(app, String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView courses = home.findViewById(R.id.lvCourses);
        // Waits for the course list and for the active institute's login info; joins depend on
        // both being present.
        waitFor(() -> courses.getAdapter() != null && Global.instituteLoginInfo.containsKey(SettingsBuilder.ActiveAccount.InstituteId));
        return home;
    }

    /** Taps the course's row on home and starts the course screen it asks for, once it has loaded. */
    static StudentLessonActivity openCourse(MainActivity home, String couId) {
        ListView courses = home.findViewById(R.id.lvCourses);
        // Rows hold JSONObjects; every row whose `cou_id` matches is clicked. If none matches,
        // nothing is clicked and the wait in `nextStarted` never succeeds.
        for (int i = 0; i < courses.getAdapter().getCount(); i++)
            if (((JSONObject) courses.getAdapter().getItem(i)).optString("cou_id").equals(couId))
                shadowOf(courses).performItemClick(i);
        // The intent home asked for is started by the test itself, because Robolectric only
        // records started activities.
        StudentLessonActivity course = start(StudentLessonActivity.class, nextStarted(StudentLessonActivity.class));
        ListView weeks = course.findViewById(R.id.lvAttendance);
        // The course screen is ready once its week list has an adapter.
        waitFor(() -> weeks.getAdapter() != null);
        return course;
    }

    /** Waits for the app to start an activity of this type, passing over any others it started. */
    static Intent nextStarted(Class<?> type) {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] next = {null};
        waitFor(() -> {
            // Each call removes the intent from the queue, so activities of other types started
            // earlier are passed over and lost.
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && type.getName().equals(next[0].getComponent().getClassName());
        });
        return next[0];
    }

    static JsonObject attendance(JsonObject state, String attId) {
        // Linear search of `attendances` by `att_id`; a missing id fails the test with that id as
        // the message.
        for (int i = 0; i < state.getAsJsonArray("attendances").size(); i++) {
            JsonObject a = state.getAsJsonArray("attendances").get(i).getAsJsonObject();
            if (a.get("att_id").getAsString().equals(attId))
                return a;
        }
        throw new AssertionError(attId);
    }

    static JsonObject enrolment(JsonObject state, int course) {
        // `course` is an index into the courses array, not a course id; the enrolment is keyed by
        // student "1001".
        return state.getAsJsonArray("courses").get(course).getAsJsonObject().getAsJsonObject("students").getAsJsonObject("1001");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Counts ImageViews in the subtree recursively; views that are neither ImageViews nor groups
     * count 0.
     */
    private static int icons(View view) {
        if (view instanceof ImageView)
            return 1;
        int n = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                n += icons(((ViewGroup) view).getChildAt(i));
        return n;
    }

    private static int[] iconsPerWeek(StudentLessonActivity course) {
        ListView weeks = course.findViewById(R.id.lvAttendance);
        int[] n = new int[weeks.getAdapter().getCount()];
        // Each week row is inflated fresh with no convert view, so the counts come from the
        // adapter's data alone.
        for (int i = 0; i < n.length; i++)
            n[i] = icons(weeks.getAdapter().getView(i, null, weeks));
        return n;
    }

    @Test
    public void courseScreenShowsTheCourseTheWarningsAndTheWeeks() throws Exception {
        StudentLessonActivity course = openCourse(openHome(), "101");
        View screen = course.getWindow().getDecorView();

        assertEquals("Introduction to Programming", text(screen, R.id.lblLessonName));
        assertEquals("Dr. Ayşe Yılmaz", text(screen, R.id.lblDepartmentName));
        assertEquals("Elif Demir - 20231001", text(screen, R.id.lblStudentInfo));
        // The course status gives the hours left before each absence limit is reached.
        assertEquals("Theoretical: you can miss 6 more hours.", text(screen, R.id.theoreticalNotAttendTxt));
        assertEquals("Practical: you can miss 3 more hours.", text(screen, R.id.practicalNotAttendTxt));

        // Four past weeks with 3 icons each. The current, fifth week is shown apart with its
        // Monday visible and a single icon.
        assertEquals("[3, 3, 3, 3]", java.util.Arrays.toString(iconsPerWeek(course)));
        View current = course.findViewById(R.id.current_attendance_layout);
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals("5th week", text(current, R.id.lblAttendanceWeek));
        assertEquals(View.VISIBLE, current.findViewById(R.id.lytAttendanceDayMonday).getVisibility());
        assertEquals(1, icons(current));
    }

    @Test
    public void eachIconGoesToItsOwnDayWhenDaysInterleave() throws Exception {
        JsonArray schedule = server.state().getAsJsonArray("courses").get(0).getAsJsonObject().getAsJsonArray("schedule");
        // Moves the second slot to day 3 and the third to day 1, so days alternate in schedule
        // order. Monday is then expected to hold two icons and Wednesday one.
        schedule.get(1).getAsJsonObject().addProperty("sch_day_number", "3");
        schedule.get(2).getAsJsonObject().addProperty("sch_day_number", "1");

        StudentLessonActivity course = openCourse(openHome(), "101");
        ListView weeks = course.findViewById(R.id.lvAttendance);
        View week = weeks.getAdapter().getView(0, null, weeks);
        assertEquals(2, icons(week.findViewById(R.id.tableLayoutDayMonday)));
        assertEquals(1, icons(week.findViewById(R.id.tableLayoutDayWednesday)));
    }

    @Test
    public void pastWeeksFollowCsAttendanceOnceNoAttendanceIsOpen() throws Exception {
        JsonObject state = server.state();
        // With attendance 5001 closed and the fifth entry of the student's attendance list set,
        // the fifth week joins the past weeks and the current-week layout hides.
        attendance(state, "5001").addProperty("closed", true);
        enrolment(state, 0).getAsJsonArray("attendance").set(4, new JsonPrimitive("1XX"));

        StudentLessonActivity course = openCourse(openHome(), "101");

        assertEquals("[3, 3, 3, 3, 3]", java.util.Arrays.toString(iconsPerWeek(course)));
        assertEquals(View.GONE, course.findViewById(R.id.current_attendance_layout).getVisibility());
    }

    @Test
    public void absenceWarningsAreColouredByPercent() throws Exception {
        signInStudent();
        // Boundary table. 39 and 101 get no background, 40 to 60 yellow, 61 to 80 orange and 81 to
        // 100 red. The practical warning reads the table backwards, so each pass checks two
        // different cases: pass 0 pairs 39 with 101.
        int[] percents = {39, 40, 60, 61, 80, 81, 100, 101};
        Integer[] colours = {null, R.color.yellow, R.color.yellow, R.color.orange, R.color.orange, R.color.red, R.color.red, null};
        int last = percents.length - 1;
        for (int i = 0; i < percents.length; i++) {
            JSONObject status = new JSONObject()
                    .put("theoretical_not_attended_limit_as_hour", 8.4).put("theoretical_not_attended_count", 2)
                    .put("practical_not_attended_limit_as_hour", 4.2).put("practical_not_attended_count", 1)
                    .put("theoretical_not_attended_percent", percents[i])
                    .put("practical_not_attended_percent", percents[last - i]);
            // The course status is passed as a JSON string extra, so the colours can be checked
            // without a course load.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentLessonActivity.class)
                    .putExtra(StudentLessonActivity.LESSON_ID, "101")
                    .putExtra(StudentLessonActivity.STUDENT_STATUS, "1")
                    .putExtra(StudentLessonActivity.COURSE_STATUS, status.toString());
            // Only `create()` runs, which is enough for the warnings to be coloured.
            StudentLessonActivity course = Robolectric.buildActivity(StudentLessonActivity.class, intent).create().get();

            assertColour(course, colours[i], course.findViewById(R.id.theoreticalNotAttendTxt));
            assertColour(course, colours[last - i], course.findViewById(R.id.practicalNotAttendTxt));
        }
    }

    private static void assertColour(StudentLessonActivity course, Integer colour, View warning) {
        // A null colour means the warning has no background at all.
        if (colour == null)
            assertNull(warning.getBackground());
        else
            assertEquals(course.getColor(colour), ((GradientDrawable) warning.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void joinButtonAnswersWhenNoJoinScreenOpens() throws Exception {
        JsonObject state = server.state();
        // Status "2" on the first course's enrolment is expected to make the join button answer
        // "cannot join".
        enrolment(state, 0).addProperty("cs_status", "2");
        JsonObject joined = new JsonObject();
        joined.addProperty("attst_id", "7701");
        // Recording student 1001 in attendance 5002's `joined` map makes course 102 answer
        // "already joined".
        attendance(state, "5002").getAsJsonObject("joined").add("1001", joined);
        // With attendance 5003 closed, course 103 has none open.
        attendance(state, "5003").addProperty("closed", true);
        MainActivity home = openHome();

        StudentLessonActivity notEnrolled = openCourse(home, "101");
        // The alert must not already show this text, so the wait below proves the click produced
        // it.
        assertNotEquals(notEnrolled.getString(R.string.cannot_join_attendance), latestAlertText());
        notEnrolled.findViewById(R.id.btnJoinAttendance).performClick();
        waitForAlert(notEnrolled.getString(R.string.cannot_join_attendance));
        // No join dialog opens when the join is refused.
        assertNull(notEnrolled.getFragmentManager().findFragmentByTag(StudentLessonActivity.JOIN_ATTENDANCE));

        StudentLessonActivity alreadyJoined = openCourse(home, "102");
        alreadyJoined.findViewById(R.id.btnJoinAttendance).performClick();
        waitForAlert(alreadyJoined.getString(R.string.already_joined_attendance));

        StudentLessonActivity noneOpen = openCourse(home, "103");
        noneOpen.findViewById(R.id.btnJoinAttendance).performClick();
        waitForAlert(noneOpen.getString(R.string.open_attendance_notfound));
    }
}
