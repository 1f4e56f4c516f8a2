/*
 * Checks the absence status screen, the notification list screen and the push popup end to end
 * against the test server. Each test starts signed in as a student on a fresh home activity and
 * reaches screens through menu item 1 or 2. The screens load asynchronously, so helpers poll with
 * waitFor until rows, list groups or the popup appear. Expected values come from the server's
 * state, which tests change or inspect while holding the lock on the state object.
 */
package com.zenvolor.eyoklama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignalTestSupport;
import com.zenvolor.eyoklama.Dialogs.NotificationPopupDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Absence status, the notification list and the push popup. */
public class AbsenceAndNotificationsTest extends AppTestBase {

    private MainActivity home;

    @Before
    public void openHome() {
        // Sign-in comes first so the home activity is built with a student already signed in.
        signInStudent();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void absenceStatusShowsAttendedOfTotalPerCourse() {
        // Three course rows are expected from the server's state; the count makes courseRows wait
        // until all of them have loaded.
        Map<String, TableRow> rows = courseRows(openFromMenu(AbsenceStatusActivity.class, 1), 3);

        assertEquals("5/8", text(rows.get("Introduction to Programming"), R.id.txtTeorik));
        assertEquals("3/4", text(rows.get("Introduction to Programming"), R.id.txtUygulama));
        assertEquals("2/4", text(rows.get("Physics I"), R.id.txtTeorik));
        assertEquals("1/3", text(rows.get("Physics I"), R.id.txtUygulama));
        assertEquals("3/8", text(rows.get("Linear Algebra"), R.id.txtTeorik));
        assertEquals("0/0", text(rows.get("Linear Algebra"), R.id.txtUygulama));
        // 5 attended of 8 gives 62.5, which the bar shows truncated to 62.
        assertEquals(62, bar(rows.get("Introduction to Programming"), R.id.progressTheorical).getProgress());
        assertEquals(home.getColor(R.color.yellow), barColour(rows.get("Physics I"), R.id.progressTheorical));
        assertEquals(home.getColor(R.color.supportChatFileSender), barColour(rows.get("Physics I"), R.id.progressPractical));
    }

    @Test
    public void absenceStatusServerErrorClosesTheLoadingViewWithAnAlert() {
        // A 500 from the attendance request must still close the loading view; Global.LoadingView
        // being null after the alert shows that it was closed.
        server.failWith("student_attendance_info_v3", 500, "oops");
        AbsenceStatusActivity screen = openFromMenu(AbsenceStatusActivity.class, 1);
        waitForAlert(screen.getString(R.string.unexpected_error));
        assertNull(ReflectionHelpers.getStaticField(Global.class, "LoadingView"));
    }

    /** Not-attended percent = 100 × absences / limit, the limit being 14 weeks × ratio for one slot a week. */
    @Test
    public void barColourFollowsTheAbsencePercentBands() {
        // Each course name gives the theory and practice percents it should produce: for "40 and
        // 60" the limit is 5, so 2 and 3 absences give 40 and 60, and "70 and 90" uses a limit of
        // 10 with 7 and 9.
        JsonArray courses = new JsonArray();
        courses.add(course("40 and 60", 5, 2, 3));
        courses.add(course("80 and 100", 5, 4, 5));
        courses.add(course("20 and 120", 5, 1, 6));
        courses.add(course("70 and 90", 10, 7, 9));
        // Added while holding the lock on the state object, which isRead also takes when reading
        // it.
        synchronized (server.state()) {
            server.state().add("courses", courses);
        }

        Map<String, TableRow> rows = courseRows(openFromMenu(AbsenceStatusActivity.class, 1), 4);

        int yellow = home.getColor(R.color.yellow), orange = home.getColor(R.color.orange),
                red = home.getColor(R.color.red), other = home.getColor(R.color.supportChatFileSender);
        // The expected colours pin the bands: yellow at 40 and 60, orange at 70 and 80, red at 90
        // and 100, and the default colour at both 20 and 120.
        assertArrayEquals(new int[]{yellow, yellow}, barColours(rows.get("40 and 60")));
        assertArrayEquals(new int[]{orange, red}, barColours(rows.get("80 and 100")));
        assertArrayEquals(new int[]{other, other}, barColours(rows.get("20 and 120")));
        assertArrayEquals(new int[]{orange, red}, barColours(rows.get("70 and 90")));
    }

    @Test
    public void notificationsSplitUnreadFromReadAndReportReading() {
        NotificationListActivity screen = openFromMenu(NotificationListActivity.class, 2);
        ExpandableListView unread = screen.findViewById(R.id.expandLWNew);
        ExpandableListView read = screen.findViewById(R.id.expandLWOld);
        // The unread list reaching two groups is taken as the end of loading.
        waitFor(() -> unread.getExpandableListAdapter().getGroupCount() == 2);

        assertEquals(List.of("Absence warning", "Exam date"), titles(unread));
        assertEquals(List.of("Room change", "Welcome"), titles(read));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newLayout).getVisibility());

        // Clicking the first unread group, "Absence warning", must mark only notification 304 read
        // on the server, while 303 stays unread.
        shadowOf(unread).performItemClick(0);
        waitFor(() -> isRead("304"));
        assertFalse(isRead("303"));

        // Mark-all then moves the remaining unread notification over, leaving no unread groups,
        // four read ones and the new section hidden.
        screen.findViewById(R.id.notiMarkAllAsRead).performClick();
        waitFor(() -> isRead("303"));
        assertEquals(View.GONE, screen.findViewById(R.id.newLayout).getVisibility());
        assertEquals(0, unread.getExpandableListAdapter().getGroupCount());
        assertEquals(4, read.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void notificationLoadFailureClosesTheLoadingViewAndShowsAnError() {
        // Two rounds, an HTTP 500 and a 200 whose body is not JSON; both must end with the error
        // alert and no loading view.
        for (String[] failure : new String[][] {{"500", "oops"}, {"200", "not json"}}) {
            server.failWith("get_user_notifications", Integer.parseInt(failure[0]), failure[1]);
            openFromMenu(NotificationListActivity.class, 2);
            waitForAlert(home.getString(R.string.unexpected_error));
            assertNull(ReflectionHelpers.getStaticField(Global.class, "LoadingView"));
            // The alert is dismissed so the second round begins with no dialog left from the
            // first.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void pushWithNotificationIdShowsPopupAndClosingReportsItRead() throws Exception {
        // A foreground push carrying ntf_id 303 in its additional data, wrapped as the SDK
        // receives it.
        JSONObject received = OneSignalTestSupport.payload("os-1", "Exam date", "The Linear Algebra midterm is in week 8.",
                new JSONObject().put("ntf_id", "303"));
        OneSignalTestSupport.fireForeground(home, received);
        Dialog popup = popup();
        assertEquals("Exam date", text(popup.getWindow().getDecorView(), R.id.messageTitle));
        assertEquals("The Linear Algebra midterm is in week 8.", text(popup.getWindow().getDecorView(), R.id.messageBody));
        // Showing the popup alone does not report reading; only the OK button click below does.
        assertFalse(isRead("303"));
        popup.findViewById(R.id.messageOkButton).performClick();
        waitFor(() -> isRead("303"));

        JSONObject opened = OneSignalTestSupport.payload("os-2", "Absence warning", "Close to the limit.",
                new JSONObject().put("ntf_id", "304"));
        OneSignalTestSupport.openedHandler().notificationOpened(new OSNotificationOpenedResult(
                OneSignalTestSupport.notificationFromPayload(opened),
                new OSNotificationAction(OSNotificationAction.ActionType.Opened, null)));
        popup = popup();
        assertEquals("Absence warning", text(popup.getWindow().getDecorView(), R.id.messageTitle));
        // Closing with imageButton also reports reading, here for 304.
        popup.findViewById(R.id.imageButton).performClick();
        waitFor(() -> isRead("304"));
    }

    /**
     * Robolectric records started activities without launching them, so the intent is taken from
     * the home shadow, checked to target type and started by hand.
     */
    private <T extends Activity> T openFromMenu(Class<T> type, int itemId) {
        shadowOf(home).clickMenuItem(itemId);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /**
     * Polls until exactly count rows hold a lesson name; children without txtLessonName are
     * skipped, and the map keeps the table's order.
     */
    private static Map<String, TableRow> courseRows(AbsenceStatusActivity screen, int count) {
        TableLayout table = screen.findViewById(R.id.lytAbsenceTable);
        Map<String, TableRow> rows = new LinkedHashMap<>();
        waitFor(() -> {
            // Cleared on each poll because the table may still be filling; only the last pass is
            // returned.
            rows.clear();
            for (int i = 0; i < table.getChildCount(); i++)
                if (table.getChildAt(i).findViewById(R.id.txtLessonName) != null)
                    rows.put(text(table.getChildAt(i), R.id.txtLessonName), (TableRow) table.getChildAt(i));
            return rows.size() == count;
        });
        return rows;
    }

    /**
     * Builds a course with one theory and one practice slot a week for student 1001. Each week's
     * string has '0' while the week is below theoryAbsences, else '1', then '2' while below
     * practiceAbsences, else '3'. Theory 2 and practice 3 give "02","02","12". The ratio sent is
     * the limit over 14, so a limit of 5 becomes about 0.357.
     */
    private static JsonElement course(String name, double absenceLimit, int theoryAbsences, int practiceAbsences) {
        StringBuilder groups = new StringBuilder();
        for (int week = 0; week < Math.max(theoryAbsences, practiceAbsences); week++)
            groups.append(week == 0 ? "" : ",").append('"').append(week < theoryAbsences ? '0' : '1')
                    .append(week < practiceAbsences ? '2' : '3').append('"');
        return JsonParser.parseString("{\"cou_id\": \"" + name + "\", \"cou_name\": \"" + name + "\", \"teacher_id\": \"2001\","
                + " \"absence_limit_ratio\": " + absenceLimit / 14 + ","
                + " \"schedule\": [{\"sch_type\": \"0\"}, {\"sch_type\": \"1\"}],"
                + " \"students\": {\"1001\": {\"cs_status\": \"1\", \"attendance\": [" + groups + "]}}}");
    }

    private static LinearProgressIndicator bar(View row, int id) {
        return row.findViewById(id);
    }

    private static int barColour(View row, int id) {
        // Exactly one indicator colour is expected, so the bar must be drawn in a single colour.
        int[] colours = bar(row, id).getIndicatorColor();
        assertEquals(1, colours.length);
        return colours[0];
    }

    private static int[] barColours(View row) {
        return new int[]{barColour(row, R.id.progressTheorical), barColour(row, R.id.progressPractical)};
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Each group view is built fresh with a null convertView and read from text1, the title line
     * of the group row.
     */
    private static List<String> titles(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++)
            titles.add(text(adapter.getGroupView(i, false, null, list), android.R.id.text1));
        return titles;
    }

    /**
     * A notification counts as read once its ntfd_read_datetime is not JSON null; an unknown id
     * fails the test rather than reading as unread.
     */
    private boolean isRead(String ntfId) {
        synchronized (server.state()) {
            for (JsonElement n : server.state().getAsJsonArray("notifications")) {
                JsonObject o = n.getAsJsonObject();
                if (o.get("ntf_id").getAsString().equals(ntfId))
                    return !o.get("ntfd_read_datetime").isJsonNull();
            }
        }
        throw new AssertionError("no notification " + ntfId);
    }

    /** The popup the push handlers showed on the home screen, once it is up. */
    private Dialog popup() {
        List<Dialog> found = new ArrayList<>();
        waitFor(() -> {
            // Runs pending fragment transactions so that a popup committed since the last poll is
            // attached before the fragments are listed.
            home.getFragmentManager().executePendingTransactions();
            found.clear();
            for (Fragment f : home.getFragmentManager().getFragments())
                if (f instanceof NotificationPopupDialog && ((NotificationPopupDialog) f).getDialog() != null
                        && ((NotificationPopupDialog) f).getDialog().isShowing())
                    found.add(((NotificationPopupDialog) f).getDialog());
            // Exactly one showing popup is required, so a second popup left open would keep the
            // wait from passing.
            return found.size() == 1;
        });
        assertTrue(found.get(0).isShowing());
        return found.get(0);
    }
}
