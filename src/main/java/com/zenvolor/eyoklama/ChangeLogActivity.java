/*
 * Downloads the change log from the global server and shows one row per release in a list.
 * getChangeLogs opens the loading view and sends the request. The OkHttp callback parses the JSON
 * on its own thread, builds the adapter there and posts it to the list view on the main thread. A
 * failed request, an unreadable or unparsable body, or a has_error flag each end in an error alert
 * whose OK button closes the screen.
 */
package com.zenvolor.eyoklama;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.JSONAdapterForArray;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLogActivity extends BaseActivity {

    private ListView lvChangeLog;
    /**
     * Assigned inside the response callback and read only in the posted runnable that attaches it.
     */
    private JSONAdapterForArray adapter;

    private void getChangeLogs() {
        Global.showLoadingViewAsync(this, R.string.loading, 0);
        final String url = Global.GlobalServerURL + "/terminal/change_log/3";
        Global.sendHttpGetRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(className, e.getMessage(), e);
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Global.closeLoadingView();

                                Global.showAlert(ChangeLogActivity.this, SweetAlertDialog.ERROR_TYPE,
                                        R.string.error, R.string.loading_error, R.string.ok,
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                finish();
                                            }
                                        });
                            }
                        }
                );
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String res = response.body().string();

                    // Parsing comes before the authority check, so a body that is not a JSON
                    // object goes straight to the catch and shows the loading error.
                    JSONObject responseJSONObj = new JSONObject(res);

                    // When handleAuthorityViolation returns false, this returns from inside the
                    // try, which also skips the closeLoadingView posted at the end of this method.
                    if (!handleAuthorityViolation(ChangeLogActivity.this, res))
                        return;

                    // A true has_error is turned into an exception so it shares the catch block's
                    // alert and finish path.
                    if (responseJSONObj.getBoolean("has_error"))
                        throw new Exception(getString(R.string.loading_error));

                    final JSONArray changeLogArray = responseJSONObj.getJSONArray("change_log");

                    adapter = new JSONAdapterForArray(ChangeLogActivity.this,
                            changeLogArray, R.layout.row_change) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View row = super.getView(position, convertView, parent);
                            // Only a row whose tag is null is filled; a row with a tag is returned
                            // as it comes from the base adapter.
                            if (row.getTag() == null) {

                                try {
                                    // The first array entry gets the New label, so the server's
                                    // order decides which release is marked.
                                    if (position == 0) {
                                        ((TextView) row.findViewById(R.id.txtNew)).setVisibility(View.VISIBLE);
                                    }

                                    JSONObject changeLogObj = getItem(position);
                                    ((TextView)row.findViewById(R.id.txtVersionCode)).setText(changeLogObj.getString("version_string"));
                                    ((TextView)row.findViewById(R.id.txtVersionDate)).setText(
                                            Global.ConvertYMDToDMonthY(changeLogObj.getString("change_date")));

                                    // Each string in change_log_data becomes one inflated line
                                    // appended to this container; an empty array leaves it empty.
                                    ViewGroup logs = (LinearLayout)row.findViewById(R.id.logs);

                                    JSONArray arr = changeLogObj.getJSONArray("change_log_data");
                                    for (int i = 0; i < arr.length(); i++) {
                                        // Inflated with no parent, so the layout attributes on the
                                        // line's root are not applied against logs.
                                        View rowLine = LayoutInflater.from(getApplicationContext()).inflate(R.layout.line_change, null);
                                        TextView log = (TextView)rowLine.findViewById(R.id.log);

                                        log.setText(arr.getString(i));
                                        logs.addView(rowLine);
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            return row;
                        }
                    };

                    // The adapter is built on the callback thread but attached on the main thread,
                    // where views may be touched.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lvChangeLog.setAdapter(adapter);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();

                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Global.closeLoadingView();

                                    Global.showAlert(ChangeLogActivity.this, SweetAlertDialog.ERROR_TYPE,
                                            R.string.error, R.string.loading_error, R.string.ok,
                                            new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    finish();
                                                }
                                            });
                                }
                            }
                    );
                }

                // Runs after both a normal finish and the catch, so on errors the loading view is
                // closed twice.
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Global.closeLoadingView();
                            }
                        }
                );
            }
        });
    }

    public void initComponents() {
        lvChangeLog = (ListView) findViewById(R.id.lv_change_log);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_log);

        setupHeader(getApplicationContext().getResources().getString(R.string.change_logs));

        initComponents();
        // initComponents must run first, because the response callback sets the adapter on
        // lvChangeLog.
        getChangeLogs();
    }
}
