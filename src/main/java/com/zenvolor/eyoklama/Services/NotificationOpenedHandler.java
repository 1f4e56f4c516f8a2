/*
 * Shows a popup dialog when the user opens a OneSignal notification, filled with the
 * notification's title and body and the ntf_id value from its additional data.
 */
package com.zenvolor.eyoklama.Services;

import android.app.Activity;
import android.content.Context;

import com.zenvolor.eyoklama.Dialogs.NotificationPopupDialog;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONException;

public class NotificationOpenedHandler  implements OneSignal.OSNotificationOpenedHandler {

    private Context mContext;

    public NotificationOpenedHandler(Context context){
        mContext=context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        try {
            // A notification without additional data opens no dialog.
            if(result.getNotification().getAdditionalData() != null) {
                // getString throws JSONException when ntf_id is absent, so the catch below is
                // reached and no dialog appears.
                String notificationId = result.getNotification().getAdditionalData().getString("ntf_id");

                // The cast needs the constructor's context to be an Activity, because the dialog
                // is shown through its fragment manager with an empty tag.
                NotificationPopupDialog
                        .CreateNew()
                        .setTitleAndBody(result.getNotification().getTitle(), result.getNotification().getBody())
                        .setNftId(notificationId)
                        .show(((Activity)mContext).getFragmentManager(), "");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
