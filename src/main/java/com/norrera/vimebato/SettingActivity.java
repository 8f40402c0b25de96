/*
 * Builds the settings screen, where each row's click closes it, starts another screen, or asks
 * ConfigDialog to confirm a logout that comes back through actionYesFromDialog. My Account first
 * checks the connection. AsyncTaskGetInfo then posts the stored user id off the main thread
 * through postDataInfo. Back on the main thread it cuts the JSON object out of the answer and
 * starts MyAccount with email, name and appid. The static settingActivity and isOnStop follow the
 * lifecycle, so code outside the class can read the resumed instance and whether it is stopped.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.CONST;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.dialog.ConfigDialog;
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

/**
 * The settings, opened by the menu button of each tab: my account, change password, report a problem, log out.
 */
public class SettingActivity extends Activity {
	private static final String TAG = "SettingActivity";
	private static final int TYPE_LOG_OUT = 1;
	private RelativeLayout rlBack, rlMyAccount, rlChangePassword, rlReport, rlLogout;
	private ToastCustom toastCustom = new ToastCustom(this);
	private PREFS prefs;
	private InternetCheck internetCheck;
	/**
	 * Set in onResume and cleared in onDestroy, so it stays set while the screen is stopped but
	 * not yet destroyed.
	 */
	public static SettingActivity settingActivity;
	/**
	 * Starts true, and is false only from onResume until the next onStop.
	 */
	public static Boolean isOnStop = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		rlBack = (RelativeLayout) findViewById(R.id.rlSettingBack);
		rlMyAccount = (RelativeLayout) findViewById(R.id.rlMyAccount);
		rlChangePassword = (RelativeLayout) findViewById(R.id.rlChangePassword);
		rlReport = (RelativeLayout) findViewById(R.id.rlReport);
		rlLogout = (RelativeLayout) findViewById(R.id.rlLogout);
		prefs = PREFS.getInstance(SettingActivity.this);
		internetCheck = new InternetCheck(this);

		rlBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rlMyAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a connection only a toast appears and no request is made.
				if (!internetCheck.checkInternet()) {
					toastCustom.displayToastCenter(R.string.text_internet_error);
				} else {
					// Runs on a background thread; only the stored user id is sent, with every
					// other field left null.
					new AsyncTaskGetInfo().execute(prefs.getStringParams(CONST.USER_ID));
				}
			}
		});

		rlChangePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, ChangePasswordActivity.class));
			}
		});

		rlReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, ReportActivity.class));
			}
		});

		rlLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new ConfigDialog(SettingActivity.this, TYPE_LOG_OUT).show();
			}
		});
	}

	/**
	 * Called by ConfigDialog when the user confirms.
	 */
	public void actionYesFromDialog(int type) {
		// Any other type is ignored.
		if (type == TYPE_LOG_OUT) {
			// Overwrites the id with the four-letter text "null", not a null reference.
			prefs.putStringParams(CONST.USER_ID, "null");
			Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
			// NEW_TASK together with CLEAR_TASK drops every activity of the task, so Back from the
			// login screen cannot return to the settings or the tabs.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnStop = false;
		Log.d(TAG, "onResume:====>> " + isOnStop);
		// Reassigned on every resume, so it points at the most recently resumed instance.
		settingActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so the static field does not keep a destroyed activity.
		settingActivity = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isOnStop = true;
		Log.d(TAG, "onStop:====>> " + isOnStop);
	}

	/**
	 * Posts to editinfo.php the user id and each of the other fields that is not null, and answers the body
	 * ("{}" when the server can't be reached: the callers cut the JSON object out of the answer). The answer
	 * always holds the user's name, email and appid.
	 */
	public static String postDataInfo(String userId, String name, String password, String newPassword) {
		// Stays "{}" when the response is null, the status isn't 200, or an IOException occurs, so
		// callers then get an object with no keys.
		String strResponse = "{}";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(CONST.URI_UPLOAD_USER);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// user_id is always sent; a null argument is left out of the form rather than sent
			// empty.
			nameValuePairs.add(new BasicNameValuePair("user_id", userId));
			if (name != null) {
				nameValuePairs.add(new BasicNameValuePair("name", name));
			}
			if (password != null) {
				nameValuePairs.add(new BasicNameValuePair("password", password));
			}
			if (newPassword != null) {
				nameValuePairs.add(new BasicNameValuePair("newpassword", newPassword));
			}
			// Encoded as UTF-8, so non-ASCII names are percent-encoded as UTF-8 bytes.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 keeps the "{}" default without reading the body.
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResponse = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			Log.d("InputStream", "1" + e.getLocalizedMessage());
		} catch (IOException e) {
			Log.d("InputStream", "2" + e.getLocalizedMessage());
		}
		Log.d("postDataInfo", "strResponse" + strResponse);
		return strResponse;
	}

	/**
	 * Fetches the user's info (editinfo.php with the user id alone) and opens MyAccount with it.
	 */
	private class AsyncTaskGetInfo extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return postDataInfo(params[0], null, null, null);
		}

		@Override
		protected void onPostExecute(String strResponse) {
			super.onPostExecute(strResponse);
			try {
				// Keeps the text from the first "{" to the last "}", so "ok{"name":"A"}\n" becomes
				// {"name":"A"}. With no braces, substring(-1, 0) throws
				// StringIndexOutOfBoundsException, which is caught below. The "{}" fallback
				// parses, but getString("email") then throws JSONException, so MyAccount never
				// opens on a failed request.
				JSONObject jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), (strResponse.lastIndexOf("}") + 1)));
				Intent intent = new Intent(SettingActivity.this, MyAccount.class);
				intent.putExtra("email", jsonObject.getString("email"));
				intent.putExtra("name", jsonObject.getString("name"));
				intent.putExtra("appid", jsonObject.getString("appid"));
				startActivity(intent);
			} catch (JSONException | StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}
}
