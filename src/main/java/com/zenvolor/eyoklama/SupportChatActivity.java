/*
 * Shows one support ticket as a chat thread and lets the user reply with text and an optional
 * image. onCreate reads the ticket id and owner type from the intent, getTicket fetches the ticket
 * from the institute server and builds a list adapter that styles each message by who wrote it,
 * and sendMessage posts a reply and then calls getTicket again to reload the thread. A picked
 * gallery image is held as a data URI in base64String until it is sent or cleared. The network
 * callbacks post their view changes back to the UI thread with runOnUiThread.
 */
package com.zenvolor.eyoklama;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zenvolor.eyoklama.Utils.Base64Util;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.ImageUtils;
import com.zenvolor.eyoklama.Utils.JSONAdapterForArray;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.text.ParseException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportChatActivity extends BaseActivity {

    /**
     * Request codes keep three results apart: the image picker (100), the permission prompt (101)
     * and the image viewer (IMAGE_GALLERY_VIEW, 102). onActivityResult and
     * onRequestPermissionsResult branch on them.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 100;
    private static final int REQUEST_CODE_PERMISSIONS = 101;

    /**
     * Ticket id taken from the "item_id" extra; it is sent with both the fetch request and the
     * reply request.
     */
    private String ticketId;
    /**
     * Pending attachment as a data URI such as "data:image/png;base64,...", built in
     * onActivityResult. Null means there is no image, and sendMessage then leaves the file field
     * out of the body.
     */
    private String base64String;
    /**
     * Name under which ImageUtils writes a tapped message image before the viewer opens; the same
     * name is used to delete that file when the viewer returns.
     */
    private final String TEMP_IMAGE_NAME = "temp_image";

    private ListView lvChat;
    private TextView txtSubject, txtSsName;
    private EditText edtTxtMessage;
    private Button btnPickImg, btnSendMsg, btnClearSS;
    private CardView cardSS;

    /**
     * Role of the ticket owner, parsed from the "owner_type" extra. getTicket builds the thread
     * only when this is non-null, and getView uses it to decide which side a student or
     * academician message sits on.
     */
    private Global.SupportCreaterType ownerType;

    /**
     * Holds the parsed response at first and then only its "data" object. sendMessage also
     * overwrites it with the reply response before getTicket reloads it.
     */
    private JSONObject ticket;
    /**
     * Rebuilt on each successful getTicket and handed to lvChat on the UI thread, so it replaces
     * the previous thread completely.
     */
    private JSONAdapterForArray adapter;
    private static final int IMAGE_GALLERY_VIEW = 102;

    /**
     * Chooses the storage permission by API level: READ_EXTERNAL_STORAGE up to API 23,
     * READ_MEDIA_IMAGES from API 33, and none in between, where the picker opens straight away.
     * When a permission is missing, a prompt is shown and its answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermissionsAndPickImage() {
        // API seviyelerine göre izinleri al ve galeriye git
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSIONS
                );
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                        == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                            REQUEST_CODE_PERMISSIONS
                    );
                }
            } else {
                pickImageFromGallery();
            }
        }
    }

    /**
     * Drops the pending attachment and hides its preview card. It runs after a reply is sent,
     * after each ticket reload, from the clear button, and when encoding a picked image fails.
     */
    private void clearScreenshot() {
        base64String = null;
        txtSsName.setText("");
        cardSS.setVisibility(View.GONE);
    }

    /**
     * Fetches the ticket with all its messages and replaces the list adapter. The loading view
     * shown first is closed by the failure handler, by each error path, and by the last runnable
     * in onResponse.
     */
    private void getTicket(String ticketId) {
        Global.showLoadingViewAsync(this, R.string.loading, 0);

        // The endpoint is built from the active account's server URL each time the method runs.
        String LINK = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/get_ticket";
        JSONObject body = new JSONObject();

        try {
            body.put("ticket_id", ticketId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON body goes out through Global.sendHttpGetRequest. Inside the callback, views are
        // touched only in runnables posted with runOnUiThread.
        Global.sendHttpGetRequest(LINK, body, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // ❌ Hata olduğunda çalışır
                Log.e(className, e.getMessage(), e);

                // UI thread'e geçmek için
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();

                        // The isFinishing check keeps the alert from appearing on an activity that
                        // is already closing. Pressing OK finishes this screen, so a failed fetch
                        // always leaves the chat.
                        if (!isFinishing()) {
                            Global.showAlert(
                                    SupportChatActivity.this,
                                    SweetAlertDialog.ERROR_TYPE,
                                    R.string.error,
                                    R.string.loading_error,
                                    R.string.ok,
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            SupportChatActivity.this.finish();
                                        }
                                    });
                        }
                    }
                });
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onResponse(Call call, final Response response) {
                // Parsing runs inside one try block, so a non-JSON body, a missing key or an error
                // flag of 1 all reach the catch below, which shows the alert that finishes the
                // activity.
                try {
                    //construct string from response input stream
                    if (ownerType != null) {
                        String responseString = response.body().string();
                        ticket = new JSONObject(responseString);

                        // An "error" value of 1 is turned into an exception so that it takes the
                        // same path as a parse failure.
                        if (ticket.getInt("error") == 1)
                            throw new Exception(getString(R.string.loading_error));

                        // From here on, ticket holds only the "data" object; its "messages" array
                        // feeds the adapter with one row per message.
                        ticket = ticket.getJSONObject("data");
                        JSONArray ticketMessages = ticket.getJSONArray("messages");

                        // The adapter is created here, in the callback, but the ListView calls
                        // getView on the UI thread when it draws. getView fills one
                        // row_support_chat row from one message object.
                        adapter = new JSONAdapterForArray(SupportChatActivity.this, ticketMessages, R.layout.row_support_chat) {
                            @Override
                            public View getView(int position, View v, ViewGroup parent) {
                                final View view = super.getView(position, v, parent);
                                // A view with a non-null tag is returned unchanged, and none of
                                // the filling or styling below is applied to it.
                                if (view.getTag() != null)
                                    return view;

                                TextView txtMsg = view.findViewById(R.id.txtMsg);
                                TextView txtTime = view.findViewById(R.id.txtTime);
                                ImageView imgView = view.findViewById(R.id.imgView);
                                ImageView imgRead = view.findViewById(R.id.imgRead);
                                CardView cardView = view.findViewById(R.id.cardView);
                                CardView cardImageView = view.findViewById(R.id.cardImageView);

                                final JSONObject item = getItem(position);
                                try {
                                    txtMsg.setText(item.getString("message_text"));
                                    // created_at is reformatted by Global.ConvertYMDHMSToDMYHM;
                                    // its ParseException is caught at the end of this try block.
                                    txtTime.setText(Global.ConvertYMDHMSToDMYHM(item.getString("created_at")));

                                    String message_file_data = item.getString("message_file_data_base64");
                                    final Bitmap bitmap;
                                    // The attachment is read as a data URI. Splitting
                                    // "data:image/png;base64,AAAA" on ";base64," gives two parts,
                                    // and the second part is decoded. Any other shape gives a
                                    // single part and hides the image card; that includes an empty
                                    // string and JSON null, which getString returns as the text
                                    // "null".
                                    String[] parts = message_file_data.split(";base64,");
                                    if (parts.length == 2) {
                                        byte[] imageData = Base64.decode(parts[1], Base64.DEFAULT);
                                        // decodeByteArray returns null for bytes it cannot read as
                                        // an image, and that case hides the card as well.
                                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                        if (bitmap != null) {
                                            // Tapping the image writes the decoded bitmap to a
                                            // temporary file and opens SupportGalleryActivity with
                                            // that path and the message's file name. The return
                                            // arrives in onActivityResult as IMAGE_GALLERY_VIEW.
                                            imgView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        final String imagePath = ImageUtils.saveBitmapToFile(SupportChatActivity.this, bitmap, TEMP_IMAGE_NAME);

                                                        Intent intent = new Intent(SupportChatActivity.this, SupportGalleryActivity.class);
                                                        intent.putExtra("image_uri", imagePath);
                                                        intent.putExtra("image_name", item.getString("message_file_name"));
                                                        startActivityForResult(intent, IMAGE_GALLERY_VIEW);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            imgView.setImageBitmap(bitmap);
                                        } else {
                                            cardImageView.setVisibility(View.GONE);
                                        }
                                    } else {
                                        cardImageView.setVisibility(View.GONE);
                                    }

                                    // When "first_seen_at" is JSON null, which getString reads as
                                    // the text "null", the plain double tick is shown; any
                                    // timestamp shows the coloured one.
                                    imgRead.setImageDrawable(item.getString("first_seen_at").equals("null") ?
                                            getResources().getDrawable(R.drawable.double_tick) :
                                            getResources().getDrawable(R.drawable.double_tick_colored));

                                    Global.SupportCreaterType createrType = Global.SupportCreaterType.ToEnum(item.getString("created_by_type"));

                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                    int shortMargin = getResources().getDimensionPixelSize(R.dimen.support_chat_short_margin);
                                    int longMargin = getResources().getDimensionPixelSize(R.dimen.support_chat_long_margin);

                                    // These defaults remain only when the message type matches
                                    // none of the cases below, together with the zero margins of
                                    // fresh LayoutParams.
                                    int cardViewColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatSender);
                                    int cardViewImageColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatSender);

                                    // Margins are given as (left, top, right, bottom). Admin
                                    // messages get the short margin on the left and the long one
                                    // on the right, so they lean left in receiver colours. Student
                                    // or academician messages lean right in sender colours when
                                    // the owner is a student or academician, and lean left in
                                    // receiver colours for any other owner.
                                    switch (createrType) {
                                        case UnitAdmin:
                                        case DepAdmin:
                                        case SysAdmin:
                                            cardViewColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatReceiver);
                                            cardViewImageColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatFileReceiver);
                                            layoutParams.setMargins(shortMargin, 5, longMargin, 5);
                                            break;
                                        case Student:
                                        case Academician:
                                            if (ownerType == Global.SupportCreaterType.Academician) {
                                                cardViewColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatSender);
                                                cardViewImageColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatFileSender);
                                                layoutParams.setMargins(longMargin, 5, shortMargin, 5);
                                            } else if (ownerType == Global.SupportCreaterType.Student) {
                                                cardViewColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatSender);
                                                cardViewImageColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatFileSender);
                                                layoutParams.setMargins(longMargin, 5, shortMargin, 5);
                                            } else {
                                                cardViewColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatReceiver);
                                                cardViewImageColor = ContextCompat.getColor(SupportChatActivity.this, R.color.supportChatFileReceiver);
                                                layoutParams.setMargins(shortMargin, 5, longMargin, 5);
                                            }
                                            break;
                                    }

                                    // The same rounded shape is loaded twice, and each copy is
                                    // mutated before it is tinted. This keeps the tint of one card
                                    // from changing the other card or any other user of that
                                    // drawable.
                                    Drawable CardViewDrawable = ContextCompat.getDrawable(SupportChatActivity.this, R.drawable.rounded_rectange);

                                    if (CardViewDrawable != null) {
                                        Drawable wrappedDrawable = DrawableCompat.wrap(CardViewDrawable.mutate());
                                        DrawableCompat.setTint(wrappedDrawable, cardViewColor);
                                        cardView.setBackground(wrappedDrawable);

                                        Drawable wrappedImageDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(SupportChatActivity.this, R.drawable.rounded_rectange).mutate());
                                        DrawableCompat.setTint(wrappedImageDrawable, cardViewImageColor);
                                        cardImageView.setBackground(wrappedImageDrawable);
                                    }

                                    // The margins chosen above take effect only when these params
                                    // are set on the message card.
                                    cardView.setLayoutParams(layoutParams);
                                } catch (JSONException e) {
                                    // A missing field or an unparsable date closes the loading
                                    // view and shows the alert that finishes the activity; the row
                                    // is still returned, partly filled.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Global.closeLoadingView();

                                            if (!isFinishing()) {
                                                Global.showAlert(
                                                        SupportChatActivity.this,
                                                        SweetAlertDialog.ERROR_TYPE,
                                                        R.string.error,
                                                        R.string.loading_error,
                                                        R.string.ok,
                                                        new SweetAlertDialog.OnSweetClickListener() {
                                                            @Override
                                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                SupportChatActivity.this.finish();
                                                            }
                                                        });
                                            }
                                        }
                                    });
                                } catch (ParseException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Global.closeLoadingView();

                                            if (!isFinishing()) {
                                                Global.showAlert(
                                                        SupportChatActivity.this,
                                                        SweetAlertDialog.ERROR_TYPE,
                                                        R.string.error,
                                                        R.string.loading_error,
                                                        R.string.ok,
                                                        new SweetAlertDialog.OnSweetClickListener() {
                                                            @Override
                                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                SupportChatActivity.this.finish();
                                                            }
                                                        });
                                            }
                                        }
                                    });
                                }

                                return view;
                            }
                        };

                        // The subject is shown, the text input and any pending attachment are
                        // cleared, and the new adapter replaces the old one. After a reply, this
                        // is the step that empties the input box.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    txtSubject.setText(ticket.getString("subject"));
                                    edtTxtMessage.setText("");
                                    clearScreenshot();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                lvChat.setAdapter(adapter);
                            }
                        });
                    } else {
                        // Without an owner type the body is closed unread and the alert ends the
                        // activity. The return skips the last closeLoadingView runnable, because
                        // this branch already closes the loading view.
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.closeLoadingView();

                                if (!isFinishing()) {
                                    Global.showAlert(
                                            SupportChatActivity.this,
                                            SweetAlertDialog.ERROR_TYPE,
                                            R.string.error,
                                            R.string.loading_error,
                                            R.string.ok,
                                            new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    SupportChatActivity.this.finish();
                                                }
                                            });
                                }
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    // ❌ Hata varsa
                    e.printStackTrace();

                    // UI thread'e geçmek için
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView(); // Loading dialog'unu kapat

                            Global.showAlert(SupportChatActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    SupportChatActivity.this.finish();
                                }
                            });

                        }
                    });
                }

                // ✅ Dialog'u kapat
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                    }
                });
            }
        });
    }

    /**
     * onCreate calls this after it has started getTicket. The fetch touches these views only in
     * posted runnables, and those run after onCreate returns, so the fields are assigned by then.
     */
    private void initializeComponents() {
        lvChat = findViewById(R.id.lvChat);
        txtSubject = findViewById(R.id.txtSubject);
        txtSsName = findViewById(R.id.txtSsName);
        edtTxtMessage = findViewById(R.id.edtTxtMessage);
        btnPickImg = findViewById(R.id.btnPickImg);
        btnSendMsg = findViewById(R.id.btnSendMsg);
        btnClearSS = findViewById(R.id.btnClearSS);
        cardSS = findViewById(R.id.cardSS);

        btnPickImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionsAndPickImage();
            }
        });


        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reply needs some text; an image alone is not sent. Text made only of spaces
                // passes this check.
                if (edtTxtMessage.getText().length() > 0)
                    sendMessage(edtTxtMessage.getText().toString(), base64String);
            }
        });

        btnClearSS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearScreenshot();
            }
        });
    }

    /**
     * Opens the system picker over external images; the chosen URI comes back to onActivityResult
     * under REQUEST_CODE_PICK_IMAGE.
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * Sends the ticket id and the text, plus the image data URI when one is pending. On success it
     * clears the attachment and reloads the whole thread through getTicket; any failure shows the
     * alert that closes the activity.
     */
    private void sendMessage(String messageText, String message_file_data_base64) {
        Global.showLoadingViewAsync(this, R.string.loading, 0);

        String LINK = SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/reply_ticket_message";
        JSONObject body = new JSONObject();

        try {
            body.put("ticket_id", ticketId);
            body.put("message_text", messageText);

            if (message_file_data_base64 != null)
                body.put("message_file_data_base64", message_file_data_base64);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Global.sendHttpGetRequest(LINK, body, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // ❌ Hata olduğunda çalışır
                Log.e(className, e.getMessage(), e);

                // UI thread'e geçmek için
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();

                        if (!isFinishing()) {
                            Global.showAlert(
                                    SupportChatActivity.this,
                                    SweetAlertDialog.ERROR_TYPE,
                                    R.string.error,
                                    R.string.loading_error,
                                    R.string.ok,
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            SupportChatActivity.this.finish();
                                        }
                                    });
                        }
                    }
                });
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // The reply response is checked only for its error flag. The thread content
                    // comes from the getTicket call that follows.
                    String responseString = response.body().string();
                    ticket = new JSONObject(responseString);

                    if (ticket.getInt("error") == 1)
                        throw new Exception(getString(R.string.loading_error));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearScreenshot();
                            // The reload clears the input text and replaces the adapter, so the
                            // sent message appears as it is returned by the server.
                            getTicket(ticketId);
                        }
                    });
                } catch (Exception e) {
                    // ❌ Hata varsa
                    e.printStackTrace();

                    // UI thread'e geçmek için
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView(); // Loading dialog'unu kapat

                            Global.showAlert(SupportChatActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.loading_error, R.string.ok, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    SupportChatActivity.this.finish();
                                }
                            });

                        }
                    });
                }

                // ✅ Her durumda dialog'u kapat
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.closeLoadingView();
                    }
                });
            }
        });
    }

    /**
     * Handles two results. A picked image becomes the pending attachment, and a return from the
     * image viewer deletes the temporary file and reloads the ticket.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri imageUri = data.getData();

                try {
                    String imageName = ImageUtils.getFileName(this, imageUri);
                    txtSsName.setText(imageName);
                    // The MIME subtype is the text after the last dot of the file name: "shot.PNG"
                    // gives "data:image/PNG;base64,...". A name with no dot puts the whole name in
                    // that place.
                    String[] imageArr = imageName.split("\\.");
                    base64String = "data:image/" + imageArr[imageArr.length - 1] + ";base64," + Base64Util.uriToBase64(this, imageUri);
                    cardSS.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // After a read error, the name and card already set are reset and a short
                    // toast is shown.
                    clearScreenshot();
                    Toast.makeText(this, "Image error", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == IMAGE_GALLERY_VIEW) {
            // This runs for any result from the viewer, including back, because resultCode is not
            // checked here.
            ImageUtils.deleteImageFile(this, TEMP_IMAGE_NAME);
            getTicket(ticketId);
        }
    }

    /**
     * The intent must carry "item_id" and "owner_type" extras. When the id is empty, no fetch is
     * made and the list stays empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_chat);
        setupHeader("");

        ticketId = getIntent().getExtras().getString("item_id");
        ownerType = Global.SupportCreaterType.ToEnum(getIntent().getExtras().getString("owner_type"));

        if (!ticketId.isEmpty()) {
            getTicket(ticketId);
        }

        initializeComponents();
    }

    /**
     * Up to API 29, the first grant result decides between opening the picker and showing a toast.
     * Above API 29, the picker opens whatever the answer was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) { // Android 10 ve öncesi
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    pickImageFromGallery();
                } else {
                    Toast.makeText(this, getString(R.string.cannot_pick_image_permission_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Android 11 ve sonrası
                pickImageFromGallery();
            }
        }
    }
}
