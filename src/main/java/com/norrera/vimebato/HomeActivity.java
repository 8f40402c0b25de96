/*
 * Sets up the app's main screen. It forces a Japanese locale, stores the Firebase instance token
 * in PREFS, creates a picture folder on external storage, then builds a TabHost with five tabs,
 * each running one list activity. Every tab indicator has a touch listener that hides that
 * activity's first-run tutorial overlay through its static views and records a "firstRun…" flag in
 * PREFS. Static fields expose this instance, the tab widget and the count badges. onResume jumps
 * to a tab index saved under "current tab", and isOnStop follows whether the activity is stopped.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.utility.Utility;

import java.io.File;
import java.util.Locale;

public class HomeActivity extends TabActivity {

    /**
     * Set in onCreate and returned by getHomeActivity. It is null until the first onCreate runs.
     */
    private static HomeActivity homeActivity;
    /**
     * Assigned in init. The touch listeners read the selected index from it when a touch arrives.
     */
    private static TabHost tabHost;
    public static TabWidget tabWidget;
    private Intent intent;
    /**
     * True from onStop until the next onResume, false otherwise.
     */
    public static Boolean isOnStop = false;
    /**
     * Refers to the same instance as homeActivity, typed as a plain Activity.
     */
    public static Activity homeAct = null;
    public static Activity alarmActivity = null;
    /**
     * Badge on the Alarm indicator. It is hidden in init and kept static so it can be shown from
     * outside this class.
     */
    public static TextView tvAlarmCount;

    public static TextView tvHistoryCount;

    public static TextView tvPendingCount;

    public static HomeActivity getHomeActivity() {
        return homeActivity;
    }

    public PREFS prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

//language
        String languageToLoad  = "ja";
        // The locale is always "ja", whatever the device setting. Locale.setDefault changes the
        // default for the whole process. Updating the base context configuration before
        // setContentView makes the layout inflate with Japanese resources.
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Log.d("LOG", "set location getDefault ==> " + Locale.getDefault());
        Log.d("LOG", "set location getDisplayLanguage ==> " + locale.getDisplayLanguage());
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());

        homeAct = this;
        homeActivity = this;
        setContentView(R.layout.activity_home);

        // init's listeners and onResume both read this field, so it must be assigned before either
        // runs.
        prefs = PREFS.getInstance(this);

        Log.d("homeEvent: ","onCreate");

        // The token is read synchronously and saved under "idToken".
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        prefs.putStringParams("idToken",refreshedToken);

        // mkdirs also creates a missing DCIM parent. Nothing is done if the folder already exists.
        File mydir = new File(Environment.getExternalStorageDirectory() + "/DCIM/ViMeBato/");
        if (!mydir.exists()) {
            mydir.mkdirs();
        }

        // Must run after setContentView, because it looks up android.R.id.tabhost and
        // android.R.id.tabs in that layout.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, not only on first creation.
        Utility.hideSoftKeyboard(this);
    }

    /**
     * Each tab follows the same steps: inflate an indicator view, attach a tutorial-dismissing
     * touch listener, hide any count badge, and set an intent naming the child activity.
     */
    private void init(){
        tabHost = (TabHost ) this.findViewById(android.R.id.tabhost);
        tabWidget = (TabWidget) this.findViewById(android.R.id.tabs);

        TabHost.TabSpec tabFriends = tabHost.newTabSpec("Tab Friends");
        TabHost.TabSpec tabAlarm = tabHost.newTabSpec("Tab Alarm");
        TabHost.TabSpec tabPending = tabHost.newTabSpec("Tab Pending");
        TabHost.TabSpec tabFindFriend = tabHost.newTabSpec("Tab Find Friend");
        TabHost.TabSpec tabHistory = tabHost.newTabSpec("Tab History");

        final  View viewFriends = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab_friends_layout, null);
        // Unlike the other tabs, this listener does not check the current index, so any touch on
        // the Friends indicator dismisses its tutorial. It fires for every MotionEvent, so the
        // pref is written again on each one. Returning false lets the tab widget still handle the
        // touch.
        viewFriends.findViewById(R.id.rlTabFriend).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("====","onTouch viewFriends " +tabHost.getCurrentTab());
                // Relies on FriendListActivity having assigned these static views before the user
                // touches the indicator.
                FriendListActivity.rlWrapTutorialFirstRun.setVisibility(View.GONE);
                FriendListActivity.rlTopMain.setEnabled(true);
                FriendListActivity.rlFriendListView.setEnabled(true);
                FriendListActivity.rlTutorialFirstFriend.setVisibility(View.GONE);
                prefs.putBooleanParams("firstRunFriend",true);
                return false;
            }
        });
        tabFriends.setIndicator(viewFriends);
        intent = new Intent(this, FriendListActivity.class);
        // setFlags replaces the whole flag set, so the next line overwrites CLEAR_TASK. addFlags
        // then adds CLEAR_TOP, leaving NEW_TASK | CLEAR_TOP. The same sequence repeats for every
        // tab.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
        tabFriends.setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));



        final  View viewPending = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab_pending_layout, null);
        viewPending.findViewById(R.id.rlTabPending).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("====","onTouch viewPending " +tabHost.getCurrentTab());
                // Index 1 is Pending. The touch that switches tabs still sees the previous index,
                // so the overlay is hidden only by touching the indicator while Pending is already
                // selected.
                if(tabHost.getCurrentTab() == 1){
                    PendingActivity.rlTutorialFirstRunPending.setVisibility(View.GONE);
                    PendingActivity.rlPendingTop.setEnabled(true);
                    PendingActivity.lvPendingContact.setEnabled(true);
                    prefs.putBooleanParams("firstRunPending",true);
                }
                return false;
            }
        });
        // Starts hidden, like the alarm and history badges.
        tvPendingCount = (TextView) viewPending.findViewById(R.id.tvPendingCount);
        tvPendingCount.setVisibility(View.GONE);
        tabPending.setIndicator(viewPending);
        intent = new Intent(this, PendingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
        tabPending.setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));



        final  View viewAlarm = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab_alarm_layout, null);
        viewAlarm.findViewById(R.id.rlTabAlarm).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("====","onTouch viewAlarm " +tabHost.getCurrentTab());
                // Index 2 is Alarm. Dismissal follows the same rule as Pending.
                if(tabHost.getCurrentTab() == 2){
                    AlarmListActivity.rlTutorialFirstRunAlarm.setVisibility(View.GONE);
                    AlarmListActivity.rlAlarmListTop.setEnabled(true);
                    AlarmListActivity.lvAlarmList.setEnabled(true);
                    prefs.putBooleanParams("firstRunAlarm",true);
                }
                return false;
            }
        });
        tvAlarmCount = (TextView) viewAlarm.findViewById(R.id.tvAlarmCount);
        tvAlarmCount.setVisibility(View.GONE);
        tabAlarm.setIndicator(viewAlarm);
        intent = new Intent(this, AlarmListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
        tabAlarm.setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

/////////////////////// history tab ///////////////////////////////

        final  View viewHistory = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab_history_layout, null);
        viewHistory.findViewById(R.id.rlTabHistory).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("====","onTouch viewFindFriend " +tabHost.getCurrentTab());
                // Index 3 is History.
                if(tabHost.getCurrentTab() == 3){
                    HistoryActivity.rlTutorialFirstRunHistory.setVisibility(View.GONE);
                    HistoryActivity.rlHistoryListTop.setEnabled(true);
                    HistoryActivity.lvHistoryList.setEnabled(true);
                    prefs.putBooleanParams("firstRunHistory",true);
                }
                return false;
            }
        });
        tvHistoryCount = (TextView) viewHistory.findViewById(R.id.tvHistoryCount);
        tvHistoryCount.setVisibility(View.GONE);
        tabHistory.setIndicator(viewHistory);
        intent = new Intent(this, HistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
        tabHistory.setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
/////////////////////// end history tab ///////////////////////////////

        final  View viewFindFriend = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab_find_friend_layout, null);
        viewFindFriend.findViewById(R.id.rlTabFindFriend).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("====","onTouch viewFindFriend " +tabHost.getCurrentTab());
                // Index 4 is Find Friend. This indicator has no count badge.
                if(tabHost.getCurrentTab() == 4){
                    FindFriendActivity.rlTutorialFirstRunFindFriend.setVisibility(View.GONE);
                    FindFriendActivity.rlFindTop.setEnabled(true);
                    FindFriendActivity.lvFindFriend.setEnabled(true);
                    prefs.putBooleanParams("firstRunFindFriend",true);
                }
                return false;
            }
        });
        tabFindFriend.setIndicator(viewFindFriend);
        intent = new Intent(this, FindFriendActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
        tabFindFriend.setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));




        // Tabs are added in this order, so their indexes are Friends 0, Pending 1, Alarm 2,
        // History 3, Find Friend 4. The index checks in the touch listeners and the "current tab"
        // pref depend on this order.
        tabHost.addTab(tabFriends);
        tabHost.addTab(tabPending);
        tabHost.addTab(tabAlarm);
        tabHost.addTab(tabHistory);
        tabHost.addTab(tabFindFriend);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("homeEvent: ","onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The index is stored as a string. A non-numeric value makes parseInt throw
        // NumberFormatException. Example: "2" selects the Alarm tab, then is reset to "0" so later
        // resumes do not jump again. With "0" the current tab is left as it is.
        int current_tab = Integer.parseInt(prefs.getStringParams("current tab","0"));
        Log.d("homeEvent: ","onResume:====>> current_tab " + current_tab);
        if (current_tab != 0) {
            tabHost.setCurrentTab(current_tab);
            prefs.putStringParams("current tab","0");
        }
        isOnStop = false;
        Log.d("homeEvent: ","onResume:====>> " + isOnStop);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set after super.onStop so the flag shows the activity is no longer visible.
        isOnStop = true;
        Log.d("homeEvent: ","onStop:====>> " + isOnStop);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("homeEvent: ","onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // No call for super().
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        }
        return true;
    }



}
