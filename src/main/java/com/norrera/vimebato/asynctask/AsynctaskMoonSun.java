/*
 * Posts a user id and a moon/sun mode value to the backend in the background, then reports the
 * outcome to the sleeping-configuration dialog. doInBackground returns the response body only for
 * HTTP 200, and null on any other status or on a caught encoding or I/O failure. onPostExecute
 * parses that body as JSON and calls the dialog's success handler only when its "return" field is
 * true. Every other path, including a null body or unparsable JSON, ends in the dialog's error
 * handler.
 */
package com.norrera.vimebato.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.norrera.vimebato.dialog.ConfigSleepingDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsynctaskMoonSun extends AsyncTask<String, String, String> {

    private String TAG = "AsyncTaskMoonSun";

    /**
     * Needs at least two parameters: strings[0] is sent as user_id and strings[1] as moonsun, in a
     * URL-encoded form body. This runs on a worker thread, so the blocking execute call is allowed
     * here.
     */
    @Override
    protected String doInBackground(String... strings) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("http://backend.example/vimebato/moonmode.php");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("user_id", strings[0]));
        nameValuePairs.add(new BasicNameValuePair("moonsun", strings[1]));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            try {
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if( (httpResponse.getStatusLine().getStatusCode() ) == HttpStatus.SC_OK){
                    return  EntityUtils.toString(httpResponse.getEntity());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached on a non-200 status or after a caught exception; onPostExecute treats null as a
        // failure.
        return null;
    }

    /**
     * Runs on the UI thread, so the dialog handlers called below can update views.
     */
    @Override
    protected void onPostExecute(String strResponse) {
        super.onPostExecute(strResponse);
        Log.d(TAG, "onPostExecute: result for request moon sun " + strResponse);
        if(strResponse!= null){
            try {
                JSONObject jsonObject = new JSONObject(strResponse);
                boolean statusResult = (boolean) jsonObject.get("return");
                Log.i(TAG, "onPostExecute: status for result moon||sun " + statusResult );
                if(statusResult){
                    ConfigSleepingDialog.getConfigSleepingDialog().executeButtonMoonSunOk();
                }else{
                    ConfigSleepingDialog.getConfigSleepingDialog().executeButtonMoonSunError();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ConfigSleepingDialog.getConfigSleepingDialog().executeButtonMoonSunError();
            }
        }else{
            ConfigSleepingDialog.getConfigSleepingDialog().executeButtonMoonSunError();
        }
    }
}
