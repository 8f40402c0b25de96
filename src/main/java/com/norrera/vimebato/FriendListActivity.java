/*
 * Shows the signed-in user's friends, fetched from a server, and lets the user filter them, pick
 * one, switch an account-wide sleep/wake mode, and check whether a chosen friend can currently
 * take an alarm before offering a gallery or camera choice. Each resume binds views in init,
 * starts background requests for the mode and the friend list, refreshes the counters, then
 * attaches listeners. The friend fetch runs under a 30-second CountDownTimer that cancels it and
 * shows a failure message if no parsed reply has come back. Server replies are parsed as JSON on
 * the main thread into vimeFriendArrayList, which is sorted and shown, while search filters a
 * copy. State is shared through PREFS keys such as userId, denyOrAcceptAllAlarm and the tutorial
 * flags, and through the static FriendsAdapter.checkOneClickWhenWaitAsyc flag, which every outcome
 * of the status check sets back to false.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.asynctask.UpdateCountNumber;
import com.norrera.vimebato.data.FingerDown;
import com.norrera.vimebato.data.FriendsAdapter;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.VimeFriend;
import com.norrera.vimebato.dialog.ConfigSleepingDialog;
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

public class FriendListActivity extends Activity  {
    public static final String TAG = " FriendListActivity";
    private ListView lvFriends;
    /**
     * Static so the views can be reached without an activity reference; init reassigns them on
     * every resume, so they point at the most recently bound layout.
     */
    public static RelativeLayout  rlBtnSetting, rlTopMain, rlFriendListView;
    private EditText edtSearch;
    private PREFS prefs;
    /**
     * A new adapter is built on each render, for the full list and for every search result alike.
     */
    private FriendsAdapter friendsAdapter = null;
    //for checking internet connection
    private InternetCheck internetCheck;
    //get friend

    private AsyncTaskGetAllFriends asyncTaskGetAllFriends = null;
    //show blank text = no item
    private TextView tvMessage;

    /**
     * Holds the full parsed friend list. Search reads it and never changes it, and initListview
     * sorts it in place when it is rendered.
     */
    private ArrayList<VimeFriend> vimeFriendArrayList = new ArrayList<>();

    /**
     * isGetFriendOk turns true once a fetch reply contains a brace and goes back to false on a
     * JSON error; the timeout reads it. isAllow keeps the last status-check verdict between calls.
     */
    private boolean isGetFriendOk, isAllow;
    private ImageView imgOnOff;
    /**
     * Guards the friend fetch; isCountTimeRuning is set by its ticks and cleared when it finishes
     * or is cancelled.
     */
    private CountDownTimer countDownTimer;
    private ToastCustom toastCustom;
    private boolean isCountTimeRuning;
    /**
     * Always holds the most recently built choose dialog; the listeners inside it dismiss whatever
     * this field holds at click time.
     */
    private Dialog dialog;
    private FingerDown fingerDownGif;
    private AsyncTaskSendOnOffRequest asyncTaskSendOnOffRequest;
    /**
     * Kept so that the next resume can detach this watcher before adding a new one.
     */
    private TextWatcher searchWatcher;
    static public RelativeLayout rlWrapTutorialFirstRun, rlTutorialFirstFriend;

    /**
     * Starts with no fetch succeeded, no permission and no timer running.
     */
    public FriendListActivity() {
        this.isGetFriendOk = false;
        this.isAllow = false;
        this.isCountTimeRuning = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before the layout is inflated. Views are not bound here;
        // init binds them on every resume.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_friend_list_temp);
        prefs = PREFS.getInstance(this);
        toastCustom = new ToastCustom(this);
        internetCheck = new InternetCheck(this);
    }


    @Override
    protected void onResume() {
        // init must run first because the mode task, getAllFriend and manageOnclick all use the
        // views it binds. Listeners are attached last, after the background tasks have been
        // started.
        super.onResume();
        init();
        new AsyncGetMoonSunMode().execute();
        getAllFriend();

        // Refreshes the pending, alarm and missed-alarm counters each time the screen comes back
        // to the front.
        UpdateCountNumber updateCountNumber = new UpdateCountNumber(this);
        updateCountNumber.updatePendingCount();
        updateCountNumber.updateAlarmCount();
        updateCountNumber.updateAlarmMissedCount();
        manageOnclick();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Looks up every view again and decides whether the first-run tutorial overlay is shown. The
     * top bar and the list are enabled by default and disabled only while an overlay covers them.
     */
    private void init() {
        fingerDownGif = (FingerDown) findViewById(R.id.fingerDownGif);
        fingerDownGif.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        rlTopMain = (RelativeLayout) findViewById(R.id.rlFriendsTopUnder);
        rlBtnSetting = (RelativeLayout) findViewById(R.id.rlFriendsMenu);
        edtSearch = (EditText) findViewById(R.id.edtSearchFriends);
        imgOnOff = (ImageView) findViewById(R.id.imgvFriendOnOff);
        lvFriends = (ListView) findViewById(R.id.lvFriends);
        tvMessage = (TextView) findViewById(R.id.tvListViewFriendsEmpty);
        rlFriendListView = (RelativeLayout) findViewById(R.id.rlFriendListView);
        rlWrapTutorialFirstRun = (RelativeLayout) findViewById(R.id.rlWrapTutorialFirstRun);
        rlTutorialFirstFriend = (RelativeLayout) findViewById(R.id.rlTutorialFirstFriend);
        rlTopMain.setEnabled(true);
        rlFriendListView.setEnabled(true);
        rlTutorialFirstFriend.setVisibility(View.GONE);
        // The flag is written as soon as the overlay is shown, so the overlay appears on only the
        // first resume, even if the user never touches it.
        if(prefs.getBooleanParams("firstRunFriend",false)){
            rlWrapTutorialFirstRun.setVisibility(View.GONE);
            rlTopMain.setEnabled(true);
            rlFriendListView.setEnabled(true);
        }else {
            rlTopMain.setEnabled(false);
            rlFriendListView.setEnabled(false);
            rlWrapTutorialFirstRun.setVisibility(View.VISIBLE);
            prefs.putBooleanParams("firstRunFriend", true);
        }
    }

    /**
     * Starts one friend fetch unless one is still pending or running, and arms a 30-second timeout
     * for it. With no connection it only shows the internet error and starts nothing.
     */
    private void getAllFriend() {
        Log.d("checkProgress, ", "getAllFriend");
        if (internetCheck.checkInternet()) {
            // A task that exists and is not FINISHED means a fetch is still in progress, so this
            // call does nothing more than log.
            if (!(asyncTaskGetAllFriends == null || asyncTaskGetAllFriends.getStatus() == AsyncTask.Status.FINISHED)) {
                Log.d("===Adshsdhgf friend list","isGetFriendAsyncRuning");
            }else {
                Log.d("===Adshsdhgf friend list","NOT isGetFriendAsyncRuning");
                Log.d("getAllFriendsStart", isGetFriendOk + "");
                // Resets the list and the success flag before the new task starts, so the timeout
                // judges only this fetch.
                vimeFriendArrayList = new ArrayList<>();
                isGetFriendOk = false;
                asyncTaskGetAllFriends = new AsyncTaskGetAllFriends();
                asyncTaskGetAllFriends.execute();

                // Cancels the timer of a previous fetch so that its onFinish cannot act on this
                // fetch.
                if (countDownTimer != null && isCountTimeRuning) {
                    countDownTimer.cancel();
                    isCountTimeRuning = false;
                } else {
                    Log.d("countDownTimer", "het30,null");
                }
                // 30000 ms total with 1000 ms ticks. If the reply is parsed in time, onPostExecute
                // cancels the timer and onFinish never runs.
                countDownTimer = new CountDownTimer(30000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        isCountTimeRuning = true;
                    }

                    @Override
                    public void onFinish() {
                        isCountTimeRuning = false;
                        Log.d("getAllFriendsFinish", isGetFriendOk + "");
                        // Acts only if no reply has been parsed and the task is still RUNNING. A
                        // task that finished without a valid reply is left to onPostExecute's own
                        // failure message.
                        if (!isGetFriendOk && asyncTaskGetAllFriends != null &&
                                asyncTaskGetAllFriends.getStatus() == AsyncTask.Status.RUNNING) {
                            asyncTaskGetAllFriends.cancel(true);
                            lvFriends.setVisibility(View.GONE);
                            tvMessage.setText(R.string.text_failed_to_get_friend_list);
                            tvMessage.setVisibility(View.VISIBLE);
                        }
                    }
                };
                countDownTimer.start();
            }
        } else {
            // Offline: hides the list and shows the internet error instead of starting a fetch.
            lvFriends.setVisibility(View.GONE);
            tvMessage.setText(R.string.text_internet_error);
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    private void manageOnclick() {
        // Tapping the first-friend overlay hides it and enables the views again; returning false
        // lets the touch pass through.
        rlTutorialFirstFriend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rlTopMain.setEnabled(true);
                rlFriendListView.setEnabled(true);
                rlTutorialFirstFriend.setVisibility(View.GONE);
                return false;
            }
        });
        rlWrapTutorialFirstRun.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rlWrapTutorialFirstRun.setVisibility(View.GONE);
                rlTopMain.setEnabled(true);
                rlFriendListView.setEnabled(true);
                // Stores the flag again, although init has already set it when the overlay was
                // shown.
                prefs.putBooleanParams("firstRunFriend", true);
                return false;
            }
        });
        rlBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendListActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        // Removing the previous watcher first keeps watchers from piling up, since this method
        // runs on every resume.
        edtSearch.removeTextChangedListener(searchWatcher);
        edtSearch.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke, using the field's current text rather than the
                // passed CharSequence.
                searchFriend(edtSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Utility.hideSoftKeyboard(FriendListActivity.this);
                // Hides the keyboard and returns false so the editor action still gets its default
                // handling.
                return false;
            }
        });
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String receiverUserId;
                    // Saves the tapped friend's id under userReceiveId in the preferences; no
                    // screen is opened from here.
                    receiverUserId = ((VimeFriend) parent.getItemAtPosition(position)).getFriendId();
                    prefs.putStringParams("userReceiveId", receiverUserId);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
        imgOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (internetCheck.checkInternet()) {
                    // Stored "1" offers the sleep question with case 0, and "0" offers the wake-up
                    // question with case 1. Any other stored value does nothing.
                    if (prefs.getStringParams("denyOrAcceptAllAlarm").equals("1")) {
                        Log.d("====", "imgOnFFo 1");
                        ConfigSleepingDialog statusDialog = new ConfigSleepingDialog(FriendListActivity.this, R.string.text_question_sleep, 0);
                        statusDialog.show();
                    } else if (prefs.getStringParams("denyOrAcceptAllAlarm").equals("0")) {
                        Log.d("====", "imgOnFFo 0");
                        ConfigSleepingDialog statusDialog = new ConfigSleepingDialog(FriendListActivity.this, R.string.text_question_wake_up, 1);
                        statusDialog.show();
                    }
                } else {
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
            }
        });
    }


    /**
     * Case 0 stores "0" with the moon icon; any other case stores "1" with the sun icon. These
     * codes are the ones the toggle's click handler passes to ConfigSleepingDialog.
     */
    public void optionDialogSleepOrGetUp(int cases) {
        if (cases == 0) {
            prefs.putStringParams("denyOrAcceptAllAlarm", "0");
            imgOnOff.setImageResource(R.drawable.icon_moon);
        } else {
            prefs.putStringParams("denyOrAcceptAllAlarm", "1");
            imgOnOff.setImageResource(R.drawable.icon_sun);
        }
    }

    /**
     * Filters the full list into a new list and renders it. The full list itself is never changed,
     * so clearing the search brings every friend back.
     */
    private void searchFriend(String textSearch) {
        if (vimeFriendArrayList != null && vimeFriendArrayList.size() > 0) {
            ArrayList<VimeFriend> searchFriendList = new ArrayList<>();
            for (int i = 0; i < vimeFriendArrayList.size(); i++) {
                VimeFriend vimeFriend = vimeFriendArrayList.get(i);
                // Case-insensitive substring match: "an" matches "Anna" and "Jan". Empty text
                // matches every name, because every string contains the empty string.
                if (vimeFriend.getFriendName().toLowerCase().contains(textSearch.toLowerCase())) {
                    searchFriendList.add(vimeFriend);
                }
            }
            // The message differs by case: "no result" means friends exist but none match, while
            // the outer else means no friends are loaded at all.
            if (searchFriendList.size() > 0) {
                initListview(searchFriendList);
            } else {
                Log.d("====", "alexxxxx searchFriend");
                tvMessage.setText(R.string.text_no_result);
                tvMessage.setVisibility(View.VISIBLE);
                lvFriends.setVisibility(View.GONE);
            }
        } else {
            tvMessage.setText(R.string.text_no_friend);
            tvMessage.setVisibility(View.VISIBLE);
            lvFriends.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the given list, or the no-friend message when it is null or empty. The list passed
     * in is sorted in place.
     */
    private void initListview(ArrayList<VimeFriend> vimeFriendArrayList) {
        if (vimeFriendArrayList != null && vimeFriendArrayList.size() > 0) {
            // Called from onPostExecute, this sorts vimeFriendArrayList itself; called from
            // search, it sorts only the filtered copy.
            sort_friend_name_alphabet(vimeFriendArrayList);
            friendsAdapter = new FriendsAdapter(this, vimeFriendArrayList);
            lvFriends.setAdapter(friendsAdapter);
            lvFriends.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setText(R.string.text_no_friend);
            tvMessage.setVisibility(View.VISIBLE);
            lvFriends.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts by friend name with a Polish-locale Collator. TERTIARY strength lets case and accent
     * differences affect the order, and NO_DECOMPOSITION skips Unicode normalisation before
     * comparing.
     */
    private void sort_friend_name_alphabet(ArrayList<VimeFriend> vimeFriendArrayList) {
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

    /**
     * Fetches the friend list off the main thread, then parses it, renders it and updates the
     * tutorial flags on the main thread.
     */
    private class AsyncTaskGetAllFriends extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return sendRequestGetAllFriends();
        }

        @Override
        protected void onPostExecute(String strResponse) {
            super.onPostExecute(strResponse);
            boolean isReturn;
            // Clears the list again in case the same list was filled before this reply arrived.
            if (!vimeFriendArrayList.isEmpty()) vimeFriendArrayList.clear();
            // A reply with no brace counts as a connection failure. That includes the empty
            // default returned on an error or a non-200 status.
            if (strResponse != null && strResponse.contains("{")) {
                System.out.println("strResponse getAllFriends: " + strResponse);
                try {
                    isGetFriendOk = true;
                    Log.d("getAllFriendsTry", isGetFriendOk + "");
                    // Keeps only the text from the first "{" to the last "}", so a reply such as
                    // x{"return":true}y is parsed as {"return":true}.
                    JSONObject jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1));
                    // The "return" key is the server's success flag; when it is false, the reply
                    // is expected to carry a "message" instead.
                    isReturn = (boolean) jsonObject.get("return");
                    if (isReturn) {
                        JSONArray jsonArray = jsonObject.getJSONArray("friendlist");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            VimeFriend vimeFriend = new VimeFriend();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            // user_id, name, alarm and column are required, and a missing one
                            // throws to the outer catch, ending the whole parse.
                            vimeFriend.setFriendId((String) jsonObject1.get("user_id"));
                            vimeFriend.setFriendName(jsonObject1.getString("name"));
                            vimeFriend.setFriendStatus(jsonObject1.getInt("alarm"));
                            vimeFriend.setColumn(jsonObject1.getInt("column"));
                            // image is optional: a missing value is only logged, and the friend is
                            // still added without one.
                            try {
                                vimeFriend.setImage(jsonObject1.getString("image"));
                            } catch (JSONException e) {
                                Log.d(TAG, "onPostExecute:  no value for image");
                            }
                            vimeFriendArrayList.add(vimeFriend);
                        }
                        // Renders the loaded list, which also sorts vimeFriendArrayList by name.
                        initListview(vimeFriendArrayList);
                    } else {
                        // The server reported no success; its message is only logged, and the user
                        // sees the no-friend text.
                        String responseMessage = (String) jsonObject.get("message");
                        tvMessage.setText(R.string.text_no_friend);
                        lvFriends.setVisibility(View.GONE);
                        tvMessage.setVisibility(View.VISIBLE);
                        System.out.println("responseMessage: " + responseMessage);
                    }
                    // After the first successful load, a later load that finds friends while
                    // noFriend is still set shows the first-friend overlay once, then clears
                    // noFriend so it stays hidden afterwards.
                    if (prefs.getBooleanParams("firstRunActivityFriend", false)) {
                        Log.d("====", "getB4 FIRST_RUN_FRIEND_ACTIVITY TRUE");
                        if (prefs.getBooleanParams("noFriend", false)) {
                            Log.d("====", "getB5 NO_FRIEND TRUE");
                            if (vimeFriendArrayList != null && vimeFriendArrayList.size() > 0) {
                                Log.d("====", "getB6 FIRST_FRIEND TRUE");
                                prefs.putBooleanParams("firstFriend", true);
                                rlTutorialFirstFriend.setVisibility(View.VISIBLE);
                                rlTopMain.setEnabled(false);
                                rlFriendListView.setEnabled(false);
                                prefs.putBooleanParams("firstFriend", false);
                                prefs.putBooleanParams("noFriend", false);
                                Log.d("====", "getB7 FIRST_FRIEND FALSE");
                            }
                        } else {
                            Log.d("====", "getB8 NO_FRIEND FALSE");
                            prefs.putBooleanParams("firstFriend", false);
                        }
                    } else {
                        // First successful load: noFriend is recorded only when the list came back
                        // empty, and firstRunActivityFriend is then set so this branch runs just
                        // once.
                        Log.d("====", "getB1 FIRST_RUN_FRIEND_ACTIVITY FALSE");
                        if (vimeFriendArrayList != null && vimeFriendArrayList.size() > 0) {
                            Log.d("====", "getB2B NO_FRIEND false");
                        } else {
                            prefs.putBooleanParams("noFriend", true);
                            Log.d("====", "getB2A NO_FRIEND TRUE");
                        }
                        prefs.putBooleanParams("firstRunActivityFriend", true);
                        Log.d("====", "getB3 FIRST_RUN_FRIEND_ACTIVITY TRUE");
                    }
                    // Stops the timeout because a reply has been parsed; without this, onFinish
                    // could still run later.
                    if (countDownTimer != null && isCountTimeRuning) {
                        Log.d("countDownTimer", "not null");
                        Log.d("countDownTimer", "t1" + isCountTimeRuning);
                        countDownTimer.cancel();
                        isCountTimeRuning = false;
                    }
                } catch (JSONException e) {
                    // A parse error marks the fetch as failed, so the failure text is set below.
                    isGetFriendOk = false;
                    e.printStackTrace();
                }
            } else {
                System.out.println("Server connection failed");
            }
            // Clearing the field can fire the search watcher, which calls searchFriend with an
            // empty string. That re-renders the full sorted list, or the no-friend message when
            // the list is empty.
            edtSearch.setText("");
            // Only the text is changed here; whether tvMessage is visible was decided by the
            // branches above.
            if (!isGetFriendOk) tvMessage.setText(R.string.text_failed_to_get_friend_list);
            rlTopMain.setVisibility(View.VISIBLE);
        }

        /**
         * Posts the stored userId as form field user_id1 and returns the body of a 200 reply. Any
         * other status, and any protocol or I/O error, returns the empty default.
         */
        private String sendRequestGetAllFriends() {
            Log.d("checkProgress, ", "sendRequestGetAllFriends");
            String strResponse = "";
            String getFriendsUrl = "http://alarm-server.example/api/getfriendslist.php";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(getFriendsUrl);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                String userId = prefs.getStringParams("userId");
                System.out.println("Login UserId frList: " + prefs.getStringParams("userId"));
                nameValuePairs.add(new BasicNameValuePair("user_id1", userId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // A non-200 status leaves the response empty, which onPostExecute treats as a
                // failure.
                if (httpResponse != null) {
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        strResponse = EntityUtils.toString(httpResponse.getEntity());
                    }
                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("InputStream", "2" + e.getLocalizedMessage());
            }
            return strResponse;
        }
    }

    /**
     * Loads the user's sleep/wake mode from the server and sets the toggle icon and the stored
     * mode to match.
     */
    private class AsyncGetMoonSunMode extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestGetMoonSunMode();
        }

        @Override
        protected void onPostExecute(String strResponse) {
            if (strResponse != null && strResponse.contains("{")) {
                try {
                    Log.d("FriendListActivity","strResponse->"+strResponse);
                    // Trims the reply to the text between the first "{" and the last "}", as the
                    // friend-list parser does.
                    JSONObject jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1));
                    boolean isReturn = (boolean) jsonObject.get("return");
                    if (isReturn) {
                        String moonSunMode = jsonObject.getString("message");
                        Log.d("FriendListActivity","moonsun1->"+moonSunMode);
                        // The server's raw value is stored first and then read back to pick a
                        // branch. Each branch then overwrites it with the opposite value.
                        prefs.putStringParams("denyOrAcceptAllAlarm",moonSunMode);
                        // Server "0" gives the sun icon with "1" stored, and "1" gives the moon
                        // icon with "0" stored. So the stored "1" goes with the sun icon, as in
                        // optionDialogSleepOrGetUp.
                        if(prefs.getStringParams("denyOrAcceptAllAlarm").equals("0")){
                                imgOnOff.setImageResource(R.drawable.icon_sun);
                                prefs.putStringParams("denyOrAcceptAllAlarm","1");
                        }else if(prefs.getStringParams("denyOrAcceptAllAlarm").equals("1")){
                                imgOnOff.setImageResource(R.drawable.icon_moon);
                                prefs.putStringParams("denyOrAcceptAllAlarm","0");
                        }else {
                            imgOnOff.setImageResource(R.drawable.icon_sun);
                            prefs.putStringParams("denyOrAcceptAllAlarm","1");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("Server connection failed");
            }
            super.onPostExecute(strResponse);
        }

        /**
         * Posts the stored userId as user_id and returns the body of a 200 reply, or the empty
         * default on any failure.
         */
        private String requestGetMoonSunMode() {
            String strResponse = "";
            String moonSunModeUrl = "http://alarm-server.example/api/moonmode.php";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(moonSunModeUrl);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                String userId = prefs.getStringParams("userId");
                System.out.println("Login UserId frList: " + prefs.getStringParams("userId"));
                nameValuePairs.add(new BasicNameValuePair("user_id", userId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse != null) {
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        strResponse = EntityUtils.toString(httpResponse.getEntity());
                        Log.d("SettingName1", strResponse + "");
                    }
                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("InputStream", "2" + e.getLocalizedMessage());
            }
            return strResponse;
        }
    }

    /**
     * Sends one on/off alarm setting for a friend; the reply is not used.
     */
    private class AsyncTaskSendOnOffRequest extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The three parameters must be given in the order URL, friend id and on/off value,
            // which is the order sendRequestOnOff builds.
            return sendOnOffRequest(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String strResponse) {
            // The response is ignored, so the user sees no result of this request.
            super.onPostExecute(strResponse);
        }

        /**
         * Posts the stored userId as myid, the friend id as id_friend and the value as onoff, and
         * returns the body of a 200 reply or the empty default.
         */
        private String sendOnOffRequest(String onOffUrl, String friendId, String request) {
            String strResponse = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(onOffUrl);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                String userId = prefs.getStringParams("userId");
                System.out.println("Login UserId frList: " + prefs.getStringParams("userId"));
                nameValuePairs.add(new BasicNameValuePair("myid", userId));
                nameValuePairs.add(new BasicNameValuePair("id_friend", friendId));
                nameValuePairs.add(new BasicNameValuePair("onoff", request));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse != null) {
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        strResponse = EntityUtils.toString(httpResponse.getEntity());
                    }
                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("InputStream", "2" + e.getLocalizedMessage());
            }
            return strResponse;
        }
    }

    /**
     * Starts the on/off request for the friend. The task is kept in a field, but nothing here
     * waits for it or reads its result.
     */
    public void sendRequestOnOff(String friendId, String request) {
        String[] onOffParams = {"http://alarm-server.example/api/onoffalarm.php", friendId, request};
        asyncTaskSendOnOffRequest = new AsyncTaskSendOnOffRequest();
        asyncTaskSendOnOffRequest.execute(onOffParams);
    }


    /**
     * Starts the status check for the friend. The verdict arrives later in onPostExecute, so
     * nothing can be read from isAllow when this method returns.
     */
    public void checkCurrentStatus(String friendId) {
        String[] params = {"http://alarm-server.example/api/checkrealtime.php",friendId};
        AsyncTaskCheckCurrentStatus asyncTaskCheckStatus = new AsyncTaskCheckCurrentStatus();
        // Both log lines show the previous verdict, because the task updates isAllow only after it
        // finishes.
        Log.d("isAllow1",isAllow+"");
        asyncTaskCheckStatus.execute(params);
        Log.d("isAllow2",isAllow+"");
    }


    /**
     * Asks the server whether the friend can take an alarm now. It opens the gallery/camera choice
     * when allowed and shows a blocked toast otherwise.
     */
    private class AsyncTaskCheckCurrentStatus extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return checkCurrentStatus(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String strResponse) {
            if (strResponse != null && strResponse.contains("{")) {
                System.out.println("strResponse checkCurrentStatus: " + strResponse);
                try {
                    // Uses the same brace trimming as the other parsers, and the same "return"
                    // success flag.
                    JSONObject jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1));
                    boolean isReturn = (boolean) jsonObject.get("return");
                    if (isReturn) {
                        JSONObject jsonCheckAlarm = jsonObject.getJSONObject("checkalarm");
                        int friendAlarmStatus = jsonCheckAlarm.getInt("alarm");
                        int column = jsonCheckAlarm.getInt("column");
                        Log.d("checkCurrentStatus: ",friendAlarmStatus+"");
                        Log.d("checkCurrentStatus: ",column+"");
                        // alarm 0 allows and alarm 3 blocks. For 1 the result depends on column:
                        // column 1 blocks and any other value allows. For 2 it is the other way
                        // round: column 1 allows and any other value blocks. Any other alarm value
                        // leaves isAllow as the previous check left it.
                        switch(friendAlarmStatus) {
                            case 0:
                                isAllow = true;
                                break;
                            case 1:
                                if (column == 1)
                                    isAllow = false;
                                else isAllow = true;
                                break;
                            case 2:
                                if (column == 1)
                                    isAllow = true;
                                else isAllow = false;
                                break;
                            case 3:
                                isAllow = false;
                                break;
                        }
                        Log.d("isAllowAs: ", isAllow + "");
                        // When allowed, a titleless dialog with a transparent background offers
                        // the gallery, the camera or closing.
                        if (isAllow) {
                            dialog = new Dialog(FriendListActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // A tap outside does not close the dialog, so only its buttons or the
                            // back key clear the adapter flag.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setContentView(R.layout.activity_dialog_choose);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            RelativeLayout rlChooseFromGallery = (RelativeLayout) dialog.findViewById(R.id.rlChooseFromGallery);
                            RelativeLayout rlChooseTakePhoto = (RelativeLayout) dialog.findViewById(R.id.rlChooseTakePhoto);

                            // The gallery and camera buttons both open GalleryActivity and differ
                            // only in the "key" extra.
                            rlChooseFromGallery.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(FriendListActivity.this, GalleryActivity.class);
                                    intent.putExtra("key", "goToGallery");
                                    startActivity(intent);

                                    dialog.dismiss();
                                    // Every way this dialog closes clears the adapter's wait flag,
                                    // so another friend can be tapped again.
                                    FriendsAdapter.checkOneClickWhenWaitAsyc = false;
                                }
                            });

                            rlChooseTakePhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(FriendListActivity.this, GalleryActivity.class);
                                    intent.putExtra("key", "goToCamera");
                                    startActivity(intent);
                                    dialog.dismiss();
                                    FriendsAdapter.checkOneClickWhenWaitAsyc = false;
                                }
                            });

                            LinearLayout lnDialogChooseClose = (LinearLayout) dialog.findViewById(R.id.lnDialogChooseClose);
                            lnDialogChooseClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    FriendsAdapter.checkOneClickWhenWaitAsyc = false;
                                }
                            });

                            // If the window cannot be shown, for example because the activity is
                            // gone, the exception is logged and swallowed.
                            try {
                                dialog.show();
                            } catch (Exception e) {
                                Log.d(TAG, "onPostExecute: android.view.WindowManager$BadTokenException: Unable to add window -- token android.os.BinderProxy@126bb64a is not valid; is your activity running?");
                            }
                            // Consumes every key because it returns true; only the back key
                            // dismisses the dialog and clears the flag.
                            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        dialog.dismiss();
                                        FriendsAdapter.checkOneClickWhenWaitAsyc = false;
                                    }
                                    return true;
                                }
                            });
                        } else {
                            // Not allowed: shows the blocked toast and clears the wait flag
                            // straight away.
                            new ToastCustom(FriendListActivity.this).displayToastCenter(R.string.text_be_blocked_send_alarm);
                            FriendsAdapter.checkOneClickWhenWaitAsyc = false;
                        }
                    } else {
                        // The server reported no success: its message is logged and the wait flag
                        // is cleared, with nothing shown to the user.
                        String responseMessage = (String) jsonObject.get("message");
                        System.out.println("checkCurrentStatus: " + responseMessage);
                        FriendsAdapter.checkOneClickWhenWaitAsyc = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FriendsAdapter.checkOneClickWhenWaitAsyc = false;
                }
            } else {
                System.out.println("Server connection failed");
                FriendsAdapter.checkOneClickWhenWaitAsyc = false;
            }
            super.onPostExecute(strResponse);
        }

        /**
         * Posts the stored userId as myid and the friend id as id_friend, and returns the body of
         * a 200 reply or the empty default, which counts as a connection failure.
         */
        private String checkCurrentStatus(String checkStatusUrl, String friendId) {
            String strResponse = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(checkStatusUrl);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                String userId = prefs.getStringParams("userId");
                System.out.println("Login UserId frList: " + prefs.getStringParams("userId"));
                nameValuePairs.add(new BasicNameValuePair("myid", userId));
                nameValuePairs.add(new BasicNameValuePair("id_friend", friendId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse != null) {
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        strResponse = EntityUtils.toString(httpResponse.getEntity());
                    }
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
