/*
 * Shows attendance as an attended/total text and a percentage progress bar, then counts down and
 * closes itself. A caller builds it with CreateNew, setValues and setListener before showing it.
 * onCreateView inflates the layout and calls initComponent, which wires the close and okay buttons
 * and then calls setupProgressBar, which starts the countdown. The close button, the okay button
 * and the countdown reaching zero each call the listener and then dismiss. startTimer, stopTimer
 * and onDestroy share the timer and handler fields.
 */
package com.zenvolor.eyoklama.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.Utils.BaseDialogFragment;

import java.util.Timer;
import java.util.TimerTask;

public class AttendanceInfoDialog extends BaseDialogFragment {

    LinearLayout contentLayout;
    ImageView closeButton;
    int attendedCount = 0;
    int totalCount = 0;
    private TextView countdownText;
    private Handler sureHandler;
    private Timer sureTimer;

    private Button okayButton;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Seconds left in the countdown. startTimer does not reset it, so a restarted timer goes on
     * from the current value.
     */
    private int countdownTime = 5;

    public static AttendanceInfoDialog CreateNew() {
        AttendanceInfoDialog f = new AttendanceInfoDialog();
        f.setCancelable(true);
        return f;
    }


    /**
     * The text and the bar are filled only when totalCount is non-zero. With zero, no division
     * happens, the views keep their layout defaults and no countdown starts, so a button has to
     * close the dialog.
     */
    private void setupProgressBar() {
        // Doubles keep the fraction. For 3 of 4 this gives 0.75 and then 75, where int division
        // would give 0. The cast below truncates, so 2 of 3 shows 66.
        double percentage = attendedCount;
        double total = totalCount;
        if (totalCount != 0) {
            progressText.setText(attendedCount + "/" + totalCount);
            percentage = (percentage / total) * 100;
            progressBar.setProgress((int) percentage);
            startTimer();
        }
    }

    // Counts down once per second and closes the dialog when it reaches zero.
    private void startTimer() {
        stopTimer();
        // The Handler binds to the looper of the calling thread. That is the main thread here,
        // since this runs from onCreateView.
        sureHandler = new Handler();
        // The ticks use their own reference, since stopTimer clears the field on the main thread
        // while a tick may be starting on the Timer thread.
        final Handler handler = sureHandler;
        sureTimer = new Timer();
        TimerTask sureTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted just before the timer stopped does nothing.
                        if (sureHandler != handler)
                            return;
                        countdownTime--;
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Testing for exactly zero is enough, because the stopTimer call
                                // below makes every later tick return early.
                                if (countdownTime == 0) {
                                    stopTimer();
                                    listener.onDialogImageRunClick();
                                    dismiss();
                                }
                                // The [counter] placeholder in the string resource is replaced
                                // with the seconds left. On the last tick this runs after dismiss
                                // and writes 0.
                                countdownText.setText(getString(R.string.will_close_popup_message).replace("[counter]", String.valueOf(countdownTime)));
                            }
                        });
                    }
                });
            }
        };

        // There is no first delay and the period is one second. Ticks at 0, 1, 2, 3 and 4 seconds
        // take the count from 5 to 4, 3, 2, 1 and 0, so the dialog closes about four seconds after
        // opening.
        sureTimer.schedule(sureTimerTask, 0, 1000);
    }

    /**
     * Can be called any number of times. cancel stops later runs of the task, and clearing
     * sureHandler makes ticks already posted do nothing.
     */
    private void stopTimer() {
        if (sureTimer != null)
            sureTimer.cancel();

        sureHandler = null;
        sureTimer = null;
    }

    public void initComponent(View view) {
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);
        countdownText = view.findViewById(R.id.countdown_text);
        okayButton = view.findViewById(R.id.attendance_dialog_info_button);

        closeButton = (ImageView) view.findViewById(R.id.imageButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogImageRunClick();
                dismiss();
            }
        });

        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogImageRunClick();
                dismiss();
            }
        });

        setupProgressBar();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            // An empty onBackPressed means the back key does not close the dialog.
            @Override
            public void onBackPressed() {
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

            }

        };

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_attendance_info, container, false);
        // requestFeature has to run before the dialog gets its content view, which happens after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.beacon_bg);
        initComponent(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that no tick acts on a destroyed fragment.
        stopTimer();
    }

    /**
     * Returns this so it chains after CreateNew. All three close paths use listener without a null
     * check, so it has to be set before showing.
     */
    public AttendanceInfoDialog setListener(OnDialogClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The values are only stored here. setupProgressBar reads them when the view is built, so they
     * have to be set before showing.
     */
    public AttendanceInfoDialog setValues(int attendedCount, int totalCount) {
        this.attendedCount = attendedCount;
        this.totalCount = totalCount;
        return this;
    }

    private OnDialogClickListener listener;

}
