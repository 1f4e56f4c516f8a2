/*
 * Lets a student join an attendance session by typing its password before a countdown runs out.
 * The caller chains CreateNew with setters for the session id, week, counts, start and end times,
 * location and success action, then shows the dialog; onCreateView starts setTimer when both times
 * are set. When the countdown ends, getAttendanceInfo asks the server for fresh times or a closing
 * reason, while joinAttendance sends the password with a token and the location. Network callbacks
 * post view work to the UI thread. The shared runnable, gated by showingalert, is the only place
 * the success action runs.
 */
package com.zenvolor.eyoklama.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvolor.eyoklama.Global;
import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.Utils.BaseDialogFragment;
import com.zenvolor.eyoklama.Utils.Crypto;
import com.zenvolor.eyoklama.Utils.DatabaseHelper;
import com.zenvolor.eyoklama.Utils.FileHelper;
import com.zenvolor.eyoklama.Utils.Interfaces.DatabaseHelperInterface;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinAttendanceViaPasswdDialog extends BaseDialogFragment {
    /**
     * Only one countdown exists at a time: setTimer cancels the old one before replacing it. An
     * error reply to the join, runnable, onDismiss and onDestroy also cancel it.
     */
    private CountDownTimer timer = null;
    private double latitude, longitude;
    private String attendanceID, week, numberOfAttendance, plannedAttendanceCount;
    /**
     * Called only from runnable, and without a null check, so it must be set before either request
     * can finish.
     */
    private Runnable successRunnable;
    /**
     * start is treated as the current moment, so the countdown lasts end minus start.
     * getAttendanceInfo overwrites both with the server's date and the session end time.
     */
    private Date start = null;
    private Date end = null;
    private Button btnJoinAttendance;
    private TextView lblTime, lblHaftaBilgisi;
    private EditText txtPassword;
    private TextInputLayout layout_pass;
    private ImageView imgClose;
    private Runnable runnable;
    private SweetAlertDialog dialog;
    private DatabaseHelperInterface dbHelper;

    public static JoinAttendanceViaPasswdDialog CreateNew() {
        JoinAttendanceViaPasswdDialog f = new JoinAttendanceViaPasswdDialog();
        f.setCancelable(true);
        return f;
    }

    public JoinAttendanceViaPasswdDialog setLatituteAndLongitute(double lat, double lon) {
        latitude = lat;
        longitude = lon;
        return this;
    }

    public JoinAttendanceViaPasswdDialog setSuccessRunnable(Runnable runnable) {
        this.successRunnable = runnable;
        return this;
    }

    public JoinAttendanceViaPasswdDialog setAttendanceID(String attendanceID) {
        this.attendanceID = attendanceID;
        return this;
    }

    public JoinAttendanceViaPasswdDialog setWeek(String week) {
        this.week = week;
        return this;
    }

    public JoinAttendanceViaPasswdDialog setStartTime(Date time) {
        this.start = time;
        return this;
    }

    public JoinAttendanceViaPasswdDialog setEndTime(Date time) {
        this.end = time;
        return this;
    }

    public JoinAttendanceViaPasswdDialog setNumberOfAttendance(String number) {
        this.numberOfAttendance = number;
        return this;
    }

    public JoinAttendanceViaPasswdDialog setPlannedAttendanceCount(String count) {
        this.plannedAttendanceCount = count;
        return this;
    }

    private void initComponent(View view) {
        lblTime = view.findViewById(R.id.lblTime);
        txtPassword = view.findViewById(R.id.txtPassword);
        btnJoinAttendance = view.findViewById(R.id.btnJoinAttendance);
        imgClose = view.findViewById(R.id.imageButton);
        lblHaftaBilgisi = view.findViewById(R.id.haftaBilgisi);
        layout_pass = view.findViewById(R.id.layout_pass);
        // This is the shared finish step for the success alert, the timed alerts of
        // getAttendanceInfo and the OK of an attention alert. While showingalert is true it does
        // nothing, so a timed alert that ends under an open attention alert doesn't close the
        // dialog. That alert's OK button runs it again.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!showingalert) {
                    dismiss();
                    if (timer!=null) timer.cancel();
                    successRunnable.run();
                }
            }
        };
        btnJoinAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sends nothing. The check is on the untrimmed text, so a field of
                // only spaces still passes and is sent as an empty password after trim.
                if (!txtPassword.getText().toString().isEmpty()) {
                    joinAttendance();
                }
            }
        });
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                Close();
            }
        });

    }


    private void joinAttendance() {
        // The loading view opened here is closed in onFailure, or after the reply has been handled
        // in onResponse.
        Global.showLoadingViewAsync(getHostActivity(), R.string.attendance_info_loading, 0);
        JSONObject obj = new JSONObject();
        // token: SHA-1 of user id + attendance id + shared secret
        String raw = SettingsBuilder.ActiveAccount.UserUniqueID + attendanceID + "TOKEN_SECRET_PLACEHOLDER";
        try {
            obj.put("token", Crypto.SHA1(raw));
            obj.put("att_id", attendanceID);
            obj.put("att_pass", txtPassword.getText().toString().trim());
            // The coordinates are narrowed to float before being put, so they are sent with float
            // precision of about seven significant digits.
            obj.put("lat", (float) latitude);
            obj.put("lng", (float) longitude);
            String url = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/student_attendance_v3";
            // The callbacks post every view change and alert through runOnUiThread.
            Global.sendHttpGetRequest(url, obj, new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    Log.e(className, e.getMessage(), e);
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    if (response.isSuccessful()) {
                        try {
                            String res = response.body().string();
                            JSONObject object = new JSONObject(res);
                            // optString gives "" for a missing key and the text "null" for a JSON
                            // null, and both become an empty array. Any other value must be JSON
                            // array text. If it isn't, the parse throws before the error flag is
                            // read, neither branch runs, and only the catch below reports it.
                            String alert = object.optString("alert");
                            if (alert.equals("null") || alert.equals(""))
                                alert = "[]";
                            JSONArray array = new JSONArray(alert);
                            // The error flag must be a JSON boolean here; any other type throws
                            // into the catch below.
                            if (object.getBoolean("error")) {
                                JSONObject jsonObject = object.getJSONObject("error_details");
                                // The countdown stops on any error reply, so its onFinish can't
                                // refetch the session while the error alert is up.
                                if (timer!=null) timer.cancel();
                                int errorMessage;
                                // Codes not listed below keep this generic message, e.g. an
                                // unknown code still shows unexpected_error.
                                errorMessage = R.string.unexpected_error;
                                final String errorCode = jsonObject.getString("code");

                                switch (errorCode) {
                                    case "ERROR_ATTENDANCE_NOT_FOUND":
                                        errorMessage = R.string.attendance_closed;

                                        break;
                                    case "ERROR_ATTENDANCE_TYPE_NOT_SUPPORTED":
                                        errorMessage = R.string.attendance_type_not_supported;

                                        break;
                                    case "ERROR_THIS_DEVICE_ALREADY_USED_TODAY_BY_ANOTHER_STUDENT":
                                        errorMessage = R.string.already_attent_this_device;

                                        break;
                                    case "ERROR_PASSWORD_DOES_NOT_MATCH":
                                        errorMessage = R.string.wrong_password;
                                        break;
                                    case "ERROR_THERE_IS_NO_ACTIVE_ATTENDANCE":
                                        errorMessage = R.string.open_attendance_notfound;
                                        break;
                                    case "ERROR_STUDENTS_IP_ADDRESS_IS_NOT_IN_RANGE_OF_CAMPUS_IP_RANGES":
                                        errorMessage = R.string.you_are_not_in_ip_range;
                                        break;
                                }
                                // The log keeps the request body and the raw reply next to the
                                // URL.
                                dbHelper.insertLog(url, obj.toString(), res, DatabaseHelper.DatabaseLogStatusType.Fail);
                                final int finalErrorMessage = errorMessage;
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The alert appears only if the dialog is still showing.
                                        // If it was closed in the meantime, the error is logged
                                        // but not shown.
                                        if (getDialog()!=null&&getDialog().isShowing())
                                            Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, finalErrorMessage, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    Close();
                                                    sweetAlertDialog.dismiss();
                                                }
                                            });
                                    }
                                });
                            } else {
                                // Close runs here on the callback's thread, before the success
                                // alert is posted. That alert gets runnable, which is the path to
                                // successRunnable.
                                dbHelper.insertLog(url, obj.toString(), res, DatabaseHelper.DatabaseLogStatusType.Success);
                                Close();
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.showAlertDuration(getHostActivity(), SweetAlertDialog.SUCCESS_TYPE, getHostActivity().getResources().getString(R.string.successfull_join), runnable, 5000);
                                    }
                                });

                            }
                            // Attention entries are read after either branch, so they can appear
                            // over an error alert as well as after a join. Each entry with
                            // show_student true opens its own alert. The _kw values are passed to
                            // Global.getString with the institute id.
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    boolean showStudent = array.getJSONObject(i).getBoolean("show_student");
                                    if (showStudent) {
                                        final String alertMessage = array.getJSONObject(i).optString("student_message_kw");
                                        final String message2 = array.getJSONObject(i).optString("message2_kw");
                                        final String optionalMessage = Global.getString(SettingsBuilder.ActiveAccount.InstituteId, message2);
                                        // A non-empty second message goes on a new line in
                                        // parentheses. For example, resolved texts A and B give
                                        // "A\n(B)".
                                        final String optional = optionalMessage.isEmpty() ? "" : "\n(" + optionalMessage + ")";
                                        if (!alertMessage.isEmpty() || !optional.isEmpty()) {
                                            try {
                                                getHostActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // This is set before the alert opens, so a success
                                                        // or timed alert that ends meanwhile can't close the
                                                        // dialog through runnable.
                                                        showingalert = true;
                                                        Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getString(R.string.attention), Global.getString(SettingsBuilder.ActiveAccount.InstituteId, alertMessage) + (!optional.equals("") ? optional : ""), getHostActivity().getString(R.string.ok), new SweetAlertDialog.OnSweetClickListener() {
                                                            @Override
                                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                sweetAlertDialog.dismiss();
                                                                // After a join, OK closes the dialog; after an error, the error alert does.
                                                                showingalert = object.optBoolean("error");
                                                                runnable.run();
                                                            }
                                                        }, true);
                                                    }
                                                });
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Any read or parse failure in a successful reply ends here, reported
                            // through notice with the exception's message.
                            notice.showLongToastWithUiThread(getHostActivity(), ex.getMessage());
                        }
                    } else {
                        // Replies outside the 2xx range aren't read. The body is closed and a
                        // generic error alert is shown whose OK closes the dialog.
                        response.close();
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.error_accurred, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        Close();
                                        sweetAlertDialog.dismiss();
                                    }
                                });
                            }
                        });
                    }
                    // This runs after every reply, successful or not, and closes the view opened
                    // by joinAttendance.
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // Failures while building the token or the JSON only print a stack trace, and no
            // request is sent.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * When start is before end, this counts down from end minus start in one-second ticks.
     * Otherwise it does what the end of a countdown does: shows 00:00, disables the join button
     * and asks the server for fresh times. A reply with error 0 then sets new times and calls this
     * again.
     */
    private void setTimer() {
        if (Global.CompareDates(start, end) == Global.DateComparison.Date1BeforeDate2) {
            if (timer != null)
                timer.cancel();

            timer = new CountDownTimer(Global.dateDiffByMiliSecond(start, end), 1000) {

                public void onTick(long millisUntilFinished) {
                    // For example, 125000 ms left gives 125 s, which is minute 2 and second 5,
                    // shown as 02:05. Minutes above 99 print with three digits.
                    int seconds = (int) (millisUntilFinished / 1000);
                    int minute = seconds / 60;
                    seconds = seconds - (minute * 60);
                    lblTime.setText((minute < 10 ? "0" + minute : minute) + ":" + (seconds < 10 ? "0" + seconds : seconds));
                }

                public void onFinish() {
                    lblTime.setText("00:00");
                    btnJoinAttendance.setEnabled(false);
                    btnJoinAttendance.setBackground(getResources().getDrawable(R.drawable.bg_btns_disable));
                    getAttendanceInfo();
                }
            }.start();
        } else {
            lblTime.setText("00:00");
            btnJoinAttendance.setEnabled(false);
            btnJoinAttendance.setBackground(getResources().getDrawable(R.drawable.bg_btns_disable));
            getAttendanceInfo();
        }
    }


    /**
     * True while an attention alert from the join reply is open. runnable checks it, and the timed
     * alerts of getAttendanceInfo reset it to false before they start.
     */
    private boolean showingalert = false;

    /**
     * Asks the server for the session's current state. Error 0 restarts the countdown from the
     * server's date to the end time. Errors 1, 2, 3 and 6 log the reply and show a 5000 ms alert
     * that is handed runnable. Any other error value only closes the loading view.
     */
    public void getAttendanceInfo() {
        String url = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/attendance_info/" + attendanceID;
        Global.sendHttpGetRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(className, e.getMessage(), e);
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                        Global.showAlert(getHostActivity(), SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                dismiss();
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read before the status check because the error paths log the raw
                // text; an OkHttp body can be read only once.
                final String res = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        // Here error must be an int, unlike the boolean in the join reply; the
                        // reply is parsed again below to reach data.
                        int error = new JSONObject(res).getInt("error");
                        if (error == 0) {
                            JSONObject jsonObject = new JSONObject(res).getJSONObject("data");
                            // att_server_date becomes start, so the countdown runs on the server's
                            // clock rather than the device's.
                            start = Global.StringToDateYMDHMS(jsonObject.getString("att_server_date"));
                            end = Global.StringToDateYMDHMS(jsonObject.getString("att_end_time"));
                            // CountDownTimer needs a thread with a Looper and setTimer changes
                            // views, so the call is posted to the UI thread.
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTimer();
                                }
                            });
                        } else if (error == 1) {
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showingalert = false;
                                    dbHelper.insertLog(url, "", res, DatabaseHelper.DatabaseLogStatusType.Fail);
                                    Global.showAlertDuration(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getResources().getString(R.string.attendance_cancelled_error), runnable, 5000);
                                }
                            });
                        } else if (error == 2) {
                            dbHelper.insertLog(url, "", res, DatabaseHelper.DatabaseLogStatusType.Fail);
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showingalert = false;
                                    // Errors 2 and 3 are handled the same way and show the same
                                    // closed message.
                                    Global.showAlertDuration(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getResources().getString(R.string.attendance_closed), runnable, 5000);
                                }
                            });
                        } else if (error == 3) {
                            dbHelper.insertLog(url, "", res, DatabaseHelper.DatabaseLogStatusType.Fail);
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showingalert = false;
                                    Global.showAlertDuration(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getResources().getString(R.string.attendance_closed), runnable, 5000);
                                }
                            });
                        } else if (error == 6) {
                            dbHelper.insertLog(url, "", res, DatabaseHelper.DatabaseLogStatusType.Fail);
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showingalert = false;
                                    Global.showAlertDuration(getHostActivity(), SweetAlertDialog.ERROR_TYPE, getHostActivity().getResources().getString(R.string.times_end_attendance_warning), runnable, 5000);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A reply that can't be read sets no timer, so it ends the wait like a failed request.
                        onFailure(call, new IOException(e));
                    }
                }
                // Replies outside the 2xx range skip the block above and come straight here, so
                // for them this call is the only effect.
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back goes through Close instead of the default cancel, like the close icon but
                // without hiding the keyboard.
                Close();
            }
        };
    }

    /**
     * Nothing is written to the bundle. After a recreation, start and end are null and
     * onCreateView takes the disabled branch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_join_att_with_pass, null);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.beacon_bg);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        FileHelper fileHelper = FileHelper.getInstance(getHostActivity());
        // A new DatabaseHelper is created each time the view is created. Both requests log through
        // dbHelper, so it must exist before a request is sent.
        dbHelper = new DatabaseHelper(getHostActivity(), fileHelper);
        initComponent(view);

        // For example, numberOfAttendance "2" and plannedAttendanceCount "14" give the week text,
        // " - 2/14 " and the attendances string.
        lblHaftaBilgisi.setText(Global.weekToEnglish(getHostActivity(), week) + " - " + numberOfAttendance + "/" + plannedAttendanceCount + " " + getString(R.string.attendances));
        // Both times are needed for a countdown. Without them the field and button are disabled
        // and no request is made, so only the week line is shown.
        if (start != null && end != null) {
            setTimer();
            txtPassword.requestFocus();
            // Removing the transformation method shows the typed password as plain text.
            txtPassword.setTransformationMethod(null);
            this.OpenKeyBoard();
        } else {
            txtPassword.setEnabled(false);
            btnJoinAttendance.setEnabled(false);
            btnJoinAttendance.setBackground(getResources().getDrawable(R.drawable.bg_btns_disable));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled here as well as in onDismiss, so a tick can't reach the views of
        // a closed dialog.
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Calling cancel on a timer that is already cancelled or finished has no further effect,
        // so this and onDestroy can both run.
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

}
