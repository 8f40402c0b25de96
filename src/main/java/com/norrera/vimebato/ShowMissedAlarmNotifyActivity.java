/*
 * Shows a missed-alarm banner with a looping alarm sound and closes itself after five seconds.
 * Tapping the banner stores "3" under "current tab", starts HomeActivity in a new task if no
 * instance is live, and finishes this screen together with the alarm, settings and report screens
 * held in static fields. The sound starts in onCreate and stops in onDestroy.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;

import com.norrera.vimebato.data.PREFS;

public class ShowMissedAlarmNotifyActivity extends Activity {
	private PREFS prefs;
	private LinearLayout lnShowMissedNotify;
	private MediaPlayer alarmSound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_missed_alarm_notify);

		lnShowMissedNotify = (LinearLayout) findViewById(R.id.lnShowNotify);

		prefs = PREFS.getInstance(this);

		setupSound();

		lnShowMissedNotify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (HomeActivity.getHomeActivity() == null) {
					Intent intent = new Intent(getApplicationContext(),
							HomeActivity.class);
					prefs.putStringParams("current tab", "3");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				} else {
					prefs.putStringParams("current tab", "3");								
				}
				finish();
				HomeActivity.alarmActivity.finish();
				HomeActivity.alarmActivity = null;

				if (SettingActivity.settingActivity != null){
					SettingActivity.settingActivity.finish();
				}
				
				if(ReportActivity.reportActivity != null) {
					ReportActivity.reportActivity.finish();
				}
			}
		});
		lnShowMissedNotify.setVisibility(View.VISIBLE);
		// Five seconds in all with one-second ticks; onTick does nothing, so only onFinish acts.
		CountDownTimer countDownTimer = new CountDownTimer(5 * 1000, 1 * 1000) {
		    @Override
		    public void onTick(long millisUntilFinished) {
		    }

		    @Override
		    public void onFinish() {
		        lnShowMissedNotify.setVisibility(View.GONE);
		        finish();
		    }
		};
		countDownTimer.start();
	}

	private void setupSound() {

		alarmSound = MediaPlayer.create(this, R.raw.alarm_sound);
		alarmSound.setLooping(true);
		alarmSound.start();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		// Needed because a looping player never stops on its own.
		alarmSound.stop();
	}

}
