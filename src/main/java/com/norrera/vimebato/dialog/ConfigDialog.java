/*
 * Shows a yes/no confirmation over the settings screen, with the change-setting prompt as its
 * text. The int given at construction is kept and handed back to
 * SettingActivity.actionYesFromDialog when yes is tapped, so the activity can tell which change is
 * being confirmed. Tapping no finishes the whole settings activity instead. Both buttons dismiss
 * the dialog after calling the activity.
 */
package com.norrera.vimebato.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norrera.vimebato.R;
import com.norrera.vimebato.SettingActivity;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.PREFS;

public class ConfigDialog extends Dialog{
	
	private SettingActivity context;
	private int titleNotify;
	private int checkConfirm;
	private Button btNo, btYes;
	private TextView tvTitle;
	private PREFS prefs;
	private ToastCustom toatCustom;
	
	private static final String TAG = "ConfigDialog";

	public ConfigDialog(SettingActivity context,int types) {
		super(context);
		this.context = context;
		this.titleNotify = R.string.text_confrim_change_setting;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not read until the yes button is tapped, when it is passed back unchanged.
		this.checkConfirm = types;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        toatCustom = new ToastCustom(context);
        prefs = PREFS.getInstance(getContext());
        btYes = (Button) findViewById(R.id.btnDialogYes);
        btNo = (Button) findViewById(R.id.btnDialogNo);
        tvTitle = (TextView) findViewById(R.id.tvDialogConfirmText);
        tvTitle.setText(titleNotify);
        
        btYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.actionYesFromDialog(ConfigDialog.this.checkConfirm);
				ConfigDialog.this.dismiss();
			}
		});
        
        btNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing the activity before dismissing means declining leaves the settings
				// screen entirely, not just the dialog.
				context.finish();
				ConfigDialog.this.dismiss();
			}
		});
    }
	
}
