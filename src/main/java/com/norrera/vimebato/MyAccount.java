/*
 * Shows the signed-in user's account details and lets the user change the display name or set a
 * new password. The email, name and app id come from the launching intent, and a saved login flag
 * chooses which identifier is displayed. initView binds the views, and manageOnclick wires
 * listeners that switch between the name row, the name editor and the password editor. Each save
 * posts in the background through SettingActivity.postDataInfo, parses the reply with isUpdated
 * and changes views only in onPostExecute. Both the back row and the hardware back key open
 * HomeActivity and finish this screen.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.PREFS;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccount extends Activity{
	
	private TextView tvLoggingWith, tvUniqueTittle, tvUniqueValue, tvNameValue, tvEditNameValue, tvChangeName, tvChangePassword;
	private RelativeLayout rlMyAccountName, rlMyAccountBack;
	private EditText edtEditNameNewValue, edtPasswordValue;
	private Button btnEditNameSave, btnEditNameCancel, btnEditPasswordCancel, btnEditPasswordSave;
	private LinearLayout lnWrapEditName, lnWrapEditPassword;
	/**
	 * name starts as the intent extra and is replaced after a confirmed rename, so the next time
	 * the editor opens it is prefilled with the current value.
	 */
	private String email, name, appId;
	private PREFS prefs;
	private ProgressDialog progressUpdateInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		prefs = PREFS.getInstance(this);
		Bundle inBundle = getIntent().getExtras();
		// The extras "email", "name" and "appid" must all be present, because toString is called
		// on each value without a null check.
		email = inBundle.get("email").toString();
		name = inBundle.get("name").toString();
		appId = inBundle.get("appid").toString(); 
		// initView must run before manageOnclick, since the listeners are attached to views that
		// initView looks up; initView also reads name, which is set above.
		initView();
        manageOnclick();
	}
	
	private void initView() {
		tvLoggingWith = (TextView) findViewById(R.id.tvLoggingWith);
		rlMyAccountBack = (RelativeLayout) findViewById(R.id.rlMyAccountBack);
		tvUniqueTittle = (TextView) findViewById(R.id.tvUniqueTittle);
		tvUniqueValue = (TextView) findViewById(R.id.tvUniqueValue);
		rlMyAccountName = (RelativeLayout) findViewById(R.id.rlMyAccountName);
		// The screen starts with the name row shown and both editors hidden.
		rlMyAccountName.setVisibility(RelativeLayout.VISIBLE);
		tvNameValue = (TextView) findViewById(R.id.tvNameValue);
		tvNameValue.setText(name);
		lnWrapEditName = (LinearLayout) findViewById(R.id.lnWrapEditName);
		lnWrapEditName.setVisibility(LinearLayout.GONE);
		tvEditNameValue = (TextView) findViewById(R.id.tvEditNameValue);
		tvEditNameValue.setText(name);
		edtEditNameNewValue = (EditText) findViewById(R.id.edtEditNameNewValue);
		btnEditNameSave = (Button) findViewById(R.id.btnEditNameSave);
		btnEditNameCancel = (Button) findViewById(R.id.btnEditNameCancel);
		lnWrapEditPassword = (LinearLayout) findViewById(R.id.lnWrapEditPassword);
		lnWrapEditPassword.setVisibility(LinearLayout.GONE);
		edtPasswordValue = (EditText) findViewById(R.id.edtPasswordValue);
		btnEditPasswordCancel = (Button) findViewById(R.id.btnEditPasswordCancel);
		btnEditPasswordSave = (Button) findViewById(R.id.btnEditPasswordSave);
		tvChangePassword = (TextView) findViewById(R.id.tvChangePassword);
		tvChangeName = (TextView) findViewById(R.id.tvChangeName);
		
		// When the "loginWithFb" flag is set, the app id is shown as the identifier; otherwise the
		// email is shown.
		if(prefs.getBooleanParams("loginWithFb")) {
			tvLoggingWith.setText(R.string.text_log_with_facebook);
			tvUniqueTittle.setText(R.string.text_app_id);
			tvUniqueValue.setText(appId);
		} else {
			tvLoggingWith.setText(R.string.text_log_with_email);
			tvUniqueTittle.setText(R.string.text_email);
			tvUniqueValue.setText(email);
		}
	}
	
	private void manageOnclick() {
		rlMyAccountBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyAccount.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		tvChangeName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only one editor is open at a time: the name row and the password editor are
				// hidden, and the change-name link is swapped for the change-password link.
				rlMyAccountName.setVisibility(RelativeLayout.GONE);
				lnWrapEditName.setVisibility(LinearLayout.VISIBLE);
				lnWrapEditPassword.setVisibility(LinearLayout.GONE);
				tvChangeName.setVisibility(TextView.GONE);
				tvChangePassword.setVisibility(TextView.VISIBLE);
				edtEditNameNewValue.setText(name);
				edtEditNameNewValue.requestFocus();
				// Puts the cursor at the end of the prefilled name.
				edtEditNameNewValue.setSelection(name.length());
			}
		});
		tvChangePassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the name editor, the password editor opens below the visible name row.
				rlMyAccountName.setVisibility(RelativeLayout.VISIBLE);
				lnWrapEditName.setVisibility(LinearLayout.GONE);
				lnWrapEditPassword.setVisibility(LinearLayout.VISIBLE);
				tvChangeName.setVisibility(TextView.VISIBLE);
				tvChangePassword.setVisibility(TextView.GONE);
				edtPasswordValue.requestFocus();;
			}
		});
		btnEditNameCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both cancel buttons restore the same state: the name row and both links visible,
				// with the matching editor hidden.
				lnWrapEditName.setVisibility(LinearLayout.GONE);
				rlMyAccountName.setVisibility(RelativeLayout.VISIBLE);
				tvChangePassword.setVisibility(TextView.VISIBLE);
				tvChangeName.setVisibility(TextView.VISIBLE);
			}
		});
		btnEditNameSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String newName = edtEditNameNewValue.getText().toString();
				if (newName.trim().isEmpty()) return; // a blank field is not sent
				// The result is applied only when the server confirms it. On success the new name
				// is stored and the editor is closed by simulating a cancel click. On failure the
				// editor stays open and no message is shown.
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						// Only the name argument is filled; the other fields are passed as null.
						return isUpdated(SettingActivity.postDataInfo(prefs.getStringParams("userId"), newName, null, null));
					}

					@Override
					protected void onPostExecute(Boolean updated) {
						if (updated) {
							name = newName;
							tvNameValue.setText(name);
							tvEditNameValue.setText(name);
							btnEditNameCancel.performClick();
						}
					}
				}.execute();
			}
		});
		btnEditPasswordCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lnWrapEditPassword.setVisibility(LinearLayout.GONE);
				rlMyAccountName.setVisibility(RelativeLayout.VISIBLE);
				tvChangePassword.setVisibility(TextView.VISIBLE);
				tvChangeName.setVisibility(TextView.VISIBLE);
			}
		});
		btnEditPasswordSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String newPassword = edtPasswordValue.getText().toString();
				if (newPassword.trim().isEmpty()) return; // a blank field is not sent
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						// Only the password argument is filled; the name and the third field are
						// passed as null.
						return isUpdated(SettingActivity.postDataInfo(prefs.getStringParams("userId"), null, null, newPassword));
					}

					@Override
					protected void onPostExecute(Boolean updated) {
						if (updated) {
							// The field is cleared before the editor closes, so the typed password
							// is not left in the view.
							edtPasswordValue.setText("");
							btnEditPasswordCancel.performClick();
						}
						// Unlike a rename, a password save shows a centered toast for both success
						// and failure.
						new ToastCustom(MyAccount.this).displayToastCenter(updated ? R.string.text_update_sucess : R.string.text_update_password_unsuccessfully);
					}
				}.execute();
			}
		});
	}

	/**
	 * True when editinfo.php's answer says the change was made.
	 */
	private static boolean isUpdated(String strResponse) {
		try {
			// Keeps only the text from the first "{" to the last "}", then reads the boolean
			// "return". For example, "ok{\"return\":true}\n" is cut to "{\"return\":true}" and
			// gives true. If there is no brace, substring gets an invalid index and throws. A
			// missing or non-boolean "return" throws JSONException. Both exceptions give false.
			return new JSONObject(strResponse.substring(strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1)).getBoolean("return");
		} catch (JSONException | StringIndexOutOfBoundsException e) {
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        // Back is handled the same way as the back row; returning true consumes the key, so the
        // default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(MyAccount.this, HomeActivity.class);
			startActivity(intent);
			finish();
			return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
