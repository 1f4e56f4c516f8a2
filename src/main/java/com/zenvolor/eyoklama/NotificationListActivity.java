/*
 * Shows a user's notifications in two expandable lists, unread above and read below, and reports
 * reads to the institute server. onCreate first fills both lists from the list_new and list_old
 * intent extras through initComponents. getNotificationData then fetches the server's list in the
 * background and, on the UI thread, rebuilds both lists from it. setupNew and setupOld bind a
 * fresh adapter each time a list changes, so the listNew and listOld fields are the state shared
 * by both views. Expanding an unread item or tapping mark-all-as-read calls saveUserToOneSignal,
 * which sends one request per notification id.
 */
package com.zenvolor.eyoklama;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenvolor.eyoklama.Models.NotificationListModel;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.MyExpandableListAdapter;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListActivity extends BaseActivity {

    private TableLayout tableLayout;
    /**
     * Unread and read notifications; replaced wholesale by the intent extras and later by the
     * server response, and changed in place by mark-all-as-read.
     */
    private ArrayList<NotificationListModel> listNew, listOld;
    private ExpandableListView expandableListViewNew, expandableListViewOld;
    private ExpandableListAdapter expandableListAdapterNew, expandableListAdapterOld;
    private TextView markAsAllReadTxtView;
    private RelativeLayout newLayout;

    /**
     * Shows a loading view, then requests the notification list. Every callback path closes the
     * loading view. Every failure path except a JSON parse failure on a body containing "error"
     * also shows the generic error alert.
     */
    private void getNotificationData()
    {
        Global.showLoadingViewAsync(NotificationListActivity.this, R.string.please_wait2, 0);
        Global.sendHttpGetRequest(SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/get_user_notifications", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Global.closeLoadingView();
                Log.e(className, e.getMessage(), e);
                runOnUiThread(new Runnable() {
                    @Override public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.showAlert(NotificationListActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a successful response with a body is parsed; anything else is closed and
                // reported as an error.
                if (response.isSuccessful() && response.body() != null)
                {
                    String result = response.body().string();

                    try {

                        JSONObject json = new JSONObject(result);

                        // The server signals failure with a boolean error field; getBoolean throws
                        // if the field is missing, which lands in the outer catch.
                        if (json.getBoolean("error"))
                        {
                            runOnUiThread(new Runnable() {
                                @Override public void run() {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Global.showAlert(NotificationListActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                                        }
                                    });
                                }
                            });
                        }
                        else
                        {
                            JSONArray notifications = json.getJSONArray("notifications");
                            runOnUiThread(new Runnable() {
                                @Override public void run() {

                                    // The lists are rebuilt only on API level 23 (M) and above; on
                                    // older devices the intent-supplied lists stay on screen.
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    {
                                        try {

                                            // Fresh lists are created so the server result fully
                                            // replaces whatever the intent extras supplied.
                                            listNew = new ArrayList<>();
                                            listOld = new ArrayList<>();

                                            for (int i = 0; i < notifications.length(); i++) {

                                                NotificationListModel model = new NotificationListModel();

                                                model.setNtfId(notifications.getJSONObject(i).getString("ntf_id"));
                                                model.setNtfTitle(notifications.getJSONObject(i).getString("ntf_title"));
                                                model.setNtfContent(notifications.getJSONObject(i).getString("ntf_content"));
                                                model.setSenderUserType(notifications.getJSONObject(i).getString("sender_user_type"));
                                                model.setNtfSendDate(notifications.getJSONObject(i).getString("ntf_send_datetime"));
                                                model.setNtfReadDate(notifications.getJSONObject(i).getString("ntfd_read_datetime"));

                                                // Android's org.json returns a JSON null from
                                                // getString as the text "null", so both that and a
                                                // real null count as unread; any other read date,
                                                // such as a timestamp, puts the item in the read
                                                // list.
                                                if (model.getNtfReadDate() == null || model.getNtfReadDate().equals("null"))
                                                    listNew.add(model);
                                                else
                                                    listOld.add(model);
                                            }
                                            setupNew();
                                            setupOld();
                                        } catch (JSONException e) {
                                            // A malformed entry stops the loop, but the entries
                                            // parsed before it are already in the lists and are
                                            // still shown.
                                            e.printStackTrace();
                                            setupNew();
                                            setupOld();
                                        }
                                    }
                                }
                            });

                        }
                        // Runs after both branches, so the loading view closes whether or not the
                        // server flagged an error; it is posted after the rebuild, so it runs
                        // after the lists are bound.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Global.closeLoadingView();
                            }
                        });
                    } catch(Exception ex){
                        ex.printStackTrace();
                        // Reached when the body is not valid JSON or lacks the expected fields. A
                        // body mentioning "error" closes the loading view silently; any other body
                        // also shows the alert.
                        if(result.toLowerCase().contains("error"))
                        {
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    Global.closeLoadingView();
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    Global.closeLoadingView();
                                    Global.showAlert(NotificationListActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Closes the response that will not be read, so its connection is released.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Global.closeLoadingView();
                            Global.showAlert(NotificationListActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds the views and shows the intent-supplied lists before any network data arrives;
     * setupListNew and setupListOld read the lists through isEmpty, so the intent is expected to
     * carry both extras.
     */
    private void initComponents() {
        expandableListViewNew = (ExpandableListView) findViewById(R.id.expandLWNew);
        expandableListViewOld = (ExpandableListView) findViewById(R.id.expandLWOld);
        markAsAllReadTxtView = (TextView) findViewById(R.id.notiMarkAllAsRead);
        newLayout = (RelativeLayout) findViewById(R.id.newLayout);
        setupListNew();
        setupListOld();

        markAsAllReadTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing to mark, so no loading view and no requests.
                if (listNew.isEmpty())
                    return;
                else
                    Global.showLoadingView(NotificationListActivity.this, R.string.please_wait2, 0);

                // Moves every unread item to the read list, sending one request per id. For
                // example, three unread items send three requests and append all three to listOld
                // in their original order; the read date "1" gives each one a non-null local read
                // date.
                while (!listNew.isEmpty()) {
                    listNew.get(0).setNtfReadDate("1");
                    saveUserToOneSignal(listNew.get(0).getNtfId());
                    listOld.add(listNew.get(0));
                    listNew.remove(0);
                }

                // New adapters are bound because the lists were changed in place; setupNew hides
                // the unread section now that listNew is empty.
                setupNew();
                setupOld();
                Global.closeLoadingView();
            }
        });
    }

    /**
     * Sends the notification id to the read-update endpoint asynchronously; the result is only
     * logged, so the local lists do not depend on whether the server accepted it.
     */
    private void saveUserToOneSignal(String ntfId) {
        JSONObject data = new JSONObject();
        try {
            data.put("ntf_id", ntfId);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException ignored) {

        }

        Global.sendHttpGetRequest(SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/update_notification_user_read", data, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("onFailure", e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("onResponse", response.body().string());
            }
        });
    }

    /**
     * Hides the unread section when listNew is empty, then binds a new adapter over the current
     * listNew and installs its listeners.
     */
    private void setupNew() {
        if(listNew.isEmpty())
            newLayout.setVisibility(View.GONE);
        else
            newLayout.setVisibility(View.VISIBLE);

        expandableListAdapterNew = new MyExpandableListAdapter(NotificationListActivity.this, listNew);
        expandableListViewNew.setAdapter(expandableListAdapterNew);

        expandableListViewNew.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // Per-listener state; -1 means no group has been expanded since this listener was
            // installed.
            int lastExpanded = -1;
            @Override
            public void onGroupExpand(int groupPosition) {

                // Collapsing the previous group keeps at most one unread item open. For example,
                // expanding 2 then 5 collapses 2, which also fires the collapse listener for group
                // 2.
                if (lastExpanded != -1 && groupPosition != lastExpanded)
                    expandableListViewNew.collapseGroup(lastExpanded);

                lastExpanded = groupPosition;

                // Each expansion reports the item as read, including re-expanding the same group.
                saveUserToOneSignal(listNew.get(groupPosition).getNtfId());
            }
        });

        expandableListViewNew.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
                // A collapsed unread item gets a local read date but stays in listNew until the
                // lists are rebuilt.
                listNew.get(i).setNtfReadDate("1");
            }
        });
    }

    /**
     * Sets the unread section's visibility from listNew, then binds a new adapter over listOld;
     * expanding a read item sends no request.
     */
    private void setupOld() {

        if(listNew.isEmpty()) {
            newLayout.setVisibility(View.GONE);
            expandableListViewNew.setVisibility(View.GONE);
        }
        else {
            newLayout.setVisibility(View.VISIBLE);
            expandableListViewNew.setVisibility(View.VISIBLE);
        }

        expandableListAdapterOld = new MyExpandableListAdapter(NotificationListActivity.this, listOld);
        expandableListViewOld.setAdapter(expandableListAdapterOld);

        expandableListViewOld.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Same one-open-group rule as the unread list, with its own counter.
            int lastExpanded = -1;
            @Override
            public void onGroupExpand(int groupPosition) {
                if (lastExpanded != -1 && groupPosition != lastExpanded)
                    expandableListViewOld.collapseGroup(lastExpanded);

                lastExpanded = groupPosition;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        setupHeader(getString(R.string.notifications));
        initComponents();
        getNotificationData();
    }

    public void setupListNew() {
        // Unchecked cast of the serialized extra; the sender is expected to put an ArrayList of
        // NotificationListModel under list_new.
        listNew = (ArrayList<NotificationListModel>) getIntent().getSerializableExtra("list_new");
        setupNew();
    }

    public void setupListOld() {
        listOld = (ArrayList<NotificationListModel>) getIntent().getSerializableExtra("list_old");
        setupOld();
    }
}
