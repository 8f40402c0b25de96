/*
 * Refreshes three badge counters on the home screen from the backend: pending contact requests,
 * alarms sent and missed-alarm history. Each update method checks connectivity and, only when
 * online, starts an AsyncTask that posts the user id stored in prefs from a worker thread. Back on
 * the UI thread, the task parses the JSON reply, counts its list entries and shows that count
 * capped at 99, or hides the badge. When the reply is missing or has no JSON, the badge is left as
 * it was. The tasks write HomeActivity's static TextViews, so those views must exist before a
 * reply arrives.
 */
package com.norrera.vimebato.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.norrera.vimebato.HomeActivity;
import com.norrera.vimebato.data.MissAlarm;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.PendingContact;
import com.norrera.vimebato.data.SentAlarmClass;
import com.norrera.vimebato.internet.InternetCheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCountNumber {

    private Context context;
    private PREFS prefs;
    private InternetCheck internetCheck;

    /**
     * Leaves context, prefs and internetCheck null. The update methods dereference internetCheck
     * and the tasks read prefs, so callers of those methods need the Context constructor.
     */
    public UpdateCountNumber(){

    }
    public UpdateCountNumber(Context context){
       this.context = context;
       this.prefs = PREFS.getInstance(context);
       this.internetCheck = new InternetCheck(context);
    }

    /**
     * When offline, no task starts and the pending badge keeps whatever state it had.
     */
    public void updatePendingCount() {

       if(internetCheck.checkInternet()){
           String pendingUrl = "http://backend.example/vimebato/acceptfriends.php";
           new AsyncTaskGetPending().execute(pendingUrl);
       }
    }
    /**
     * Same connectivity guard as updatePendingCount; the task posts the user id as user_sent.
     */
    public void updateAlarmCount() {

        if(internetCheck.checkInternet()){
            String alarmUrl = "http://backend.example/vimebato/getalarmslist.php";
            new AsyncTaskGetAlarmList().execute(alarmUrl);
        }


    }

    /**
     * This one goes through OkHttp instead of the Apache client and posts the user id as user_id
     * in a multipart form.
     */
    public void updateAlarmMissedCount() {

        if(internetCheck.checkInternet()){
            String alarmMissedUrl = "http://backend.example/vimebato/history.php";
            new AsyncTaskGetAlarmMissed().execute(alarmMissedUrl);
        }


    }

    /**
     * Loads the missed-alarm history and drives tvHistoryCount.
     */
    private class AsyncTaskGetAlarmMissed extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            // Stays null if the request throws, which onPostExecute reports as a connection
            // failure without touching the badge.
            String response = null;
            try {
                response = sendRequestGetAllAlarmMissed(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }
        @Override
        protected void onPostExecute(String strResponse) {
            // The "{" test also filters out the empty string returned when no user id is stored;
            // in both cases the badge is left unchanged.
            if(strResponse != null && strResponse.contains("{") ){
                System.out.println("strResponse getAllAlarm: "+ strResponse);
                // Trims anything printed around the JSON. For a body like ok{"return":true}
                // followed by a newline, the slice runs from the first '{' to the last '}'
                // inclusive.
                String jsonResult = strResponse.substring(strResponse.indexOf("{"), (strResponse.lastIndexOf("}") + 1));
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonResult);
                    // A missing "return" key throws JSONException, which hides the badge.
                    boolean boolReturn = (boolean) jsonObject.get("return");
                    if(boolReturn){
                        MissAlarm missAlarm;
                        ArrayList<MissAlarm> listAlarmArrayList = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("history");
                        // Each entry must carry his_id, time, user_sent and url. A missing key
                        // throws and hides the whole badge, even though only the list size is
                        // displayed.
                        for(int i=0; i<jsonArray.length(); i++){
                            missAlarm = new MissAlarm();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            missAlarm.setVideoId((String) jsonObject1.get("his_id"));
                            missAlarm.setAlarmTime((String) jsonObject1.get("time"));
                            missAlarm.setUserGetName((String) jsonObject1.get("user_sent"));
                            missAlarm.setVideoURL((String) jsonObject1.get("url"));
                            listAlarmArrayList.add(missAlarm);
                        }
                        // The badge text is the entry count capped at 99: 3 entries show "3" and
                        // 150 show "99". An empty list hides the badge.
                        if(listAlarmArrayList.size()>0){
                            String alarmCount = Integer.toString(listAlarmArrayList.size());
                            if(listAlarmArrayList.size()>99){
                                alarmCount = Integer.toString(99);
                            }
                            // onPostExecute runs on the UI thread, which is why the static
                            // HomeActivity view can be changed here.
                            HomeActivity.tvHistoryCount.setText(alarmCount);
                            HomeActivity.tvHistoryCount.setVisibility(View.VISIBLE);
                        }else{
                            HomeActivity.tvHistoryCount.setVisibility(View.GONE);
                        }
                    }else{
                        HomeActivity.tvHistoryCount.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    HomeActivity.tvHistoryCount.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }else{
                System.out.println("Server connection failed");
            }
            super.onPostExecute(strResponse);
        }
        /**
         * Returns "" without any network call when no userId is stored in prefs. An IOException
         * from the call propagates up to doInBackground.
         */
        private String sendRequestGetAllAlarmMissed(String sendUrl) throws IOException {
            String strResponse = "";
            String user_id = prefs.getStringParams("userId");
            Log.d("SentTokenAsyntask ", "prefs USER_ID: " + user_id);
            if(user_id != null){
                OkHttpClient client = new OkHttpClient();
                RequestBody boby = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("user_id", user_id)
                        .build();
                Request request = new Request.Builder()
                        .url(sendUrl)
                        .post(boby)
                        .build();
                Response response = null;
                // The finally block closes the response whether reading the body succeeds or
                // throws, releasing the connection.
                try{
                    response = client.newCall(request).execute();
                    strResponse = response.body().string();
                }finally {
                    if(response != null)
                        response.close();
                }
            }

            return strResponse;
        }

    }

    /**
     * Loads the alarms this user has sent and drives tvAlarmCount; its parsing mirrors the
     * missed-alarm task.
     */
    private class AsyncTaskGetAlarmList extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            // Never returns null: failures become "", which onPostExecute treats as a failed
            // connection and leaves the badge as it was.
            return sendRequestGetAllAlarm(params[0]);
        }


        @Override
        protected void onPostExecute(String strResponse) {
            if(strResponse != null && strResponse.contains("{") ){
                System.out.println("strResponse getAllAlarm: "+ strResponse);
                String jsonResult = strResponse.substring(strResponse.indexOf("{"), (strResponse.lastIndexOf("}") + 1));
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonResult);
                    boolean boolReturn = (boolean) jsonObject.get("return");
                    if(boolReturn){
                        SentAlarmClass sentAlarmClass;
                        ArrayList<SentAlarmClass> sentAlarmClassArrayList = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("alarmlist");
                        // id is read as an int and stored as a string. time, user_get and name
                        // must be present, or the JSONException hides the badge.
                        for(int i=0; i<jsonArray.length(); i++){
                            sentAlarmClass = new SentAlarmClass();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            sentAlarmClass.setAlarmRowId(String.valueOf(jsonObject1.getInt("id")));
                            sentAlarmClass.setAlarmTime((String) jsonObject1.get("time"));
                            sentAlarmClass.setUserGetId((String) jsonObject1.get("user_get"));
                            sentAlarmClass.setUserGetName((String) jsonObject1.get("name"));
                            // image is optional: when it is absent the gap is only logged, and the
                            // entry still counts toward the badge.
                            try {
                                sentAlarmClass.setImage(jsonObject1.getString("image"));
                            } catch (JSONException je) {
                                Log.d("AlarmListActivity", "onPostExecute: no value for image from json alarm");
                            }

                            sentAlarmClassArrayList.add(sentAlarmClass);
                        }
                        // Same cap as the history badge: counts above 99 display as "99".
                        if(sentAlarmClassArrayList.size()>0){
                            Log.d("====","updateCount sentAlarmClassArrayList >0" );
                            String alarmCount = Integer.toString(sentAlarmClassArrayList.size());
                            if(sentAlarmClassArrayList.size()>99){
                                alarmCount = Integer.toString(99);
                            }
                            HomeActivity.tvAlarmCount.setText(alarmCount);
                            HomeActivity.tvAlarmCount.setVisibility(View.VISIBLE);
                        }else{
                            Log.d("====","updateCount sentAlarmClassArrayList <= 0" );
                            HomeActivity.tvAlarmCount.setVisibility(View.GONE);
                        }
                    }else{
                        HomeActivity.tvAlarmCount.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    HomeActivity.tvAlarmCount.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }else{
                System.out.println("Server connection failed");
            }

            super.onPostExecute(strResponse);

        }
        /**
         * Builds a fresh Apache client for each call and posts userId as user_sent in a
         * URL-encoded form. Only an HTTP 200 body is returned; any other status, or a protocol or
         * I/O error, leaves the result as "".
         */
        private String sendRequestGetAllAlarm(String getAlarmUrl){
            String strResponse="";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(getAlarmUrl);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                String userId = prefs.getStringParams("userId");
                System.out.println("Login UserId frList: "+prefs.getStringParams("userId"));
                nameValuePairs.add(new BasicNameValuePair(
                        "user_sent", userId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if(httpResponse!=null){
                    if ((httpResponse.getStatusLine().getStatusCode()) == HttpStatus.SC_OK) {
                        strResponse = EntityUtils.toString(httpResponse.getEntity());
                    }
                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1"+e.getLocalizedMessage());

            }catch (IOException e) {
                Log.d("InputStream", "2"+e.getLocalizedMessage());
            }
            // Shuts down this call's own connection manager on both the success and the
            // caught-error paths, because each call creates its own client.
            httpClient.getConnectionManager().shutdown();
            return strResponse;
        }



    }

    /**
     * Loads pending contact requests and drives tvPendingCount.
     */
    private class AsyncTaskGetPending extends AsyncTask<String,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            return getAllPending(params[0]);
        }
        @Override
        protected void onPostExecute(String strResponse) {

            if(strResponse != null && strResponse.contains("{") ){
                System.out.println("strResponse getPending: "+ strResponse);
                String jsonResult = strResponse.substring(strResponse.indexOf("{"), (strResponse.lastIndexOf("}") + 1));
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonResult);
                    boolean boolReturn = (boolean) jsonObject.get("return");

                    if(boolReturn){
                        PendingContact pendingContact;
                        ArrayList<PendingContact> pendingContactArrayList = new ArrayList<>();
                        // The list key here is followerlist. Each entry needs id_friend as an int
                        // and a name, while image is optional and only logged when absent.
                        JSONArray jsonArray = jsonObject.getJSONArray("followerlist");
                        for(int i=0; i<jsonArray.length(); i++){
                            pendingContact = new PendingContact();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            pendingContact.setFriendListId(jsonObject1.getInt("id_friend"));
                            pendingContact.setFriendNickname(jsonObject1.getString("name"));
                            try {
                                pendingContact.setImage(jsonObject1.getString("image"));
                            }catch (JSONException je){
                                Log.d("==", "onPostExecute: not value for image of contact pending");
                            }

                            pendingContactArrayList.add(pendingContact);
                        }

                        // The pending badge follows the same rule: 0 entries hide it, 1 to 99 show
                        // the count, and more than 99 show "99".
                        if(pendingContactArrayList.size()>0){
                            String pendingCount = Integer.toString(pendingContactArrayList.size());
                            if(pendingContactArrayList.size()>99){
                                pendingCount = Integer.toString(99);
                            }
                            HomeActivity.tvPendingCount.setText(pendingCount);
                            HomeActivity.tvPendingCount.setVisibility(View.VISIBLE);
                        }else{
                            Log.d("====","updateCount pendingContactArrayList <=0" );
                            HomeActivity.tvPendingCount.setVisibility(View.GONE);
                        }
                    }else{
                        HomeActivity.tvPendingCount.setVisibility(View.GONE);

                    }

                } catch (JSONException e) {
                    HomeActivity.tvPendingCount.setVisibility(View.GONE);

                    e.printStackTrace();
                }
            }else{
                System.out.println("Server connection failed");
            }
            super.onPostExecute(strResponse);
        }

        /**
         * Same flow as sendRequestGetAllAlarm, except the user id is sent as user_id2. It returns
         * "" on a non-200 status or a caught error, and shuts its client down before returning.
         */
        private String getAllPending(String pendingUrl){
            String strResponse="";
            System.out.println("strResponse getPending: before "+ strResponse);
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(pendingUrl);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                String userId = prefs.getStringParams("userId");
                System.out.println("strResponse getPending: UserId "+userId);
                nameValuePairs.add(new BasicNameValuePair(
                        "user_id2", userId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if(httpResponse!=null){
                    if ((httpResponse.getStatusLine().getStatusCode()) == HttpStatus.SC_OK) {
                        strResponse = EntityUtils.toString(httpResponse.getEntity());
                        System.out.println("strResponse getPending: after "+ strResponse);

                    }
                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1"+e.getLocalizedMessage());

            }catch (IOException e) {
                Log.d("InputStream", "2"+e.getLocalizedMessage());
            }
            httpClient.getConnectionManager().shutdown();
            System.out.println("strResponse getPending: after "+ strResponse);
            return strResponse;
        }


    }



}
