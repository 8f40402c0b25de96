/*
 * Sends a password reset request for an email address and shows the result below the field. The
 * Next button checks connectivity and then the address format, and only when both pass does
 * HttpResetAsynctask post the email in the background. onPreExecute hides the result text and
 * disables the button, so a second request cannot start while one is running. onPostExecute shows
 * green success text and hides the button, or shows red failure text, then re-enables the button,
 * and the back layout or the back and home keys close the screen.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrera.vimebato.ToastCustom.ToastCustom;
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

public class ForgetPasswordActivity extends Activity {

    private EditText edtEmail;
    private Button btnNext;
    private TextView tvInform;
    private ToastCustom toastCustom;
    RelativeLayout rlBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        init();
        manageOnclick();
    }

    private void init(){
        rlBack = (RelativeLayout)findViewById(R.id.rlRegisterBack);

        edtEmail = (EditText)findViewById(R.id.edtRegisterEmail);
        tvInform = (TextView)findViewById(R.id.tvRegisterValidEmail);
        // The screen starts with no result text and the Next button shown.
        tvInform.setVisibility(View.GONE);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setVisibility(View.VISIBLE);

        toastCustom = new ToastCustom(this);
    }

    private void manageOnclick(){

        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetPasswordActivity.this.finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InternetCheck internetCheck = new InternetCheck(ForgetPasswordActivity.this);
                // When offline, a toast is shown and no validation runs; an invalid address gets
                // its own toast from isValidInput.
                if(internetCheck.checkInternet()){
                    if(isValidInput()){
                        String resetPassUrl = "http://service-host.example/vimebato/resetpass.php";
                        String strEmail = edtEmail.getText().toString();
                        Log.d("ResetPass Email: ", strEmail);

                        String[] params = {resetPassUrl, strEmail};
                        // A new task is made per tap, since an AsyncTask instance can be executed
                        // only once.
                        new HttpResetAsynctask().execute(params);
                    }
                }else{
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }

            }
        });
    }


    private class HttpResetAsynctask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String resetPassUrl = params[0];
            String email = params[1];

            return postDataReset(resetPassUrl, email);
        }

        @Override
        protected void onPostExecute(String strResponse) {
            super.onPostExecute(strResponse);

            // A blank reply, which postDataReset returns on a non-200 status or a network error,
            // fails this check and shows the failure text. Parsing keeps the text from the first
            // "{" to the last "}", so output around the JSON object is dropped.
            if(strResponse != null && strResponse.contains("{")){
                Log.i("strResponse []: ", "["+strResponse+"]");
                Log.i("strResponse Reset: ", "["+strResponse.substring(strResponse.indexOf("{"),strResponse.lastIndexOf("}")+1)+"]");
                JSONObject jsonObject;
                try {


                    jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"),strResponse.lastIndexOf("}")+1));
                    boolean boolReturn = (boolean)jsonObject.get("return");
                    Log.i("strResponse Reset: ", "["+strResponse+"]");
                    Log.i("strResponse Reset: ", Boolean.toString(boolReturn));
                    // On success the button is hidden for the rest of this screen, so no further
                    // request can be sent; on failure it stays and is re-enabled below.
                    if(boolReturn) {
                        btnNext.setVisibility(View.GONE);

                        Log.i("strResponse Reset: ", "Reset successfully");
                        tvInform.setTextColor(getResources().getColor(R.color.color_green));
                        tvInform.setText(getResources().getString(R.string.text_Reset_password_valid));
                    }else{
                        // The server's message is only logged; the user sees the same fixed
                        // failure text for every refusal.
                        String strReturnMessage = (String)jsonObject.get("message");
                        Log.i("strResponse Reset: ", strReturnMessage);
                        tvInform.setTextColor(getResources().getColor(R.color.color_red));
                        tvInform.setText(getResources().getString(R.string.text_Reset_password_invalid));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    tvInform.setTextColor(getResources().getColor(R.color.color_red));
                    tvInform.setText(getResources().getString(R.string.text_Reset_password_invalid));
                }
            }else {
                System.out.println("Server connection failed");
                tvInform.setTextColor(getResources().getColor(R.color.color_red));
                tvInform.setText(getResources().getString(R.string.text_Reset_password_invalid));
            }
            // Every path ends here, so the result text is shown and the button re-enabled whether
            // or not parsing worked.
            tvInform.setVisibility(View.VISIBLE);
            btnNext.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Runs on the UI thread before the request, clearing the previous result and disabling
            // the button until onPostExecute.
            tvInform.setVisibility(View.GONE);
            btnNext.setEnabled(false);
        }


        private String postDataReset(String resetPassUrl, String email) {
            String strResponse = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(resetPassUrl);

            try {
                Log.d("resetPost Email: ", email);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // Posts the address as the single "email" form field, encoded as UTF-8.
                nameValuePairs.add(new BasicNameValuePair("email", email));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);

                if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    strResponse = EntityUtils.toString(response.getEntity());

                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("InputStream", "2" + e.getLocalizedMessage());
            }
            // Placed after the try and catches, so the connection manager is shut down whether the
            // request succeeded, failed or threw a caught exception.
            httpClient.getConnectionManager().shutdown();
            return strResponse;
        }
    }

    /**
     * Returns false and shows an invalid-email toast when the address does not match; the text is
     * not trimmed, so a trailing space makes it fail.
     */
    private boolean isValidInput(){
        boolean result = false;
        String strEmail = edtEmail.getText().toString();

        if (isValidEmailAddress(strEmail)) {
            result = true;
        } else {
            toastCustom.displayToastCenter(R.string.text_email_is_invalid);
        }

        return result;
    }

    public boolean isValidEmailAddress(String email){
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}" +
                "\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\." +
                ")+[a-zA-Z]{2,}))$";

        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        // matches() requires the whole string to fit the pattern, not just a part of it, so an
        // empty string also fails.
        return m.matches();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or home finishes the activity and returns true, so the default key handling is
        // skipped; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
