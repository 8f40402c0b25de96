/*
 * Lets the user type feedback and posts it, with the user id stored in PREFS, to a server, closing
 * the screen once the server reports success. A text watcher keeps the send button enabled only
 * while the field holds text. On click, connectivity is checked before a background task posts the
 * text and then shows a toast for the result. Static fields expose the live instance and whether
 * it is stopped, so other screens can finish it. Two touch listeners let the multi-line field
 * scroll its own text inside the outer ScrollView.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.internet.InternetCheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class ReportActivity extends Activity {
	private static final String TAG = "ReportActivity";
	private RelativeLayout rlBack;
	private ScrollView scrollView;
	private EditText edtReport;
	private Button btnSendReport;
	/**
	 * Built when the object is constructed with this activity as its context, unlike the other
	 * fields, which are set in onCreate.
	 */
	private ToastCustom toastCustom= new ToastCustom(this);
	private PREFS prefs;
	private InternetCheck internetCheck;
	/**
	 * Set in onResume and cleared in onDestroy; the missed-alarm screen uses it to finish this
	 * screen.
	 */
	public static ReportActivity reportActivity;
	/**
	 * Starts true, becomes false in onResume and true again in onStop.
	 */
	public static Boolean isOnStop = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		
		rlBack = (RelativeLayout) findViewById(R.id.rlReportBack);
		scrollView = (ScrollView) findViewById(R.id.scrollViewReport);
		edtReport = (EditText) findViewById(R.id.edtReportBug);
		btnSendReport = (Button) findViewById(R.id.btnSendReport);
		prefs = PREFS.getInstance(ReportActivity.this);
		internetCheck = new InternetCheck(this);
		
		// Places the cursor after any text already in the field.
		edtReport.setSelection(edtReport.getText().length());
		
		// Sets the starting button state before any typing, so an empty field begins with sending
		// disabled.
		enableOrDisableBtnSend();
		edtReport.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// Re-evaluated on every edit, so the button follows the field whether it is
	        	// emptied or refilled.
	        	enableOrDisableBtnSend();
	        	
	        }

	        @Override
	        public void afterTextChanged(Editable editable) {
	        }
	    });
		
		btnSendReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No emptiness check is needed here because the button is disabled while the field
				// is empty.
				if(!internetCheck.checkInternet()) {
					toastCustom.displayToastCenter(R.string.text_internet_error);
					
				} else {				
					String strFeedback = edtReport.getText().toString();
					Log.d("report", "message: "+ strFeedback);
					
					// Only the text is passed on; postDataReport adds the user id from
					// preferences.
					String[] params = new String[] {strFeedback};
					new HttpReportAsynctask().execute(params);
					
				}				
			}
		});
		
		rlBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		scrollView.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	// Touching outside the field lets the ScrollView intercept touches again, so
	            	// the page scrolls.
	            	edtReport.getParent().requestDisallowInterceptTouchEvent(false);
	                return false;
	            }
	        });
		
		edtReport.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// Touching the field asks its ancestors, the ScrollView included, not to
            	// intercept, so a drag scrolls the field's text. Returning false keeps normal
            	// editing.
            	edtReport.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });		
		
	}

	/**
	 * Only a zero-length field disables sending; whitespace alone counts as text. The background
	 * drawable is swapped to show the state.
	 */
	public void enableOrDisableBtnSend() {
		if(edtReport.getText().toString().isEmpty()) {
			btnSendReport.setEnabled(false);
			btnSendReport.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_bg_blue_blur));
			
		} else {
			btnSendReport.setEnabled(true);
			btnSendReport.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_bg_blue_light));			
		}
		
	}

	@Override
	protected void onResume() {		
		super.onResume();
		isOnStop = false;
		Log.d(TAG, "onResume:====>> "+ isOnStop);
		reportActivity = this;
	}

	@Override
	protected void onDestroy() {				
		super.onDestroy();
		Log.d(TAG, "onDestroy ");
		// Cleared so no other screen calls finish on a destroyed instance.
		reportActivity=null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		isOnStop = true;
		Log.d(TAG, "onStop:====>> "+ isOnStop);
		
	}
	
	private class HttpReportAsynctask extends AsyncTask<String, Void, String> {
		   
		@Override
		protected String doInBackground(String... params) {				
			 // Returns "" on any failed or non-200 request.
			 return postDataReport(params[0]);  
		}		
		
	    @Override
	    protected void onPostExecute(String strResponse) {
	        super.onPostExecute(strResponse);	        
			
	        // An empty or brace-free body goes to the else branch and gets the same failure toast
	        // as a server rejection.
	        if (strResponse != null && strResponse.contains("{")) {	        	
	        	Log.i("strResponse []: ", "["+strResponse+"]");
	        	Log.i("strResponse feedback: ", "["+strResponse.substring(strResponse.indexOf("{"), (strResponse.lastIndexOf("}") + 1))+"]");
	        	
	        	try {
	        		// the JSON object is taken from the first '{' to the last '}' of the body
	        		JSONObject jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), (strResponse.lastIndexOf("}") + 1)));
	        		// A missing "return" key throws JSONException, handled below as a failed send.
	        		boolean boolReturn = (boolean) jsonObject.get("return");
	        		Log.i("strResponse Register: ", "["+strResponse+"]");
	        		Log.i("strResponse Register: ", Boolean.toString(boolReturn));
	        		if (boolReturn) {		        			
	        			Log.i("strResponse Register: ", "register successfully");	        			
	        			toastCustom.displayToastCenter(R.string.text_report_send_successfully);
	        			// The screen closes only on success; on failure it stays open with the
	        			// text kept for another try.
	        			finish();
	        		} else {
	        			// The server message is only logged; the user sees the generic failure
	        			// toast.
	        			String strReturnMessage = (String) jsonObject.get("message");
	        			Log.i("strResponse Register: ", strReturnMessage);
	        			toastCustom.displayToastCenter(R.string.text_report_send_unsuccessfully);	        			
	        		} 
				} catch (JSONException e) {				
					e.printStackTrace();
					toastCustom.displayToastCenter(R.string.text_report_send_unsuccessfully);
				}	        				
	        	        			
			} else {
				System.out.println("Server connection failed");
				toastCustom.displayToastCenter(R.string.text_report_send_unsuccessfully);
			}
		}

		/**
		 * Posts two UTF-8 form fields, "feedback" and "user_id", the second read from the PREFS
		 * key "userId". The body is kept only for HTTP 200, and protocol or I/O errors leave the
		 * result as "".
		 */
		private String postDataReport(String strFeedback) {
			String strResponse = "";
			String reportUrl = "http://app-server.example/app/feedback.php";
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(reportUrl);

			try {
				Log.d("feedbackPost feedback: ", strFeedback);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);

				nameValuePairs.add(new BasicNameValuePair("feedback",
						strFeedback));

				nameValuePairs.add(new BasicNameValuePair("user_id", prefs
						.getStringParams("userId")));
				Log.d("feedbackPost", "user id: "
						+ prefs.getStringParams("userId"));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse httpResponse = httpClient.execute(httpPost);

				if (httpResponse != null
						&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					strResponse = EntityUtils.toString(httpResponse
							.getEntity());

				}
			} catch (ClientProtocolException e) {
				Log.d("InputStream", "1" + e.getLocalizedMessage());

			} catch (IOException e) {
				Log.d("InputStream", "2" + e.getLocalizedMessage());

			}
			// Logged for every outcome, including the empty result of a failure.
			Log.d("postDataReport", "strResponse" + strResponse);
			return strResponse;
		}
	}
}
