/*
 * Drives the account list, account information and change-password screens against a local server
 * whose JSON state, holding users and sessions, the tests read and change directly. Each test
 * signs accounts in through the real sign-in screen, then acts on a screen with clicks or
 * synthetic touch swipes. It then checks the stored account list, the active account and which
 * sessions remain on the server. Helpers cover opening screens, swiping a row's menu open, typing
 * passwords and confirming the latest alert. Tests that need a precise ordering of logout answers
 * call private app methods by reflection.
 */
package com.zenvolor.eyoklama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.zenvolor.eyoklama.Dialogs.ChangePasswordDialog;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.Settings.AccountList;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/** A phone-sized screen, so a row is wider than its swipe menu's two 200 px buttons. */
@Config(qualifiers = "xxhdpi")
public class AccountsTest extends AppTestBase {

    /**
     * Application context used to read the stored account list, shared preferences and string
     * resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric installs no content providers; the app gets Picasso's from its manifest. */
    @Before
    public void installPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Returns the live sessions object of the server state, keyed by each account's UserUniqueID,
     * so removing a key here ends that session as the server sees it.
     */
    private JsonObject sessions() {
        return server.state().getAsJsonObject("sessions");
    }

    /**
     * Scans the seeded users for one whose user_email equals userName, so tests can read its
     * current password. A missing user fails at once with an AssertionError naming it, rather than
     * with a null error later.
     */
    private JsonObject seedUser(String userName) {
        for (JsonElement u : server.state().getAsJsonArray("users"))
            if (u.getAsJsonObject().get("user_email").getAsString().equals(userName))
                return u.getAsJsonObject();
        throw new AssertionError(userName);
    }

    /**
     * Keeps the stored order, so tests compare against List.of in the order the accounts were
     * signed in.
     */
    private List<String> storedUserNames() {
        List<String> names = new ArrayList<>();
        for (AccountList.AccountItem item : SettingsBuilder.accountList.getValue(app))
            names.add(item.UserName);
        return names;
    }

    private void endSessionOf(AccountList.AccountItem account) {
        // The server answers requests on its own threads and shares this state object, so the
        // removal holds its lock. The next request for that account then finds no session, which
        // the expired-session tests rely on.
        synchronized (server.state()) {
            sessions().remove(account.UserUniqueID);
        }
    }

    private AccountListActivity openAccountList() {
        AccountListActivity accounts = start(AccountListActivity.class, new Intent(app, AccountListActivity.class));
        // Runs the main looper's posted work so the list has its rows before a test reads its
        // children.
        advance(100);
        return accounts;
    }

    /** Home with the change log of this build already seen, so only the screen's own alerts show. */
    private MainActivity startHome() throws Exception {
        // Stores this build's versionCode as the last seen build, so the home screen shows no
        // change log alert that would otherwise be the latest dialog and break latestAlertText
        // checks.
        SettingsBuilder.setBuildNumber(app, String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
        return start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private ChangePasswordDialog openChangePassword() throws Exception {
        MainActivity home = startHome();
        ListView courses = home.findViewById(R.id.lvCourses);
        // The course list gets its adapter once home's first server answer arrives; the options
        // menu is opened only after that.
        waitFor(() -> courses.getAdapter() != null);
        // Fills a RoboMenu through the activity's own onCreateOptionsMenu, then selects the last
        // item, which these tests take to be the change-password entry.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.getItem(menu.size() - 1));
        // fragment idles the main looper first, so the dialog added by the menu action is in the
        // fragment manager when it is looked up.
        return fragment(home, ChangePasswordDialog.class);
    }

    private static void typePasswords(ChangePasswordDialog dialog, String current, String next, String again) {
        // Fills the current, new and repeated password fields (the current one has the id
        // txtCurrentPasswordLabel), then clicks the button that starts the dialog's checks.
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.txtCurrentPasswordLabel)).setText(current);
        ((EditText) view.findViewById(R.id.txtNewPassword)).setText(next);
        ((EditText) view.findViewById(R.id.txtNewPasswordAgain)).setText(again);
        view.findViewById(R.id.btnChangePassword).performClick();
    }

    private static void touch(ListView list, int action, long downTime, float x, float y) {
        // Every event of one gesture gets the same downTime so the list treats them as one touch;
        // recycle hands the event back to MotionEvent's pool after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Swipes the row at position to the left with real touches and returns its revealed menu. */
    private static ViewGroup swipeOpen(ListView list, int position) {
        // A ListView holds children only for visible rows, so the adapter position is shifted by
        // the first visible position to get the child index.
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        // Starts at the vertical middle of the row and 90% of the list's width. It then moves left
        // in 20 px steps to 200 px (ten moves) and lifts at 200 px.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, down, x, y);
        for (int dx = 20; dx <= 200; dx += 20)
            touch(list, MotionEvent.ACTION_MOVE, down, x - dx, y);
        touch(list, MotionEvent.ACTION_UP, down, x - 200, y);
        // Lets the row's open animation run on the looper clock before the menu is checked.
        advance(100);

        ViewGroup menu = (ViewGroup) row.getChildAt(1);
        assertTrue(menu.isShown());
        // After release the content (child 0) must sit shifted left by exactly the menu's width,
        // within half a pixel, meaning the menu snapped fully open rather than staying at the 200
        // px drag.
        assertEquals(-menu.getWidth(), row.getChildAt(0).getTranslationX(), 0.5f);
        return menu;
    }

    private static int backgroundColor(ListView list, int position) {
        // Uses position directly as the child index, so it only fits rows shown from the top of
        // the list. The cast expects the row content's background to be a plain ColorDrawable.
        View content = ((ViewGroup) list.getChildAt(position)).getChildAt(0);
        return ((ColorDrawable) content.getBackground()).getColor();
    }

    private static void confirmAlert() {
        // Clicks confirm_button on the most recent dialog, the positive button of the app's
        // alerts.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void listsAccountsWithTheActiveOneHighlighted() {
        signIn("student1", "Passw0rd!");
        signIn("teacher1", "Teach3r!pass");
        AccountListActivity accounts = openAccountList();
        ListView list = accounts.findViewById(R.id.lvAccountList);

        assertEquals(2, list.getChildCount());
        View teacherRow = ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertEquals("Dr. Ayşe Yılmaz", ((TextView) teacherRow.findViewById(R.id.txtUserFullName)).getText().toString());
        assertEquals(SettingsBuilder.ActiveAccount.UserUniqueID + " / Teacher",
                ((TextView) teacherRow.findViewById(R.id.txtUserInfo)).getText().toString());
        assertEquals(accounts.getColor(R.color.float_transparent), backgroundColor(list, 0));
        assertEquals(accounts.getColor(R.color.loginButtonColor50), backgroundColor(list, 1));
    }

    @Test
    public void swipeMenuMakesAnotherAccountActive() {
        signIn("student1", "Passw0rd!");
        signIn("teacher1", "Teach3r!pass");
        signIn("teacher2", "Teach3r!two");
        AccountListActivity accounts = openAccountList();
        ListView list = accounts.findViewById(R.id.lvAccountList);

        swipeOpen(list, 1).getChildAt(0).performClick();
        advance(300);

        assertEquals("teacher1", SettingsBuilder.ActiveAccount.UserName);
        assertEquals(SettingsBuilder.ActiveAccount.UserUniqueID,
                app.getSharedPreferences(SettingsBuilder.fileName, Context.MODE_PRIVATE).getString("ActiveAccountID", null));
        assertTrue(accounts.isFinishing());
    }

    @Test
    public void swipeMenuDeletesOnlyAnInactiveAccountAndEndsItsSession() {
        signIn("student1", "Passw0rd!");
        signIn("teacher1", "Teach3r!pass");
        AccountList.AccountItem teacher1 = SettingsBuilder.ActiveAccount;
        signIn("teacher2", "Teach3r!two");
        AccountListActivity accounts = openAccountList();
        ListView list = accounts.findViewById(R.id.lvAccountList);

        swipeOpen(list, 1).getChildAt(1).performClick();
        assertEquals(accounts.getString(R.string.are_you_sure_want_to_delete), latestAlertText());
        confirmAlert();
        // Deletion finishes only after the server's answer arrives on another thread, so the test
        // waits on the stored count rather than advancing a fixed time.
        waitFor(() -> SettingsBuilder.accountList.Count(app) == 2);
        assertEquals(List.of("student1", "teacher2"), storedUserNames());
        assertFalse(sessions().has(teacher1.UserUniqueID));
        // Two sessions remain, those of student1 and teacher2, so only teacher1's session was
        // ended.
        assertEquals(2, sessions().size());
        advance(100);
        assertEquals(2, list.getChildCount());

        swipeOpen(list, 1).getChildAt(1).performClick();
        assertEquals(accounts.getString(R.string.cannot_delete_active_account), latestAlertText());
        advance(500);
        assertEquals(List.of("student1", "teacher2"), storedUserNames());
        assertEquals(2, sessions().size());
    }

    @Test
    public void deletingAnAccountOfAnotherInstituteEndsItsSessionOnItsOwnServer() throws Exception {
        StandInServer other = StandInServer.start(0);
        try {
            // The global server URL is switched before each sign in, so each account is stored
            // against a different server.
            Global.GlobalServerURL = other.url();
            signIn("teacher1", "Teach3r!pass");
            AccountList.AccountItem teacher1 = SettingsBuilder.ActiveAccount;
            Global.GlobalServerURL = server.url();
            signIn("student1", "Passw0rd!");
            ListView list = openAccountList().findViewById(R.id.lvAccountList);

            swipeOpen(list, 0).getChildAt(1).performClick();
            confirmAlert();
            waitFor(() -> SettingsBuilder.accountList.Count(app) == 1);
            assertFalse(other.state().getAsJsonObject("sessions").has(teacher1.UserUniqueID));
        } finally {
            // Stops the second server even when an assertion fails, so its port and threads do not
            // outlive the test.
            other.stop();
        }
    }

    @Test
    public void refusedSessionEndKeepsTheAccountAndShowsAnError() {
        signIn("student1", "Passw0rd!");
        signIn("teacher1", "Teach3r!pass");
        server.failWith("session_end", 500, "oops");
        AccountListActivity accounts = openAccountList();

        swipeOpen(accounts.findViewById(R.id.lvAccountList), 0).getChildAt(1).performClick();
        confirmAlert();
        waitForAlert(accounts.getString(R.string.unexpected_error));
        assertNull(ReflectionHelpers.getStaticField(Global.class, "LoadingView"));
        assertEquals(List.of("student1", "teacher1"), storedUserNames());
    }

    @Test
    public void removingAnAccountThatIsNotStoredKeepsTheOthers() {
        signIn("student1", "Passw0rd!");
        SettingsBuilder.accountList.RemoveItem(app, "no-such-account");
        assertEquals(List.of("student1"), storedUserNames());
    }

    @Test
    public void addButtonSignsInThroughSelectInstituteAndReturnsOk() {
        signIn("student1", "Passw0rd!");
        AccountListActivity accounts = openAccountList();

        accounts.findViewById(R.id.fbtnAddNew).performClick();
        ShadowActivity.IntentForResult add = shadowOf(accounts).getNextStartedActivityForResult();
        assertEquals(SelectInstituteActivity.class.getName(), add.intent.getComponent().getClassName());
        // PARENT_ACTIVITY tells the sign-in screen it was opened from the account list.
        assertEquals("AccountListActivity", add.intent.getStringExtra("PARENT_ACTIVITY"));

        SelectInstituteActivity signIn = start(SelectInstituteActivity.class, add.intent);
        ListView institutes = signIn.findViewById(R.id.lvInstitutes);
        waitFor(() -> institutes.getAdapter() != null && institutes.getAdapter().getCount() > 0);
        shadowOf(institutes).performItemClick(0);
        ((EditText) signIn.findViewById(R.id.txtUserName)).setText("teacher1");
        ((EditText) signIn.findViewById(R.id.txtPassword)).setText("Teach3r!pass");
        signIn.findViewById(R.id.btnLogin).performClick();
        waitFor(signIn::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals(List.of("student1", "teacher1"), storedUserNames());
        // After the result is delivered, the list must show the newly stored account as a second
        // row.
        shadowOf(accounts).receiveResult(add.intent, Activity.RESULT_OK, null);
        advance(100);
        assertEquals(2, ((ListView) accounts.findViewById(R.id.lvAccountList)).getChildCount());
    }

    @Test
    public void accountInformationShowsTheActiveUser() {
        signIn("student1", "Passw0rd!");
        signIn("teacher1", "Teach3r!pass");

        AccountInformation info = start(AccountInformation.class, new Intent(app, AccountInformation.class));

        assertEquals("Dr. Ayşe Yılmaz", ((TextView) info.findViewById(R.id.txtUserFullName)).getText().toString());
        assertEquals("Teacher", ((TextView) info.findViewById(R.id.txtUserInfo)).getText().toString());
        assertEquals("teacher1", ((TextView) info.findViewById(R.id.txtUserEmail)).getText().toString());
    }

    @Test
    public void passwordRulesAreCheckedInOrder() throws Exception {
        signInStudent();
        ChangePasswordDialog dialog = openChangePassword();
        String[][] cases = {
                {"", "Ab1!", "x", "attendance_create_error_3"},
                {"Passw0rd!", "", "Abcdef1!", "attendance_create_error_3"},
                {"Passw0rd!", "Abcdef1!", "", "attendance_create_error_3"},
                {"Passw0rd!", "Ab1!", "Zz1!", "short_password_error"},
                {"abcdefgh", "abcdefgh", "abcdefgi", "password_same_as_current"},
                {"Passw0rd!", "abcdefgh", "abcdefgi", "password_didnt_match"},
                {"Passw0rd!", "abcdefgh", "abcdefgh", "password_regex_error"},
        };
        for (String[] c : cases) {
            typePasswords(dialog, c[0], c[1], c[2]);
            // Looks the string up by resource name; the assertion message is the whole case joined
            // by slashes, so a failure names its row.
            int expected = app.getResources().getIdentifier(c[3], "string", app.getPackageName());
            assertEquals(String.join("/", c), app.getString(expected), latestAlertText());
        }

        advance(500);
        // The seeded password is still the original after the looper runs on, so none of the
        // rejected cases changed it on the server.
        assertEquals("Passw0rd!", seedUser("student1").get("password").getAsString());
    }

    @Test
    public void refusedPasswordChangesShowTheirReason() throws Exception {
        signInStudent();
        typePasswords(openChangePassword(), "Wrong-pass1", "Newpass1!", "Newpass1!");
        waitForAlert(app.getString(R.string.password_didnt_update));

        signIn("teacher2", "Teach3r!two");
        typePasswords(openChangePassword(), "Teach3r!two", "Newpass1!", "Newpass1!");
        waitForAlert(app.getString(R.string.not_allowed_update_password));

        assertEquals("Passw0rd!", seedUser("student1").get("password").getAsString());
        assertEquals("Teach3r!two", seedUser("teacher2").get("password").getAsString());
        assertEquals(2, SettingsBuilder.accountList.Count(app));
    }

    @Test
    public void failedPasswordChangesCloseTheLoadingViewAndShowAnError() throws Exception {
        signInStudent();
        ChangePasswordDialog dialog = openChangePassword();
        String[][] answers = {{"500", "oops"}, {"200", "{\"error\":9}"}, {"200", "not json"}};
        for (String[] answer : answers) {
            server.failWith("change_student_password", Integer.parseInt(answer[0]), answer[1]);
            typePasswords(dialog, "Passw0rd!", "Newpass1!", "Newpass1!");
            waitForAlert(app.getString(R.string.unexpected_error));
            // The message is the answer body, so a failure shows which answer left the loading
            // view open.
            assertNull(answer[1], ReflectionHelpers.getStaticField(Global.class, "LoadingView"));
            confirmAlert();
            // Confirming and moving the clock 2 s lets the alert close before the next answer is
            // tried.
            advance(2000);
        }
        assertEquals("Passw0rd!", seedUser("student1").get("password").getAsString());
    }

    @Test
    public void passwordChangeEndsTheUsersSessionsAndReturnsToSignIn() throws Exception {
        signIn("teacher1", "Teach3r!pass");
        AccountList.AccountItem teacher1 = SettingsBuilder.ActiveAccount;
        signInStudent();
        AccountList.AccountItem student1 = SettingsBuilder.ActiveAccount;
        ChangePasswordDialog dialog = openChangePassword();
        Activity home = dialog.getActivity();

        typePasswords(dialog, "Passw0rd!", "Newpass1!", "Newpass1!");
        waitForAlert(app.getString(R.string.successfull_update_password));
        assertEquals("Newpass1!", seedUser("student1").get("password").getAsString());
        advance(3000);
        waitFor(home::isFinishing);

        assertFalse(sessions().has(student1.UserUniqueID));
        assertTrue(sessions().has(teacher1.UserUniqueID));
        assertEquals(List.of("teacher1"), storedUserNames());
        assertEquals(teacher1.UserUniqueID, SettingsBuilder.ActiveAccount.UserUniqueID);
        assertEquals(SelectInstituteActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstSessionEndedBeforeTheOthersMakesAnotherUsersAccountActive() throws Exception {
        signInStudent();
        signInStudent();
        signIn("teacher1", "Teach3r!pass");
        AccountList.AccountItem teacher1 = SettingsBuilder.ActiveAccount;
        List<AccountList.AccountItem> accounts = SettingsBuilder.accountList.getValue(app);
        SettingsBuilder.setActiveAccount(app, accounts.get(0));
        ChangePasswordDialog dialog = openChangePassword();
        Activity home = dialog.getActivity();

        // Index 0's answer comes in while the student's other session is still being ended.
        ReflectionHelpers.callInstanceMethod(dialog, "logOut2",
                ClassParameter.from(String.class, accounts.get(0).UserUniqueID), ClassParameter.from(int.class, 0));
        // The active account must move to teacher1, not to the student's second account whose
        // logout is still pending.
        waitFor(home::isFinishing);
        assertEquals(teacher1.UserUniqueID, SettingsBuilder.ActiveAccount.UserUniqueID);
    }

    @Test
    public void expiredSessionLogsOutEveryAccountOfThatUser() throws Exception {
        signIn("teacher1", "Teach3r!pass");
        signInStudent();
        signInStudent();
        endSessionOf(SettingsBuilder.ActiveAccount);

        MainActivity home = startHome();
        waitForAlert(app.getString(R.string.session_expired));
        confirmAlert();
        waitFor(() -> SettingsBuilder.accountList.Count(app) == 1);
        waitFor(home::isFinishing);
        assertEquals(List.of("teacher1"), storedUserNames());
        // Comparing the whole key set proves the student's second session was ended too, not only
        // the expired one.
        assertEquals(Set.of(SettingsBuilder.ActiveAccount.UserUniqueID), sessions().keySet());
        assertEquals("teacher1", SettingsBuilder.ActiveAccount.UserName);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Ending teacher1's session as well repeats the flow on the reopened home. With no
        // accounts left, it must clear the list and go to sign in.
        endSessionOf(SettingsBuilder.ActiveAccount);
        MainActivity teacherHome = start(MainActivity.class, next);
        waitForAlert(app.getString(R.string.session_expired));
        confirmAlert();
        waitFor(() -> SettingsBuilder.accountList.Count(app) == 0);
        waitFor(teacherHome::isFinishing);
        assertEquals(SelectInstituteActivity.class.getName(), shadowOf(teacherHome).getNextStartedActivity().getComponent().getClassName());
    }

    /** The index-0 logout answers first, while the user's other account is still being logged out. */
    @Test
    public void expiredSessionMakesNoAccountStillLoggingOutActive() throws Exception {
        // Two student1 accounts and teacher1 are stored, and the second stored account, a student
        // one, is made active.
        signInStudent();
        signInStudent();
        signIn("teacher1", "Teach3r!pass");
        SettingsBuilder.setActiveAccount(app, SettingsBuilder.accountList.GetItem(app, 1));
        // Collects the ids of every stored account of the active user's UserNo; the first of them
        // is passed as the account whose logout answered.
        List<String> studentAccounts = SettingsBuilder.accountList.FindAccountCount(app, SettingsBuilder.ActiveAccount.UserNo);
        MainActivity home = startHome();

        // Calls BaseActivity's private LogOut directly with no dialog and index 0, as if that
        // answer arrived first.
        ReflectionHelpers.callInstanceMethod(BaseActivity.class, home, "LogOut", ClassParameter.from(Context.class, home),
                ClassParameter.from(SweetAlertDialog.class, null), ClassParameter.from(String.class, studentAccounts.get(0)),
                ClassParameter.from(int.class, 0));
        waitFor(home::isFinishing);
        // The account made active must be teacher1, not the student account still being logged
        // out.
        assertEquals("teacher1", SettingsBuilder.ActiveAccount.UserName);
    }
}
