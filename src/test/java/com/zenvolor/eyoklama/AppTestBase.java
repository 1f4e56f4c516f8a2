package com.zenvolor.eyoklama;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Starts the server stand-in on a free port for each test, points the app at it and clears the
 * app's static state. Helpers drive the screens the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        Global.GlobalServerURL = server.url();
        SettingsBuilder.ActiveAccount = null;
        Global.instituteLoginInfo.clear();
        Global.instituteStrings.clear();
        ReflectionHelpers.setStaticField(Global.class, "LoadingView", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; the app's HTTP answers arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the main looper's clock on, e.g. past an alert shown for a few seconds. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Text of the latest dialog's content_text (the app's alerts), or null when none is showing. */
    protected static String latestAlertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView text = dialog.findViewById(R.id.content_text);
        return text == null ? null : text.getText().toString();
    }

    protected static void waitForAlert(String text) {
        waitFor(() -> text.equals(latestAlertText()));
    }

    /** Starts sign in, waits for the institutes, picks the first and signs in with these fields. */
    protected static SelectInstituteActivity typeSignIn(String userName, String password) {
        SelectInstituteActivity activity = Robolectric.buildActivity(SelectInstituteActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvInstitutes);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        ((EditText) activity.findViewById(R.id.txtUserName)).setText(userName);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    /** Signs in as the seed's student through the sign-in screen and returns once it is stored. */
    protected static void signInStudent() {
        signIn("student1", "Passw0rd!");
    }

    protected static void signIn(String userName, String password) {
        SelectInstituteActivity activity = typeSignIn(userName, password);
        waitFor(activity::isFinishing);
    }

    /** The activity's fragment of this type (the app's dialogs are android.app fragments), or null. */
    protected static <T extends android.app.Fragment> T fragment(Activity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /** Starts an activity of the app with the given intent and returns it at once, before any server answer. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
