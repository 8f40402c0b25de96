/*
 * Collects an email address, checks it against a pattern, and posts it to a server on a background
 * task, showing the outcome in a status line under the form. A click on the register button first
 * checks connectivity, then validity, and only then starts the task. The task hides the status and
 * disables the button before sending, posts the address off the UI thread, then reads a JSON
 * "return" flag to colour and show the status. The views looked up in init are shared by the click
 * handlers and the task.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.internet.InternetCheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class RegisterEmailActivity extends Activity {
	RelativeLayout rlBack;
	/**
	 * Status line: hidden at start and shown only after a request ends, green on success and red
	 * for every kind of failure.
	 */
	private TextView tvInform;
	private ToastCustom toastCustom;

	
	private Button btnRegister;
	private EditText edtEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_email);
		
		// init must run first, because manageOnclick attaches listeners to the views it looks up;
		// in the other order those fields would still be null.
		init();
		manageOnclick();

	}
	
	private void init() {
		rlBack =(RelativeLayout) findViewById(R.id.rlRegisterBack);
		edtEmail =(EditText) findViewById(R.id.edtRegisterEmail);		
		tvInform = (TextView) findViewById(R.id.tvRegisterValidEmail);
		tvInform.setVisibility(View.GONE);
		btnRegister= (Button) findViewById(R.id.btnRegister);
		toastCustom =new ToastCustom(this);
	}

	private  void manageOnclick() {		
		
		rlBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		btnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Connectivity is checked on every click; when offline only a toast is shown and
				// the address is neither validated nor sent.
				InternetCheck internetCheck = new InternetCheck(RegisterEmailActivity.this);
				
				if(!internetCheck.checkInternet()) {
					toastCustom.displayToastCenter(R.string.text_internet_error);
					
				} else {
					if (isValidInput()) {
						final String registerUrl = "http://app-server.example/app/submitemail.php";				
						String strEmail = edtEmail.getText().toString();
						Log.d("register Email: ", strEmail);
						
						// The task reads the URL at index 0 and the address at index 1, so this
						// order must match doInBackground.
						String[] params = new String[]{registerUrl, strEmail};
						
						// A fresh task is built per click because an AsyncTask instance can be
						// executed only once.
						new HttpRegisterAsynctask().execute(params);
						
					}
					
				}
									
			}
		});
		
	}
	
	/**
	 * Shows the invalid-email toast itself when the check fails, so the caller only needs the
	 * boolean.
	 */
	private boolean isValidInput() {
		String strEmail = edtEmail.getText().toString();
		boolean isValid = false;
		if (isValidEmailAddress(strEmail)) {
			isValid = true;
			
		} else {
			toastCustom.displayToastCenter(R.string.text_email_is_invalid);
			
			
		}		
		
		return isValid;
	}
	
	public boolean isValidEmailAddress(String email) {
		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(email);
		return m.matches();
	}
	  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both keys close the screen and consume the event; every other key gets default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class HttpRegisterAsynctask extends AsyncTask<String, Void, String> {
		   
		@Override
		protected String doInBackground(String... params) {					
			// Runs on a worker thread; postDataRegister returns an empty string on any failure.
			return postDataRegister(params[0], params[1]);
  
		}		
		
	    @Override
	    protected void onPostExecute(String strResponse) {
	        super.onPostExecute(strResponse);	        
			
	        // A failed or non-200 request yields "", which has no '{' and so lands in the else
	        // branch with the same red message as a server rejection.
	        if (strResponse != null && strResponse.contains("{")) {	        	
	        	Log.i("strResponse []: ", "["+strResponse+"]");
	        	Log.i("strResponse Register: ", "["+strResponse.substring(strResponse.indexOf("{"), (strResponse.lastIndexOf("}") + 1))+"]");
	        	
	        	try {
	        		// the JSON object is taken from the first '{' to the last '}' of the body
	        		JSONObject jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), (strResponse.lastIndexOf("}") + 1)));
	        		// A missing "return" key throws JSONException, which the catch below treats as
	        		// a failed registration.
	        		boolean boolReturn = (boolean) jsonObject.get("return");
	        		Log.i("strResponse Register: ", "["+strResponse+"]");
	        		Log.i("strResponse Register: ", Boolean.toString(boolReturn));
	        		if (boolReturn) {		        			
	        			Log.i("strResponse Register: ", "register successfully");	        			
	        			tvInform.setTextColor(getResources().getColor(R.color.color_green));
	        			tvInform.setText(getResources().getString(R.string.text_register_email_valid));
	        			// An invisible button takes no clicks, so the same address cannot be sent
	        			// again from this screen; it stays hidden even though it is re-enabled
	        			// below.
	        			btnRegister.setVisibility(View.INVISIBLE);
	        		} else {
	        			// The server message is only logged; the user sees the generic invalid
	        			// text.
	        			String strReturnMessage = (String) jsonObject.get("message");
	        			Log.i("strResponse Register: ", strReturnMessage);
	        			tvInform.setTextColor(getResources().getColor(R.color.color_red));
	        			tvInform.setText(getResources().getString(R.string.text_register_email_invalid));
	        		} 
				} catch (JSONException e) {				
					e.printStackTrace();
					tvInform.setTextColor(getResources().getColor(R.color.color_red));
					tvInform.setText(getResources().getString(R.string.text_register_email_invalid));
				}	        				
	        	        			
			} else {
				System.out.println("Server connection failed");
				tvInform.setTextColor(getResources().getColor(R.color.color_red));
				tvInform.setText(getResources().getString(R.string.text_register_email_invalid));
			}
	        // Runs for every outcome and undoes onPreExecute: the status is shown and the button
	        // enabled again.
	        tvInform.setVisibility(View.VISIBLE);
	        btnRegister.setEnabled(true);
		}
	    
	    @Override
	    protected void onPreExecute() {	    	
	    	super.onPreExecute();
	    	// Runs on the UI thread before doInBackground; the disabled button blocks a second
	    	// submission while one is in flight.
	    	tvInform.setVisibility(View.GONE);
	    	btnRegister.setEnabled(false);
	    }

		
		 /**
		  * Sends one UTF-8 form field, "email", and keeps the body only for HTTP 200. Any other
		  * status, a protocol error or an I/O error leaves the result as "". A new client is made
		  * per call and its connection manager is shut down before returning.
		  */
		 private String postDataRegister(String registerUrl, String email) {
				String strResponse = "";
				HttpClient httpClient = new DefaultHttpClient();
				
				HttpPost httpPost = new HttpPost(registerUrl);
				
		        try {  
		        	Log.d("registerPost Email: ", email);
		        	
		        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);		        	
		        			
		            nameValuePairs.add(new BasicNameValuePair("email", email));
		           
		            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		 
		            HttpResponse httpResponse = httpClient.execute(httpPost);
						
				
					if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {			    
						strResponse = EntityUtils.toString(httpResponse.getEntity());											
					}
				} catch (ClientProtocolException e) {			
					 Log.d("InputStream", "1"+ e.getLocalizedMessage());
				} catch (IOException e) {			
					Log.d("InputStream", "2"+ e.getLocalizedMessage());
				}	
				httpClient.getConnectionManager().shutdown();
				return strResponse;
			
			}	


		
	  }
}
