/*
 * Shows a cancelable popup with a title and a scrollable body, and tells the institute server that
 * the notification was read once the popup is dismissed. Callers build it with CreateNew, then
 * chain setTitleAndBody and setNftId before showing it, because onCreateView hands off to
 * initComponent, which copies the stored title and body into the views. The custom Dialog swallows
 * the back key, so the OK button and the close image are the visible ways to close it. Each
 * dismissal reaches onDismiss, which sends the stored id through saveUserToOneSignal.
 */
package com.zenvolor.eyoklama.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvolor.eyoklama.Global;
import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.Utils.BaseDialogFragment;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPopupDialog extends BaseDialogFragment {
	private ImageView imgClose;
	private TextView titleTxtView,bodyTxtView;
	private Button okButton;
	private String title,body,nftId;
	
	/**
	 * Factory that returns a new cancelable instance; title, body and id stay null until the
	 * setters are called.
	 */
	public static NotificationPopupDialog CreateNew(){
		NotificationPopupDialog d=new NotificationPopupDialog();
		d.setCancelable(true);
		return d;
	}

    /**
     * Sends the id as ntf_id in a GET request to the active account's institute server. OkHttp
     * runs it asynchronously, and both outcomes are only logged, so a failed report is not
     * retried.
     */
    private void saveUserToOneSignal(String nft_id){
        JSONObject params = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so a null id sends no ntf_id at
            // all.
            params.put("ntf_id", nft_id);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException n) {
        }

        // The URL is read from SettingsBuilder.ActiveAccount at dismissal time, so an active
        // account must be set by then.
        Global.sendHttpGetRequest(SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/update_notification_user_read",params,new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("onFailure",e.getMessage(), e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // In OkHttp, string() reads and closes the response body, so it can be
                        // consumed only once.
                        Log.e("onResponse",response.body().string());

                    }
                }
        );


    }

     /**
      * Binds the views of the inflated dialog_notification layout and fills them from the stored
      * fields. Setter calls made after this point do not update the views.
      */
     public void initComponent(View v){

         imgClose=(ImageView)v.findViewById(R.id.imageButton);
         titleTxtView=(TextView)v.findViewById(R.id.messageTitle);
         bodyTxtView=(TextView)v.findViewById(R.id.messageBody);
         okButton=(Button)v.findViewById(R.id.messageOkButton);

         // Lets a body longer than its TextView scroll inside it.
         bodyTxtView.setMovementMethod(new ScrollingMovementMethod());

         titleTxtView.setText(title);
         bodyTxtView.setText(body);

         okButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 NotificationPopupDialog.this.dismiss();
             }
         });

         imgClose.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 NotificationPopupDialog.this.dismiss();


             }
         });

         // Move the body down when the title wraps onto more than one line
         titleTxtView.post(new Runnable() {
             // Deferred with post until after layout, because getLineCount returns 0 before the
             // text has been laid out.
             @Override
             public void run() {
                 if(titleTxtView.getLineCount()>1){
                     // Absolute pixel positions: the body moves to x=40, y=150 whatever the screen
                     // density.
                     bodyTxtView.setX(40);
                     bodyTxtView.setY(150);
                 }
             }
         });
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
			// The empty onBackPressed means the back key never closes this dialog, even though the
			// fragment is cancelable.
			return new Dialog(getActivity(),getTheme()){
				@Override
				public void onBackPressed() {
					return;
				}

				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}
			};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View v=inflater.inflate(R.layout.dialog_notification, container, false);
		// requestFeature has to run before content is added to the window, and the fragment's view
		// is not yet attached at this point.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(R.drawable.beacon_bg);
		initComponent(v);
		return v;
	}

    @Override
    public void onDismiss(DialogInterface dialog){
        // The read report is sent after the base dismissal on every dismissal, including when
        // setNftId was never called.
        super.onDismiss(dialog);
         saveUserToOneSignal(nftId);


    }

	/**
	 * Stores the text that initComponent later shows; it returns this so calls can chain into
	 * setNftId.
	 */
	public NotificationPopupDialog setTitleAndBody(String title,String body){
			this.title=title;
			this.body=body;
			return this;
	}

    public NotificationPopupDialog setNftId(String nftId){
        this.nftId=nftId;
        return this;
    }
}
