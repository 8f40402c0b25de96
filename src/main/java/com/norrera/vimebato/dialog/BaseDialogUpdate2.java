/*
 * Lets the user pick a future date and time for sending a video, checks it, and asks a server
 * whether that time can be used before handing it to the gallery. onCreate wires the views and
 * seeds the wheels from the calendar captured at creation. A send tap runs setDataResult, which
 * compares the wheels with the current clock and, when it accepts the choice, builds timeSend
 * through setTimeSend. An AsyncTask then posts timeSend and the receiving user id, and on a true
 * reply calls GalleryActivity.sendVideo with the stored video index.
 */
package com.norrera.vimebato.dialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.norrera.vimebato.GalleryActivity;
import com.norrera.vimebato.R;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.internet.InternetCheck;
import com.norrera.vimebato.libWheel.OnWheelChangedListener;
import com.norrera.vimebato.libWheel.WheelView;
import com.norrera.vimebato.libWheel.adapters.NumericWheelAdapter;

import java.io.IOException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseDialogUpdate2 extends Dialog{

	private Button btnSend;
	private Button btnCancel;
	private int hours;
	private int minute;
	private int month;
	private int day;
	private int year;
	
	private int dateCurrent;
	private int monthCurrent;
	private int yearCurrent;
	private int hourCurrent;
	private int minuteCurrent;
	int type = 0;
	private String dateSetUp;
	private String timeSetUp;
	/**
	 * Built by setTimeSend as year/MM/dd-HH:mm, and read both by the send request and by
	 * onPostExecute when passing it to sendVideo.
	 */
	private String timeSend;
	
	private DatePicker datePicker;
	private WheelView viewHour;
	private WheelView viewMinute;
	private WheelView wheelViewYear;
	private WheelView wheelViewMonth;
	private WheelView wheelViewDay;
	
	/**
	 * Captured at construction and used to seed the wheels; setDataResult replaces it with a fresh
	 * instance at tap time.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Time selectTime;
	private InternetCheck internetCheck;
	private boolean timeChanged = false;
	private boolean timeScrolled = false;
	private ToastCustom toastCustom;
	private PREFS prefs;
	private TextView tvAlarmTimeSend;
	
	String textMessage;
	int indexVideo;
	GalleryActivity context;
	
	/**
	 * Above 10, init shows the send-time alert text; otherwise the alert view is hidden.
	 */
	private int timeToSendVideo;
	
	public BaseDialogUpdate2(GalleryActivity context, String textMessage, int indexVideo, int type, int timeSendVideo) {
		super(context);
		this.textMessage = textMessage;
		this.type = type;
		this.indexVideo = indexVideo;
		this.context = context;
		// Window features must be requested before content is set, so this call sits in the
		// constructor, ahead of setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.timeToSendVideo = timeSendVideo;
	}
	
	/**
	 * Builds the dialog; the send and cancel buttons are shown only for type 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_dialog_update2);
		toastCustom = new ToastCustom(context);
		prefs = PREFS.getInstance(context);
		internetCheck = new InternetCheck(context);
		// init must run first because it looks up the buttons and wheels that the visibility
		// switch and setTimeValue use.
		init();
		if(type == 1){
			btnSend.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
		}else{
			btnSend.setVisibility(View.INVISIBLE);
			btnCancel.setVisibility(View.INVISIBLE);
		}
		currentTimeVariable();
		setTimeValue();
		clickManage();
	}
	
	public void init(){
		datePicker = (DatePicker)findViewById(R.id.datePicker);
		btnSend = (Button)findViewById(R.id.btnSend);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		tvAlarmTimeSend = (TextView)findViewById(R.id.tv_alarm_time_send);
		
		// add Wheels
        viewHour = (WheelView) findViewById(R.id.hour);
        // Hours 0..23 map one-to-one to wheel indices, so getCurrentItem returns the hour
        // directly; minutes 0..59 work the same way.
        viewHour.setViewAdapter(new NumericWheelAdapter(context.getApplicationContext(), 0, 23));

        viewMinute = (WheelView) findViewById(R.id.mins);
        viewMinute.setViewAdapter(new NumericWheelAdapter(context.getApplicationContext(), 0, 59, "%02d"));
        // Cyclic, so scrolling past 59 wraps back to 00.
        viewMinute.setCyclic(true);

        // Builds the year, month and day wheels here so that setTimeValue can move them later.
        dateSetUpPicker();
		
		if(timeToSendVideo > 10){
			String alart = context.getResources().getString(R.string.text_alert_time_send_video);
			tvAlarmTimeSend.setText(alart);
		}else{
			tvAlarmTimeSend.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Here month holds Calendar's 0-based value, while setDataResult later stores a 1-based month
	 * in the same field.
	 */
	public void currentTimeVariable(){
       
        year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		
		hours = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		
		selectTime = new Time(hours, minute, 0);
	}
	
	/**
	 * Checks that the chosen date and time lie at least 5 minutes ahead and
	 * within one year, and prepares the send time if so.
	 */
	public boolean setDataResult(){
		boolean checkSendVideo = false;
		// Wheel indices are 0-based, so one is added to get a calendar day and a 1-based month.
		day = wheelViewDay.getCurrentItem() + 1;
		month = wheelViewMonth.getCurrentItem() + 1;
		// The year wheel holds an offset (0 for this year, 1 for next), added to the year of the
		// calendar still held from creation, before it is refreshed below.
		year = calendar.get(Calendar.YEAR) + wheelViewYear.getCurrentItem();
		
		// Refreshed so that "now" is the moment of the tap, not the moment the dialog opened.
		calendar = Calendar.getInstance();
		
		dateCurrent = calendar.get(Calendar.DAY_OF_MONTH);
		monthCurrent = calendar.get(Calendar.MONTH) + 1;
		yearCurrent = calendar.get(Calendar.YEAR);
		hourCurrent = calendar.get(Calendar.HOUR_OF_DAY);
		minuteCurrent = calendar.get(Calendar.MINUTE);
		selectTime = new Time(viewHour.getCurrentItem(), viewMinute.getCurrentItem(), 0);
		if(year == yearCurrent){
			if(month == monthCurrent){
				if(day == dateCurrent){
					if(viewHour.getCurrentItem() == hourCurrent){
						// In the same hour the minute must be at least five past the current one:
						// at 14:50 a choice of 14:54 is refused and 14:55 is accepted.
						if(viewMinute.getCurrentItem() >= minuteCurrent + 5){
							checkSendVideo = true;
							setTimeSend();
						}else{
							Log.d("BaseDialogUpdate", "setDataResult:  minute choose: " + viewMinute.getCurrentItem());
							toastCustom.displayToastCenter(R.string.text_check_minutes_send);
						}
					}else if(viewHour.getCurrentItem() > hourCurrent){
						// For a later hour, the minutes from now to the choice must be at least 5:
						// at 14:58, choosing 15:02 gives (15-14)*60 - 58 + 2 = 4 and is refused,
						// while 15:03 gives 5 and is accepted.
						if(((viewHour.getCurrentItem() - hourCurrent) * 60 - minuteCurrent + viewMinute.getCurrentItem()) >= 5){
							checkSendVideo = true;
							setTimeSend();
						}else{
							toastCustom.displayToastCenter(R.string.text_check_minutes_send);
						}
					}else{
						toastCustom.displayToastCenter(R.string.text_check_minutes_send);
					}
				}else if(day > dateCurrent){
					checkSendVideo = true;
					setTimeSend();
				}else{
					toastCustom.displayToastCenter(R.string.text_check_minutes_send);
				}
			}else if(month > monthCurrent){
				checkSendVideo = true;
				setTimeSend();
			}else
				toastCustom.displayToastCenter(R.string.text_check_minutes_send);
		}else if(year == (yearCurrent + 1)){
			// For next year, only months before the current one, or the current month up to
			// today's day, are allowed, which keeps the choice within one year; the time is not
			// checked in this branch.
			if(month < monthCurrent){
				checkSendVideo = true;
				setTimeSend();
			}else if(month == monthCurrent){
				if(day <= dateCurrent){
					checkSendVideo = true;
					setTimeSend();
				}else{
					toastCustom.displayToastCenter(R.string.text_check_year);
				}
			}
			else
				toastCustom.displayToastCenter(R.string.text_check_year);
		}else
			toastCustom.displayToastCenter(R.string.text_check_year);
		// A false result leaves timeSend as it was, and each refusal above has already shown its
		// toast.
		return checkSendVideo;
	}
	
	/**
	 * Reads the 1-based month and the day stored by setDataResult and pads each to two digits, so
	 * month 3 and day 7 become "03" and "07".
	 */
	public void setTimeSend(){
		String monthTemp ;
		if(month < 10){
			monthTemp = "0" + month;
		}else{
			monthTemp = String.valueOf(month);
		}
		String dateTemp;
		if(day < 10){
			dateTemp = "0" + day;
		}else{
			dateTemp = String.valueOf(day);
		}
		dateSetUp = year + "/" + monthTemp + "/" + dateTemp;
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		// Only the hours and minutes of selectTime are formatted, giving for example 09:05.
		timeSetUp = sdfTime.format(selectTime.getTime());
		timeSend = dateSetUp + "-" + timeSetUp;
		Log.d("BaseDialogUpdate2", "time send is " + timeSend);
	}
	
	public void clickManage(){
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseDialogUpdate2.this.dismiss();
				// Re-enables the gallery's static grid; the successful-send path in onPostExecute
				// does the same.
				GalleryActivity.grVideo.setEnabled(true);
			}
		});
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(internetCheck.checkInternet()){
					if(setDataResult()){
                        // Disabled so a second tap cannot start another request; onPostExecute
                        // re-enables it whatever the outcome.
                        btnSend.setEnabled(false);
						// The order matters: doInBackground reads args[0] as the URL, args[1] as
						// the time and args[2] as the receiving user id from PREFS.
						String[] param = {"http://app-server.example/api/sendtime.php" ,timeSend, prefs.getStringParams("userReceiveId")};
						new AsyncTaskCheckTimeSend().execute(param);
					}
				}else{
					toastCustom.displayToastCenter(R.string.text_internet_error);
				}
			}
		});
	}
	
	public void setTimeValue(){
		// Pre-selects five minutes past the creation time, so the default passes the 5-minute
		// check only if sent within the same minute (at 14:30 the wheels show 14:35).
		if(calendar.get(Calendar.MINUTE) < 55){
			viewHour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
			viewMinute.setCurrentItem(calendar.get(Calendar.MINUTE) + 5);
		}else{
			// From 23:55 on the next hour is 0 of the next day, so the date wheels move on too.
			Calendar next = (Calendar) calendar.clone();
			next.add(Calendar.MINUTE, 5);
			wheelViewYear.setCurrentItem(next.get(Calendar.YEAR) - calendar.get(Calendar.YEAR));
			wheelViewMonth.setCurrentItem(next.get(Calendar.MONTH));
			wheelViewDay.setCurrentItem(next.get(Calendar.DAY_OF_MONTH) - 1);
			viewHour.setCurrentItem(next.get(Calendar.HOUR_OF_DAY));
			// For example, at 14:57 the hour wheel moves to 15 and the minute wheel to 57 + 5 - 60
			// = 2.
			viewMinute.setCurrentItem(calendar.get(Calendar.MINUTE) + 5 - 60);
		}

		addChangingListener(viewMinute, "min");
        addChangingListener(viewHour, "hour");

        // update the selected time whenever a wheel changes
        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// While timeScrolled is false, each change of either wheel rebuilds selectTime
				// from the current hour and minute items.
				if (!timeScrolled) {
					timeChanged = true;
					 selectTime = new Time(viewHour.getCurrentItem(), viewMinute.getCurrentItem(), 0);
					timeChanged = false;
                }
			}
		};
		viewHour.addChangingListener(wheelListener);
        viewMinute.addChangingListener(wheelListener);
	}
	
	private void addChangingListener(final WheelView wheel, final String label) {
    	wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            	
            }
        });
    }
	
	public void dateSetUpPicker(){
		wheelViewMonth = (WheelView)findViewById(R.id.month);
        wheelViewYear = (WheelView)findViewById(R.id.year);
        wheelViewDay = (WheelView)findViewById(R.id.day);

        // Shared by the year and month wheels, so the day list is rebuilt whenever either one
        // changes, for example to 28 or 29 entries for February.
        OnWheelChangedListener listener = new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(wheelViewYear, wheelViewMonth, wheelViewDay);	
			}
		};
        int curYear = calendar.get(Calendar.YEAR);
        // Holds two entries, this year and the next, matching the one-year window that
        // setDataResult enforces; each label is the year followed by the text_year string.
        String[] yearsArr = new String[2];
        for (int i = 0; i < yearsArr.length; i++) {
        	int itemYear = curYear + i;
        	yearsArr[i] = itemYear + context.getResources().getString(R.string.text_year);
		}

    	wheelViewYear.setViewAdapter(new DateArrayAdapter(context, yearsArr, 0));
    	wheelViewYear.setCurrentItem(curYear);
    	wheelViewYear.addChangingListener(listener);
        
        // month
        int curMonth = calendar.get(Calendar.MONTH);
        String months[] = new String[]{	context.getResources().getString(R.string.month_1), context.getResources().getString(R.string.month_2), 
				context.getResources().getString(R.string.month_3), context.getResources().getString(R.string.month_4), 
				context.getResources().getString(R.string.month_5), context.getResources().getString(R.string.month_6), 
				context.getResources().getString(R.string.month_7), context.getResources().getString(R.string.month_8), 
				context.getResources().getString(R.string.month_9), context.getResources().getString(R.string.month_10), 
				context.getResources().getString(R.string.month_11), context.getResources().getString(R.string.month_12)};
        wheelViewMonth.setViewAdapter(new DateArrayAdapter(context, months, curMonth));
        wheelViewMonth.setCurrentItem(curMonth);
        wheelViewMonth.addChangingListener(listener);

        // day
        updateDays(wheelViewYear, wheelViewMonth, wheelViewDay);
    	// updateDays must run first so the day wheel has an adapter; today's day of month becomes
    	// index day - 1.
    	wheelViewDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
	}
	
	/**
     * Updates day wheel. Sets max days according to selected month and year
     */
	void updateDays(WheelView year, WheelView month, WheelView day) {
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        // start from the 1st so that a shorter month does not roll over
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The year wheel index is an offset from the current year, not a year value.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year.getCurrentItem());
        calendar.set(Calendar.MONTH, month.getCurrentItem());
        
        // getActualMaximum gives the length of that month, such as 29 for February in a leap year
        // and 28 otherwise.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String[] arrDays = new String[maxDays];
        for (int i = 0; i < maxDays; i++) {
        	int dayNumber = i + 1;
			arrDays[i] = dayNumber + context.getResources().getString(R.string.text_day);
		}
        DateArrayAdapter dateArrayAdapter = new DateArrayAdapter(context, arrDays, Math.min(today, maxDays) - 1);
        day.setViewAdapter(dateArrayAdapter);
        
        // Clamps the selection when the month gets shorter: with day 31 selected, switching to a
        // 30-day month leaves index 29, which is day 30.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
    }
	
	private class AsyncTaskCheckTimeSend extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... args) {
			// Posts time and user_get as a form-encoded body, and the client's connections are
			// shut down in finally whatever the outcome.
			HttpPost httpPost = new HttpPost(args[0]);
			HttpClient httpClient = new DefaultHttpClient();
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("time", args[1]));
				nameValuePairs.add(new BasicNameValuePair("user_get", args[2]));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// null is returned when there is no response or an IOException occurs;
				// onPostExecute then shows an error and re-enables the button.
				if(httpResponse != null)
					return EntityUtils.toString(httpResponse.getEntity());
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("BasaDialogUpdate2", "Dev: reponse check time " + result);
			
			if(result != null && result.contains("{")){
				try {
					// Only the text from the first "{" to the last "}" is parsed, so extra text
					// around the JSON in the reply is ignored.
					JSONObject jsonObject = new JSONObject(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1));
					
					// A "return" that is not a boolean throws JSONException, shown as an error below.
					boolean boolReturn = jsonObject.getBoolean("return");
					String message = jsonObject.getString("message");
					Log.d("setTime ", "onPostExecute:  time is " + boolReturn);
					// On success the stored video index and the checked timeSend go to the
					// gallery, and then the dialog closes.
					if(boolReturn == true){
						context.sendVideo(indexVideo, timeSend);
						BaseDialogUpdate2.this.dismiss();
						GalleryActivity.grVideo.setEnabled(true);
					}else{
						// Known server messages map to localized strings, and any other message is
						// shown as received.
						if(message.contains("Time or UserGet is null")){
							toastCustom.displayToastCenter(R.string.text_time_or_userget_null);
						}else if(message.contains("Time is used")){
							toastCustom.displayToastCenter(R.string.text_time_is_used);
						}else
							Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					toastCustom.displayToastCenter(R.string.text_error);
				}
			}else{
				toastCustom.displayToastCenter(R.string.text_error);
			}
			// Runs after every outcome, errors included, so the send button is usable again if the
			// dialog is still open.
			btnSend.setEnabled(true);
		}
		
	}
}
