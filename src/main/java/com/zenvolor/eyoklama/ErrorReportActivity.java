/*
 * Collects a free-text error report and posts it as a support ticket to the active account's
 * institute server. The button listener set up in initComponents calls sendTicket. sendTicket
 * opens a loading view and sends the request; its response callback either ends the flow with a
 * dialog or hands off to sendErrorFile. sendErrorFile uploads a base64 database export made by
 * dbHelper, and its callbacks close the loading view. The network callbacks pass all UI work to
 * runOnUiThread, and each final dialog's confirm button finishes the activity.
 */
package com.zenvolor.eyoklama;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.RequiresApi;

import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.DatabaseHelper;
import com.zenvolor.eyoklama.Utils.FileHelper;
import com.zenvolor.eyoklama.Utils.Interfaces.DatabaseHelperInterface;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReportActivity extends BaseActivity {

    /** Modules */
    private Button btnSend;
    private EditText txtMsg;
    /**
     * Built in onCreate and used only after the server accepts the ticket, to export the local
     * database for the log upload.
     */
    private DatabaseHelperInterface dbHelper;

    /** RequestResults */
    private static final int RESULT_OF_NEW_TICKET_REQUEST = 100;
    private static final int RESULT_OF_UPLOAD_FILE_REQUEST = 101;

    /**
     * Must run after setContentView, because findViewById looks views up in the inflated layout
     * and would return null before it.
     */
    private void initComponents() {

        /** Modules */
        txtMsg = findViewById(R.id.txtMsg);
        btnSend = findViewById(R.id.btnSend);

        /** LISTENERS **/
        //Button onclick
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               String msg = txtMsg.getText().toString();

               // Only a zero-length string is rejected; a message of just spaces such as "  " is
               // not empty and is sent as is.
               if(msg.isEmpty()) {
                   Global.showAlert(ErrorReportActivity.this, SweetAlertDialog.WARNING_TYPE, R.string.warning, R.string.forms_cant_empty);
               } else {
                   // The subject is a fixed string, so only the message body comes from the user.
                   sendTicket("HATA RAPORU - ANDROID", msg);
               }
            }
        });
    }

    /**
     * Second step of the report, called from sendTicket's response callback. It opens no loading
     * view of its own and relies on the one sendTicket opened still being shown. Each of its
     * outcomes closes that view and shows the final dialog.
     */
    private void sendErrorFile(String errorFileText) {
        String action = "/terminal/upload_log_file";
        String url = SettingsBuilder.ActiveAccount.InstituteServerURL +  action;

        JSONObject args = new JSONObject();

        // If put throws, the stack trace is printed and the request below is still sent, without
        // the log field.
        try {
            args.put("log_file_data_base64", errorFileText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Global.sendHttpGetRequest(url, args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(className, e.getMessage(), e);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();

                        // Skips the dialog when the activity is already finishing, so nothing is
                        // shown on a closing window.
                        if(!isFinishing()) {
                            Global.showAlert(ErrorReportActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok,new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    ErrorReportActivity.this.finish();
                                }
                            });
                        }

                    }
                });
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onResponse(Call call, Response response) {
                try {

                    String result = response.body().string();

                    JSONObject resultObj = new JSONObject(result);

                    // An error value of 1 means the server rejected the upload, and any other
                    // integer counts as success. A missing "error" key makes getInt throw, which
                    // also lands in the catch below.
                    if(resultObj.getInt("error") == 1) {
                        // Throwing here routes a rejection into the same catch as body-read and
                        // JSON parse failures, so all of them end in one error dialog.
                        throw new Exception(getString(R.string.loading_error));
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();

                            Global.showAlert(ErrorReportActivity.this, SweetAlertDialog.SUCCESS_TYPE, R.string.success, R.string.success, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    ErrorReportActivity.this.finish();
                                }
                            });
                        }
                    });

                } catch(Exception e) {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();

                            Global.showAlert(ErrorReportActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    ErrorReportActivity.this.finish();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * The loading view shown first stays up until a callback closes it, either here or later in
     * sendErrorFile when the log upload follows.
     */
    private void sendTicket(String subject,String msg) {
        Global.showLoadingViewAsync(ErrorReportActivity.this, R.string.loading, 0);

        String action = "/terminal/new_ticket";
        String url = SettingsBuilder.ActiveAccount.InstituteServerURL +  action;

        JSONObject args = new JSONObject();

        try {
            args.put("subject", subject);
            args.put("message_text", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Global.sendHttpGetRequest(url, args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(className, e.getMessage(), e);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();

                        if(!isFinishing()) {
                            Global.showAlert(ErrorReportActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok,new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    ErrorReportActivity.this.finish();
                                }
                            });
                        }

                    }
                });
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();

                    JSONObject resultObj = new JSONObject(result);

                    // For example, a body of
                    // {"error":1,"error_details":{"code":"ERROR_NOT_ALLOWED"}} takes the warning
                    // branch below. Any other code goes to the generic error dialog through the
                    // catch.
                    if(resultObj.getInt("error") == 1) {

                        JSONObject errorObject = resultObj.getJSONObject("error_details");
                        String errorCode = errorObject.getString("code");

                        switch(errorCode) {
                            case "ERROR_NOT_ALLOWED":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checks both finishing and destroyed before touching the
                                        // loading view or showing the warning.
                                        if(!isFinishing() && !isDestroyed()) {
                                            Global.closeLoadingView();
                                            // The warning uses the too_much_request_sended text;
                                            // only this code gets its own message.
                                            Global.showAlert(ErrorReportActivity.this, SweetAlertDialog.WARNING_TYPE, R.string.warning, R.string.too_much_request_sended, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    ErrorReportActivity.this.finish();
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                            default:
                                // Unknown error codes are thrown so that they share the catch's
                                // generic error dialog.
                                throw new Exception(getString(R.string.loading_error));
                        }

                        // Returns so that a rejected ticket never falls through to the log export
                        // below.
                        return;
                    }

                    // The log export runs only when this attendance parameter is set; without it
                    // the accepted ticket is reported as a success. Its value is parsed as an
                    // integer, so a non-numeric value throws and ends in the generic error dialog.
                    String logDays = Global.getAttendanceParamValueString("days_count_for_mobile_log_upload");

                    if(logDays != null) {
                        // The day count is parsed from the parameter string, so "7" becomes 7 and
                        // goes to Global.getPreviousDateByParam. Its result and this activity are
                        // passed to exportDatabase, which runs here on the callback's thread.
                        String base64Text = dbHelper.exportDatabase(ErrorReportActivity.this, Global.getPreviousDateByParam(Integer.valueOf(logDays)));

                        // The loading view is left open on this path. sendErrorFile's callbacks
                        // close it and show the only final dialog, so the ticket's own success
                        // dialog below is not shown.
                        sendErrorFile(base64Text);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.closeLoadingView();

                                Global.showAlert(ErrorReportActivity.this, SweetAlertDialog.SUCCESS_TYPE, R.string.success, R.string.success, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        ErrorReportActivity.this.finish();
                                    }
                                });
                            }
                        });
                    }

                } catch(Exception e) {
                    // Catches body-read, JSON parse, missing-key, non-numeric day count and export
                    // failures, as well as the thrown rejection, and shows one generic error
                    // dialog for all of them.
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();

                            Global.showAlert(ErrorReportActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    ErrorReportActivity.this.finish();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: layout first, then header and helpers, then the views. dbHelper is
        // assigned before initComponents, so it exists before any click can start sendTicket.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_report);
        setupHeader(getString(R.string.error_report));

        FileHelper fileHelper = FileHelper.getInstance(this);
        dbHelper = new DatabaseHelper(this, fileHelper);

        /** Initialize components */
        initComponents();
    }
}
