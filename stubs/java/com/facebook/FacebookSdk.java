// Stand-in for the Facebook SDK's FacebookSdk (sign-in service): only the members the app calls. No network;
// the account it signs in is set by system properties (see login.LoginManager).
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "sdkInitialize " + context.getPackageName());
    }
}
