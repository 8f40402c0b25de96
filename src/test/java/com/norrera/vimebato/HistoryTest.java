/*
 * Runs the History tab against the live backend and checks the list, the missed-alarm badge,
 * playing a video, the quit dialog's save and quit paths and the settings button. The first setUp
 * renders a one-second video with ffmpeg and uploads it, and later tests reuse that upload. Each
 * test makes new users "Me" and "Sender" and seeds alarms through saveinfo.php with missed(). It
 * then opens HomeActivity and the History tab through openTab and drives the UI with clicks,
 * touches and key events. The list and the badge are statics on HistoryActivity and HomeActivity,
 * so assertions read whichever instance set them last.
 */
package com.norrera.vimebato;

import static com.norrera.vimebato.TestSupport.logIn;
import static com.norrera.vimebato.TestSupport.newUser;
import static com.norrera.vimebato.TestSupport.post;
import static com.norrera.vimebato.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.norrera.vimebato.data.CustomVideoView;
import com.norrera.vimebato.data.Upload;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The History tab (HistoryActivity): missed alarms, play, save, mark watched, settings. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Static so the clip is rendered and uploaded only once per class run; a null videoUrl means
     * that work has not finished yet.
     */
    private static File video;
    private static String videoUrl;
    /**
     * User ids from newUser, new for each test, so one test's alarms never show in another's list.
     */
    private String me, sender;
    /**
     * Assigned by openListed or openTab; view() reads from it, so a test must open a tab before it
     * calls view().
     */
    private HistoryActivity activity;

    @Before
    public void setUp() throws Exception {
        // The check is on videoUrl, not video, so if an earlier upload failed the next test
        // renders and uploads again.
        if (videoUrl == null) {
            // createTempFile already creates the empty file, which is why the ffmpeg command needs
            // -y to overwrite it.
            video = File.createTempFile("vid", ".mp4"); // a small real video, stored through upload.php
            video.deleteOnExit();
            // lavfi's testsrc synthesises a test pattern, here 1 s of 64x48 at 5 fps, so no media
            // file has to be shipped with the tests.
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                    "testsrc=duration=1:size=64x48:rate=5", "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
            // A missing ffmpeg or a failed render fails here, not later as an upload of an empty
            // file.
            assertEquals(0, ffmpeg.waitFor());
            videoUrl = new Upload().uploadVideo(video.getPath());
            assertTrue(videoUrl.startsWith("http://"));
        }
        me = newUser("Me");
        sender = newUser("Sender");
    }

    /** An alarm the sender sent me, days from now (negative: already due); answers its time. */
    private String missed(int days, String url) throws Exception {
        // days * 86400000L is a long product, so -2 gives now minus 172800000 ms, two days back.
        // The format drops seconds, so two alarms made in the same minute get the same time
        // string.
        String time = new SimpleDateFormat("yyyy/MM/dd-HH:mm", Locale.US).format(System.currentTimeMillis() + days * 86400000L);
        // The server's "return" flag must be true, or the alarm was not stored and the later row
        // counts would be wrong.
        assertTrue(post("saveinfo.php", "user_sent", sender, "user_get", me, "time", time, "url_video", url).getBoolean("return"));
        return time;
    }

    /** Home as the app opens it, then one of its tabs. */
    private static <T extends Activity> T openTab(String tag, Class<T> cls) {
        // Home is built first, as at app start, so its static badge view exists before any tab
        // reads or sets it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The tab's content intent is taken from the TabHost spec with this tag, so the tab
        // activity is built with the same intent Home gives it.
        Intent tab = shadowOf(shadowOf((TabHost) home.findViewById(android.R.id.tabhost)).getSpecByTag(tag)).getContentAsIntent();
        return Robolectric.buildActivity(cls, tab).setup().get();
    }

    /** The History tab with its rows shown (the tutorial already seen). */
    private void openListed(int rows) throws Exception {
        // With firstRunHistory already true the tutorial overlay is skipped, so the list is
        // visible at once.
        logIn(me).putBooleanParams("firstRunHistory", true);
        activity = openTab("Tab History", HistoryActivity.class);
        // Waits until the list is visible and holds exactly the expected number of row views.
        waitUntil(() -> HistoryActivity.lvHistoryList.getVisibility() == View.VISIBLE && HistoryActivity.lvHistoryList.getChildCount() == rows);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void tapRow(int position) {
        ListView list = HistoryActivity.lvHistoryList;
        // Passes the row view, its position and its item id, as a real tap would, so the list's
        // item-click listener runs.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private ShadowVideoView player() {
        return shadowOf((CustomVideoView) view(R.id.customVideoView));
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text from the toast's custom layout. It answers null when no toast has been
        // shown, so a waitUntil check that compares it stays free of exceptions.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMissedAlarmsWithBadgeThumbnailAndTutorial() throws Exception {
        // The first alarm is two days due and the second one day. The second points at a URL that
        // was never uploaded, so no frame is registered for it.
        String first = missed(-2, videoUrl), second = missed(-1, "http://upload-host.example/uploads/none.mp4");
        // An alarm that is not due yet must be neither listed nor counted.
        missed(1, videoUrl); // not yet due
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // The host's decoder: a frame for the video's URL (the shadow's getFrameAtTime() reads time 1).
        ShadowMediaMetadataRetriever.addFrame(videoUrl, 1, frame);
        logIn(me);
        // The badge is expected to read 2, the due alarms only, even though three alarms exist.
        openTab("Tab Alarm", AlarmListActivity.class); // another tab sets the History badge too
        waitUntil(() -> HomeActivity.tvHistoryCount.getVisibility() == View.VISIBLE);
        assertEquals("2", HomeActivity.tvHistoryCount.getText().toString());

        activity = openTab("Tab History", HistoryActivity.class);
        View tutorial = view(R.id.rlTutorialFirstRunHistory);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(View.GONE, view(R.id.rlHistoryListTop).getVisibility());
        // A single ACTION_DOWN on the overlay is enough to dismiss it and show the list's top bar.
        tutorial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, tutorial.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rlHistoryListTop).getVisibility());

        ListView list = HistoryActivity.lvHistoryList;
        // Thumbnails load asynchronously, so the test waits for both rows and for the first row's
        // image.
        waitUntil(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(0).findViewById(R.id.img_video)).getDrawable() != null);
        assertEquals("Sender", text(list.getChildAt(0), R.id.tvNameUserGet));
        // Rows are ordered oldest first and show the stored time with '-' replaced by a space, so
        // "yyyy/MM/dd-HH:mm" displays as "yyyy/MM/dd HH:mm".
        assertEquals(first.replace('-', ' '), text(list.getChildAt(0), R.id.tvAlarmTime));
        assertEquals(second.replace('-', ' '), text(list.getChildAt(1), R.id.tvAlarmTime));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.img_video)).getDrawable()).getBitmap();
        // A width of 32 shows the thumbnail is the frame registered above and not some other
        // image.
        assertEquals(32, thumb.getWidth());
        // The row whose URL has no frame keeps an empty image view.
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.img_video)).getDrawable());
        assertEquals("2", HomeActivity.tvHistoryCount.getText().toString());
        assertEquals(View.VISIBLE, HomeActivity.tvHistoryCount.getVisibility());
    }

    @Test
    public void noMissedAlarm() throws Exception {
        logIn(me);
        activity = openTab("Tab History", HistoryActivity.class);
        waitUntil(() -> activity.tvMessage.getVisibility() == View.VISIBLE);
        assertEquals("No alarms here yet.", activity.tvMessage.getText().toString());
        assertEquals(View.GONE, HistoryActivity.lvHistoryList.getVisibility());
    }

    @Test
    public void aFailedOrNonJsonReplySaysSo() throws Throwable {
        logIn(me);
        activity = openTab("Tab History", HistoryActivity.class);
        waitUntil(() -> activity.tvMessage.getVisibility() == View.VISIBLE);
        for (String reply : new String[] {"", "<html>Service unavailable</html>"}) {
            // The message is hidden before each reply, so finding it visible afterwards proves
            // this reply set it.
            activity.tvMessage.setVisibility(View.GONE);
            // Covers both an empty body and an HTML page, neither of which parses as the expected
            // JSON.
            TestSupport.reply(activity, "AsyncTaskGetMissAlarmMissedList", reply);
            assertEquals("An error occurred.", activity.tvMessage.getText().toString());
            assertEquals(View.VISIBLE, activity.tvMessage.getVisibility());
        }
        // A bad reply to the status change must leave the activity open.
        TestSupport.reply(activity, "AsyncChangeStatusHistory", "<html>Service unavailable</html>");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void thumbnailsStillLoadingWhenTheListShrinksStayWithTheirRows() throws Throwable {
        missed(-2, videoUrl);
        missed(-1, "http://upload-host.example/uploads/none.mp4");
        ShadowMediaMetadataRetriever.addFrame(videoUrl, 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        openListed(2);
        // "fewer" is a copy of the real reply, made through its string form, with its first, older
        // entry removed.
        JSONObject all = post("history.php", "user_id", me), fewer = new JSONObject(all.toString());
        fewer.getJSONArray("history").remove(0);
        List<Runnable> held = new ArrayList<>();
        // From here on, tasks sent to the AsyncTask executor are collected in held instead of run,
        // so the first list's thumbnail loads stay pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TestSupport.reply(activity, "AsyncTaskGetMissAlarmMissedList", all.toString());
        TestSupport.reply(activity, "AsyncTaskGetMissAlarmMissedList", fewer.toString());
        held.forEach(Runnable::run); // the first list's thumbnails finish now
        ListView list = HistoryActivity.lvHistoryList;
        waitUntil(() -> list.getChildCount() == 1);
        // The row left is the none.mp4 alarm, which has no frame. The late bitmap from the first
        // list must not end up in it.
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.img_video)).getDrawable());
    }

    @Test
    public void tapPlaysTheVideo() throws Exception {
        missed(-1, videoUrl);
        openListed(1);
        tapRow(0);
        assertEquals(videoUrl, player().getVideoURIString());
        // START means start() was called on the player, so the tap both set the URI and began
        // playback.
        assertEquals(ShadowVideoView.START, player().getCurrentVideoState());
        assertEquals(View.VISIBLE, view(R.id.rlPlayMissVideo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_Back).getVisibility());
        assertEquals(View.GONE, view(R.id.rlSettingMenu).getVisibility());
        assertEquals(View.GONE, HistoryActivity.lvHistoryList.getVisibility());
    }

    @Test
    public void backBarSaveAndQuitSavesTheVideoAndMarksItWatched() throws Exception {
        // Two alarms with the same video. After one is saved and closed, the other must remain.
        missed(-2, videoUrl);
        missed(-1, videoUrl);
        openListed(2);
        assertEquals("2", HomeActivity.tvHistoryCount.getText().toString());
        tapRow(0);
        view(R.id.layout_Back).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Save this video before you quit?", text(dialog.getWindow().getDecorView(), R.id.tvDialogQuitAlarmText));
        click(dialog, R.id.btnSaveAndQuit);
        // While the video downloads, the latest dialog is a ProgressDialog that replaces the
        // question.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitUntil(() -> "Video saved. Alarm closed.".equals(toast()));
        // Saved videos go under DCIM/ViMeBato in external storage. Exactly one file, named VMBT_
        // and digits, must appear.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/ViMeBato").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("VMBT_\\d+\\.mp4"));
        // Byte equality with the rendered clip shows the download is the uploaded video,
        // unchanged.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved[0].toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, view(R.id.rlPlayMissVideo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rlSettingMenu).getVisibility());
        // The count drops to 1 only after the status change reaches the server and the list
        // reloads, hence the wait.
        waitUntil(() -> "1".equals(HomeActivity.tvHistoryCount.getText().toString()) && HistoryActivity.lvHistoryList.getChildCount() == 1);
        // The server, not just the UI, now lists one alarm.
        assertEquals(1, post("history.php", "user_id", me).getJSONArray("history").length());
    }

    @Test
    public void backKeyPlayAgainThenQuitTheLastAlarm() throws Exception {
        missed(-1, videoUrl);
        openListed(1);
        tapRow(0);
        // The back key alone opens the same quit dialog as the back bar.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CustomVideoView) view(R.id.customVideoView)).pause(); // the user paused it
        // Play again must restart playback from the paused state.
        click(dialog, R.id.btnPlayAgain);
        assertEquals(ShadowVideoView.START, player().getCurrentVideoState());
        assertEquals(View.VISIBLE, view(R.id.rlPlayMissVideo).getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(ShadowDialog.getLatestDialog(), R.id.btnQuit);
        // Quitting the last alarm empties the list, which shows the empty message and hides the
        // badge.
        waitUntil(() -> activity.tvMessage.getVisibility() == View.VISIBLE);
        assertEquals("No alarms here yet.", activity.tvMessage.getText().toString());
        assertEquals(View.GONE, HistoryActivity.lvHistoryList.getVisibility());
        assertEquals(View.GONE, HomeActivity.tvHistoryCount.getVisibility());
        assertEquals(View.GONE, view(R.id.rlPlayMissVideo).getVisibility());
    }

    @Test
    public void saveOfAnUnknownUrlFails() throws Exception {
        // A URL containing this test's user id is unique, so no file exists at it and the download
        // fails.
        missed(-1, "http://upload-host.example/uploads/missing-" + me + ".mp4");
        openListed(1);
        tapRow(0);
        view(R.id.layout_Back).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnSaveAndQuit);
        waitUntil(() -> "Could not save the video.".equals(toast()));
        // On failure the player stays open and nothing is written to the save directory.
        assertEquals(View.VISIBLE, view(R.id.rlPlayMissVideo).getVisibility());
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "DCIM/ViMeBato").list().length);
    }

    @Test
    public void tapWithoutConnection() throws Exception {
        missed(-1, videoUrl);
        openListed(1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapRow(0);
        assertEquals("Cannot play the video without an internet connection.", activity.tvMessage.getText().toString());
        assertEquals(View.VISIBLE, activity.tvMessage.getVisibility());
        assertEquals(View.GONE, view(R.id.rlPlayMissVideo).getVisibility());
        // The player was never given a URI, so no playback was attempted.
        assertNull(player().getVideoURIString());
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        logIn(me);
        activity = openTab("Tab History", HistoryActivity.class);
        // Needs no alarms; opening settings is the only thing checked.
        view(R.id.rlSettingMenu).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    }
}
