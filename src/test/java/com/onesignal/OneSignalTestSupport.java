package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

/** Reaches OneSignal's package-private constructors/dispatch, the way the SDK does on a push. */
public final class OneSignalTestSupport {
    private OneSignalTestSupport() {}

    /** FCM-style payload as OneSignal receives it: title, alert, custom = {"i": id, "a": additionalData}. */
    public static JSONObject payload(String id, String title, String body, JSONObject data) throws Exception {
        JSONObject custom = new JSONObject().put("i", id).put("a", data);
        return new JSONObject().put("title", title).put("alert", body).put("custom", custom.toString());
    }

    public static OSNotification notificationFromPayload(JSONObject payload) {
        return new OSNotification(payload);
    }

    /** What the SDK does for a push received in the foreground. */
    public static void fireForeground(Context ctx, JSONObject payload) {
        OSNotification n = new OSNotification(payload);
        OSNotificationController controller =
                new OSNotificationController(ctx, n, payload, false, false, System.currentTimeMillis());
        OneSignal.fireForegroundHandlers(controller);
    }

    public static OneSignal.OSNotificationOpenedHandler openedHandler() {
        return OneSignal.notificationOpenedHandler;
    }
}
