/*
 * Shows the alarms the logged-in user has sent, fetched from a server each time the activity
 * resumes. onResume binds the views, shows a one-time tutorial overlay, then starts
 * AsyncTaskGetAlarmList together with a 30-second CountDownTimer. If the fetch is still running
 * when the timer finishes, the fetch is cancelled and a failure message is shown. Otherwise the
 * task's onPostExecute parses the JSON reply into SentAlarmClass items, binds them through
 * AlarmListAdapter and updates HomeActivity's alarm count badge. The task and the timer coordinate
 * through the isGetAlarm and isCountTimeRuning flags, and sendRequestCancelAlarm posts a cancel
 * request for a single alarm row in the background.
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

import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.asynctask.UpdateCountNumber;
import com.norrera.vimebato.data.AlarmListAdapter;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.SentAlarmClass;
import com.norrera.vimebato.internet.InternetCheck;

import java.io.IOException;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListActivity extends Activity{
	private RelativeLayout rlBtnSetting;
	/**
	 * Static fields; init() reassigns them on every resume, so they point at the views of the most
	 * recently resumed instance.
	 */
	public static ListView lvAlarmList;
	public static RelativeLayout rlAlarmListTop;
	public static RelativeLayout rlTutorialFirstRunAlarm;
	public TextView tvMessage;
	private ToastCustom toastCustom;
	private InternetCheck internetCheck;
	private ArrayList<SentAlarmClass> sentAlarmClassArrayList;
	private AlarmListAdapter alarmListAdapter;
	/**
	 * Holds the latest list fetch; getAllSentAlarm checks its status so that a new fetch starts
	 * only after the previous one has FINISHED.
	 */
	private AsyncTaskGetAlarmList asyncTaskGetAlarmList = null;
	private PREFS prefs;
	/**
	 * Set true by the fetch's onPostExecute once a reply reaches JSON parsing; the timer's
	 * onFinish reads it to decide whether to report a timeout.
	 */
	private boolean isGetAlarm = false;
	/**
	 * True from the timer's first tick until it finishes or is cancelled here; checked before
	 * cancelling so an earlier timer is stopped.
	 */
	private boolean isCountTimeRuning =false;
	private CountDownTimer countDownTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_list);
		toastCustom = new ToastCustom(this);
		internetCheck = new InternetCheck(this);
		prefs = PREFS.getInstance(this);
		Log.d("AlarmListActivity ", "onCreate");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// init() must run before getAllSentAlarm() because the fetch and timer callbacks write to
		// the views it looks up.
		init();
		getAllSentAlarm();
		UpdateCountNumber updateCountNumber = new UpdateCountNumber(this);
		updateCountNumber.updatePendingCount();
		updateCountNumber.updateAlarmMissedCount();
		// Listeners are attached after init() because they go on views that init() has just
		// assigned.
		manageOnclick();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer and any in-flight fetch keeps their callbacks from touching this
		// activity's views after it is destroyed.
		if(countDownTimer != null){
			countDownTimer.cancel();
		}
		if(asyncTaskGetAlarmList != null){
			asyncTaskGetAlarmList.cancel(true);
		}
		Log.d("AlarmListActivity ", "onDestroy");
	}
	private void init(){
		rlBtnSetting = (RelativeLayout) findViewById(R.id.rlFriendsMenu);
		lvAlarmList = (ListView) findViewById(R.id.lvAlarmListFriend);
		tvMessage = (TextView) findViewById(R.id.tvListViewAlarmListEmpty);
		rlAlarmListTop = (RelativeLayout) findViewById(R.id.rlAlarmListTop);
		rlTutorialFirstRunAlarm = (RelativeLayout) findViewById(R.id.rlTutorialFirstRunAlarm);
		// firstRunAlarm is false only on the first visit: the overlay shows, the header and list
		// are disabled, and the flag is stored at once so later resumes skip the overlay.
		if(prefs.getBooleanParams("firstRunAlarm", false)){
			rlTutorialFirstRunAlarm.setVisibility(View.GONE);
			rlAlarmListTop.setEnabled(true);
			lvAlarmList.setEnabled(true);
		}else{
			rlAlarmListTop.setEnabled(false);
			lvAlarmList.setEnabled(false);
			rlTutorialFirstRunAlarm.setVisibility(View.VISIBLE);
			prefs.putBooleanParams("firstRunAlarm", true);
		}
	}
	private void manageOnclick(){
		// Any touch on the overlay dismisses it and re-enables the header and list; returning
		// false leaves the event unconsumed.
		rlTutorialFirstRunAlarm.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rlTutorialFirstRunAlarm.setVisibility(View.GONE);
				rlAlarmListTop.setEnabled(true);
				lvAlarmList.setEnabled(true);
				prefs.putBooleanParams("firstRunAlarm", true);
				return false;
			}
		});
		rlBtnSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AlarmListActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
	}
	private void getAllSentAlarm(){
		// Without a connection no task or timer starts, and the empty-state text shows the
		// internet error instead.
		if(internetCheck.checkInternet()){
			// A fetch that is still PENDING or RUNNING is left alone, so repeated resumes don't
			// start parallel requests.
			if(asyncTaskGetAlarmList != null && asyncTaskGetAlarmList.getStatus() != AsyncTask.Status.FINISHED){
				Log.d("===Adshsdhgf alarm list", "isGetAlarmListRunning");
			}else{
				Log.d("===Adshsdhgf alarm list", "NOT isGetAlarmListRunning");
				String alarmUrl = "http://server.example/alarm/getalarmslist.php";
				// A fresh list is created for each fetch; the task's onPostExecute fills this
				// instance.
				sentAlarmClassArrayList = new ArrayList<SentAlarmClass>();
				asyncTaskGetAlarmList = new AsyncTaskGetAlarmList();
				asyncTaskGetAlarmList.execute(alarmUrl);
				// A timer left from an earlier fetch is stopped before it is replaced, so only the
				// newest timer can cancel the task.
				if(countDownTimer != null && isCountTimeRuning == true){
					countDownTimer.cancel();
					isCountTimeRuning =false;
				}else{
					Log.d("countDownTimer", "het30,null");
				}
				// 30000 ms in total with 1000 ms ticks gives the fetch 30 seconds. onFinish acts
				// only when no reply was parsed (isGetAlarm false) and the task is still RUNNING,
				// in which case it cancels the task and shows the failure text.
				countDownTimer = new CountDownTimer(30000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						isCountTimeRuning =true;
					}
					@Override
					public void onFinish() {
						isCountTimeRuning=false;
						if(isGetAlarm == false){
							if(asyncTaskGetAlarmList != null && asyncTaskGetAlarmList.getStatus() == AsyncTask.Status.RUNNING){
								asyncTaskGetAlarmList.cancel(true);
								lvAlarmList.setVisibility(View.GONE);
								tvMessage.setText(R.string.text_failed_to_get_alarm_list);
								tvMessage.setVisibility(View.VISIBLE);
							}
						}
					}
				};
				countDownTimer.start();
			}
		}else{
			lvAlarmList.setVisibility(View.GONE);
			tvMessage.setText(R.string.text_internet_error);
			tvMessage.setVisibility(View.VISIBLE);
		}
		
	}
	// gui request len server dung alarm
	public void sendRequestCancelAlarm(String cancelUrl, String alarmRowId){
		// The URL and row id are passed in this order and read back as params[0] and params[1] in
		// the task.
		String [] params = {cancelUrl, alarmRowId};
		new AsynsTaskRequestCancel().execute(params);
	}
	// hien thi deu quet alarm
	private void initListview(ArrayList<SentAlarmClass> sentAlarmClassArrayList){
		Log.d("===> lvAlarmList ", "initListview: "+ sentAlarmClassArrayList.size());
		// A null or empty list shows the text_tab_miss_alarm_null message in place of an empty
		// ListView.
		if(sentAlarmClassArrayList != null && sentAlarmClassArrayList.size() > 0){
			alarmListAdapter = new AlarmListAdapter(this, sentAlarmClassArrayList);
			lvAlarmList.setAdapter(alarmListAdapter);
			lvAlarmList.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.GONE);
		}else{
			tvMessage.setText(getResources().getString(R.string.text_tab_miss_alarm_null));
			tvMessage.setVisibility(View.VISIBLE);
			lvAlarmList.setVisibility(View.GONE);
		}
	}
	private class AsynsTaskRequestCancel extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			return sendRequestCancel(params[0], params[1]);
		}
		
		@Override
		protected void onPostExecute(String strResponse) {
			// Only replies containing '{' are parsed, using the substring from the first '{' to
			// the last '}' so that any text around the JSON is dropped. Only a false 'return' is
			// reported to the user; success gives no feedback here.
			if(strResponse != null && strResponse.contains("{")){
				System.out.println("strResponse alarmListCancel: " + strResponse);
				try {
					JSONObject jsonObject;	
					jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), strResponse.lastIndexOf("}")+1));
					boolean boolReturn = (boolean) jsonObject.get("return");
					if(boolReturn == false){
						toastCustom.displayToastCenter(R.string.text_cancel_request_fail);
						String responseMessage = (String) jsonObject.get("message");
						System.out.println("responseMessage alarmListCancel: " + responseMessage);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				System.out.println("Server connection failed");
			}
			super.onPostExecute(strResponse);
		}
		private String sendRequestCancel(String cancelUrl, String alarmRowId){
			// Stays empty when the status is not 200 or an exception is caught; onPostExecute
			// treats an empty string as a failed connection because it has no '{'.
			String strResponse = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(cancelUrl);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The alarm row id is sent as the form field 'id'.
				nameValuePairs.add(new BasicNameValuePair("id", alarmRowId));
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// execute http post
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if(httpResponse != null){
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						HttpEntity httpEntity = httpResponse.getEntity();
						strResponse = EntityUtils.toString(httpEntity);
					}
				}
			} catch (ClientProtocolException e) {
				Log.d("InputStream", "1" + e.getLocalizedMessage());
			} catch (IOException e) {
				Log.d("InputStream", "2" + e.getLocalizedMessage());
			}
			return strResponse;
		}
	}
	private class AsyncTaskGetAlarmList extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			// Reset before each request so that the timer reports a timeout unless this run
			// reaches parsing.
			isGetAlarm = false;
			lvAlarmList.setVisibility(View.GONE);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			return sendRequestGetAllAlarm(params[0]);
		}
		@Override
		protected void onPostExecute(String strResponse) {
			super.onPostExecute(strResponse);
			// Clearing first means the adapter receives only this reply's items.
			if(!sentAlarmClassArrayList.isEmpty()){
				sentAlarmClassArrayList.clear();;
			}
			if(strResponse != null && strResponse.contains("{")){
				System.out.println("strResponse getAllAlarm: " + strResponse);
				try {
					// Set before parsing; a JSONException below resets it to false in the catch
					// block.
					isGetAlarm = true;
					JSONObject jsonObject;
					jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), strResponse.lastIndexOf("}")+1));
					boolean boolReturn = (boolean) jsonObject.get("return");
					if(boolReturn == true){
						JSONArray jsonArray = jsonObject.getJSONArray("alarmlist");
						for(int i = 0; i < jsonArray.length(); i++){
							SentAlarmClass sentAlarmClass = new SentAlarmClass();
							JSONObject jsonObject1 = jsonArray.getJSONObject(i);
							// lay row_id cua alarm
							sentAlarmClass.setAlarmRowId(String.valueOf(jsonObject1.getInt("id")));
							// lay thoi gian alarm
							sentAlarmClass.setAlarmTime((String) jsonObject1.get("time"));
							// lay nguoi nhan alarm
							sentAlarmClass.setUserGetId((String) jsonObject1.get("user_get"));
							// lay ten nguoi nhan alarm
							sentAlarmClass.setUserGetName((String) jsonObject1.get("name"));
							// lay anh nguoi nhan alarm
							try {
								// The image is optional: a missing key is logged and the item is
								// still added without it.
								sentAlarmClass.setImage(jsonObject1.getString("image"));
							} catch (JSONException e) {
								Log.d("AlarmListActivity","onPostExecute: no value for image from json alarm");
							}
							sentAlarmClassArrayList.add(sentAlarmClass);
						}
						initListview(sentAlarmClassArrayList);
						// The badge shows the count capped at 99, so 150 alarms display as "99"; a
						// count of zero hides the badge.
						if(sentAlarmClassArrayList.size() > 0 ){
							String alarmCount = Integer.toString(sentAlarmClassArrayList.size());
							if(sentAlarmClassArrayList.size() > 99){
								alarmCount = Integer.toString(99);
							}
							HomeActivity.tvAlarmCount.setText(alarmCount);
							HomeActivity.tvAlarmCount.setVisibility(View.VISIBLE);
						} else {
							HomeActivity.tvAlarmCount.setVisibility(View.GONE);
						}
						
					}else{
						HomeActivity.tvAlarmCount.setVisibility(View.GONE);
						String responseMessage = (String) jsonObject.get("message");
						// "No result!" in any letter case means the user has sent no alarms; any
						// other message shows the generic error text.
						if(responseMessage.equalsIgnoreCase("No result!")){
							tvMessage.setText(R.string.text_no_alarm_sent);
						}else{
							tvMessage.setText(R.string.text_error_occurred);
						}
						lvAlarmList.setVisibility(View.GONE);
						tvMessage.setVisibility(View.VISIBLE);
						System.out.println("responseMessage: " + responseMessage);
					}
					// Once a reply has been handled, the 30-second timer is stopped so that it
					// ends quietly.
					if(countDownTimer != null && isCountTimeRuning == true){
						countDownTimer.cancel();
						isCountTimeRuning =false;
					}
				} catch (JSONException e) {
					HomeActivity.tvAlarmCount.setVisibility(View.GONE);
					isGetAlarm = false;
					e.printStackTrace();
					tvMessage.setText(R.string.text_failed_to_get_alarm_list);
					tvMessage.setVisibility(View.VISIBLE);
				}
			}else{
				// An empty or non-JSON reply, including one from a non-200 status or a network
				// error, shows the failure text; the list stays hidden from onPreExecute.
				System.out.println("Server connection failed");
				tvMessage.setText(R.string.text_failed_to_get_alarm_list);
				tvMessage.setVisibility(View.VISIBLE);
			}
		}
		private String sendRequestGetAllAlarm(String getAlarmUrl){
			String strResponse = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(getAlarmUrl);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Requests the alarms sent by the stored userId, posted as the form field
				// 'user_sent'.
				String userId = prefs.getStringParams("userId");
				System.out.println("Login UserId frList: " + prefs.getStringParams("userId"));
				nameValuePairs.add(new BasicNameValuePair("user_sent", userId));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// execute http post
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if(httpResponse != null){
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						HttpEntity httpEntity = httpResponse.getEntity();
						strResponse = EntityUtils.toString(httpEntity);
					}
				}
			} catch (ClientProtocolException e) {
				Log.d("InputStream", "1" + e.getLocalizedMessage());
			} catch (IOException e) {
				Log.d("InputStream", "2" + e.getLocalizedMessage());
			}
			return strResponse;
		}
	}
}
