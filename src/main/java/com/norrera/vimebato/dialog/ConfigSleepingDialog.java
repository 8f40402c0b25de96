/*
 * Shows a yes/no confirmation whose text is the string resource passed in. On Yes it starts
 * AsynctaskMoonSun with the user id and "moon" when checkConfirm is 0 or "sun" when it is 1; any
 * other value sends nothing. onCreate also stores the instance in a static field exposed by
 * getConfigSleepingDialog. Through that field, executeButtonMoonSunOk hands checkConfirm back to
 * the activity, and executeButtonMoonSunError shows an error toast.
 */
package com.norrera.vimebato.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norrera.vimebato.FriendListActivity;
import com.norrera.vimebato.R;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.asynctask.AsynctaskMoonSun;
import com.norrera.vimebato.data.PREFS;

public class ConfigSleepingDialog extends Dialog {
	private static final String TAG = "ConfigDialog";
	private Button btYes;
	private Button btNo;
	private PREFS prefs;
	private int checkConfirm;
	private FriendListActivity friendListActivity;
	private TextView tvTitle;
	private int titleNotify;
	/**
	 * Set only in onCreate, so it is null until a dialog is first shown and afterwards holds the
	 * most recently created one.
	 */
	private static ConfigSleepingDialog configSleepingDialog;
	private ToastCustom toatCustom;
	private AsynctaskMoonSun asynctaskMoonSun;

	public static ConfigSleepingDialog getConfigSleepingDialog() {
		return configSleepingDialog;
	}

	public ConfigSleepingDialog( FriendListActivity context, int text, int checkConfirm ) {
		super(context);
		friendListActivity = context;
		titleNotify = text;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.checkConfirm = checkConfirm;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
		toatCustom = new ToastCustom( friendListActivity );
		configSleepingDialog = this;
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        prefs = PREFS.getInstance(getContext());
        btYes = (Button)findViewById(R.id.btnDialogYes);
		btNo = (Button)findViewById(R.id.btnDialogNo);
		tvTitle = (TextView)findViewById(R.id.tvDialogConfirmText);
		tvTitle.setText(titleNotify);
        btYes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// A fresh task is built on each click because an AsyncTask instance can be
				// executed only once.
				asynctaskMoonSun = new AsynctaskMoonSun();
				if(checkConfirm == 0){
					String[] data = {prefs.getStringParams("userId"),"moon"};
					asynctaskMoonSun.execute(data);
				}else
					if(checkConfirm == 1){
						String[] data = {prefs.getStringParams("userId"),"sun"};
						asynctaskMoonSun.execute(data);
				}
                // The dialog closes right away; the static reference still lets the result methods
                // below reach this instance afterwards.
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
	// Enable button moon sun in server
	public void executeButtonMoonSunOk(){
		// Passes the same 0 or 1 code back to the activity, so it can tell whether moon or sun was
		// sent.
		friendListActivity.optionDialogSleepOrGetUp(checkConfirm);
	}
	// connect server error
	public void executeButtonMoonSunError(){
		ToastCustom toastCustom = new ToastCustom(friendListActivity);
		toastCustom.displayToastCenter(R.string.text_error);
	}
}
