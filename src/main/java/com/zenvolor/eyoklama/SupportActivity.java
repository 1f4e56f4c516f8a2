/*
 * Lists the user's support tickets fetched from the institute server and lets the user open a
 * ticket's chat or create a new ticket. onCreate builds the views, then loadForm requests the
 * list. Its callback stores the array in data, builds an adapter that fills each row, and on the
 * UI thread sets the adapter and switches between the list and the empty-state layout. Both child
 * screens are started for a result, and any result, whatever its code, triggers a fresh loadForm
 * so the list shows changes made there.
 */
package com.zenvolor.eyoklama;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.JSONAdapterForArray;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.text.ParseException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportActivity extends BaseActivity {
    private ListView lvSupport;
    private LinearLayout noDataLayout;
    private JSONAdapterForArray adapter;
    /**
     * Latest ticket array from the server; null before the first successful load.
     */
    private JSONArray data;
    /**
     * Shared request code for the new-ticket and chat screens; onActivityResult does not check it.
     */
    static int requestCode = 1000;

    /**
     * Null or empty data shows the empty-state layout and hides the list, and any other data does
     * the reverse. It is also called before the first load, so the empty state shows until data
     * arrives.
     */
    private void handleDataVisibility(){
        if (data == null || data.length() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            lvSupport.setVisibility(View.GONE);
        } else{
            noDataLayout.setVisibility(View.GONE);
            lvSupport.setVisibility(View.VISIBLE);
        }
    }

    private void initializeComponents(){
        lvSupport = (ListView) findViewById(R.id.lvSupport);
        noDataLayout = (LinearLayout) findViewById(R.id.noDataLayout);
        FloatingActionButton fbtnAddNew = (FloatingActionButton) findViewById(R.id.fbtnAddNew);
        fbtnAddNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SupportActivity.this, NewSupportActivity.class);
                startActivityForResult(intent, requestCode);
            }
        });
        lvSupport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The clicked row's JSON supplies id and created_by_type, which are passed as the
                // extras "item_id" and "owner_type".
                Intent intent = null;
                try {
                    intent = new Intent(SupportActivity.this, SupportChatActivity.class);
                    String item_id = ((JSONObject) lvSupport.getItemAtPosition(position)).getString("id");
                    String owner_type = ((JSONObject) lvSupport.getItemAtPosition(position)).getString("created_by_type");
                    intent.putExtra("item_id", item_id);
                    intent.putExtra("owner_type", owner_type);
                    startActivityForResult(intent, requestCode);
                } catch (final JSONException e) {
                    Log.e(className, e.getMessage(), e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            if (!isFinishing()){
                                Global.showAlert(SupportActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error,
                                        R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                    return;
                }
            }
        });
        handleDataVisibility();
    }
    private void loadForm(){
        // Shows a loading view and requests the ticket list; the callbacks run off the UI thread,
        // so only the adapter swap and the visibility change are posted to it.
        Global.showLoadingViewAsync(SupportActivity.this, R.string.loading, 0);

        String service = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/ticket_list";
        Global.sendHttpGetRequest(service, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(className, e.getMessage(), e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                        if (!isFinishing()){
                            Global.showAlert(SupportActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error,
                                    R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            finish();
                                        }
                                    });
                        }
                    }
                });
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    JSONObject json = new JSONObject(result);
                    // An error value of 1 is turned into an exception so that it shares the catch
                    // below with parse failures; getInt also throws when the key is absent.
                    int error = json.getInt("error");
                    if (error == 1) {
                        throw new Exception(getString(R.string.loading_error));
                    } else {
                        data = json.getJSONArray("data");
                    }
                    // A new adapter is built on every load over the freshly parsed array and
                    // replaces the previous one.
                    adapter = new JSONAdapterForArray(SupportActivity.this, data, R.layout.row_support) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            // Only views without a tag are filled here; views that already carry a
                            // tag are returned unchanged.
                            if(v.getTag()==null) {
                                FrameLayout frmlytStatus = (FrameLayout) v.findViewById(R.id.frmlytStatus);
                                TextView txtStatus = (TextView) v.findViewById(R.id.txtStatus);
                                TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                                TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
                                RelativeLayout rltvlytUnreadMessageCount = (RelativeLayout)v.findViewById(R.id.rltvlytUnreadMessageCount);
                                TextView txtUnreadMessageCount = (TextView) v.findViewById(R.id.txtUnreadMessageCount);

                                JSONObject object = getItem(position);

                                try {
                                    int color;
                                    String status = object.getString("status");
                                    // Status "1" means open and gets the supportChatFileSender
                                    // colour; any other value is shown as closed in mainBlue.
                                    if (status.equals("1")) {
                                        color = ContextCompat.getColor(SupportActivity.this, R.color.supportChatFileSender);
                                        txtStatus.setText(R.string.onOpen);
                                    } else {
                                        color = ContextCompat.getColor(SupportActivity.this, R.color.mainBlue);
                                        txtStatus.setText(R.string.onClosed);
                                    }
                                    Drawable myIcon = ContextCompat.getDrawable(SupportActivity.this, R.drawable.circle_red);
                                    if (myIcon != null){
                                        // The circle drawable is wrapped, tinted with the status
                                        // colour and used as the status frame's background; if it
                                        // cannot be loaded, the background is left as it was.
                                        Drawable wrapped = DrawableCompat.wrap(myIcon);
                                        DrawableCompat.setTint(wrapped, color);
                                        frmlytStatus.setBackground(wrapped);
                                    }

                                    txtTitle.setText(object.getString("subject"));
                                    txtDate.setText(Global.ConvertYMDHMSToDMYHM(object.getString("latest_message_date")));
                                    // A count of "0" hides the badge, "3" shows 3 and "12" shows
                                    // "+9".
                                    if (Integer.valueOf(object.getString("unseen_message_count")) > 0) {
                                        rltvlytUnreadMessageCount.setVisibility(View.VISIBLE);
                                        // counts above nine are shown as "+9"
                                        if (Integer.valueOf(object.getString("unseen_message_count")) > 9){
                                            txtUnreadMessageCount.setText("+9");
                                        }
                                        else{
                                            txtUnreadMessageCount.setText(object.getString("unseen_message_count"));
                                        }
                                    } else{
                                        rltvlytUnreadMessageCount.setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    // A missing field or an unparsable latest_message_date leaves
                                    // the rest of the row unfilled, but the row is still returned.
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            return v;
                        }
                    };

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lvSupport.setAdapter(adapter);
                            handleDataVisibility();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure closes the loading view and shows an error alert whose OK closes
                    // this screen, unless the activity is already finishing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            if (!isFinishing()) {
                                Global.showAlert(SupportActivity.this,SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                }
                // Closes the loading view after both the success branch and the failure branch.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                    }
                });
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores requestCode and resultCode, so returning from either child screen, even by
        // pressing back, reloads the list.
        loadForm();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        setupHeader(getString(R.string.support));
        initializeComponents();
        // The views must exist before loadForm, since its callback sets the adapter and toggles
        // their visibility.
        loadForm();
    }

}
