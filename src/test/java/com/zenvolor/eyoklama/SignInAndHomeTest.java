/*
 * Drives sign-in and the home screen end to end under Robolectric, using the server object and
 * helpers inherited from AppTestBase. Each test either types credentials into
 * SelectInstituteActivity through typeSignIn or signs a student in directly with signInStudent. It
 * then inspects the stored account list, the static SettingsBuilder.ActiveAccount and the sessions
 * recorded in the server's JSON state. Home tests start MainActivity, wait for its course list to
 * fill in the background, and check which activity or dialog each click leads to. Several checks
 * read static state on Global, so the order of signing in, starting home and then waiting matters.
 */
package com.zenvolor.eyoklama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvolor.eyoklama.Dialogs.ChangePasswordDialog;
import com.zenvolor.eyoklama.Utils.Settings.AccountList;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

public class SignInAndHomeTest extends AppTestBase {

    /**
     * Sessions object of the server's JSON state, keyed by account unique ID; each entry holds the
     * token issued at sign-in, which the sign-in test compares with the stored account.
     */
    private JsonObject sessions() {
        return server.state().getAsJsonObject("sessions");
    }

    /**
     * Callers sign in first, because the launcher test shows that without an account MainActivity
     * forwards to sign-in and finishes.
     */
    private static MainActivity startHome() {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * The adapter is set only once the courses have loaded, so this blocks until it exists;
     * reading the list earlier would find a null adapter.
     */
    private static ListView coursesOf(MainActivity home) {
        ListView courses = home.findViewById(R.id.lvCourses);
        waitFor(() -> courses.getAdapter() != null);
        return courses;
    }

    /**
     * Builds the row fresh with a null convertView, so the text comes from the adapter's own
     * binding rather than from whatever rows the ListView has laid out.
     */
    private static String courseName(ListView courses, int position) {
        TextView name = courses.getAdapter().getView(position, null, courses).findViewById(R.id.txtCourseName);
        return name.getText().toString();
    }

    @Test
    public void launcherWithoutAccountOpensSignIn() {
        // Two passes: the first with no account at all, the second after an account was signed in
        // and then removed while staying the in-memory active account; both must still redirect.
        for (int run = 0; run < 2; run++) {
            // Only create is run, because the redirect and the finish both happen there.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(SelectInstituteActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(main.isFinishing());

            // Logging out the last account removes it but leaves it in memory as the active one.
            signInStudent();
            // Removing by the active ID empties the stored list again for the second pass.
            SettingsBuilder.accountList.RemoveItem(main, SettingsBuilder.ActiveAccount.UserUniqueID);
        }
    }

    @Test
    public void signInStoresTheAccountMakesItActiveAndOpensHome() {
        // typeSignIn fills the form and submits; the institute shown in the list and in the label
        // is checked before waiting, while the request is still running.
        SelectInstituteActivity signIn = typeSignIn("student1", "Passw0rd!");
        ListView institutes = signIn.findViewById(R.id.lvInstitutes);
        TextView listed = institutes.getAdapter().getView(0, null, institutes).findViewById(R.id.txtInstituteName);
        assertEquals("Stand-in Technical University", listed.getText().toString());
        assertEquals("Stand-in Technical University", ((TextView) signIn.findViewById(R.id.lblInstituteName)).getText().toString());

        // The screen finishes only after the server accepts the credentials, so every
        // stored-account check comes after this wait.
        waitFor(signIn::isFinishing);
        assertEquals(1, SettingsBuilder.accountList.Count(signIn));
        AccountList.AccountItem stored = SettingsBuilder.accountList.GetItem(signIn, 0);
        assertEquals("student1", stored.UserName);
        assertEquals("20231001", stored.UserNo);
        assertEquals(AccountList.AccountTypes.Student, stored.AccountType);
        assertEquals(server.url(), stored.InstituteServerURL);
        // The token saved on the device must equal the one the server recorded for that user's
        // session.
        assertEquals(stored.UserToken, sessions().getAsJsonObject(stored.UserUniqueID).get("token").getAsString());
        assertEquals(stored.UserUniqueID, SettingsBuilder.ActiveAccount.UserUniqueID);
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldWarnsAndSendsNothing() {
        // An empty user name with a valid password raises the warning straight away, before any
        // request is sent.
        SelectInstituteActivity signIn = typeSignIn("", "Passw0rd!");
        String warning = signIn.getString(R.string.forms_cant_empty);
        assertEquals(warning, latestAlertText());

        // Second pair: a user name of spaces only still counts as empty, so the field is trimmed
        // before the check.
        String[][] inputs = {{"student1", ""}, {"   ", "Passw0rd!"}};
        for (String[] input : inputs) {
            ((EditText) signIn.findViewById(R.id.txtUserName)).setText(input[0]);
            ((EditText) signIn.findViewById(R.id.txtPassword)).setText(input[1]);
            signIn.findViewById(R.id.btnLogin).performClick();
            // The first argument labels a failure with the offending pair.
            assertEquals(input[0] + "/" + input[1], warning, latestAlertText());
        }

        // Lets pending background work run, so a request sent despite the warning would show up
        // below as a session or a stored account.
        advance(500);
        assertEquals(warning, latestAlertText());
        assertEquals(0, sessions().size());
        assertEquals(0, SettingsBuilder.accountList.Count(signIn));
        assertNull(SettingsBuilder.ActiveAccount);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNothing() {
        SelectInstituteActivity signIn = typeSignIn("student1", "Wrong-pass1");

        // The alert shows the message text from the server's reply, not an app string.
        waitForAlert("User name or password is wrong.");
        // Staying open keeps the form available for another try.
        assertFalse(signIn.isFinishing());
        assertEquals(0, SettingsBuilder.accountList.Count(signIn));
        assertNull(SettingsBuilder.ActiveAccount);
    }

    @Test
    public void homeListsTheStudentsCoursesAndOpensOne() throws Exception {
        signInStudent();
        MainActivity home = startHome();
        ListView courses = coursesOf(home);

        assertEquals("Elif Demir", ((TextView) home.findViewById(R.id.lblUserFullName)).getText().toString().trim());
        // Three courses, listed in the server's order.
        assertEquals(3, courses.getAdapter().getCount());
        assertEquals("Introduction to Programming", courseName(courses, 0));
        assertEquals("Physics I", courseName(courses, 1));
        assertEquals("Linear Algebra", courseName(courses, 2));
        // No forced password change, since this account is not flagged as using its default
        // password.
        assertNull(fragment(home, ChangePasswordDialog.class));

        // Clicking the second row passes that course's id, status and full JSON as extras to the
        // lesson screen.
        shadowOf(courses).performItemClick(1);
        Intent lesson = shadowOf(home).getNextStartedActivity();
        assertEquals(StudentLessonActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("102", lesson.getStringExtra(StudentLessonActivity.LESSON_ID));
        assertEquals("1", lesson.getStringExtra(StudentLessonActivity.STUDENT_STATUS));
        // COURSE_STATUS carries the row as a JSON string, so it is parsed to read the name.
        assertEquals("Physics I", new JSONObject(lesson.getStringExtra(StudentLessonActivity.COURSE_STATUS)).getString("cou_name"));

        // Home also fetches institute parameters and strings in the background; these waits pass
        // once Global has cached the values.
        String instituteId = SettingsBuilder.ActiveAccount.InstituteId;
        waitFor(() -> "7".equals(Global.getAttendanceParamValueString("days_count_for_mobile_log_upload")));
        waitFor(() -> "Our support team will help you.".equals(Global.getString(instituteId, "SUPPORT_WELCOME")));
    }

    @Test
    public void instituteInfoNetworkFailureClosesTheLoadingView() {
        signInStudent();
        MainActivity home = startHome();
        coursesOf(home);
        // Port 1 on localhost refuses connections, so the request fails at once; the call must
        // show the loading view and the failure path must clear it.
        Global.getInstituteLoginInfo(home, SettingsBuilder.ActiveAccount.InstituteId, "http://127.0.0.1:1");
        // LoadingView is a private static field read by reflection; non-null right after the call
        // shows the view was opened before the request ended.
        assertNotNull(ReflectionHelpers.getStaticField(Global.class, "LoadingView"));
        waitFor(() -> ReflectionHelpers.getStaticField(Global.class, "LoadingView") == null);
    }

    @Test
    public void everyMenuEntryOpensItsScreen() {
        signInStudent();
        MainActivity home = startHome();
        // RoboMenu lets the options menu be built and inspected without an action bar.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);

        // Parallel arrays in menu order: index i of titles pairs with index i of screens.
        int[] titles = {R.string.devamsizlik_durumunuz, R.string.notifications, R.string.support, R.string.error_report,
                R.string.change_logs, R.string.reminder_settings, R.string.accounts, R.string.account_information};
        Class<?>[] screens = {AbsenceStatusActivity.class, NotificationListActivity.class, SupportActivity.class,
                ErrorReportActivity.class, ChangeLogActivity.class, ReminderSettingsActivity.class,
                AccountListActivity.class, AccountInformation.class};
        // One item more than the arrays: change password, which opens a dialog instead of an
        // activity and is checked after the loop.
        assertEquals(titles.length + 1, menu.size());
        for (int i = 0; i < titles.length; i++) {
            MenuItem item = menu.getItem(i);
            assertEquals(home.getString(titles[i]), item.getTitle().toString());
            // getNextStartedActivity consumes the recorded intent, so each iteration sees only the
            // activity its own item started.
            assertTrue(home.onOptionsItemSelected(item));
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        MenuItem last = menu.getItem(titles.length);
        assertEquals(home.getString(R.string.change_password), last.getTitle().toString());
        home.onOptionsItemSelected(last);
        ChangePasswordDialog dialog = fragment(home, ChangePasswordDialog.class);
        assertNotNull(dialog);
        // Opened by choice, the dialog may be dismissed.
        assertTrue(dialog.isCancelable());
    }

    @Test
    public void defaultPasswordInUseForcesChangePassword() {
        signInStudent();
        // setup runs the lifecycle through resume, where home checks for a default password.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(fragment(home.get(), ChangePasswordDialog.class));

        // An account added through Accounts "+" is checked on the return to home, once.
        server.state().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("default_password_in_use", "1");
        signInStudent();
        // Two pause and resume cycles: the dialog must appear after the first and must not be
        // added again by the second.
        for (int resumed = 0; resumed < 2; resumed++)
            home.pause().resume();

        ChangePasswordDialog dialog = fragment(home.get(), ChangePasswordDialog.class);
        assertNotNull(dialog);
        // A forced change cannot be dismissed.
        assertFalse(dialog.isCancelable());
        // Counting every ChangePasswordDialog fragment shows the check ran once rather than once
        // per resume.
        assertEquals(1, home.get().getFragmentManager().getFragments().stream().filter(ChangePasswordDialog.class::isInstance).count());
    }
}
