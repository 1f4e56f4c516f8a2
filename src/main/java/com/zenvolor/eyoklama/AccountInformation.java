/*
 * Shows the active account's institute logo, full name, user name and account type, and closes at
 * once when there is no active account. The up arrow in the action bar also closes the screen.
 */
package com.zenvolor.eyoklama;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.Settings.AccountList;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class AccountInformation extends BaseActivity {
    ImageView instituteLogo;
    TextView userFullName;
    TextView userInfo;
    TextView userEmail;
    TextView emailLabel;


    public void initializeComponents() {
        instituteLogo = findViewById(R.id.imgInstituteLogo);
        userFullName = findViewById(R.id.txtUserFullName);
        userInfo = findViewById(R.id.txtUserInfo);
        userEmail = findViewById(R.id.txtUserEmail);
        emailLabel = findViewById(R.id.lblUserEmail);

        // Finishing and returning here comes before the first ActiveAccount field access, so none
        // of those reads run without an account.
        if (SettingsBuilder.ActiveAccount == null) {
            finish();
            return;
        }
        // Only teacher accounts get this label text; other types keep the text from the layout.
        if (SettingsBuilder.ActiveAccount.AccountType.getValue() == AccountList.AccountTypes.Teacher.getValue()) {
            emailLabel.setText("Email");
        }
        // An empty logo URL is passed as null. The OFFLINE policy makes Picasso serve the logo
        // only from its cache, with no network fetch.
        Picasso.get().load(SettingsBuilder.ActiveAccount.InstituteLogoURL.isEmpty() ? null : SettingsBuilder.ActiveAccount.InstituteLogoURL).networkPolicy(NetworkPolicy.OFFLINE).into(instituteLogo);
        userFullName.setText(SettingsBuilder.ActiveAccount.getUserFullName());
        userEmail.setText(SettingsBuilder.ActiveAccount.UserName);
        userInfo.setText(SettingsBuilder.ActiveAccount.AccountType.getText(getApplicationContext()));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_information);
        initializeComponents();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initializeComponents arrives as android.R.id.home and only
        // finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
