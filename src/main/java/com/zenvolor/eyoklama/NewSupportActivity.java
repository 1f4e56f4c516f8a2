/*
 * A support form with a subject, a message and an optional screenshot, sent as a ticket to the
 * active account's institute server. The screenshot button checks the storage or media permission
 * for the running SDK version and then opens the gallery picker. When permission must be
 * requested, the picker opens later from onRequestPermissionsResult. onActivityResult turns the
 * picked image into a data URI kept in base64String, which the send button passes to sendTicket.
 * On success the activity returns RESULT_OK to its caller and finishes; on failure it shows an
 * error dialog.
 */
package com.zenvolor.eyoklama;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvolor.eyoklama.Utils.Base64Util;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.ImageUtils;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NewSupportActivity extends BaseActivity {

    /** Modules */
    private EditText txtSubject;
    private EditText txtMsg;
    private Button btnSS;
    private Button btnSend;
    private TextView txtScreenshotName;
    /**
     * Stays null until an image is picked, and a later pick replaces it. It holds a data URI such
     * as "data:image/png;base64,…".
     */
    private String base64String;

    /** Request codes */
    private static final int REQUEST_CODE_PICK_IMAGE = 100;
    /**
     * This code is matched only in onRequestPermissionsResult, and REQUEST_CODE_PICK_IMAGE only in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 101;

    private void checkPermissionsAndPickImage() {
        // Up to API 23 (M) it checks READ_EXTERNAL_STORAGE, and from API 33 it checks
        // READ_MEDIA_IMAGES. On API 24 to 32 the last branch opens the picker without any check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else {
                // The permission request is asynchronous; the picker is opened afterwards from
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_CODE_PERMISSIONS);
            }
        } else {
            pickImageFromGallery();
        }
    }

    private void initializeComponents() {
        txtSubject = findViewById(R.id.txtSubject);
        txtMsg = findViewById(R.id.txtMsg);
        txtScreenshotName = findViewById(R.id.txtScreenshotName);
        btnSS = findViewById(R.id.btnSS);
        btnSend = findViewById(R.id.btnSend);

        btnSS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsAndPickImage();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ticketSubject = txtSubject.getText().toString();
                String ticketMsg = txtMsg.getText().toString();

                // Subject and message must both be non-empty, while the image stays optional:
                // base64String may be null.
                if(!ticketSubject.isEmpty() && !ticketMsg.isEmpty()) {
                    sendTicket(ticketSubject, ticketMsg, base64String);
                } else {
                    Global.showAlert(NewSupportActivity.this, SweetAlertDialog.WARNING_TYPE, R.string.warning, R.string.forms_cant_empty);
                }
            }
        });
    }

    private void pickImageFromGallery() {
        // The picked image comes back to onActivityResult under REQUEST_CODE_PICK_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    private void sendTicket(String ticketSubject, String ticketMessage, String ticketImage) {
        // The loading view opened here is closed by the response callbacks.
        Global.showLoadingViewAsync(NewSupportActivity.this, R.string.loading, 0);
        String action = "/terminal/new_ticket";
        String url = SettingsBuilder.ActiveAccount.InstituteServerURL + action;

        JSONObject args = new JSONObject();
        try {
            args.put("subject", ticketSubject);
            args.put("message_text", ticketMessage);
            // When no image was picked, the key is left out entirely instead of being sent as
            // null.
            if(ticketImage != null) {
                args.put("message_file_data_base64", ticketImage);
            }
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
                            Global.showAlert(NewSupportActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok,new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    NewSupportActivity.this.finish();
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

                    // Uses the same error-flag rule as the other ticket requests: a value of 1 is
                    // a rejection, and a missing key or unparsable body also ends in the catch.
                    if(resultObj.getInt("error") == 1) {
                        throw new Exception(getString(R.string.loading_error));
                    }

                    Intent result_intent = new Intent();
                    // The extra's key is the resolved text of R.string.success, so a caller must
                    // read it with that same resolved string.
                    result_intent.putExtra(getString(R.string.success), true);
                    setResult(RESULT_OK, result_intent);

                    // On success no dialog is shown; the activity closes with RESULT_OK.
                    NewSupportActivity.this.finish();

                } catch(Exception e) {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();

                            Global.showAlert(NewSupportActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    NewSupportActivity.this.finish();
                                }
                            });
                        }
                    });
                }

                // Runs after both the success and the catch paths, so the loading view is closed
                // in either case.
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
        // Only an accepted pick that carries data is handled; a cancelled pick keeps any earlier
        // base64String unchanged.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            boolean imagePickApproved = true;

            try {
                String fileName = ImageUtils.getFileName(this, selectedImageUri);
                // The format is whatever follows the last dot: "shot.final.png" splits into three
                // parts and gives "png". A name without a dot yields the whole name as the format.
                String[] fileNameTypeSplit = fileName.split("\\.");

                String fileFormat = fileNameTypeSplit[fileNameTypeSplit.length - 1];

                base64String = "data:image/" + fileFormat + ";base64," + Base64Util.uriToBase64(this, selectedImageUri);

                txtScreenshotName.setText(fileName);
                txtScreenshotName.setVisibility(View.VISIBLE);

            } catch (IOException e) {
                // Only an IOException clears the flag, and the finally block then shows the short
                // "Image error" toast.
                imagePickApproved = false;
                e.printStackTrace();
            } finally {
                //Show an error if the picked image couldn't be read
                if(!imagePickApproved) {
                    Toast.makeText(NewSupportActivity.this, "Image error", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_support);
        setupHeader(getString(R.string.new_support_title));

        initializeComponents();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // On API 29 (Q) and below, the picker opens only when the first grant result is
            // granted; otherwise a toast explains it. Above Q, the picker opens whatever the grant
            // result was.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                } else {
                    Toast.makeText(this, getString(R.string.cannot_pick_image_permission_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                pickImageFromGallery();
            }
        }
    }
}
