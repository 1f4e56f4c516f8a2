/*
 * Shows a non-cancelable dialog in which a reason is typed for one student, whose name and number
 * appear in its header as "name | number". The caller builds it with CreateNew, sets the student
 * and a ButtonClickedEvent through the chained setters, then shows it. onCreateView restores the
 * student from saved state if there is any, and initComponent then wires the views. Save passes
 * the typed text to the handler, which decides whether the dialog closes. The back key is ignored,
 * so the close icon is the other way out.
 */
package com.zenvolor.eyoklama.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.Utils.BaseDialogFragment;

public class GerekceDialog extends BaseDialogFragment {
    EditText txtReason;
    ImageView imgClose;
    Button btnSave;
    TextView lblStudentInfo;
    String studentName,studentNumber;
    /**
     * Stays null until setButtonClickedFunction is called, and it is never written to the bundle.
     */
    ButtonClickedEvent buttonClickedEvent=null;
    public static GerekceDialog CreateNew()
    {
        GerekceDialog f=new GerekceDialog();
        // This keeps the fragment from being cancelled by back or by an outside touch.
        // onCreateDialog also empties onBackPressed on the dialog itself.
        f.setCancelable(false);
        return f;
    }

    private void initComponent(View view)
    {
        lblStudentInfo = view.findViewById(R.id.ogrenciBilgisi);
        btnSave = view.findViewById(R.id.btnSave);
        txtReason = view.findViewById(R.id.txtReason);
        imgClose = view.findViewById(R.id.imageButton);
        // This runs after onCreateView has restored the fields, so a recreated dialog shows the
        // saved values. A field that was never set prints as "null", e.g. "null | 123".
        lblStudentInfo.setText(studentName +" | "+studentNumber);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recreated by the system, e.g. after rotation, the dialog has lost its handler, so
                // it closes instead.
                if (buttonClickedEvent == null)
                    dismiss();
                else
                    buttonClickedEvent.Clicked(txtReason.getText().toString());
            }
        });
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty onBackPressed means the back key never closes this dialog. The onCreate
        // override only defers to the base class.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_gerekce, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.beacon_bg);
        // A dialog recreated by the system, e.g. after rotation, gets the student back from its state.
        if (savedInstanceState != null) {
            studentName = savedInstanceState.getString("studentName");
            studentNumber = savedInstanceState.getString("studentNumber");
        }
        initComponent(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView. Renaming only one side loses
        // the student on recreation.
        outState.putString("studentName", studentName);
        outState.putString("studentNumber", studentNumber);
    }

    /**
     * Each setter returns this so calls chain after CreateNew, e.g.
     * CreateNew().setStudentName(n).setStudentNumber(no). Values must be set before the view is
     * created to appear in the header.
     */
    public GerekceDialog setStudentName(String studentName) {
        this.studentName = studentName;
        return this;
    }

    public GerekceDialog setStudentNumber(String studentNumber) {
        this.studentNumber = studentNumber;
        return this;
    }

    public GerekceDialog setButtonClickedFunction(ButtonClickedEvent buttonClickedEvent)
    {
        this.buttonClickedEvent=buttonClickedEvent;
        return this;
    }
    /**
     * Callback for Save. Clicked receives the current contents of the reason field.
     */
    public interface ButtonClickedEvent
    {
        void Clicked(String text);
    }
}
