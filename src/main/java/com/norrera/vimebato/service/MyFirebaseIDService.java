/*
 * Keeps the server's copy of this device's Firebase messaging token current. When the token
 * changes, onTokenRefresh reads the stored user id and saves the new token in PREFS under idToken.
 * If a user id exists, sentToken then posts the user id and token as a multipart form. The reply
 * arrives on an OkHttp callback and only affects logging.
 */
package com.norrera.vimebato.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.norrera.vimebato.HomeActivity;
import com.norrera.vimebato.data.PREFS;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseIDService extends FirebaseInstanceIdService {

    HomeActivity homeActivity;
    public PREFS prefs;

    public MyFirebaseIDService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MyFirebaseIDService", "onCreate");
        //get reference preferences
        prefs = PREFS.getInstance(getBaseContext());
    }

    //to ensure that the FCM token of current device can be sent on "remote" server every change.
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // prefs is assigned in onCreate, which the service lifecycle runs before this callback.
        String user_id = prefs.getStringParams("userId");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d("MyFirebaseIDService", "Refreshed token======> " + (refreshedToken != null ? "received" : "null"));

        //save token in our preferences
        prefs.putStringParams("idToken", refreshedToken);
        // The token was saved just above, so it is stored even when no user id is stored;
        // sentToken also skips the upload when the token is null.
        if(user_id != null)
            sentToken( user_id,refreshedToken );

    }

    private void sentToken(String user_id, String token) {
        Log.d("sent token", "user ID: " + user_id);
        Log.d("sent token", "Token: " + (token != null ? "present" : "null"));
        String url = "http://server.example/api/androidtoken.php";
        if( user_id != null && token != null ) {
            OkHttpClient client = new OkHttpClient();
            RequestBody boby = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", user_id)
                    .addFormDataPart("dtoken",token)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(boby)
                    .build();

            // enqueue returns at once and delivers the result to this callback on an OkHttp worker
            // thread, not the main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("LOG","Network Error");
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body and closes it, so the body can be read only
                    // this once.
                    final String strResponse = response.body().string();
                    if(strResponse != null && !strResponse.equals(""))
                    {
                        // Only a body that starts with '{' and ends with '}' is parsed, so the
                        // substring below always covers the whole string; a body with a leading
                        // space, for example, is skipped without any log.
                        if(strResponse.indexOf("{") == 0 && strResponse.lastIndexOf("}") == strResponse.length() - 1)
                        {
                            System.out.println("strResponse sentToken: " + strResponse);
                            try {
                                JSONObject objResponse = new JSONObject(strResponse.substring(strResponse.indexOf("{"),strResponse.lastIndexOf("}") + 1));
                                // Both outcomes only log the server's message field; a missing key
                                // throws JSONException, which is printed.
                                Boolean boolReturn = (Boolean)objResponse.get("return");
                                if( boolReturn == true )
                                {
                                    Log.d("SentToken ===>", "message: " + objResponse.get("message") );
                                }else{
                                    Log.d("SentToken ===>", "message: " + objResponse.get("message") );
                                }
                            }catch (JSONException jex){
                                jex.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        // Reached for an empty body, not for a network failure, which goes to
                        // onFailure instead.
                        System.out.println("Server connection failed");
                    }
                }
            });
        }
    }
}
