/*
 * Exercises the find-friend search tab and the pending-requests tab against the backend reached
 * through TestSupport.post, driving each screen under Robolectric. Each test creates fresh users
 * whose names share a random token and sets up requests or friendships with direct backend calls.
 * It then opens the tab the way HomeActivity's TabHost would and reads rows back through the list
 * adapter. Screens fill in asynchronously, so content checks follow a waitUntil on a visibility or
 * a message text. Lists and badges are read through static fields such as lvFindFriend,
 * lvPendingContact and tvPendingCount, not through views of the returned activity.
 */
package com.norrera.vimebato;

import static com.norrera.vimebato.TestSupport.befriend;
import static com.norrera.vimebato.TestSupport.logIn;
import static com.norrera.vimebato.TestSupport.newUser;
import static com.norrera.vimebato.TestSupport.post;
import static com.norrera.vimebato.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Find friends and add one (FindFriendActivity); pending requests, accept and not now (PendingActivity). */
@RunWith(RobolectricTestRunner.class)
public class FindPendingTest {

    /**
     * Gives "q" plus the first 8 characters of a random UUID, e.g. "q1a2b3c4d". Names built on it
     * match only this test's own users, so searches do not pick up users left by other tests.
     */
    private static String token() {
        return "q" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Logs the user in, opens HomeActivity (it owns the badges) and then the tab's activity, as the TabHost does. */
    private static <T extends Activity> ActivityController<T> openTab(String user, String tag, Class<T> cls) throws Exception {
        // Logging in comes before any activity is built, so both screens start as this user.
        logIn(user);
        // HomeActivity is set up for its TabHost and for the badge views that the pending tests
        // read afterwards.
        TabHost tabs = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(android.R.id.tabhost);
        // The tab's activity is built from the content intent that the spec registered under this
        // tag.
        return Robolectric.buildActivity(cls, shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent()).setup();
    }

    /** A request from one user to the other, answered by the other with this status (1 leaves it waiting). */
    private static void request(String from, String to, int status) throws Exception {
        // Sends the request through addfriends.php; status 1 returns here, so the request stays
        // waiting.
        post("addfriends.php", "user_id1", from, "user_id2", to);
        if (status == 1) return;
        // acceptfriends.php with only user_id2 lists the target's waiting requests under
        // followerlist. Element 0 is the request just sent because every caller passes a freshly
        // created target.
        JSONObject waiting = post("acceptfriends.php", "user_id2", to).getJSONArray("followerlist").getJSONObject(0);
        // Answers by the request's id_friend; for example, status 3 later shows as "Refused" in
        // the search results.
        post("acceptfriends.php", "id_friend", String.valueOf(waiting.getInt("id_friend")), "status", String.valueOf(status));
    }

    /**
     * Builds a fresh row view for each adapter position with getView(i, null, list) instead of
     * reading laid-out children, so every row is seen. Buttons work too because Button extends
     * TextView.
     */
    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Rethrows any failure as an AssertionError, so callers inside conditions need not handle
     * checked exceptions.
     */
    private static boolean listsFriend(String user, String name) {
        try {
            JSONObject answer = post("getfriendslist.php", "user_id1", user);
            // optJSONArray gives null when the key is absent, and the loop condition treats that
            // as no friends.
            JSONArray rows = answer.optJSONArray("friendlist");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                if (rows.getJSONObject(i).getString("name").equals(name)) return true;
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- find friends ----

    @Test
    public void searchShowsEachRowStateAndAnEmptyBoxShowsTheHint() throws Exception {
        // One user for each button state: none has no link ("Add"), waiting has an unanswered
        // request, friend is befriended and refused was answered with 3.
        String t = token();
        String me = newUser(t + "me");
        String none = newUser(t + "a"), waiting = newUser(t + "b"), friend = newUser(t + "c"), refused = newUser(t + "d");
        request(me, waiting, 1);
        befriend(me, friend);
        request(me, refused, 3);
        FindFriendActivity activity = openTab(me, "Tab Find Friend", FindFriendActivity.class).get();

        // First run: the tutorial covers the screen until touched.
        View tutorial = activity.findViewById(R.id.rlTutorialFirstRunFindFriend);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // While the tutorial is visible, the result list does not take input.
        assertFalse(FindFriendActivity.lvFindFriend.isEnabled());
        // A single ACTION_DOWN anywhere on the overlay is enough to dismiss it.
        tutorial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(FindFriendActivity.lvFindFriend.isEnabled());

        EditText search = activity.findViewById(R.id.edtSearchFriend);
        // The upper-cased token, e.g. "Q1A2B3C4D", still finds the lower-case names, which shows
        // that the search ignores case.
        search.setText(t.toUpperCase());
        ListView list = FindFriendActivity.lvFindFriend;
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(List.of(t + "a", t + "b", t + "c", t + "d"), column(list, R.id.tvFindNickname));
        assertEquals(List.of("Add", "Waiting", "Friend", "Refused"), column(list, R.id.btnFindRequest));
        // Only the "Add" row's button is clickable; a "Waiting" row's button is disabled.
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.btnFindRequest).isEnabled());
        assertFalse(list.getAdapter().getView(1, null, list).findViewById(R.id.btnFindRequest).isEnabled());

        // Clearing the box hides the list at once, with no wait, and puts back the search hint.
        search.setText("");
        TextView message = activity.findViewById(R.id.tvListViewFindempty);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(activity.getString(R.string.text_search_by_name_email), message.getText().toString());
    }

    /**
     * A fresh token plus "nobody" can match no user, so the empty message changes to the no-result
     * text.
     */
    @Test
    public void searchMatchingNobodySaysSo() throws Exception {
        FindFriendActivity activity = openTab(newUser(token()), "Tab Find Friend", FindFriendActivity.class).get();
        ((EditText) activity.findViewById(R.id.edtSearchFriend)).setText(token() + "nobody");
        TextView message = activity.findViewById(R.id.tvListViewFindempty);
        String expected = activity.getString(R.string.text_no_matching_result);
        // The message text is awaited because the list stays hidden both before and after the
        // reply.
        waitUntil(() -> message.getText().toString().equals(expected));
        assertEquals(View.GONE, FindFriendActivity.lvFindFriend.getVisibility());
    }

    @Test
    public void addSendsARequestAndTheRowShowsWaiting() throws Exception {
        String t = token();
        String me = newUser(t + "me"), other = newUser(t + "other");
        FindFriendActivity activity = openTab(me, "Tab Find Friend", FindFriendActivity.class).get();
        ((EditText) activity.findViewById(R.id.edtSearchFriend)).setText(t + "oth");
        ListView list = FindFriendActivity.lvFindFriend;
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // The list is already visible, so waiting on visibility alone would pass at once; the old
        // adapter is kept to detect the reload.
        Object before = list.getAdapter();

        list.getAdapter().getView(0, null, list).findViewById(R.id.btnFindRequest).performClick();
        // The click is done once a new adapter replaces the kept one and the list is shown again.
        waitUntil(() -> list.getAdapter() != before && list.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Waiting"), column(list, R.id.btnFindRequest));
        // Confirms on the backend side that the other user's first waiting request comes from me.
        JSONObject request = post("acceptfriends.php", "user_id2", other).getJSONArray("followerlist").getJSONObject(0);
        assertEquals(t + "me", request.getString("name"));
    }

    /**
     * Feeds a non-JSON page to three of the activities' tasks. The test passes only if nothing
     * throws and each screen shows its failure text.
     */
    @Test
    public void repliesWithNoJsonShowTheErrorNotACrash() throws Throwable {
        String page = "<html>Service unavailable</html>";
        FindFriendActivity find = openTab(newUser(token()), "Tab Find Friend", FindFriendActivity.class).get();
        TestSupport.reply(find, "AsyncTaskAddFriend", page);
        TestSupport.reply(find, "AsyncTaskFindFriend", page);
        assertEquals(find.getString(R.string.text_error_occurred),
                ((TextView) find.findViewById(R.id.tvListViewFindempty)).getText().toString());

        PendingActivity pending = openTab(newUser(token()), "Tab Pending", PendingActivity.class).get();
        String none = pending.getString(R.string.text_no_result_pending_request);
        // The real first load is awaited before the fake reply, so the real answer cannot
        // overwrite the failure text afterwards.
        waitUntil(() -> pending.tvMessage.getText().toString().equals(none));
        TestSupport.reply(pending, "AsyncTaskGetPending", page);
        assertEquals(pending.getString(R.string.text_failed_to_get_pending_contact), pending.tvMessage.getText().toString());
    }

    // ---- pending requests ----

    @Test
    public void pendingListsMyRequestsSortedWithTheBadge() throws Exception {
        // Requests arrive from b first and then from a, yet the list shows a before b, so it is
        // sorted by name, not by arrival.
        String t = token();
        String me = newUser(t + "me");
        request(newUser(t + "b"), me, 1);
        request(newUser(t + "a"), me, 1);
        openTab(me, "Tab Pending", PendingActivity.class);
        ListView list = PendingActivity.lvPendingContact;
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(List.of(t + "a", t + "b"), column(list, R.id.tvPendingNickname));
        // HomeActivity's pending badge counts the two waiting requests.
        assertEquals(View.VISIBLE, HomeActivity.tvPendingCount.getVisibility());
        assertEquals("2", HomeActivity.tvPendingCount.getText().toString());
    }

    /**
     * With no request, the message stays shown and the badge stays hidden.
     */
    @Test
    public void noPendingRequestSaysSo() throws Exception {
        PendingActivity activity = openTab(newUser(token()), "Tab Pending", PendingActivity.class).get();
        String expected = activity.getString(R.string.text_no_result_pending_request);
        waitUntil(() -> activity.tvMessage.getText().toString().equals(expected));
        assertEquals(View.VISIBLE, activity.tvMessage.getVisibility());
        assertEquals(View.GONE, HomeActivity.tvPendingCount.getVisibility());
    }

    /**
     * Accept is checked at once in the list and badge and later on the backend; "not now" changes
     * only the list.
     */
    @Test
    public void acceptMakesFriendsAndNotNowOnlyHidesTheRequest() throws Exception {
        String t = token();
        String me = newUser(t + "me"), a = newUser(t + "a"), b = newUser(t + "b");
        request(a, me, 1);
        request(b, me, 1);
        ActivityController<PendingActivity> pending = openTab(me, "Tab Pending", PendingActivity.class);
        ListView list = PendingActivity.lvPendingContact;
        waitUntil(() -> list.getVisibility() == View.VISIBLE);

        // Row 0 is a, the first by name; accepting it removes the row without waiting for the
        // backend.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnPendingOk).performClick();
        assertEquals(List.of(t + "b"), column(list, R.id.tvPendingNickname));
        assertEquals("1", HomeActivity.tvPendingCount.getText().toString());
        // The friendship must appear in both users' lists on the backend.
        waitUntil(() -> listsFriend(me, t + "a") && listsFriend(a, t + "me"));

        // "Not now" on the last row empties the list, and the badge hides at zero.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnPendingNotNow).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, HomeActivity.tvPendingCount.getVisibility());
        assertFalse(listsFriend(me, t + "b"));

        // Pausing and resuming reloads from the backend, and b returns, so "not now" was only
        // local.
        pending.pause().resume();
        waitUntil(() -> PendingActivity.lvPendingContact.getVisibility() == View.VISIBLE);
        assertEquals(List.of(t + "b"), column(PendingActivity.lvPendingContact, R.id.tvPendingNickname));
    }

    /**
     * Accepting the only request swaps the list for the empty message and hides the badge in the
     * same step.
     */
    @Test
    public void acceptingTheLastRequestHidesTheBadgeAndSaysNoneLeft() throws Exception {
        String t = token();
        String me = newUser(t + "me");
        request(newUser(t + "a"), me, 1);
        PendingActivity activity = openTab(me, "Tab Pending", PendingActivity.class).get();
        ListView list = PendingActivity.lvPendingContact;
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, HomeActivity.tvPendingCount.getVisibility());

        list.getAdapter().getView(0, null, list).findViewById(R.id.btnPendingOk).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, HomeActivity.tvPendingCount.getVisibility());
        assertEquals(View.VISIBLE, activity.tvMessage.getVisibility());
        assertEquals(activity.getString(R.string.text_no_result_pending_request), activity.tvMessage.getText().toString());
        waitUntil(() -> listsFriend(me, t + "a"));
    }
}
