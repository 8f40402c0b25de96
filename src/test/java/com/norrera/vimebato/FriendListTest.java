/*
 * Tests HomeActivity's five tabs and badges, and FriendListActivity with its adapter and dialogs,
 * against the backend reached through TestSupport.post. home() logs a user in and builds
 * HomeActivity, storing the controller and PREFS in fields that tabHost, tab, waitForList and the
 * prefs checks then use. Calling home or friends for another user therefore switches every later
 * helper to that user. Rows are read from laid-out ListView children after idling the main looper.
 * A tap's outcome is judged by whether Robolectric's latest dialog or latest toast changes, and
 * each pair's backend status is read from checkrealtime.php.
 */
package com.norrera.vimebato;

import static com.norrera.vimebato.TestSupport.befriend;
import static com.norrera.vimebato.TestSupport.newUser;
import static com.norrera.vimebato.TestSupport.post;
import static com.norrera.vimebato.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.norrera.vimebato.data.FriendsAdapter;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.VimeFriend;
import com.norrera.vimebato.dialog.ConfigRemoveFriendDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The home tabs and the friend list (list, search, alarm switch, sleep mode, remove, pick a friend). */
@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

    /**
     * Set by each home() call and replaced by the next one, so it always belongs to the most
     * recently opened user.
     */
    private ActivityController<HomeActivity> home;
    /**
     * The logged-in user's preferences returned by logIn. waitForList and many assertions read
     * them.
     */
    private PREFS prefs;

    /** The user's phone after login: HomeActivity with its tabs. */
    private HomeActivity home(String userId) throws Exception {
        prefs = TestSupport.logIn(userId);
        // Blanking the sleep-mode value lets waitForList tell when the list screen has read it
        // afresh, since it waits for a non-empty value.
        prefs.putStringParams("denyOrAcceptAllAlarm", ""); // each user's own phone: no sleep mode read yet
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        return home.get();
    }

    /** The TabHost in HomeActivity's content (Robolectric's TabActivity.getTabHost() answers a new, empty one). */
    private TabHost tabHost() {
        return home.get().findViewById(android.R.id.tabhost);
    }

    /** Starts a tab's embedded activity from the tab's own intent (the TabHost does not under Robolectric). */
    private <T extends Activity> ActivityController<T> tab(String tag, Class<T> cls) {
        Intent intent = shadowOf(shadowOf(tabHost()).getSpecByTag(tag)).getContentAsIntent();
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The Friends tab of this user, once its list (count rows, or the empty message) and sleep mode are loaded. */
    private FriendListActivity friends(String userId, int count) throws Exception {
        // Rebuilds HomeActivity for this user before opening the tab, so each call also swaps home
        // and prefs.
        home(userId);
        FriendListActivity list = tab("Tab Friends", FriendListActivity.class).get();
        waitForList(list, count);
        return list;
    }

    /**
     * Waits until sleep mode is loaded and then either the no-friend text (count 0) or an adapter
     * holding exactly count items with the empty message gone. For count 1, an adapter that still
     * holds 0 or 2 items keeps it waiting.
     */
    private void waitForList(FriendListActivity list, int count) throws Exception {
        ListView lv = list.findViewById(R.id.lvFriends);
        TextView message = list.findViewById(R.id.tvListViewFriendsEmpty);
        waitUntil(() -> !prefs.getStringParams("denyOrAcceptAllAlarm").isEmpty() && (count == 0
                ? message.getText().toString().equals(list.getString(R.string.text_no_friend))
                : lv.getAdapter() != null && lv.getAdapter().getCount() == count && message.getVisibility() == View.GONE));
    }

    private static View row(FriendListActivity list, int position) {
        ListView lv = list.findViewById(R.id.lvFriends);
        // Idles 100 ms of main-looper time so pending layout runs before a child is read.
        // getChildAt indexes shown rows, which matches adapter positions for these short lists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return lv.getChildAt(position);
    }

    private static String names(FriendListActivity list) {
        ListView lv = list.findViewById(R.id.lvFriends);
        StringBuilder names = new StringBuilder();
        // Joins the adapter items' names with spaces and trims the last one, e.g. "Adam bob Carl".
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names.append(((VimeFriend) lv.getAdapter().getItem(i)).getFriendName()).append(' ');
        }
        return names.toString().trim();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text from R.id.text in the latest toast's view, or gives null when no toast
        // has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    private static int drawn(View view, boolean background) {
        // Gives the resource id the view's drawable was created from: its background when
        // background is true, otherwise the ImageView's image.
        return shadowOf(background ? view.getBackground() : ((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row: true when the choose dialog opens (closed again here), false on the "blocked" toast. */
    private static boolean tapAllowed(FriendListActivity list, int position) throws Exception {
        // The latest dialog and toast are remembered before the tap, so a change to either one
        // shows which outcome happened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Toast toast = ShadowToast.getLatestToast();
        row(list, position).findViewById(R.id.rlFriendsClick).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != dialog || ShadowToast.getLatestToast() != toast);
        boolean allowed = ShadowDialog.getLatestDialog() != dialog;
        if (allowed) {
            // The new dialog is closed so the next tap starts from a clean screen.
            ShadowDialog.getLatestDialog().findViewById(R.id.lnDialogChooseClose).performClick();
        } else {
            assertEquals(list.getString(R.string.text_be_blocked_send_alarm), toast());
        }
        // Either way, the adapter's static one-click flag must be false again once the outcome
        // shows.
        assertFalse(FriendsAdapter.checkOneClickWhenWaitAsyc);
        return allowed;
    }

    /** The friendship's status as the backend holds it (0 both accept, 1 column 1 only, 2 column 2 only, 3 none). */
    private static int status(String me, String friend) {
        try {
            // Any failure becomes an AssertionError, so callers inside waitUntil conditions need
            // not handle checked exceptions.
            return post("checkrealtime.php", "myid", me, "id_friend", friend).getJSONObject("checkalarm").getInt("alarm");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void touchTab(int id) {
        // A single ACTION_DOWN at (0, 0) on the tab indicator with this id.
        tabHost().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    // ---- HomeActivity ----

    @Test
    public void homeShowsFiveTabsBadgesCappedAt99AndTheRequestedTab() throws Exception {
        // Vic's request to Uma gives the pending badge 1.
        String uma = newUser("Uma"), vic = newUser("Vic");
        post("addfriends.php", "user_id1", vic, "user_id2", uma);
        // Uma sends 100 alarms with distinct times: day 1 + i/60 and minute i%60, so i = 75 gives
        // 2099/01/02-10:15.
        for (int i = 0; i < 100; i++) {
            post("saveinfo.php", "user_sent", uma, "user_get", vic, "time",
                    String.format("2099/01/%02d-10:%02d", 1 + i / 60, i % 60), "url_video", "http://upload-host.example/v.mp4");
        }
        // One alarm comes back to Uma; the history badge later shows 1.
        post("saveinfo.php", "user_sent", vic, "user_get", uma, "time", "2000/01/01-10:00", "url_video", "http://upload-host.example/v.mp4");
        home(uma);
        String[] tags = {"Tab Friends", "Tab Pending", "Tab Alarm", "Tab History", "Tab Find Friend"};
        int[] indicators = {R.id.rlTabFriend, R.id.rlTabPending, R.id.rlTabAlarm, R.id.rlTabHistory, R.id.rlTabFindFriend};
        // Tab index i must map to tags[i] and to an indicator view containing indicators[i].
        for (int i = 0; i < tags.length; i++) {
            tabHost().setCurrentTab(i);
            assertEquals(tags[i], tabHost().getCurrentTabTag());
            assertNotNull(shadowOf(shadowOf(tabHost()).getCurrentTabSpec()).getIndicatorAsView().findViewById(indicators[i]));
        }
        tabHost().setCurrentTab(0);
        // Right after HomeActivity's setup the badges are still hidden; they appear only once the
        // Friends tab's activity is started below.
        assertEquals(View.GONE, HomeActivity.tvPendingCount.getVisibility());

        tab("Tab Friends", FriendListActivity.class);
        waitUntil(() -> HomeActivity.tvAlarmCount.getVisibility() == View.VISIBLE
                && HomeActivity.tvPendingCount.getVisibility() == View.VISIBLE
                && HomeActivity.tvHistoryCount.getVisibility() == View.VISIBLE);
        assertEquals("99", HomeActivity.tvAlarmCount.getText().toString()); // 100 sent alarms
        assertEquals("1", HomeActivity.tvPendingCount.getText().toString());
        assertEquals("1", HomeActivity.tvHistoryCount.getText().toString());

        // ShowMissedAlarmNotifyActivity asks for the History tab; the next resume shows it, once.
        prefs.putStringParams("current tab", "3");
        home.pause().resume();
        assertEquals(3, tabHost().getCurrentTab());
        assertEquals("0", prefs.getStringParams("current tab"));
    }

    @Test
    public void historyTabRecordsOnlyItsOwnTutorial() throws Exception {
        // Touching the History indicator while that tab is current dismisses its tutorial; a Find
        // Friend screen built afterwards still shows its own.
        home(newUser("Hal"));
        tab("Tab History", HistoryActivity.class);
        tabHost().setCurrentTab(3);
        touchTab(R.id.rlTabHistory);
        assertEquals(View.GONE, HistoryActivity.rlTutorialFirstRunHistory.getVisibility());
        tab("Tab Find Friend", FindFriendActivity.class);
        assertEquals(View.VISIBLE, FindFriendActivity.rlTutorialFirstRunFindFriend.getVisibility());
    }

    @Test
    public void findTabRecordsOnlyItsOwnTutorial() throws Exception {
        // The mirror case: the Find Friend touch records only that tab's tutorial, and History's
        // tutorial stays visible.
        home(newUser("Fay"));
        tab("Tab Find Friend", FindFriendActivity.class);
        tabHost().setCurrentTab(4);
        touchTab(R.id.rlTabFindFriend);
        assertEquals(View.GONE, FindFriendActivity.rlTutorialFirstRunFindFriend.getVisibility());
        tab("Tab History", HistoryActivity.class);
        assertEquals(View.VISIBLE, HistoryActivity.rlTutorialFirstRunHistory.getVisibility());
    }

    // ---- FriendListActivity ----

    @Test
    public void listIsSortedSearchedAndTutorialsAreDismissed() throws Exception {
        String ann = newUser("Ann");
        // A new user has no friends, so the first visit shows the empty message and the first-run
        // tutorial.
        FriendListActivity list = friends(ann, 0);
        View tutorial = list.findViewById(R.id.rlWrapTutorialFirstRun);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertFalse(list.findViewById(R.id.rlFriendListView).isEnabled());
        tutorial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(list.findViewById(R.id.rlFriendListView).isEnabled());

        for (String name : new String[] {"bob", "Carl", "Adam"}) {
            befriend(ann, newUser(name));
        }
        // Resuming home and building a new tab controller makes the list load the three new
        // friends.
        home.pause().resume();
        ActivityController<FriendListActivity> again = tab("Tab Friends", FriendListActivity.class);
        list = again.get();
        waitForList(list, 3);
        assertEquals("Adam bob Carl", names(list)); // by name, case aside (not "Adam Carl bob")
        // The first friend after an empty first visit shows the first-friend tutorial.
        View firstFriend = list.findViewById(R.id.rlTutorialFirstFriend);
        assertEquals(View.VISIBLE, firstFriend.getVisibility());
        firstFriend.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.GONE, firstFriend.getVisibility());

        TextView search = list.findViewById(R.id.edtSearchFriends);
        // "AR" matches "Carl" regardless of case but not "Adam" or "bob".
        search.setText("AR");
        assertEquals("Carl", names(list));
        ListView lv = list.findViewById(R.id.lvFriends); // a tap on the row beside its name picks Carl, not Adam
        // With the filter on, row 0 is Carl, and the click stores the filtered item's id as the
        // receiver.
        lv.performItemClick(row(list, 0), 0, 0);
        assertEquals(((VimeFriend) lv.getAdapter().getItem(0)).getFriendId(), prefs.getStringParams("userReceiveId"));
        // "zz" matches nobody: the list hides and the message switches to the no-result text.
        search.setText("zz");
        assertEquals(View.GONE, list.findViewById(R.id.lvFriends).getVisibility());
        assertEquals(list.getString(R.string.text_no_result),
                ((TextView) list.findViewById(R.id.tvListViewFriendsEmpty)).getText().toString());
        search.setText("");
        assertEquals("Adam bob Carl", names(list));
    }

    @Test
    public void alarmSwitchChangesStatusBothWaysAndDecidesWhoMaySend() throws Exception {
        // A user may send only while the friend's column accepts: Ann (column 1) at status 0 or 2,
        // Ben (column 2) at 0 or 1. Each switch click clears or restores the clicker's own column,
        // e.g. Ann at 3 restores column 1, which gives 1.
        String a = newUser("Ann"), b = newUser("Ben");
        befriend(a, b); // Ann is column 1, Ben column 2
        FriendListActivity ann = friends(a, 1);
        // A fresh friendship starts at 0, so Ann's switch shows on.
        assertEquals(R.drawable.switch_on, drawn(row(ann, 0).findViewById(R.id.imgvFriendOnOff), true));
        row(ann, 0).findViewById(R.id.imgvFriendOnOff).performClick(); // 0 in column 1 -> 2
        // The backend change is awaited before the switch image is read.
        waitUntil(() -> status(a, b) == 2);
        assertEquals(R.drawable.switch_off, drawn(row(ann, 0).findViewById(R.id.imgvFriendOnOff), true));
        assertTrue(tapAllowed(ann, 0)); // Ben still takes alarms

        // Opening Ben's tab replaces home and prefs with his, so the later prefs reads are Ben's.
        FriendListActivity ben = friends(b, 1); // Ben sees 2 in column 2: his switch on, Ann refuses
        assertEquals(R.drawable.switch_on, drawn(row(ben, 0).findViewById(R.id.imgvFriendOnOff), true));
        assertFalse(tapAllowed(ben, 0));
        row(ben, 0).findViewById(R.id.imgvFriendOnOff).performClick(); // 2 in column 2 -> 3
        waitUntil(() -> status(a, b) == 3);
        assertFalse(tapAllowed(ben, 0));

        // Back to Ann with a freshly loaded list that reflects status 3.
        ann = friends(a, 1);
        row(ann, 0).findViewById(R.id.imgvFriendOnOff).performClick(); // 3 in column 1 -> 1
        waitUntil(() -> status(a, b) == 1);
        assertFalse(tapAllowed(ann, 0));
        ben = friends(b, 1);
        assertTrue(tapAllowed(ben, 0)); // 1 in column 2
        row(ben, 0).findViewById(R.id.imgvFriendOnOff).performClick(); // 1 -> 0
        waitUntil(() -> status(a, b) == 0);
    }

    @Test
    public void sleepModeRefusesAlarmsAndAFailedSwitchSaysSo() throws Exception {
        // Covers sleep mode, the whole-account switch in the list's header, which is separate from
        // the per-row switch.
        String a = newUser("Ann"), b = newUser("Ben");
        befriend(a, b);
        FriendListActivity ann = friends(a, 1);
        ImageView moonSun = ann.findViewById(R.id.rlFriendsTopUnder).findViewById(R.id.imgvFriendOnOff);
        // Sun is shown while sleep mode is off.
        assertEquals(R.drawable.icon_sun, drawn(moonSun, false));
        moonSun.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        // After the dialog is confirmed, the stored mode turns to "0" and the icon to the moon;
        // moonmode.php then reports "1" for Ann.
        waitUntil(() -> prefs.getStringParams("denyOrAcceptAllAlarm").equals("0"));
        assertEquals(R.drawable.icon_moon, drawn(moonSun, false));
        assertEquals("1", post("moonmode.php", "user_id", a).getString("message"));

        assertFalse(tapAllowed(friends(b, 1), 0)); // checkrealtime answers 3 for a sleeper

        // The backend refusing the change (it knows no such user) leaves the moon and says so.
        ImageView moon = friends(a, 1).findViewById(R.id.rlFriendsTopUnder).findViewById(R.id.imgvFriendOnOff);
        assertEquals(R.drawable.icon_moon, drawn(moon, false));
        // A stored user id of "0" makes the next switch request fail on the backend side.
        prefs.putStringParams("userId", "0");
        moon.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        // The error toast is awaited; the icon must still be the moon afterwards.
        waitUntil(() -> ann.getString(R.string.text_error).equals(toast()));
        assertEquals(R.drawable.icon_moon, drawn(moon, false));
    }

    @Test
    public void longPressRemovesAFriend() throws Exception {
        // Row 0 is Bea because the list is sorted by name, so removing it leaves "Cid".
        String a = newUser("Ann");
        befriend(a, newUser("Bea"));
        befriend(a, newUser("Cid"));
        FriendListActivity ann = friends(a, 2);
        // A marker value: if the long press were also handled as a tap, it would be replaced by
        // the friend's id.
        prefs.putStringParams("userReceiveId", "earlier");
        // held as on a phone: down, past the long-press time, up
        View held = row(ann, 0).findViewById(R.id.rlFriendsClick);
        held.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idles past the platform long-press timeout plus 200 ms, so the long press fires before
        // the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The remove dialog is captured before ACTION_UP, so the later check proves that lifting
        // opened nothing new.
        Dialog remove = ShadowDialog.getLatestDialog();
        held.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(FriendsAdapter.checkOneClickWhenWaitAsyc);
        assertEquals("earlier", prefs.getStringParams("userReceiveId"));
        assertTrue(remove == ShadowDialog.getLatestDialog() && remove.isShowing());
        // Confirming removes the friend in the list, shows the success toast and leaves one friend
        // on the backend.
        remove.findViewById(R.id.btnYes).performClick();
        waitUntil(() -> names(ann).equals("Cid"));
        assertEquals(ann.getString(R.string.text_remove_successfully), toast());
        assertEquals(1, post("getfriendslist.php", "user_id1", a).getJSONArray("friendlist").length());
    }

    @Test
    public void repliesWithNoJsonAreFailuresNotCrashes() throws Throwable {
        String a = newUser("Ann");
        befriend(a, newUser("Ben"));
        FriendListActivity ann = friends(a, 1);
        String page = "<html>Service unavailable</html>";
        VimeFriend ben = (VimeFriend) ((ListView) ann.findViewById(R.id.lvFriends)).getAdapter().getItem(0);
        // A failed removal reports itself with the unsuccessful-removal toast.
        TestSupport.reply(new ConfigRemoveFriendDialog(ann, ben), "AsyncTaskRemoveFriend", page);
        assertEquals(ann.getString(R.string.remove_unsuccessfully), toast());
        // The flag is set first so the test can see the failed status check clear it again.
        FriendsAdapter.checkOneClickWhenWaitAsyc = true;
        TestSupport.reply(ann, "AsyncTaskCheckCurrentStatus", page);
        assertFalse(FriendsAdapter.checkOneClickWhenWaitAsyc);
        // The last two replies pass as long as nothing throws.
        TestSupport.reply(ann, "AsyncGetMoonSunMode", page);
        TestSupport.reply(ann, "AsyncTaskGetAllFriends", page);
    }

    @Test
    public void tapOnAFriendOpensGalleryOrCamera() throws Exception {
        String a = newUser("Ann"), b = newUser("Ben");
        befriend(a, b);
        FriendListActivity ann = friends(a, 1);
        for (String choice : new String[] {"goToGallery", "goToCamera"}) {
            Dialog before = ShadowDialog.getLatestDialog();
            row(ann, 0).findViewById(R.id.rlFriendsClick).performClick();
            waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
            // The tap stores Ben as the receiver before the choice is made.
            assertEquals(b, prefs.getStringParams("userReceiveId"));
            ShadowDialog.getLatestDialog().findViewById(choice.equals("goToGallery")
                    ? R.id.rlChooseFromGallery : R.id.rlChooseTakePhoto).performClick();
            Intent next = shadowOf(ann).getNextStartedActivity();
            assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(choice, next.getStringExtra("key"));
            assertFalse(FriendsAdapter.checkOneClickWhenWaitAsyc);
        }
    }

    /**
     * Ben drops Ann on the backend only, so Ann's list still shows him.
     */
    @Test
    public void tapOnAFriendWhoRemovedMeMeanwhileKeepsRowsAnswering() throws Exception {
        String a = newUser("Ann"), b = newUser("Ben");
        befriend(a, b);
        FriendListActivity ann = friends(a, 1);
        post("removefriend.php", "user_id1", b, "user_id2", a);
        row(ann, 0).findViewById(R.id.rlFriendsClick).performClick();
        // The flag is set at once on tap, while the status check is still running.
        assertTrue(FriendsAdapter.checkOneClickWhenWaitAsyc);
        // The check's answer must clear the flag, or rows would stay blocked for later taps.
        waitUntil(() -> !FriendsAdapter.checkOneClickWhenWaitAsyc);
    }
}
