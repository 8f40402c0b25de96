/*
 * Lets the user change their password using three fields (current, new, confirm), a show/hide
 * toggle, and an update button that is enabled only while all three fields hold text. On a click
 * with a connection and matching new and confirm values, AsyncTaskUpdatePassword sends the current
 * and new passwords through SettingActivity.postDataInfo for the stored userId. It then reads the
 * 'return' flag of the JSON reply: success shows a toast and closes the screen, and any other
 * outcome shows a failure toast.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.internet.InternetCheck;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity{
	private LinearLayout layoutClose;
	private Button btUpdate;
	/**
	 * Created during field initialisation, with the activity as context, before onCreate runs.
	 */
	private ToastCustom toastCustom = new ToastCustom(ChangePasswordActivity.this);
	private EditText editOldPassword, editNewPassword, editConfirmPassword;
	private Typeface custom_font;
	/**
	 * checkShowPassword tracks the toggle state; checkUpdate holds the last reply's return flag
	 * and is reset after each reply.
	 */
	private boolean checkShowPassword = false, checkUpdate;
	private Button btShowPassword;
	private InternetCheck internetCheck;
	private PREFS prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		layoutClose = (LinearLayout) findViewById(R.id.layout_close);
		btUpdate = (Button) findViewById(R.id.btUpdate);
		btShowPassword = (Button) findViewById(R.id.bt_show);
		editOldPassword = (EditText) findViewById(R.id.edit_current_password);
		editNewPassword = (EditText) findViewById(R.id.edit_new_password);
		editConfirmPassword = (EditText) findViewById(R.id.edit_confirm_password);
		// The same font is set again after every input-type switch in the toggle, so the fields
		// keep this font.
		custom_font = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		editOldPassword.setTypeface(custom_font);
		editNewPassword.setTypeface(custom_font);
		editConfirmPassword.setTypeface(custom_font);
		// Moves the cursor to the end of each field's text; the toggle does the same after it
		// switches input type.
		editOldPassword.setSelection(editOldPassword.getText().length());
		editNewPassword.setSelection(editNewPassword.getText().length());
		editConfirmPassword.setSelection(editConfirmPassword.getText().length());
        internetCheck = new InternetCheck(this);
        prefs = PREFS.getInstance(this);
        
        btUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(internetCheck.checkInternet()){
					// All three fields must hold text; otherwise the click does nothing, and in
					// that case the button is normally disabled anyway.
					if((!editOldPassword.getText().toString().equals(""))&&(!editNewPassword.getText().toString().equals(""))&&(!editConfirmPassword.getText().toString().equals(""))){
						if(editNewPassword.getText().toString().equals(editConfirmPassword.getText().toString())){
					// Order matters: params[0] is the current password and params[1] the new one,
					// as passed to postDataInfo.
					String[] param = {editOldPassword.getText().toString(), editNewPassword.getText().toString()}; 
							AsyncTaskUpdatePassword asyncTaskUpdatePassword = new ChangePasswordActivity.AsyncTaskUpdatePassword();
							asyncTaskUpdatePassword.execute(param);
							
						} else {
							toastCustom.displayToastCenter(R.string.text_confirm_password_error);
						}
					}
				}else{
					toastCustom.displayToastCenter(R.string.text_internet_error);
				}
			}
		});
		
		layoutClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btShowPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Switches all three fields together between visible text and masked password
				// input, and swaps the button label between hide and show.
				if(checkShowPassword == false){
					editOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					editNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					editConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					editOldPassword.setTypeface(custom_font);
					editNewPassword.setTypeface(custom_font);
					editConfirmPassword.setTypeface(custom_font);
					checkShowPassword = true;
					btShowPassword.setText(R.string.text_hide);
					editOldPassword.setSelection(editOldPassword.getText().length());
					editNewPassword.setSelection(editNewPassword.getText().length());
					editConfirmPassword.setSelection(editConfirmPassword.getText().length());
				} else {
					editOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					editNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					editConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					editOldPassword.setTypeface(custom_font);
					editNewPassword.setTypeface(custom_font);
					editConfirmPassword.setTypeface(custom_font);
					checkShowPassword = false;
					btShowPassword.setText(R.string.text_show);
					editOldPassword.setSelection(editOldPassword.getText().length());
					editNewPassword.setSelection(editNewPassword.getText().length());
					editConfirmPassword.setSelection(editConfirmPassword.getText().length());
				}
			}
		});
		// Sets the initial button state before the text watchers take over.
		enableOrDisableBtnUpdate();
		eventListenerTextChange();
	}
	
	/**
	 * Enabled, with the light background, only when all three fields hold text; for example,
	 * filling current and new but leaving confirm empty keeps it disabled.
	 */
	public void enableOrDisableBtnUpdate(){
		if(editOldPassword.getText().toString().isEmpty() || editNewPassword.getText().toString().isEmpty() || editConfirmPassword.getText().toString().isEmpty()){
			btUpdate.setEnabled(false);
			btUpdate.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_bg_blue_blur));
		} else  {
			btUpdate.setEnabled(true);
			btUpdate.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_bg_blue_light));
		}
	}
	
	public void eventListenerTextChange(){
		// Each field re-evaluates the button on every text change, so clearing any one field
		// disables the button again.
		editConfirmPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	enableOrDisableBtnUpdate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		
		editOldPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	enableOrDisableBtnUpdate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

		editNewPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	enableOrDisableBtnUpdate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
	}
	
	private class AsyncTaskUpdatePassword extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {			
			// The second argument is null; the current and new passwords come from the click
			// handler's param array.
			return SettingActivity.postDataInfo(prefs.getStringParams("userId"), null, params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			Log.d("=============", "chuoi tra ve: "+ s);
			JSONObject jsonObject;
			try {
				// Extracts the text from the first '{' to the last '}'; a reply without braces
				// throws StringIndexOutOfBoundsException, which is caught below and treated as a
				// failure.
				jsonObject = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
				checkUpdate = (boolean) jsonObject.get("return");
				if (checkUpdate == true) {
					toastCustom.displayToastCenter(R.string.text_update_sucess);
					// Only a successful update closes the screen; after a failure the fields stay
					// filled so the user can retry.
					finish();
				} else {
					toastCustom.displayToastCenter(R.string.text_update_password_unsuccessfully);		
				}
			} catch (JSONException | StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				toastCustom.displayToastCenter(R.string.text_update_password_unsuccessfully);
			}
			// Reset so the flag never carries over to the next reply.
			checkUpdate = false;
		}
		
	}
}
