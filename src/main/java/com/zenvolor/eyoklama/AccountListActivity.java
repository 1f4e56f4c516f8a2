/*
 * Lists the stored accounts in a swipe list where sliding a row reveals two actions: make that
 * account active, or delete it. loadList builds a fresh adapter from the stored account list each
 * time and highlights the row whose unique ID matches the active account, so it runs at start,
 * after the institute chooser returns and after a delete. Deleting asks for confirmation, then
 * sends one session-end request per unique ID tied to the account's user number, and each
 * successful response removes that ID from storage. The add button starts the institute chooser,
 * and its result reloads the list.
 */
package com.zenvolor.eyoklama;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvolor.eyoklama.Components.SwipeMenu.SwipeMenu;
import com.zenvolor.eyoklama.Components.SwipeMenu.SwipeMenuCreator;
import com.zenvolor.eyoklama.Components.SwipeMenu.SwipeMenuItem;
import com.zenvolor.eyoklama.Components.SwipeMenu.SwipeMenuListView;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.DatabaseHelper;
import com.zenvolor.eyoklama.Utils.FileHelper;
import com.zenvolor.eyoklama.Utils.ObjectListAdapter;
import com.zenvolor.eyoklama.Utils.Settings.AccountList.AccountItem;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AccountListActivity extends BaseActivity {

    /**
     * Request code shared by both institute-chooser launchers; onActivityResult reloads the list
     * only for this code and ignores the result code.
     */
    private static final int ADD_ACCOUNT_REQUEST_CODE = 2001;
    private SwipeMenuListView lvAccountList;
    /**
     * Rebuilt by loadList rather than updated in place, so this field always points at the adapter
     * currently shown.
     */
    private ObjectListAdapter<AccountItem> accountAdapter;
    private SwipeMenuCreator swipeMenuCreator;

    private void initializeComponents() {
        lvAccountList = findViewById(R.id.lvAccountList);

        // Every row's menu gets two items in this order, and their positions are the index values
        // handled in onMenuItemClick: 0 activates, 1 deletes.
        swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem activeItem = new SwipeMenuItem(getApplicationContext());
                activeItem.setBackground(R.color.chooseAccount);
                activeItem.setWidth(200);
                activeItem.setIcon(R.drawable.ic_check_white_24dp);
                menu.addMenuItem(activeItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(R.color.colorDelete);
                deleteItem.setWidth(200);
                deleteItem.setIcon(R.drawable.ic_delete_white_24dp);
                menu.addMenuItem(deleteItem);

            }
        };

        lvAccountList.setMenuCreator(swipeMenuCreator);
        lvAccountList.setSwipeDirection(1);

        lvAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A plain tap does nothing but hint that the row must be slid to reach its
                // actions.
                notice.showLongToast(R.string.slide);
            }
        });

        lvAccountList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Activation runs through runDelayed after 200 ms and reads the account by
                        // position from the stored list; loadList builds the adapter from that
                        // same list. Afterwards the adapter redraws so the highlight moves, and
                        // the screen is closed.
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                SettingsBuilder.setActiveAccount(AccountListActivity.this,
                                        SettingsBuilder.accountList.getValue(AccountListActivity.this).get(position));

                                accountAdapter.notifyDataSetChanged();
                                onBackPressed();
                            }
                        };
                        runDelayed(task, 200);
                        break;
                    case 1:
                        AccountItem accountItem = accountAdapter.getItem(position);
                        // The guard compares user numbers, so any account sharing the active
                        // account's user number is refused here with an error alert, and no
                        // request is sent.
                        if (SettingsBuilder.ActiveAccount.UserNo.equals(accountItem.UserNo)) {
                            Global.showAlert(AccountListActivity.this, SweetAlertDialog.ERROR_TYPE,
                                    R.string.error, R.string.cannot_delete_active_account);
                        } else {
                            Global.showAlert(AccountListActivity.this, SweetAlertDialog.WARNING_TYPE, R.string.warning, R.string.are_you_sure_want_to_delete,
                                    R.string.yes, new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(final SweetAlertDialog sweetAlertDialog) {

                                            // Every unique ID returned here is logged out. If
                                            // the list is empty, no request is sent and the dialog
                                            // stays open.
                                            final List<String> removingUniqueIDs = SettingsBuilder.accountList.FindAccountCount(AccountListActivity.this,
                                                    SettingsBuilder.accountList.GetItem(AccountListActivity.this, position).UserNo);

                                            // Walks the IDs backwards so the call with index 0 is
                                            // issued last; only that call opens the loading view
                                            // and, once its own response succeeds, reloads the
                                            // list and dismisses the dialog. With three IDs the
                                            // calls run with indexes 2, 1, 0. Responses arrive
                                            // asynchronously, so other IDs may be removed before
                                            // or after that reload.
                                            for (int i = removingUniqueIDs.size() - 1; i >= 0; i--) {
                                                logout(sweetAlertDialog, removingUniqueIDs.get(i), i);
                                            }
                                        }
                                    },
                                    R.string.no, null, false);
                        }
                        break;
                }
                return false;
            }
        });

        FloatingActionButton fbtnAddNew = findViewById(R.id.fbtnAddNew);
        fbtnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSelectInstitueActivity();
            }
        });

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Replaces the adapter with one over the current stored account list, so changes made through
     * SettingsBuilder appear only after this runs.
     */
    final void loadList() {
        accountAdapter = new ObjectListAdapter<AccountItem>(this,
                SettingsBuilder.accountList.getValue(this), R.layout.row_account) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                AccountItem item = getItem(position);

                TextView txtInstituteName = row.findViewById(R.id.txtInstituteName);
                TextView txtInstituteSubName = row.findViewById(R.id.txtInstituteSubName);
                TextView txtUserFullName = row.findViewById(R.id.txtUserFullName);
                TextView txtUserInfo = row.findViewById(R.id.txtUserInfo);
                ImageView imgInstituteLogo = row.findViewById(R.id.imgInstituteLogo);

                txtInstituteName.setText(item.InstituteName);
                txtInstituteSubName.setText(item.InstituteProjectName);
                txtUserFullName.setText(item.getUserFullName());
                // The second line reads as the unique ID, a slash, then the account type's
                // localized text.
                txtUserInfo.setText(item.UserUniqueID + " / " + item.AccountType.getText(AccountListActivity.this));

                // With the OFFLINE policy, Picasso does not go to the network. A logo not already
                // cached is not shown. Picasso rejects an empty path, so an institute without a
                // logo loads null, which shows none.
                Picasso.get()
                        .load(item.InstituteLogoURL.isEmpty() ? null : item.InstituteLogoURL)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(imgInstituteLogo);

                // The null check lets the list render before any account is active. The highlight
                // matches by unique ID, while the delete guard matches by user number.
                if (SettingsBuilder.ActiveAccount != null && item.UserUniqueID.equals(SettingsBuilder.ActiveAccount.UserUniqueID))
                    row.setBackgroundResource(R.color.loginButtonColor50);
                else
                    row.setBackgroundResource(R.color.float_transparent);

                return row;
            }
        };

        lvAccountList.setAdapter(accountAdapter);
    }

    /**
     * Ends one session on the server of the account whose unique ID is userUniqueID. index 0 marks
     * the call that shows the loading view and refreshes afterwards.
     */
    private void logout(final SweetAlertDialog sweetAlertDialog, final String userUniqueID, final int index) {
        // Only the index 0 call opens the loading view, but every callback closes it, whichever
        // finishes first.
        if (index == 0)
            Global.showLoadingViewAsync(this, R.string.loading, 0);

        // Both helpers are created up front so the callbacks, which run later, can write the
        // request log.
        final FileHelper fileHelper = FileHelper.getInstance(this);
        final DatabaseHelper dbHelper = new DatabaseHelper(this, fileHelper);

        // Falls back to the active account's server. If several stored accounts carry this ID, the
        // last one in the list decides. For example, ID u1 stored with server S gives
        // S/terminal/session_end/u1.
        String serverURL = SettingsBuilder.ActiveAccount.InstituteServerURL;
        for (AccountItem item : SettingsBuilder.accountList.getValue(this))
            if (item.UserUniqueID.equals(userUniqueID))
                serverURL = item.InstituteServerURL;
        final String url = serverURL +
                "/terminal/session_end/" + userUniqueID;
        Global.sendHttpGetRequest(url, new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                // OkHttp calls this off the main thread, so the log write, closing the loading
                // view and the alert are posted with runOnUiThread.
                Log.e(className, e.getMessage(), e);
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                dbHelper.insertLog(url, "", e.getMessage(), DatabaseHelper.DatabaseLogStatusType.Fail);

                                Global.closeLoadingView();
                                Global.showAlert(AccountListActivity.this, SweetAlertDialog.ERROR_TYPE,
                                        R.string.error, R.string.unexpected_error);
                            }
                        }
                );
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    // If reading the body throws, the failure is handled as a failed request and
                    // the account stays stored. Only a successful response removes an account.
                    final String result;
                    try {
                        result = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Global.closeLoadingView();

                                    // The body text is stored with a Success status before the ID
                                    // is removed from storage.
                                    dbHelper.insertLog(url, "", result, DatabaseHelper.DatabaseLogStatusType.Success);

                                    // Remove item from account list
                                    SettingsBuilder.accountList.RemoveItem(AccountListActivity.this, userUniqueID);

                                    // Refresh list
                                    if (index == 0) {
                                        // Calls with other indexes never reload, so the list shows
                                        // only removals that finished before this one.
                                        loadList();
                                        sweetAlertDialog.dismiss();
                                    }
                                }
                            }
                    );
                } else {
                    // The body is not read on this path, so the response is closed here. No log
                    // entry is written, and the account stays stored.
                    response.close();
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Global.closeLoadingView();
                                    Global.showAlert(AccountListActivity.this, SweetAlertDialog.ERROR_TYPE,
                                            R.string.error, R.string.unexpected_error);
                                }
                            }
                    );
                }

            }
        });
    }

    /**
     * Starts the institute chooser with this class name as PARENT_ACTIVITY. The shared request
     * code routes its result back to onActivityResult.
     */
    private void openAddAccountActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("PARENT_ACTIVITY", className);
        Intent intent = new Intent(AccountListActivity.this, SelectInstituteActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ADD_ACCOUNT_REQUEST_CODE);
    }

    /**
     * Same as openAddAccountActivity; the add button calls this one.
     */
    private void openSelectInstitueActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("PARENT_ACTIVITY", className);
        Intent intent = new Intent(AccountListActivity.this, SelectInstituteActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, ADD_ACCOUNT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for the add request code, including a cancel, reloads the list.
        switch (requestCode) {
            case ADD_ACCOUNT_REQUEST_CODE:
                loadList();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_list);

        initializeComponents();
        // Components come first because loadList sets the adapter on the list view found there.
        loadList();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in initializeComponents closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
