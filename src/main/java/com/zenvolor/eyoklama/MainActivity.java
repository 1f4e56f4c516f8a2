/*
 * Checks at start that an account exists, then builds the course list and reloads the active
 * institute's data each time the screen comes back. Requests go through Global.sendHttpGetRequest
 * with OkHttp callbacks, which run off the main thread, so any result that touches views is passed
 * back through runOnUiThread. The loading view that getCourses opens is closed on that thread too.
 * State is shared through SettingsBuilder.ActiveAccount, read on every resume, and
 * Global.instituteStrings, filled by institute id. The options menu is built from two parallel
 * arrays whose index plus one is the item id, which onOptionsItemSelected maps back to a screen or
 * to the password dialog.
 */
package com.zenvolor.eyoklama;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvolor.eyoklama.Dialogs.ChangeLogDialog;
import com.zenvolor.eyoklama.Dialogs.ChangePasswordDialog;
import com.zenvolor.eyoklama.Models.NotificationListModel;
import com.zenvolor.eyoklama.Services.NotificationOpenedHandler;
import com.zenvolor.eyoklama.Services.NotificationReceivedHandler;
import com.zenvolor.eyoklama.Services.ReminderManager;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.JSONAdapterForArray;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.google.gson.Gson;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher and home screen: without an active account it opens sign in; otherwise it lists the
 * active student's courses and reaches every other screen through its options menu.
 */
public class MainActivity extends BaseActivity {

    /**
     * The menu's screens; an item's id is its index here plus one, and the item after them opens
     * the change password dialog.
     */
    private static final Class<?>[] MENU_SCREENS = {AbsenceStatusActivity.class, NotificationListActivity.class,
            SupportActivity.class, ErrorReportActivity.class, ChangeLogActivity.class, ReminderSettingsActivity.class,
            AccountListActivity.class, AccountInformation.class};
    /**
     * Holds one title more than MENU_SCREENS has screens; that last title, index 8, becomes item
     * id 9, the change password entry.
     */
    private static final int[] MENU_TITLES = {R.string.devamsizlik_durumunuz, R.string.notifications,
            R.string.support, R.string.error_report, R.string.change_logs, R.string.reminder_settings,
            R.string.accounts, R.string.account_information, R.string.change_password};

    /**
     * Tag of the forced change password dialog, looked up in onResume so that a dialog already
     * showing is not added a second time.
     */
    private static final String FORCED_PASSWORD_CHANGE = "forcedPasswordChange";

    private ListView lvCourses;

    /**
     * Loads the active institute's strings in the shape Global.getString reads.
     */
    private void getInstituteStrings() {
        // Read before the request so the strings are stored under the institute that was active
        // when they were asked for, even if the active account changes before the reply arrives.
        final String instituteID = SettingsBuilder.ActiveAccount.InstituteId;
        Global.sendHttpGetRequest(SettingsBuilder.ActiveAccount.InstituteServerURL + "/public_methods/get_institute_strings", new JSONObject(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is only logged, and Global.instituteStrings is left untouched.
                Log.e(className, e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a successful reply writes the entry; Gson parses the body into a HashMap
                // keyed as the server sends it.
                if (response.isSuccessful())
                    Global.instituteStrings.put(instituteID, new Gson().fromJson(response.body().string(), HashMap.class));
            }
        });
    }

    private void getCourses() {
        // The loading view stays up until either the course list is set or showLoadingError closes
        // it.
        Global.showLoadingViewAsync(this, R.string.loading, 0);
        Global.sendHttpGetRequest(SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/student_attendance_info_v3", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(className, e.getMessage(), e);
                showLoadingError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once as text so it can be checked for an authority violation
                // before it is parsed.
                String result = response.body().string();
                // When handleAuthorityViolation returns false, the method stops here and builds no
                // list.
                if (!handleAuthorityViolation(MainActivity.this, result))
                    return;

                try {
                    JSONObject json = new JSONObject(result);
                    // A reply flagged as an error becomes an exception, so it takes the same path
                    // as a parse failure and ends in showLoadingError.
                    if (json.getBoolean("error"))
                        throw new Exception(getString(R.string.loading_error));

                    final JSONArray courses = json.getJSONArray("courses");
                    // OkHttp runs this callback off the main thread, so the adapter is set on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            // Each load replaces the adapter, so the list shows the latest reply.
                            // Each row shows the course's cou_name, or empty text when that field
                            // is missing.
                            lvCourses.setAdapter(new JSONAdapterForArray(MainActivity.this, courses, R.layout.row_course) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View row = super.getView(position, convertView, parent);
                                    ((TextView) row.findViewById(R.id.txtCourseName)).setText(getItem(position).optString("cou_name"));
                                    return row;
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showLoadingError();
                }
            }
        });
    }

    /**
     * Called from network callbacks, so it moves to the UI thread before it closes the loading
     * view and shows the alert.
     */
    private void showLoadingError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.closeLoadingView();
                Global.showAlert(MainActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error);
            }
        });
    }

    /**
     * Shows the newest change log entry once for each new build number of the app.
     */
    private void showChangeLogOfNewBuild() {
        final String buildNumber;
        try {
            // If the app's own package can't be found, no change log is shown.
            buildNumber = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // A stored build number equal to this one means this build's log has already been shown.
        if (buildNumber.equals(SettingsBuilder.BuildNumber.getValue(this)))
            return;

        Global.sendHttpGetRequest(Global.GlobalServerURL + "/terminal/change_log/3", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(className, e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getBoolean("has_error"))
                        return;

                    // The first entry of change_log is taken as the newest. An empty array throws
                    // here, so nothing is shown and the build number stays unsaved.
                    final JSONObject newest = json.getJSONArray("change_log").getJSONObject(0);
                    final String versionDate = Global.ConvertYMDToDMonthY(newest.getString("change_date"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ChangeLogDialog.CreateNew()
                                        .set(newest.getJSONArray("change_log_data"))
                                        .setVersionCode(newest.getString("version_string"))
                                        .setVersionDate(versionDate)
                                        .show(getFragmentManager(), "");
                                // Saved only after show returns without an exception, so a failure
                                // before this point lets the log be offered again on the next
                                // launch.
                                SettingsBuilder.setBuildNumber(MainActivity.this, buildNumber);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An active account and at least one stored account are both needed; otherwise the user is
        // sent to sign in. Returning here skips the rest of the setup, and Android does not call
        // onResume for an activity finished in onCreate, so onResume's use of ActiveAccount is
        // never reached.
        if (SettingsBuilder.ActiveAccount == null || SettingsBuilder.accountList.Count(this) == 0) {
            startActivity(new Intent(this, SelectInstituteActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        lvCourses = findViewById(R.id.lvCourses);
        lvCourses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The cast expects the course objects handed out by the adapter that getCourses
                // sets. The whole course also goes along as JSON text under COURSE_STATUS.
                JSONObject course = (JSONObject) adapterView.getItemAtPosition(position);
                Intent intent = new Intent(MainActivity.this, StudentLessonActivity.class);
                intent.putExtra(StudentLessonActivity.LESSON_ID, course.optString("cou_id"));
                intent.putExtra(StudentLessonActivity.STUDENT_STATUS, course.optString("cs_status"));
                intent.putExtra(StudentLessonActivity.COURSE_STATUS, course.toString());
                startActivity(intent);
            }
        });

        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
        OneSignal.setNotificationOpenedHandler(new NotificationOpenedHandler(this));
        OneSignal.setNotificationWillShowInForegroundHandler(new NotificationReceivedHandler(this));

        // Loads reminder data and, for a new build, the change log; neither waits for the course
        // list.
        ReminderManager.getNotificationData(this, null);
        showChangeLogOfNewBuild();
    }

    /**
     * The active account may have changed on another screen, so its data is loaded, and a default
     * password in use forces the change password dialog, on every return to home.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ((TextView) findViewById(R.id.lblUserFullName)).setText(SettingsBuilder.ActiveAccount.getUserFullName());
        Global.getInstituteLoginInfo(this, SettingsBuilder.ActiveAccount.InstituteId, SettingsBuilder.ActiveAccount.InstituteServerURL);
        getInstituteStrings();
        getCourses();

        // The dialog appears only while DefaultPasswordInUse equals the FirstTime value and no
        // fragment with the tag is present, so returning to home while it is open does not add
        // another one.
        if (Global.UserFirstPasswordStatus.FirstTime.getStringValue().equals(SettingsBuilder.ActiveAccount.DefaultPasswordInUse)
                && getFragmentManager().findFragmentByTag(FORCED_PASSWORD_CHANGE) == null)
            ChangePasswordDialog.CreateNew(false).show(getFragmentManager(), FORCED_PASSWORD_CHANGE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item i gets id i + 1 and order i, so the ids run from 1 to 9 and the menu keeps the
        // array's order.
        for (int i = 0; i < MENU_TITLES.length; i++)
            menu.add(Menu.NONE, i + 1, i, MENU_TITLES[i]);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Example: id 3 gives index 2, which opens SupportActivity. Id 9 gives index 8, equal to
        // the screens' count, which opens the password dialog. Any other id falls through to the
        // superclass.
        int index = item.getItemId() - 1;
        if (index == MENU_SCREENS.length) {
            ChangePasswordDialog.CreateNew(true).show(getFragmentManager(), "");
            return true;
        }
        if (index >= 0 && index < MENU_SCREENS.length) {
            Intent intent = new Intent(this, MENU_SCREENS[index]);
            if (MENU_SCREENS[index] == NotificationListActivity.class) {
                // NotificationListActivity starts from these lists and then refills them from the server.
                intent.putExtra("list_new", new ArrayList<NotificationListModel>());
                intent.putExtra("list_old", new ArrayList<NotificationListModel>());
            }
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
