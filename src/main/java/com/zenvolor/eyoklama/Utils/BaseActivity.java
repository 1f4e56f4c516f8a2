/*
 * Base screen that loads shared settings on creation and provides session logout, a custom header,
 * delayed tasks and a blink animation. handleAuthorityViolation drives LogOut. When the server
 * reports an authority violation, it shows an alert, then calls LogOut once for each account of
 * the active user. OkHttp delivers LogOut's callbacks on a background thread, and they switch to
 * the UI thread through runOnUiThread for logging, dialogs and navigation. On success each call
 * removes its account. The index-0 call also picks the next screen.
 */
package com.zenvolor.eyoklama.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvolor.eyoklama.Global;
import com.zenvolor.eyoklama.MainActivity;
import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.SelectInstituteActivity;
import com.zenvolor.eyoklama.Utils.Settings.AccountList;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class BaseActivity extends AppCompatActivity {

    /**
     * Runtime subclass's simple name, used as the log tag, so logs name the concrete screen.
     */
    public final String className = getClass().getSimpleName();
    protected AlphaAnimation alphaAnimation;
    /**
     * Created in onCreate only when still null.
     */
    protected Notice notice;

    /**
     * Asks the server to end one account's session, then removes that account locally. On failure
     * it logs the error, closes the loading view and shows an error alert, but removes no account.
     * Only the accountIndex 0 call changes the active account or navigates.
     */
    final void LogOut(Context context, SweetAlertDialog sDialog, String passAccountUniqueId, int accountIndex)
    {
        // Only the call for the last account (index 0) shows the loading view.
        if (accountIndex == 0)
            Global.showLoadingViewAsync(context, R.string.please_wait2, 0);

        FileHelper fileHelper = FileHelper.getInstance(this);
        // Opening a DatabaseHelper opens its writable database here, on the calling thread.
        DatabaseHelper helper = new DatabaseHelper(this, fileHelper);
        // The host always comes from the active account, whichever account is passed. For example,
        // server URL S and id A give S/terminal/session_end/A.
        final String url = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/session_end/" + passAccountUniqueId;

        Global.sendHttpGetRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(className, e.getMessage(), e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failures are logged with empty parameters, and the account stays in the
                        // list.
                        helper.insertLog(url, "", e.getMessage(), DatabaseHelper.DatabaseLogStatusType.Fail);

                        Global.closeLoadingView();
                        Global.showAlert(context, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading view is closed for every response, successful or not.
                        Global.closeLoadingView();
                    }
                });

                if (response.isSuccessful())
                {
                    String read;
                    try {
                        // The response body can be read only once, and this read consumes
                        // it. It is read here, off the main thread.
                        read = response.body().string();
                    }
                    catch (IOException e)
                    {
                        // The server has ended the session, so a failed read of its answer still
                        // removes the account below; the read error is logged in place of the body.
                        Log.e(className, e.getMessage(), e);
                        read = e.getMessage();
                    }
                    final String body = read;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // This is logged as Success even when the body read failed, and then
                            // the body holds the error message.
                            helper.insertLog(url, "", body, DatabaseHelper.DatabaseLogStatusType.Success);

                            // The account is removed before the list is read below, so the
                            // list excludes it.
                            SettingsBuilder.accountList.RemoveItem(context, passAccountUniqueId);

                            if (accountIndex == 0)
                            {
                                // If accounts of another user remain, the first one becomes
                                // active, as this user's others may still be logging out.
                                // Otherwise the user goes to institute selection.
                                for (AccountList.AccountItem item : SettingsBuilder.accountList.getValue(context)) {
                                    // Accounts with the active user's UserNo are skipped, so only
                                    // another user's account can become active.
                                    if (item.UserNo.equals(SettingsBuilder.ActiveAccount.UserNo))
                                        continue;

                                    SettingsBuilder.setActiveAccount(getApplicationContext(), item);
                                    if (sDialog != null)
                                        sDialog.dismiss();

                                    // The return stops the loop after the first match.
                                    openMainActivity();
                                    return;
                                }

                                if (sDialog != null)
                                    sDialog.dismiss();

                                openSelectInstituteActivity();
                            }
                        }
                    });
                }
                else
                    response.close();
            }
        });
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to the logged-out
     * screens.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void openSelectInstituteActivity() {
        Intent intent = new Intent(this, SelectInstituteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


    /**
     * Needs a support action bar, and the layout must contain views with ids header and back.
     */
    protected void setupHeader(String headerTxt)
    {
        this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setCustomView(R.layout.webview_activity_header);

        View view =  this.getSupportActionBar().getCustomView();
        TextView headerText = (TextView)view.findViewById(R.id.header);
        ImageView back = (ImageView)view.findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The header's back arrow acts like the system back button.
                onBackPressed();
            }
        });

        headerText.setText(headerTxt);
    }

    /**
     * Returns false after scheduling the session-expired flow, and true when errorValue is any
     * other error, so the caller may carry on. errorValue must not be null.
     */
    public Boolean handleAuthorityViolation(Context context, String errorValue)
    {
        if(errorValue.equals(Global.EndPointErrors.AuthorityViolatioon.getValue()))
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Global.closeLoadingView();

                    Global.showAlert(context, SweetAlertDialog.WARNING_TYPE,R.string.error,R.string.session_expired, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Calls run from the highest index down to 0. For example, three
                            // accounts give indexes 2, 1 and 0, so only the last call shows the
                            // loading view.
                            List<String> accountsOfOldAccount = SettingsBuilder.accountList.FindAccountCount(context, SettingsBuilder.ActiveAccount.UserNo);

                            // Log out of every account of the same user.
                            for (int i = accountsOfOldAccount.size() -1; i >= 0; i--)
                                LogOut(context, sweetAlertDialog, accountsOfOldAccount.get(i), i);

                            // This screen finishes as soon as the requests are sent; the logout
                            // callbacks navigate later.
                            finish();

                        }
                    });
                }
            });
            return false;
        }

        return  true;
    }

    protected void runDelayed(Runnable r, long delayTime)
    {
        // A Handler built without a Looper binds to the calling thread's Looper, so the calling
        // thread needs one, such as the main thread.
        Handler postHandler = new Handler();
        postHandler.postDelayed(r, delayTime);
    }

    protected void startBlinkAnimation(View view)
    {

        // Fades the view from full opacity to 0.2 over 2000 ms and back, without end. The
        // animation is kept in a field so it can be cancelled.
        alphaAnimation = new AlphaAnimation(1F, 0.2F);

        alphaAnimation.setDuration(2000);

        alphaAnimation.setRepeatMode(Animation.REVERSE);

        // Set the animation to repeat indefinitely
        alphaAnimation.setRepeatCount(Animation.INFINITE);

        // Without fill-after, a cancelled animation leaves the view at full opacity.
        alphaAnimation.setFillAfter(false);

        // start Animation
        view.startAnimation(alphaAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (notice == null)
            notice = new Notice(this);

        // Settings are loaded before subclass code that runs after super.onCreate, so static state
        // such as SettingsBuilder.ActiveAccount is ready for it.
        SettingsBuilder.Load(getApplicationContext());
        Global.loadParameters(getApplicationContext());

        // The process-wide default handler is replaced on each screen creation, so the newest
        // screen's handler wins.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
    }

    /*
    * Opens the overflow menu of the action bar's toolbar.
    * */
    @Override
    public void openOptionsMenu() {
        // Does nothing unless the view with id action_bar is a Toolbar.
        View moreOptionButton = getWindow().getDecorView().findViewById(R.id.action_bar);
        if(moreOptionButton instanceof Toolbar) {
            Toolbar optionsToolbar = (Toolbar) moreOptionButton;
            optionsToolbar.showOverflowMenu();
        }
    }



}
