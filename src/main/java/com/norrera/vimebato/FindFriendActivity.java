/*
 * Searches for other users by text typed into a search box and lists the matches in a ListView,
 * sorted by name. Each edit of the search box cancels any running search task and creates a new
 * one in beforeTextChanged. afterTextChanged then starts that task with the current text and saves
 * the text to preferences under "textSearch". The task posts the text and the stored user id,
 * parses the JSON reply into VimeFriend objects appended to the shared vimeFriendArrayList field,
 * and hands that list to initListView. When the server reports success for an add-friend request
 * sent through sendRequestAddFriend, the saved search runs again, and a first-run tutorial overlay
 * blocks the list until it is touched.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.asynctask.UpdateCountNumber;
import com.norrera.vimebato.data.FindFriendAdapter;
import com.norrera.vimebato.data.FingerUp;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.VimeFriend;
import com.norrera.vimebato.internet.InternetCheck;
import com.norrera.vimebato.utility.Utility;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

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

public class FindFriendActivity extends Activity{

    private String TAG = "FindFriendActivity";
    /**
     * Public and static, so code outside this activity can reach it without an instance; init
     * reassigns it, and the two layouts on the static line below, on every resume.
     */
    public static ListView lvFindFriend;
    private EditText edtSearch;
    private FindFriendAdapter findFriendAdapter;
    /**
     * Results of the current search. afterTextChanged and the add-friend reply replace it with a
     * new empty list before a task runs, and the task's onPostExecute appends to whatever list the
     * field holds at that moment.
     */
    private ArrayList<VimeFriend> vimeFriendArrayList;
    private InternetCheck internetCheck ;
    /**
     * Shared preference helper used for the first-run flag, the last search text and the stored
     * user id.
     */
    private PREFS prefs;
    private ToastCustom toastCustom;
    private RelativeLayout rlBtnSetting;
    private TextView tvMessage;
    public static RelativeLayout rlTutorialFirstRunFindFriend, rlFindTop;
    private FingerUp fingerUpGif;
    /**
     * Kept so that manageOnclick can remove the watcher it attached on the previous resume before
     * adding a new one; without that, each return to this screen would add another watcher and
     * each keystroke would start several searches.
     */
    private TextWatcher searchWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friend);
        Log.d("===", "onCreate  FindFriendActivity");
        prefs = PREFS.getInstance(this);
        internetCheck = new InternetCheck(this);

        tvMessage = (TextView) findViewById(R.id.tvListViewFindempty);
        edtSearch = (EditText) findViewById(R.id.edtSearchFriend);
        // The text is cleared here, before onResume attaches the search watcher, so no search
        // starts; the message view shows the search hint where the empty list would be.
        edtSearch.setText("");
        tvMessage.setText(R.string.text_search_by_name_email);
        tvMessage.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("===", "onResume  FindFriendActivity");
        // init and manageOnclick run on every resume, not only once, so views, listeners and the
        // first-run check are set up again after returning from another screen such as settings.
        init();
        manageOnclick();

        // Each resume creates a new UpdateCountNumber and asks it for the pending, alarm and
        // missed-alarm updates, in that order.
        UpdateCountNumber updateCountNumber = new UpdateCountNumber(this);
        updateCountNumber.updatePendingCount();
        updateCountNumber.updateAlarmCount();
        updateCountNumber.updateAlarmMissedCount();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    private void init(){
        fingerUpGif = (FingerUp) findViewById(R.id.fingerUpGif);
        fingerUpGif.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        rlBtnSetting = (RelativeLayout) findViewById(R.id.rlFriendsMenu);
        toastCustom = new ToastCustom(this);
        lvFindFriend = (ListView) findViewById(R.id.lvFindFriend);
        rlTutorialFirstRunFindFriend = (RelativeLayout) findViewById(R.id.rlTutorialFirstRunFindFriend);
        rlFindTop = (RelativeLayout) findViewById(R.id.rlFindTop);

        // The flag is false only before the tutorial has been shown. On the first run the else
        // branch shows the overlay, disables the top area and the list, and sets the flag at once,
        // so any later resume takes this branch and hides the overlay even if it was never
        // touched.
        if(prefs.getBooleanParams("firstRunFindFriend", false)) {
            rlTutorialFirstRunFindFriend.setVisibility(View.GONE);
            rlFindTop.setEnabled(true);
            lvFindFriend.setEnabled(true);

        }
        else{
            rlFindTop.setEnabled(false);
            lvFindFriend.setEnabled(false);
            rlTutorialFirstRunFindFriend.setVisibility(View.VISIBLE);
            prefs.putBooleanParams("firstRunFindFriend", true);
        }
    }


    private void manageOnclick(){
        // Touching the overlay dismisses it and re-enables the views; returning false leaves the
        // touch unconsumed.
        rlTutorialFirstRunFindFriend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rlTutorialFirstRunFindFriend.setVisibility(View.GONE);
                rlFindTop.setEnabled(true);
                lvFindFriend.setEnabled(true);
                prefs.putBooleanParams("firstRunFindFriend", true);

                return false;
            }

        });
        rlBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(FindFriendActivity.this,SettingActivity.class);
                startActivity(intent);

            }
        });

        edtSearch.removeTextChangedListener(searchWatcher);
        edtSearch.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cancelling the earlier task keeps an older, slower reply from reaching
                // onPostExecute and overwriting newer results, since a cancelled AsyncTask calls
                // onCancelled instead. A fresh task is created even if the new text turns out
                // empty, and in that case it is never started.
                if(asyncTaskFindFriend !=null && !asyncTaskFindFriend.isCancelled()){
                    asyncTaskFindFriend.cancel(true);
                }
                asyncTaskFindFriend = new AsyncTaskFindFriend();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without a connection nothing happens here; the touch listener on the box shows
                // the connection error toast instead.
                if(internetCheck.checkInternet()){
                    String findFriendUrl = "http://service-host.example/vimebato/findfriends.php";
                    String strSearchText = edtSearch.getText().toString();
                    // Text made only of spaces counts as empty, but the untrimmed text is what
                    // gets saved and sent: "  ann " is sent as is, while "   " shows the hint and
                    // hides the list.
                    if(edtSearch.getText().toString().trim().length() > 0){
                        // Saved so the add-friend reply can run the same search again later.
                        prefs.putStringParams("textSearch", strSearchText);
                        Log.d("FTextSearch before:", strSearchText);
                        String[] params = {findFriendUrl, strSearchText};
                        // A fresh list is set before starting because the task's onPostExecute
                        // appends to this field; keeping the old list would mix previous results
                        // with the new ones.
                        vimeFriendArrayList = new ArrayList<VimeFriend>();
                        // the task that beforeTextChanged made; it is started once
                        if(asyncTaskFindFriend.getStatus() == AsyncTask.Status.PENDING){
                            // An AsyncTask instance throws IllegalStateException on a second
                            // execute, so the task is started only while it is still pending.
                            asyncTaskFindFriend.execute(params);
                        }
                    }
                    else{
                        tvMessage.setText(R.string.text_search_by_name_email);
                        lvFindFriend.setVisibility(View.GONE);
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        edtSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only shows a toast when offline; returning false lets the EditText handle the
                // touch as usual.
                if(!internetCheck.checkInternet()){
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
                return false;
            }


        });

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as the keyboard's search or done key, hides the
                // keyboard; returning false lets the default handling for the action continue.
                Utility.hideSoftKeyboard(FindFriendActivity.this);
                return false;
            }
        });

    }//End manageOnclick

    private void initListView(final ArrayList<VimeFriend> vimeFriendArrayList) {
        // A null or empty list shows the message view with whatever text it currently holds and
        // hides the list.
        if (vimeFriendArrayList != null && vimeFriendArrayList.size() > 0) {
            sort_friend_name_alphabet(vimeFriendArrayList);
            // A new adapter is built for each result list rather than updating an existing one.
            findFriendAdapter = new FindFriendAdapter(FindFriendActivity.this, vimeFriendArrayList);
            lvFindFriend.setAdapter(findFriendAdapter);
            lvFindFriend.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setVisibility(View.VISIBLE);
            lvFindFriend.setVisibility(View.GONE);
        }
    }

    private void sort_friend_name_alphabet(final ArrayList<VimeFriend> vimeFriendArrayList){

        // Polish collation orders letters by the Polish alphabet, so "Lucyna" comes before
        // "Łucja", which comes before "Marek". Tertiary strength keeps names that differ only in
        // case or accents unequal, and with no decomposition the strings are compared as given,
        // without normalizing combined characters first.
        final Collator collator = Collator.getInstance(new Locale("pl", "PL"));
        collator.setStrength(Collator.TERTIARY);
        collator.setDecomposition(Collator.NO_DECOMPOSITION);
        Collections.sort(vimeFriendArrayList, new Comparator<VimeFriend>() {
            @Override
            public int compare(VimeFriend o1, VimeFriend o2) {
                return collator.compare(o1.getFriendName(), o2.getFriendName());

            }
        });
    }

    private class AsyncTaskFindFriend extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params) {
            // params hold the URL first and the search text second, as built in afterTextChanged
            // and in the add-friend reply.
            String findFriendUrl = params[0];
            String strSearchText = params[1];
            return postSearchText(findFriendUrl, strSearchText);
        }

        @Override
        protected void onPostExecute(String strResponse) {

            // postSearchText returns "" on a non-200 status or a network error, so that case fails
            // the "{" check and shows the error text. The substring keeps only the text from the
            // first "{" to the last "}", so a reply like x{"return":true}y parses as
            // {"return":true}.
            if(strResponse != null && strResponse.contains("{")){
                JSONObject jsonObject;
                System.out.println("strResponse FindFriendresult: "+strResponse);
                try {
                    jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"),strResponse.lastIndexOf("}")+1));

                    boolean boolReturn = (boolean) jsonObject.get("return");

                    // A true "return" means the reply carries a "namelist" array; each element
                    // gives user_id2, name, status and optionally image.
                    if(boolReturn){
                        JSONArray jsonArray = jsonObject.getJSONArray("namelist");
                        System.out.println("searchfriendList length: "+jsonArray.length());

                        for(int i = 0; i < jsonArray.length(); i++){
                            VimeFriend vimeFriend = new VimeFriend();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            vimeFriend.setFriendId((String) jsonObject1.get("user_id2"));
                            vimeFriend.setFriendName(jsonObject1.getString("name"));
                            vimeFriend.setFriendStatus((int)jsonObject1.get("status"));

                            // The image key may be absent; a JSONException here only skips the
                            // image, and the friend is still added.
                            try{
                                vimeFriend.setImage(jsonObject1.getString("image"));
                            }catch(JSONException e){
                                Log.d(TAG, "onPostExecute: no value for image of json find friend");
                            }

                            vimeFriend.setFriendId((String)jsonObject1.get("user_id2"));
                            vimeFriend.setFriendName(jsonObject1.getString("name"));
                            vimeFriend.setFriendStatus((int)jsonObject1.get("status"));
                            vimeFriendArrayList.add(vimeFriend);
                        }

                        // onPostExecute runs on the UI thread, so the list can be sorted and bound
                        // directly.
                        initListView(vimeFriendArrayList);
                    }
                    else{
                        // A failure reply carries a "message"; only "No result!", compared
                        // ignoring case, is shown as no match, and every other message shows the
                        // general error.
                        String responseMessage = (String)jsonObject.get("message");
                        if(responseMessage.equalsIgnoreCase("No result!")){
                            tvMessage.setText(R.string.text_no_matching_result);
                        }
                        else{
                            tvMessage.setText(R.string.text_error_occurred);
                        }
                        lvFindFriend.setVisibility(View.GONE);
                        tvMessage.setVisibility(View.VISIBLE);
                        System.out.println("responseMessage: "+responseMessage);
                    }



                } catch (JSONException e) {
                    // A malformed reply shows the error text; the message view is already visible
                    // because onPreExecute showed it.
                    e.printStackTrace();
                    tvMessage.setText(R.string.text_error_occurred);
                }
            }else {
                System.out.println("Server connection failed");
                tvMessage.setText(R.string.text_error_occurred);
            }
            super.onPostExecute(strResponse);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, hiding the old results and showing the
            // loading text until onPostExecute replaces it.
            lvFindFriend.setVisibility(View.GONE);
            tvMessage.setText(R.string.text_loading);
            tvMessage.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Runs on the background thread. Sends the text as "fname" and the stored user id as
         * "user_id1" in a UTF-8 form body.
         */
        public String postSearchText(String findFriendUrl, String strSearchText) {
            String strResponse = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(findFriendUrl);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                String userId = prefs.getStringParams("userId");
                System.out.println("textSearch: "+strSearchText);
                nameValuePairs.add(new BasicNameValuePair("fname", strSearchText));
                nameValuePairs.add(new BasicNameValuePair("user_id1", userId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);

                // Only the body of a 200 reply is returned; any other status, or a caught
                // exception, leaves the empty string.
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {


                    strResponse = EntityUtils.toString(response.getEntity());


                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("InputStream", "2" + e.getLocalizedMessage());
            }

            return strResponse;
        }//End postSearchText
    } //End AsyncTaskFindFriend



    /**
     * Null until the first edit; beforeTextChanged replaces it on every edit, and the add-friend
     * reply replaces it too.
     */
    private AsyncTaskFindFriend asyncTaskFindFriend = null;

    /**
     * Entry point for starting an add-friend request; params are the URL, then the friend id.
     */
    public void sendRequestAddFriend(String addFriendUrl, String friendId) {
        String[] params = {addFriendUrl, friendId};
        new AsyncTaskAddFriend().execute(params);
    }

    public class AsyncTaskAddFriend extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params) {
            String addFriendUrl = params[0];
            String friendId = params[1];
            // Resolves to this task's own sendRequestAddFriend, which shadows the activity method
            // with the same name and parameters, so it posts the request instead of starting
            // another task.
            return sendRequestAddFriend(addFriendUrl, friendId);
        }

        @Override
        protected void onPostExecute(String strResponse) {

            if(strResponse != null && strResponse.contains("{")){
                System.out.println("strResponse head: "+ strResponse);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"),strResponse.lastIndexOf("}")+1));
                    boolean boolReturn = (boolean) jsonObject.get("return");
                    // On success the saved search text, or "" if none was saved, is sent again
                    // with a new task so the list is rebuilt from the server's reply.
                    if (boolReturn) {
                        InternetCheck internetCheck = new InternetCheck(FindFriendActivity.this);
                        if(internetCheck.checkInternet()){
                            String searchUrl = "http://service-host.example/vimebato/findfriends.php";
                            String searchText = prefs.getStringParams("textSearch", "");
                            Log.d("FTextSearch after:", searchText);
                            String[] params = {searchUrl, searchText};
                            vimeFriendArrayList = new ArrayList<>();
                            // Stored in the shared field so the next edit's beforeTextChanged can
                            // cancel this search.
                            asyncTaskFindFriend = new AsyncTaskFindFriend();
                            asyncTaskFindFriend.execute(params);
                        }else{
                            toastCustom.displayToastCenter(R.string.text_internet_error);
                        }

                    }else{
                        // A refusal is only logged; nothing changes on screen.
                        String responseMessage = (String)jsonObject.get("message");
                        System.out.println("responseMessage: "+responseMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                System.out.println("Server connection failed");
            }
            super.onPostExecute(strResponse);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        private String sendRequestAddFriend(String addFriendUrl, String friendId) {
            String strResponse = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(addFriendUrl);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                String userId = prefs.getStringParams("userId");
                // user_id1 is the stored user id and user_id2 the friend, matching the user_id2
                // key read from search results.
                nameValuePairs.add(new BasicNameValuePair("user_id1", userId));
                nameValuePairs.add(new BasicNameValuePair("user_id2", friendId));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);

                // As in the search, a non-200 status or an exception returns "", which
                // onPostExecute reports as a failed connection.
                if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){

                    strResponse = EntityUtils.toString(response.getEntity());

                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("InputStream", "2" + e.getLocalizedMessage());
            }

            return strResponse;
        }
    }

}
