// Stand-in for the Facebook SDK's LoginButton: a Button (inflatable from XML) whose click first runs
// the app's own click listener, then logs in through LoginManager with the read permissions set.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.Arrays;

public class LoginButton extends Button {
    private OnClickListener appListener;
    private String[] readPermissions = new String[0];

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnClickListener(this::onLoginClick);
    }

    private void onLoginClick(View view) {
        if (appListener != null) {
            appListener.onClick(view);
        }
        LoginManager.getInstance().logInWithReadPermissions(Arrays.asList(readPermissions));
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        appListener = listener;
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = permissions;
    }
}
