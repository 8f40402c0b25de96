/*
 * Shows the incoming friend requests for the saved user. Each onResume rebinds the views, shows a
 * first-run tutorial overlay once, starts a background POST for the list and refreshes the alarm
 * counts. The reply JSON is turned into PendingContact items, sorted by nickname and shown through
 * PendingContactAdapter, and HomeActivity.tvPendingCount gets the count capped at 99. A 30-second
 * CountDownTimer cancels the fetch if it is still running. The timer and the task are kept in
 * fields so that later fetches and onDestroy can stop them. sendConfirmRequest separately posts a
 * friend id and a status to a given URL.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrera.vimebato.asynctask.UpdateCountNumber;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.PendingContact;
import com.norrera.vimebato.data.PendingContactAdapter;
import com.norrera.vimebato.internet.InternetCheck;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingActivity extends Activity {
	/**
	 * The public static views are assigned again in init on every resume, so they refer to the
	 * current layout.
	 */
	public static ListView lvPendingContact;
	
	public TextView tvMessage;
	private RelativeLayout rlBtnSetting;
	public static RelativeLayout rlTutorialFirstRunPending;
	private PREFS prefs;
	private String TAG = "Pending Activity";
	public static RelativeLayout rlPendingTop;
	
	private PendingContactAdapter pendingContactAdapter = null;
	
	/**
	 * Replaced with a new list before each fetch, so a repeated fetch does not append the same
	 * contacts twice.
	 */
	private ArrayList<PendingContact> pendingContactArrayList = new ArrayList<PendingContact>();
	private AsyncTaskGetPending asyncTaskGetPending = null;
	/**
	 * Set true once a reply containing a brace is being parsed; the timeout cancels the task only
	 * while this is still false.
	 */
	private boolean isGetPendingOk = false; 
	/**
	 * True from the timer's first tick until it finishes or is cancelled; used to decide whether
	 * the timer needs cancelling.
	 */
	private boolean isCountTimeRuning = false;
	private static boolean isGetPendingAsyncRunning = false;
	private CountDownTimer countDownTimer;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending);
		prefs = PREFS.getInstance(this);
		Log.d("===Adshsdhgf", "onCreate");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("===Adshsdhgf", "onResume");
		// init must run first because getPending and manageOnclick use the views it binds. Because
		// this runs in onResume, the list is fetched again each time the screen returns to the
		// foreground.
		init();
		getPending();
		manageOnclick();
		
		UpdateCountNumber updateCoutNumber = new UpdateCountNumber(this);
		updateCoutNumber.updateAlarmCount();
		updateCoutNumber.updateAlarmMissedCount();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the timer and the task so that neither changes views after the activity is gone.
		if (countDownTimer != null) countDownTimer.cancel();
		if (asyncTaskGetPending != null) asyncTaskGetPending.cancel(true);
		super.onDestroy();
	}
	
	private void init() {
		lvPendingContact = (ListView) findViewById(R.id.lvPendingFriend);
		tvMessage = (TextView) findViewById(R.id.tvListViewPendingEmpty);
		rlBtnSetting = (RelativeLayout) findViewById(R.id.rlFriendsMenu);
		rlPendingTop = (RelativeLayout) findViewById(R.id.rlPendingTop);
		
		rlTutorialFirstRunPending = (RelativeLayout) findViewById(R.id.rlTutorialFirstRunPending);
		// On the first visit the flag is still false. The overlay is shown with the top bar and
		// list disabled, and the flag is saved at once, so later resumes skip the overlay even if
		// it was never touched.
		if(prefs.getBooleanParams("firstRunPending", false)) {
			Log.d("===", "init FIRST_RUN_PENDING true");
			rlTutorialFirstRunPending.setVisibility(RelativeLayout.GONE);
			
			rlPendingTop.setEnabled(true);
			lvPendingContact.setEnabled(true);
		} else {
			Log.d("===", "init FIRST_RUN_PENDING false");
			
			rlPendingTop.setEnabled(false);
			lvPendingContact.setEnabled(false);
			
			rlTutorialFirstRunPending.setVisibility(RelativeLayout.VISIBLE);
			prefs.putBooleanParams("firstRunPending", true);
		}
	}
	
	private void manageOnclick() {
		rlTutorialFirstRunPending.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch dismisses the overlay and enables the views again. Returning false
				// leaves the touch unconsumed.
				rlTutorialFirstRunPending.setVisibility(RelativeLayout.GONE);
				
				rlPendingTop.setEnabled(true);
				lvPendingContact.setEnabled(true);
				
				prefs.putBooleanParams("firstRunPending", true);
				return false;
			}
		});
		rlBtnSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PendingActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void getPending() {
		InternetCheck internetCheck = new InternetCheck(PendingActivity.this);
		if(internetCheck.checkInternet()) {
			// A new request starts only when there is no earlier task or it has reached FINISHED,
			// so repeated resumes do not stack fetches.
			if (asyncTaskGetPending != null && asyncTaskGetPending.getStatus() != AsyncTask.Status.FINISHED) {
				Log.d("===Adshsdhgf pending", "isGetPendingAsyncRunning");
			} else {
				Log.d("===Adshsdhgf pending", "NOT isGetPendingAsyncRunning");
				String getPendingUrl = "http://server.example/app/acceptfriends.php";
				pendingContactArrayList = new ArrayList<PendingContact>();
				asyncTaskGetPending = new AsyncTaskGetPending();
				asyncTaskGetPending.execute(getPendingUrl);
				
				// Cancels a timer left from an earlier fetch, so that only one timeout watches the
				// current task.
				if (countDownTimer != null && isCountTimeRuning) {
					countDownTimer.cancel();
					isCountTimeRuning = false;
					Log.d("countDownTimer", "t1" + isCountTimeRuning);
				} else {
					Log.d("countDownTimer", "het30,null");
				}
				
				// Gives up on the request if it is still running after 30 seconds
				countDownTimer = new CountDownTimer(30000, 1000) {
			     @Override
			     public void onTick(long millisUntilFinished) {
			    	 // The one-second ticks do nothing except mark the timer as running.
			    	 isCountTimeRuning = true;
			     }
	
			     @Override
			     public void onFinish() {
			    	 isCountTimeRuning = false;
			    	 // The task is cancelled and the failure text shown only if no reply was
			    	 // parsed and the task is still RUNNING; a task that already finished is left
			    	 // alone.
			    	 if(!isGetPendingOk && asyncTaskGetPending != null) {
			    		 if(asyncTaskGetPending.getStatus() == AsyncTask.Status.RUNNING) {
			    				asyncTaskGetPending.cancel(true);
			    				lvPendingContact.setVisibility(ListView.GONE);
			    				tvMessage.setText(R.string.text_failed_to_get_pending_contact);
			    				tvMessage.setVisibility(TextView.VISIBLE);
			    		 }
				 	}
			     }
				};
				countDownTimer.start();
			}
		} else {
			// With no connection the request is never started, and only the internet error text is
			// shown.
			lvPendingContact.setVisibility(ListView.GONE);
			tvMessage.setText(R.string.text_internet_error);
			tvMessage.setVisibility(TextView.VISIBLE);
		}
		
	}
	
	private class AsyncTaskGetPending extends AsyncTask<String,Void,String>{
		
		@Override
		protected void onPreExecute() {
			isGetPendingOk = false;
			// The list is hidden until the results are ready, so stale rows are not shown during
			// the fetch.
			lvPendingContact.setVisibility(ListView.GONE);
			super.onPreExecute();
		}
	
		@Override
		protected String doInBackground(String... params) {
			String urlGetPending = params[0];
			return getAllPending(urlGetPending);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// getAllPending returns "" after any error or a non-200 status, so a missing brace
			// leads to the failure text in the final branch.
			if(result != null && result.contains("{")) {
				System.out.println("strResponse getPending: " + result);
				try {
					// Set before parsing so the timeout will not cancel; the catch below resets it
					// when parsing fails.
					isGetPendingOk = true;
					// Only the part from the first "{" to the last "}" is parsed, so any text
					// around the JSON is ignored.
					JSONObject jsonObject = new JSONObject(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1));
					boolean boolReturn = (Boolean) jsonObject.get("return");
					if(boolReturn) {
						
						JSONArray jsonArray = jsonObject.getJSONArray("followerlist");
						for (int i = 0; i < jsonArray.length(); i++) {
							PendingContact pendingContact = new PendingContact();
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							// Every entry must have "id_friend" and "name"; a missing one throws
							// JSONException, and the catch below then shows the failure text
							// instead of the list. "image" is optional and has its own catch.
							pendingContact.setFriendListId(jsonObject2.getInt("id_friend"));
							pendingContact.setFriendNickname(jsonObject2.getString("name"));
							try {
								pendingContact.setImage(jsonObject2.getString("image"));
							} catch (JSONException e) {
								Log.d(TAG, "onPostExecute: not value for image of contact pending");
							}
							pendingContactArrayList.add(pendingContact);
						}
						initListview(pendingContactArrayList);
						// The badge shows the count capped at 99; for example, 150 contacts show
						// "99", and an empty list hides the badge.
						if (pendingContactArrayList.size() > 0) {
							String pendingCount = Integer.toString(pendingContactArrayList.size());
			            	if(pendingContactArrayList.size() > 99) {
			            		pendingCount = Integer.toString(99);
			            	}
		            		HomeActivity.tvPendingCount.setText(pendingCount);
			            	HomeActivity.tvPendingCount.setVisibility(TextView.VISIBLE);
			            } else {
			            	HomeActivity.tvPendingCount.setVisibility(TextView.GONE);
			            }
					} else {
						// When "return" is false, the server's "message" is only printed, and the
						// user sees the fixed no-result text.
						String responseMessage = (String) jsonObject.get("message");
						tvMessage.setText(R.string.text_no_result_pending_request);
						lvPendingContact.setVisibility(ListView.GONE);
						tvMessage.setVisibility(TextView.VISIBLE);
						System.out.println("responseMessage: " + responseMessage);
						HomeActivity.tvPendingCount.setVisibility(TextView.GONE);
					}
					
					// A parsed reply stops the timeout so that it cannot later report a failure.
					if(countDownTimer != null && isCountTimeRuning) {
						countDownTimer.cancel();
						isCountTimeRuning = false;
					}
				} catch (JSONException e) {
					isGetPendingOk = false;
					HomeActivity.tvPendingCount.setVisibility(TextView.GONE);
					e.printStackTrace();
					tvMessage.setText(R.string.text_failed_to_get_pending_contact);
					tvMessage.setVisibility(TextView.VISIBLE);
				}
			} else {
				System.out.println("Server connection failed");
				tvMessage.setText(R.string.text_failed_to_get_pending_contact);
				tvMessage.setVisibility(TextView.VISIBLE);
			}
		}
		
		private String getAllPending(String urlGetAllPending) {
			// Stays "" unless the server answers HTTP 200; protocol and I/O errors are only
			// logged.
			String strResponse = "";
			System.out.println("strResponse getPending: before " + strResponse);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new  HttpPost(urlGetAllPending);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				String userId = prefs.getStringParams("userId");

				System.out.println("strResponse getPending: UserId " + userId);
				// The saved user id is sent as the form field "user_id2".
				nameValuePairs.add(new BasicNameValuePair("user_id2",userId));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = httpClient.execute(httpPost);
			    
				if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			    	strResponse = EntityUtils.toString(httpResponse.getEntity());
			    	System.out.println("strResponse getPending: after " + strResponse);
			    }
			} catch (ClientProtocolException e){
				Log.d("InputStream", "1"+e.getLocalizedMessage());
			} catch (IOException e){
				Log.d("InputStream", "2"+e.getLocalizedMessage());
			} 
			System.out.println("strResponse getPending: after " + strResponse);
		    return strResponse;
		}
		
	}
	
	private void initListview(ArrayList<PendingContact> pendingFriendArrayList) {
		if(pendingFriendArrayList != null && pendingFriendArrayList.size() > 0) {
			// The list is sorted in place before the adapter is built, so rows appear in nickname
			// order.
			sort_friend_name_alphabet(pendingFriendArrayList);
			pendingContactAdapter = new PendingContactAdapter(this, pendingFriendArrayList);
			lvPendingContact.setAdapter(pendingContactAdapter);
			lvPendingContact.setVisibility(ListView.VISIBLE);
			tvMessage.setVisibility(TextView.GONE);
		} else {
			// For an empty list tvMessage is shown with whatever text it already holds, since none
			// is set here.
			tvMessage.setVisibility(TextView.VISIBLE);
			lvPendingContact.setVisibility(ListView.GONE);
		}
	}
	
	private void sort_friend_name_alphabet(ArrayList<PendingContact> pendingFriendArrayList) {
		// The Polish collator at TERTIARY strength orders nicknames by Polish letter order and
		// still tells apart case and accents, so "ala" and "Ala" do not compare equal.
		// NO_DECOMPOSITION skips Unicode normalization before comparing.
		final Collator collator = Collator.getInstance(new Locale("pl","PL"));
		collator.setStrength(Collator.TERTIARY);
		collator.setDecomposition(Collator.NO_DECOMPOSITION);

		Collections.sort(pendingFriendArrayList, new Comparator<PendingContact>() {
		    @Override
		    public int compare(PendingContact p1, PendingContact p2) {
		        return collator.compare(p1.getFriendNickname(), p2.getFriendNickname());
		    }
		});
		for (int i = 0; i < pendingFriendArrayList.size(); i++) {
			Log.d("LOG", "===> " + pendingFriendArrayList.get(i).getFriendNickname());
        }
	}
	
	/**
	 * Runs the request in the background and does not wait for it. The arguments are passed on in
	 * the order url, friend id, status, and the reply is not used by onPostExecute.
	 */
	public void sendConfirmRequest(String strUrl, String idFriend, String status) {
		new AsyncTaskSendConfirmRequest().execute(strUrl, idFriend, status);
	}
	private class AsyncTaskSendConfirmRequest extends AsyncTask<String,Void,String> {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {
			String urlConfirm = params[0];
			String idfriend = params[1];
			String status = params[2];
			return sendConfirmRequest(urlConfirm, idfriend, status);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Posts "id_friend" and "status" as form fields and returns the body on HTTP 200, or "" on
		 * any other status or error.
		 */
		private String sendConfirmRequest(String url, String idfriend, String status) {
			String strResponse = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			try{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				prefs.getStringParams("userId");
				nameValuePairs.add(new BasicNameValuePair("id_friend",idfriend));
				nameValuePairs.add(new BasicNameValuePair("status",status));
		    	
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	System.out.println("sendConfirmRequest idfriend: " + idfriend);
		    	System.out.println("sendConfirmRequest status: " + status);
		    	HttpResponse response = httpClient.execute(httpPost);
		    
		    	if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		    		strResponse = EntityUtils.toString(response.getEntity());
		    	}
		    	
			} catch (ClientProtocolException e){
				Log.d("InputStream", "1"+e.getLocalizedMessage());
			} catch (IOException e){
				Log.d("InputStream", "2"+e.getLocalizedMessage());
			}
		    return strResponse;
		}
	}

}
