/*
 * Runs sign in in two steps. The institute list is fetched from the global server, and tapping a
 * row fills selectedInstitute and reveals the login form. The login button checks that both fields
 * hold text, then sends them to the chosen institute's server. Replies arrive on OkHttp's
 * background thread, so views, the loading view and alerts are touched only inside runOnUiThread,
 * and failures are reported through showError. A successful login builds an AccountList item from
 * the institute and the reply, stores it, makes it active and leaves this screen.
 */
package com.zenvolor.eyoklama;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvolor.eyoklama.Models.InstituteList;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.ObjectListAdapter;
import com.zenvolor.eyoklama.Utils.Settings.AccountList;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.google.gson.Gson;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign in: lists the institutes of the global server; once one is picked, the user name and
 * password are sent to that institute's server and the account is stored and made active. Opened
 * from AccountListActivity (PARENT_ACTIVITY extra) it returns RESULT_OK instead of opening home.
 */
public class SelectInstituteActivity extends BaseActivity {

    private ListView lvInstitutes;
    private LinearLayout loginLayout;
    private TextView lblInstituteName;
    private EditText txtUserName, txtPassword;
    /**
     * Set by a tap on a list row; login reads it when it builds the request.
     */
    private InstituteList.institute selectedInstitute;

    private void initializeComponents() {
        lvInstitutes = findViewById(R.id.lvInstitutes);
        loginLayout = findViewById(R.id.loginLayout);
        lblInstituteName = findViewById(R.id.lblInstituteName);
        txtUserName = findViewById(R.id.txtUserName);
        txtPassword = findViewById(R.id.txtPassword);

        lvInstitutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                selectedInstitute = (InstituteList.institute) adapterView.getItemAtPosition(position);
                lblInstituteName.setText(selectedInstitute.name);
                loginLayout.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the user name is trimmed; the password is sent exactly as typed, so leading
                // or trailing spaces count.
                String userName = txtUserName.getText().toString().trim();
                String password = txtPassword.getText().toString();

                // Empty input shows a warning and sends nothing.
                if (userName.isEmpty() || password.isEmpty())
                    Global.showAlert(SelectInstituteActivity.this, SweetAlertDialog.WARNING_TYPE, R.string.warning, R.string.forms_cant_empty);
                else
                    login(userName, password);
            }
        });
    }

    private void getInstituteList() {
        // The loading view opened here is closed either when the adapter is set or by showError.
        Global.showLoadingViewAsync(this, R.string.loading, 0);
        Global.sendHttpGetRequest(Global.GlobalServerURL + "/public_methods/get_institute_list", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(className, e.getMessage(), e);
                showError(getString(R.string.loading_error));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Gson returns null for an empty body, and a null hasError also counts as failure.
                // The server's errorMessage is shown when it has text; otherwise the generic
                // loading error is shown.
                final InstituteList list = new Gson().fromJson(response.body().string(), InstituteList.class);
                if (list == null || list.hasError == null || list.hasError) {
                    showError(list != null && !Global.IsEmpty(list.errorMessage) ? list.errorMessage : getString(R.string.loading_error));
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                        // Each row shows the institute's name; the row's object is what the click
                        // listener reads back.
                        lvInstitutes.setAdapter(new ObjectListAdapter<InstituteList.institute>(SelectInstituteActivity.this,
                                list.instituteList, R.layout.row_institute) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View row = super.getView(position, convertView, parent);
                                ((TextView) row.findViewById(R.id.txtInstituteName)).setText(getItem(position).name);
                                return row;
                            }
                        });
                    }
                });
            }
        });
    }

    private void login(String userName, String password) {
        Global.showLoadingViewAsync(this, R.string.please_wait2, 0);

        JSONObject args = new JSONObject();
        try {
            args.put("user_email", userName);
            args.put("user_pass", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Copied so that the reply stays tied to the institute the request went to, even if
        // another row is tapped while it is pending.
        final InstituteList.institute institute = selectedInstitute;
        Global.sendHttpGetRequest(institute.systemURL + "/public_methods/login", args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(className, e.getMessage(), e);
                showError(getString(R.string.unexpected_error));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getBoolean("error")) {
                        // optString gives empty text when error_message is absent, so the alert
                        // then has no message.
                        showError(json.optString("error_message"));
                        return;
                    }

                    // getJson needs every field non-null, so each one is set here.
                    JSONObject data = json.getJSONObject("data");
                    final AccountList.AccountItem item = SettingsBuilder.accountList.CreateNewItem();
                    item.InstituteName = institute.name;
                    item.InstituteId = String.valueOf(institute.id);
                    item.InstituteProjectName = institute.project;
                    item.InstituteLogoURL = institute.logo;
                    item.InstituteServerURL = institute.systemURL;
                    item.InstituteBeaconUid = institute.beaconUid;
                    item.UserName = data.getString("user_email");
                    item.UserFirstName = data.getString("user_name");
                    item.UserLastName = data.getString("user_lastname");
                    item.UserTitle = data.getString("user_title");
                    item.UserNo = data.getString("user_number");
                    item.UserUniqueID = data.getString("user_uniq");
                    item.UserToken = json.getString("token");
                    item.AccountType = AccountList.AccountTypes.ToEnum(data.getInt("user_type"));
                    item.DefaultPasswordInUse = data.getString("default_password_in_use");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            // The item is stored before it is made active. MainActivity's onCreate
                            // needs both an active account and a non-empty account list, or it
                            // sends the user back here.
                            SettingsBuilder.accountList.AddItem(SelectInstituteActivity.this, item);
                            SettingsBuilder.setActiveAccount(SelectInstituteActivity.this, item);

                            // When opened from the account list, this screen only reports success
                            // and closes, returning to the caller.
                            if (getIntent().hasExtra("PARENT_ACTIVITY")) {
                                setResult(RESULT_OK);
                            } else {
                                Intent intent = new Intent(SelectInstituteActivity.this, MainActivity.class);
                                // Clearing the task leaves home as the only screen, so pressing
                                // back does not return to sign in.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            finish();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing or mistyped field in the reply lands here, and no account is
                    // stored.
                    showError(getString(R.string.unexpected_error));
                }
            }
        });
    }

    /**
     * Can be called from any thread; the loading view is closed and the alert shown on the UI
     * thread.
     */
    private void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.closeLoadingView();
                Global.showAlert(SelectInstituteActivity.this, SweetAlertDialog.ERROR_TYPE, getString(R.string.error), message);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_institute);

        // Views and listeners are bound before the list request starts, since its callback sets
        // the list's adapter.
        initializeComponents();
        getInstituteList();
    }
}
