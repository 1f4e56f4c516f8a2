/*
 * Shows the same popup dialog as the opened handler, but when a notification arrives while the app
 * is in the foreground, using its title, body and ntf_id.
 */
package com.zenvolor.eyoklama.Services;

import android.app.Activity;
import android.content.Context;

import com.zenvolor.eyoklama.Dialogs.NotificationPopupDialog;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONException;

public class NotificationReceivedHandler implements OneSignal.OSNotificationWillShowInForegroundHandler {

    private Context mContext;

    public NotificationReceivedHandler(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void notificationWillShowInForeground(OSNotificationReceivedEvent osNotificationReceivedEvent) {
        try {
            // Without additional data no dialog is shown; without an ntf_id key getString throws
            // and the dialog is skipped.
            if(osNotificationReceivedEvent.getNotification().getAdditionalData() != null) {
                String notificationId = osNotificationReceivedEvent.getNotification().getAdditionalData().getString("ntf_id");

                // mContext must be an Activity, since only JSONException is caught and a failed
                // cast would escape this method.
                NotificationPopupDialog
                        .CreateNew()
                        .setTitleAndBody(osNotificationReceivedEvent.getNotification().getTitle(), osNotificationReceivedEvent.getNotification().getBody())
                        .setNftId(notificationId)
                        .show(((Activity)mContext).getFragmentManager(), "");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
