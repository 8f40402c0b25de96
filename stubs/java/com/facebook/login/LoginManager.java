// Stand-in for the Facebook SDK's LoginManager (sign-in service, no network). It signs in the account
// named by the system properties facebook.user.id and facebook.user.name: with no id set the login is
// cancelled (onCancel); an id without a name is an error (onError). The outcome goes, on the main
// looper, to the callback last registered.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Collection<String> permissions) {
        final String id = System.getProperty("facebook.user.id");
        final String name = System.getProperty("facebook.user.name");
        Log.d("LoginManager", "logIn " + id + " permissions " + permissions);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (id == null || id.isEmpty()) {
                callback.onCancel();
            } else if (name == null || name.isEmpty()) {
                callback.onError(new FacebookException("No name for Facebook user " + id));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString(), id, name)));
            }
        });
    }
}
