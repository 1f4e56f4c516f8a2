/*
 * Shows a change log: one header row with a version code, a version date and a visible new marker,
 * followed by one text line per entry of a JSON array. The caller supplies set, setVersionCode and
 * setVersionDate before showing. onCreateView inflates the layout, and initComponent builds the
 * rows from those fields. The close icon dismisses the dialog, and the back key is ignored.
 */
package com.zenvolor.eyoklama.Dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.Utils.BaseDialogFragment;

import org.json.JSONArray;

public class ChangeLogDialog extends BaseDialogFragment {

    LinearLayout contentLayout;
    ImageView closeButton;

    /**
     * Starts as an empty array, so without a call to set only the version header appears.
     */
    JSONArray changeLogs = new JSONArray();
    String versionDate;
    String versionCode;
    public static ChangeLogDialog CreateNew() {
        ChangeLogDialog f = new ChangeLogDialog();
        f.setCancelable(true);
        return f;
    }

    public void initComponent(View view){
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        closeButton = (ImageView) view.findViewById(R.id.imageButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Inflated with a null parent, so the row root's layout parameters are not applied. The
        // row is added to contentLayout right after.
        @SuppressLint("InflateParams") View versionView = LayoutInflater.from(getHostActivity()).inflate(R.layout.row_change, null);
        versionView.findViewById(R.id.txtNew).setVisibility(View.VISIBLE);
        ((TextView)versionView.findViewById(R.id.txtVersionCode)).setText(versionCode);
        ((TextView)versionView.findViewById(R.id.txtVersionDate)).setText(versionDate);
        contentLayout.addView(versionView);

        // Each array entry becomes one line, and non-string values are shown in text form.
        for (int i = 0; i < changeLogs.length(); i++) {
            @SuppressLint("InflateParams") View lineView = LayoutInflater.from(getHostActivity()).inflate(R.layout.line_change, null);
            ((TextView)lineView.findViewById(R.id.log)).setText(changeLogs.optString(i, ""));
            ((LinearLayout)contentLayout.findViewById(R.id.logs)).addView(lineView);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty onBackPressed keeps the back key from closing the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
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
        View view = inflater.inflate(R.layout.dialog_changes, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.beacon_bg);
        initComponent(view);

        return view;
    }

    /**
     * The array is read only when the view is built, so this has to be called before showing. It
     * returns this for chaining.
     */
    public ChangeLogDialog set(JSONArray changeLogs) {
        this.changeLogs = changeLogs;
        return this;
    }

    /**
     * The code and the date fill the header row as given. If left unset they stay null, and the
     * text views show nothing.
     */
    public ChangeLogDialog setVersionCode(String versionCode) {
        this.versionCode = versionCode;
        return this;
    }


    public ChangeLogDialog setVersionDate(String versionDate) {
        this.versionDate = versionDate;
        return this;
    }
}
