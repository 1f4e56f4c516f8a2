package com.zenvolor.eyoklama.Utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class Notice {

    private final Context context;

    public Notice(Context context) {
        this.context = context;
    }

    public void showLongToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Can be called from any thread, since the toast is shown on the activity's UI thread.
     */
    public void showLongToastWithUiThread(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
