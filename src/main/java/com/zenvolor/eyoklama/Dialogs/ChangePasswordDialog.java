/*
 * Lets the active user change their password and then ends all of that user's sessions. A click on
 * the change button runs passwordValidation on the three inputs. When the checks pass, the current
 * and new passwords go in a JSON object to updatePassword, which picks the student or teacher
 * endpoint by account type and reacts to the server's error code. On success, a timed alert
 * receives the runnable built in initComponent, which dismisses the dialog and calls logOut2 for
 * each of the user's sessions, from last to first. The index-0 call shows the loading view and,
 * once its session has ended, switches the active account and restarts at SelectInstituteActivity.
 */
package com.zenvolor.eyoklama.Dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.zenvolor.eyoklama.Global;
import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.SelectInstituteActivity;
import com.zenvolor.eyoklama.Utils.BaseDialogFragment;
import com.zenvolor.eyoklama.Utils.DatabaseHelper;
import com.zenvolor.eyoklama.Utils.FileHelper;
import com.zenvolor.eyoklama.Utils.Settings.AccountList;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordDialog extends BaseDialogFragment {

    Button changeButton;
    EditText newPasswordInput, newPasswordAgainInput;
    TextInputEditText currentPasswordInput;
    /**
     * Built in initComponent and handed to the success alert in updatePassword together with 3000.
     */
    private Runnable runnable;

    /**
     * The argument goes to setCancelable. The dialog from onCreateDialog ignores the back key
     * either way.
     */
    public static ChangePasswordDialog CreateNew(boolean cancelable) {
        ChangePasswordDialog f = new ChangePasswordDialog();
        f.setCancelable(cancelable);
        return f;
    }

    /**
     * The whole new password has to match. The lookaheads require at least eight characters with
     * no newline, a digit, a symbol from the bracket class, an upper-case letter and a lower-case
     * letter, and the first character may not be a dot. For example, Abcdef1! passes, and abcdef1!
     * fails for lack of an upper-case letter.
     */
    private String password_pattern = "(?=^.{8,}$)(?=.*\\d)(?=.*[!@#$%^&*()+-.]+)(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$";

    /**
     * Ends one session on the server with a GET to session_end. On success it writes a log row and
     * removes that session from the stored account list. index is the session's position in the
     * list built by the runnable. Only the call with index 0 shows the loading view, and only that
     * call restarts the app after success.
     */
    private void logOut2(final String sessionId, final int index) {
        if (index == 0)
            Global.showLoadingViewAsync(getHostActivity(), R.string.please_wait2, 0);

        FileHelper fileHelper = FileHelper.getInstance(getHostActivity());
        // A helper is made for each call and captured by the callbacks, so each session writes its
        // own log row.
        final DatabaseHelper helper = new DatabaseHelper(getHostActivity(), fileHelper);
        // The session id is appended as the last path segment.
        Global.sendHttpGetRequest(SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/session_end/" + sessionId, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // On failure a Fail row is stored, the loading view is closed and a generic error
                // is shown. The session stays in the stored list, since RemoveItem runs only on
                // success.
                Log.e(className, e.getMessage(), e);
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        helper.insertLog(sessionId, "", e.getMessage(), DatabaseHelper.DatabaseLogStatusType.Fail);
                        Global.closeLoadingView();

                        Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // The loading view is closed for every reply, successful or not, before the status
                // is checked.
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                    }
                });

                if (response.isSuccessful()) {
                    try {
                        // The body is read here, on the network thread, and only the result goes
                        // to the main thread.
                        final String body = response.body().string();
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                helper.insertLog(sessionId, "", body, DatabaseHelper.DatabaseLogStatusType.Success);

                                SettingsBuilder.accountList.RemoveItem(getHostActivity(), sessionId);

                                if (index == 0) {
                                    // The first remaining account of another user becomes active
                                    // before the restart, since this user's other sessions may
                                    // still be ending. With none, the active account stays as it was.
                                    for (AccountList.AccountItem item : SettingsBuilder.accountList.getValue(getHostActivity())) {
                                        if (!item.UserNo.equals(SettingsBuilder.ActiveAccount.UserNo)) {
                                            SettingsBuilder.setActiveAccount(getHostActivity(), item);
                                            break;
                                        }
                                    }

                                    // This runs after the loop whether or not another user's
                                    // account was made active.
                                    openSelectInstituteActivity();
                                }
                            }
                        });
                    } catch (IOException e) {
                        // If reading the body fails, the stack trace is printed. No log row is
                        // written, the session is not removed and no restart follows.
                        e.printStackTrace();
                    }
                } else {
                    // A non-success status closes the response with no log row and no removal, and
                    // the index-0 call then does not restart.
                    response.close();
                }
            }
        });
    }

    /**
     * CLEAR_TASK with NEW_TASK starts SelectInstituteActivity in a fresh task, with the old
     * activities gone. finish also ends the host activity.
     */
    final void openSelectInstituteActivity() {
        Intent intent = new Intent(getHostActivity(), SelectInstituteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        getHostActivity().startActivity(intent);
        getHostActivity().finish();
    }

    /**
     * Runs from the click listener on the main thread, where runOnUiThread runs its block at once.
     * All three borders are reset first, so a field marked in an earlier attempt loses its error
     * border. The checks stop at the first failure, so one alert shows at a time. The order is:
     * empty current, empty new, empty repeat, new shorter than eight, new equal to current, repeat
     * different, then the pattern. For example, a new password of abc fails at the length step,
     * and only the new field is marked.
     */
    private boolean passwordValidation() {
        currentPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_bordered));
        newPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_bordered));
        newPasswordAgainInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_bordered));
        Pattern pattern = Pattern.compile(password_pattern);
        if (Global.IsEmpty(currentPasswordInput.getText())) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                    Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.attendance_create_error_3, R.string.attendance_create_error_3);
                }
            });

            return false;
        } else if (Global.IsEmpty(newPasswordInput.getText())) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                    Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.attendance_create_error_3, R.string.attendance_create_error_3);
                }
            });

            return false;
        } else if (Global.IsEmpty(newPasswordAgainInput.getText())) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newPasswordAgainInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                    Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.attendance_create_error_3, R.string.attendance_create_error_3);
                }
            });
            return false;
        } else if (newPasswordInput.getText().length() < 8) {
            // Eight is also the pattern's minimum. Checking it here first gives short input its
            // own message.
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                    Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.short_password_error, R.string.short_password_error);
                }
            });
            return false;
        } else if (currentPasswordInput.getText().toString().equals(newPasswordInput.getText().toString())) {
            // The passwords are compared exactly as typed, so a change in letter case counts as a
            // different password.
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                    newPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                    Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.password_same_as_current, R.string.password_same_as_current);
                }
            });

            return false;
        } else if (!newPasswordInput.getText().toString().equals(newPasswordAgainInput.getText().toString())) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                    newPasswordAgainInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                    Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.password_didnt_match, R.string.password_didnt_match);
                }
            });

            return false;
        } else if (!pattern.matcher(newPasswordInput.getText().toString()).matches()) {
            // The pattern is tried last, so it is reached only once the simpler checks have
            // passed.
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                    Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.password_regex_error, R.string.password_regex_error);
                }
            });

            return false;
        }
        return true;
    }

    /**
     * Posts the JSON body to /terminal/ plus the endpoint for the account type. For any other
     * account type, urlPath stays empty and the request goes to /terminal/ itself. The callbacks
     * arrive off the main thread, so UI work inside them is posted with runOnUiThread.
     */
    private void updatePassword(JSONObject object) {
        Global.showLoadingViewAsync(getHostActivity(), R.string.please_wait2, 0);

        String urlPath = "";
        switch (SettingsBuilder.ActiveAccount.AccountType) {
            case Student:
                urlPath = "change_student_password";
                break;
            case Teacher:
                urlPath = "change_academician_password";
                break;
        }

        Global.sendHttpGetRequest(SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/"
                        + urlPath, object,
                new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        Global.closeLoadingView();
                        Log.e(className, e.getMessage(), e);
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                                    }
                                });
                            }
                        });
                    }

                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {

                        if (response.isSuccessful()) {
                            // The body is read before the try, so the catch below covers only the
                            // parsing and the handling of the code.
                            final String body = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // Server codes: 0 success, 1 not allowed, 2 too short, 3 current
                                // password not accepted. Other values show the unexpected error.
                                if (jsonObject.getInt("error") == 0) {
                                    // Runs on the network thread. The stored item at position 0 is
                                    // removed and then added back with DefaultPasswordInUse set to
                                    // "0".
                                    AccountList.AccountItem accountItem = SettingsBuilder.accountList.GetItem(getHostActivity(),0);
                                    accountItem.DefaultPasswordInUse = "0";

                                    SettingsBuilder.accountList.RemoveItem(getHostActivity(), 0);
                                    SettingsBuilder.accountList.AddItem(getHostActivity(), accountItem);

                                    getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Global.closeLoadingView();

                                            // This alert is what starts the session logout,
                                            // because it receives runnable.
                                            Global.showAlertDuration(getHostActivity(), SweetAlertDialog.SUCCESS_TYPE, getHostActivity().getResources().getString(R.string.successfull_update_password), runnable, 3000);
                                        }
                                    });
                                } else if (jsonObject.getInt("error") == 1) {
                                    getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Global.closeLoadingView();
                                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.not_allowed_update_password);
                                        }
                                    });
                                } else if (jsonObject.getInt("error") == 2) {
                                    getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Global.closeLoadingView();
                                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.short_password);
                                        }
                                    });
                                } else if (jsonObject.getInt("error") == 3) {
                                    getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Code 3 is the only one that also marks a field, the
                                            // current-password input.
                                            currentPasswordInput.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.edit_text_error_border));
                                            Global.closeLoadingView();
                                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.password_didnt_update);
                                        }
                                    });
                                } else {
                                    getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Global.closeLoadingView();
                                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // If the body is not JSON with an integer error field, the loading
                                // view is closed and the error is shown.
                                e.printStackTrace();
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.closeLoadingView();
                                        Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                                    }
                                });
                            }
                        } else {
                            // A non-success status closes the response unread and shows the
                            // generic error.
                            response.close();
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Global.closeLoadingView();
                                    Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                                }
                            });
                        }
                    }
                });
    }

    public void initComponent(View view){
        // After a successful change every session of this user is ended.
        runnable = new Runnable() {
            @Override
            public void run() {
                dismiss();

                // The returned strings are used as session ids for the active UserNo. With an
                // empty list no logout and no restart happen, and the dialog is already dismissed.
                List<String> accountList = SettingsBuilder.accountList.FindAccountCount(getHostActivity(), SettingsBuilder.ActiveAccount.UserNo);

                // Counting down makes index 0 the last request sent, so the call that switches
                // account and restarts goes out after the others. Replies can still arrive in any
                // order.
                for(int i = accountList.size()-1; i >= 0; i--) {
                    logOut2(accountList.get(i), i);
                }
            }
        };

        currentPasswordInput = (TextInputEditText) view.findViewById(R.id.txtCurrentPasswordLabel);
        newPasswordInput = (EditText) view.findViewById(R.id.txtNewPassword);
        newPasswordAgainInput = (EditText) view.findViewById(R.id.txtNewPasswordAgain);

        changeButton = (Button) view.findViewById(R.id.btnChangePassword);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject object = new JSONObject();

                // A JSONException from put is only printed, and no request is sent.
                try {
                    // A failed check has already shown its alert and marked its field, so nothing
                    // more happens here.
                    if (passwordValidation()) {
                        object.put("current_password", currentPasswordInput.getText());
                        object.put("new_password", newPasswordInput.getText());

                        updatePassword(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty onBackPressed keeps the back key from closing the dialog, even when CreateNew
        // was given true.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

            }

        };

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_change_password, container, false);
        // requestFeature has to run before the dialog gets its content view, which happens after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.beacon_bg);
        initComponent(view);

        return view;
    }

}
