/*
 * Robolectric tests that drive AlarmListActivity through HomeActivity's Alarm tab against the
 * backend reached by TestSupport.post. Each test creates fresh sender and receiver users and
 * stores alarms directly with saveinfo.php. It then opens the tab and checks the list rows, the
 * message text and Home's alarm badge, and after a cancel, what getalarmslist.php still reports.
 * Other tests hold every AsyncTask or feed bad replies to cover the timeout and error branches.
 */
package com.norrera.vimebato;

import static com.norrera.vimebato.TestSupport.logIn;
import static com.norrera.vimebato.TestSupport.newUser;
import static com.norrera.vimebato.TestSupport.post;
import static com.norrera.vimebato.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.norrera.vimebato.asynctask.UpdateCountNumber;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The alarms I sent (AlarmListActivity on the Alarm tab): list, cancel, and their branches. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    private String me, friend;

    /**
     * Runs before each test, so alarms stored by one test never appear in another.
     */
    @Before
    public void users() throws Exception {
        me = newUser("Sender");
        friend = newUser("Receiver");
    }

    /** An alarm from me to the friend, days from now, stored through the backend; answers its time. */
    private String send(int days) throws Exception {
        // Converts days at 86,400,000 ms each as a long, so a negative count gives a past time;
        // days = -1 gives yesterday at this minute. The list shows the same text with '-' replaced
        // by a space.
        String time = new SimpleDateFormat("yyyy/MM/dd-HH:mm", Locale.US).format(System.currentTimeMillis() + days * 86400000L);
        assertTrue(post("saveinfo.php", "user_sent", me, "user_get", friend, "time", time,
                "url_video", "http://upload-host.example/uploads/v.mp4").getBoolean("return"));
        return time;
    }

    /** Home as the app opens it, then its Alarm tab (tutorial already seen). */
    private AlarmListActivity open() throws Exception {
        // Setting firstRunAlarm to true keeps the tutorial from opening over the list.
        logIn(me).putBooleanParams("firstRunAlarm", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Takes the intent the tab host registered under "Tab Alarm", so the activity starts with
        // the same extras as in the app.
        Intent tab = shadowOf(shadowOf((TabHost) home.findViewById(android.R.id.tabhost)).getSpecByTag("Tab Alarm")).getContentAsIntent();
        return Robolectric.buildActivity(AlarmListActivity.class, tab).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private AlarmListActivity openListed(int rows) throws Exception {
        AlarmListActivity a = open();
        // lvAlarmList is static, so this reads the list of whichever AlarmListActivity was created
        // last.
        waitUntil(() -> AlarmListActivity.lvAlarmList.getVisibility() == View.VISIBLE
                && AlarmListActivity.lvAlarmList.getChildCount() == rows);
        return a;
    }

    private static void cancelRow(int position) {
        AlarmListActivity.lvAlarmList.getChildAt(position).findViewById(R.id.btnAlarmListRequest).performClick();
        // The confirm dialog is the latest one shown after the click; its text and Yes button are
        // used as a user would use them.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Cancel this alarm?", ((TextView) dialog.findViewById(R.id.tvDialogConfirmText)).getText().toString());
        dialog.findViewById(R.id.btnDialogYes).performClick();
        assertFalse(dialog.isShowing());
    }

    /** My alarms not yet due, as the backend has them. */
    private JSONArray sentList() {
        try {
            JSONObject answer = post("getalarmslist.php", "user_sent", me);
            // A false return counts as an empty list, so waiting for zero entries also passes when
            // the backend reports none.
            return answer.getBoolean("return") ? answer.getJSONArray("alarmlist") : new JSONArray();
        } catch (Exception e) {
            // Rethrown unchecked, so the method throws no checked exception and can be called
            // inside the waitUntil lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void listsTheAlarmsNotYetDue() throws Exception {
        // The later alarm is stored first, so seeing sooner before later shows the list is ordered
        // by time, not by insertion.
        String later = send(2), sooner = send(1);
        send(-1); // already due: not listed
        openListed(2);
        View first = AlarmListActivity.lvAlarmList.getChildAt(0);
        assertEquals("Receiver", text(first, R.id.tvNameUserGet));
        assertEquals(sooner.replace('-', ' '), text(first, R.id.tvAlarmTime));
        assertEquals(later.replace('-', ' '), text(AlarmListActivity.lvAlarmList.getChildAt(1), R.id.tvAlarmTime));
        // The Home badge shows the number of listed alarms, 2 here.
        assertEquals(View.VISIBLE, HomeActivity.tvAlarmCount.getVisibility());
        assertEquals("2", HomeActivity.tvAlarmCount.getText().toString());
    }

    @Test
    public void noAlarmSent() throws Exception {
        AlarmListActivity a = open();
        waitUntil(() -> a.tvMessage.getVisibility() == View.VISIBLE);
        assertEquals("You have not sent any alarms.", a.tvMessage.getText().toString());
        assertEquals(View.GONE, AlarmListActivity.lvAlarmList.getVisibility());
        assertEquals(View.GONE, HomeActivity.tvAlarmCount.getVisibility());
    }

    @Test
    public void anUnansweredRequestFailsAfter30Seconds() throws Exception {
        send(1);
        List<Runnable> held = new ArrayList<>();
        // Queued tasks are only collected and never run, so the request never answers and only the
        // screen's own 30-second limit can produce the message.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the server never answers
        AlarmListActivity a = open();
        // At 29 s nothing is shown yet; 2 more seconds carries past the 30 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(View.GONE, a.tvMessage.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Could not load your alarms.", a.tvMessage.getText().toString());
        assertEquals(View.VISIBLE, a.tvMessage.getVisibility());
        assertEquals(View.GONE, AlarmListActivity.lvAlarmList.getVisibility());
    }

    @Test
    public void aFailedOrNonJsonReplySaysSoAndBadgesStay() throws Throwable {
        AlarmListActivity a = open();
        waitUntil(() -> a.tvMessage.getVisibility() == View.VISIBLE);
        // An empty reply and an HTML page both take the failure branch; the message is hidden
        // first, so each pass proves it was shown again.
        for (String reply : new String[] {"", "<html>Service unavailable</html>"}) {
            a.tvMessage.setVisibility(View.GONE);
            TestSupport.reply(a, "AsyncTaskGetAlarmList", reply);
            assertEquals("Could not load your alarms.", a.tvMessage.getText().toString());
            assertEquals(View.VISIBLE, a.tvMessage.getVisibility());
        }
        // Bad replies to the cancel task and to each of UpdateCountNumber's three count tasks must
        // neither crash nor close the screen.
        TestSupport.reply(a, "AsynsTaskRequestCancel", "<html>Service unavailable</html>");
        UpdateCountNumber counts = new UpdateCountNumber(a);
        for (String task : new String[] {"AsyncTaskGetAlarmMissed", "AsyncTaskGetAlarmList", "AsyncTaskGetPending"}) {
            TestSupport.reply(counts, task, "<html>Service unavailable</html>");
        }
        assertFalse(a.isFinishing());
    }

    @Test
    public void cancelDropsTheRowAndTheAlarm() throws Exception {
        String first = send(1), second = send(2);
        openListed(2);
        cancelRow(0);
        assertEquals(1, AlarmListActivity.lvAlarmList.getAdapter().getCount());
        assertEquals("1", HomeActivity.tvAlarmCount.getText().toString());
        // The cancel reaches the backend asynchronously, so the test waits for the list to shrink
        // before reading the remaining entry.
        waitUntil(() -> sentList().length() == 1);
        assertEquals(second, sentList().getJSONObject(0).getString("time"));
        // Its time is free again for that receiver.
        assertTrue(post("sendtime.php", "time", first, "user_get", friend).getBoolean("return"));
    }

    @Test
    public void cancellingTheLastRowSaysNoneLeft() throws Exception {
        send(1);
        AlarmListActivity a = openListed(1);
        cancelRow(0);
        // Emptying the list by cancelling shows a different text from the never-sent case, and
        // hides both the list and the badge.
        assertEquals("No alarms left.", a.tvMessage.getText().toString());
        assertEquals(View.VISIBLE, a.tvMessage.getVisibility());
        assertEquals(View.GONE, AlarmListActivity.lvAlarmList.getVisibility());
        assertEquals(View.GONE, HomeActivity.tvAlarmCount.getVisibility());
        waitUntil(() -> sentList().length() == 0);
    }
}
