/*
 * Asks the user to confirm removing one friend and, on Yes, posts the removal to a server on a
 * background thread. The Yes handler checks connectivity through InternetCheck, reads the current
 * user id from PREFS and the friend id from the VimeFriend given at construction, then starts
 * AsyncTaskRemoveFriend and closes the dialog at once. The task's doInBackground returns the
 * response body or null, and onPostExecute, back on the main thread, parses the JSON. On success
 * it tells the shared FriendsAdapter to drop the friend, and it shows a toast for success or
 * failure.
 */
package com.norrera.vimebato.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.norrera.vimebato.FriendListActivity;
import com.norrera.vimebato.R;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.FriendsAdapter;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.VimeFriend;
import com.norrera.vimebato.internet.InternetCheck;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRemoveFriendDialog extends Dialog {
	private static final String TAG = "ConfigDialog";
	private VimeFriend vimeFriend;
	private Button btYes;
	private Button btNo;
	private PREFS prefs;
	private FriendListActivity context;
	private ToastCustom toastCustom;
	private InternetCheck checkInternet;
	/**
	 * Requests a title-less window, which must happen before setContentView in onCreate, and
	 * builds the toast and connectivity helpers that the click handlers and the task use later.
	 */
	public ConfigRemoveFriendDialog( FriendListActivity context, VimeFriend vimeFriend) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.vimeFriend = vimeFriend;
		//get reference toastcustom
		toastCustom = new ToastCustom( context );
		checkInternet = new InternetCheck( context );
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_remover_friend);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        prefs = PREFS.getInstance(getContext());
        btYes = (Button)findViewById(R.id.btnYes);
        btNo = (Button)findViewById(R.id.btnNo);
        btYes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkInternet.checkInternet()) {
                    // Order matters: doInBackground reads index 0 as the current user and index 1
                    // as the friend to remove.
                    String []param =
                            {prefs.getStringParams("userId"), vimeFriend.getFriendId()};
                    Log.d(TAG, "onClick: " + "this is id friend is remove " + vimeFriend.getFriendId());
                    AsyncTaskRemoveFriend asyncTaskRemoveFriend = new AsyncTaskRemoveFriend();
                    asyncTaskRemoveFriend.execute(param);
                }else {
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
                // The dialog closes whether or not a request was started; a started task keeps
                // running and reports through the enclosing dialog's toastCustom after the dialog
                // is gone.
                dismiss();
            }
        });
        btNo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
	// update friend listview is removed
	private class AsyncTaskRemoveFriend extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... data) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://server.example/api/removefriend.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_id1", data[0]));// id user
			nameValuePairs.add(new BasicNameValuePair("user_id2", data[1]));// id friend want to remove
			try {
				HttpEntity httpPostHttpEntity = new UrlEncodedFormEntity(nameValuePairs);
				httpPost.setEntity(httpPostHttpEntity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if(httpResponse != null ){
					// Only a 200 status yields a body; any other status, or an exception caught
					// below, falls through to the null return, which onPostExecute reports as an
					// unsuccessful removal.
					if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						return EntityUtils.toString(httpResponse.getEntity());
					}
				}
			} catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
			} catch (ClientProtocolException cpe) {
				cpe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				// Runs on every path, including the early return of the body, so each call's
				// client releases its connections.
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
		@Override
        protected void onPostExecute(String sResponse) {
			super.onPostExecute( sResponse );
			Log.d(TAG, "onPostExecute: " + "json remove friend " +sResponse);
			//handle string response
			if(sResponse != null && sResponse.contains("{")){
				try {
					// For a body such as abc{"return":true}xyz, the slice runs from the first '{'
					// to just past the last '}', leaving {"return":true}.
					JSONObject objResponse = new JSONObject( sResponse.substring(sResponse.indexOf("{"),sResponse.lastIndexOf("}")+ 1));// delete some garbage in json
					if((boolean)objResponse.get("return") == true){
						// No friend id is passed here, so which entry goes depends on state kept
						// by the adapter.
						FriendsAdapter.getFriendsAdapter().removeFriend();
						toastCustom.displayToastCenter(R.string.text_remove_successfully);
					}else {
						toastCustom.displayToastCenter(R.string.remove_unsuccessfully);
					}
				} catch (JSONException je) {
					// A JSONException, for example when the "return" key is missing, is only
					// printed and shows no toast.
					je.printStackTrace();
				}
			}else {
				toastCustom.displayToastCenter(R.string.remove_unsuccessfully);
			}
		}
	}

}
