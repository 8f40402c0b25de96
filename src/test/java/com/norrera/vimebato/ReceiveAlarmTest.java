/*
 * Follows a pushed alarm from arrival to its end. Each alarm is really saved for a past minute,
 * read back from history.php and handed as push data to a newly built MyFirebaseMessagingService.
 * Whether HomeActivity is stopped, in front or not yet built decides whether the push posts a
 * notification or starts AlarmActivity directly, and a second push during a ringing alarm starts
 * ShowMissedAlarmNotifyActivity. Tests then move the main looper's clock with idleFor to reach the
 * timed parts: the receive window, the missed screen's ring and closing. They read the activities'
 * private alarmSound player by reflection, and one test checks that a token refresh is stored and
 * posted.
 */
package com.norrera.vimebato;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.Upload;
import com.norrera.vimebato.service.MyFirebaseIDService;
import com.norrera.vimebato.service.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** An alarm arrives by push (notification or ringing screen), plays, is saved or missed; token refresh. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveAlarmTest {
    /**
     * Static so the clip is rendered once per class run; each alarm() call still uploads it again.
     */
    private static File clip;
    /**
     * JUnit makes a new instance for each test, so these fields, start included, are fresh in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private String receiver;
    private PREFS prefs;
    private final long start = System.currentTimeMillis();
    /**
     * Counts the alarms made in this test. The first is timed at start minus 60000 ms, the second
     * at minus 120000 ms, and so on.
     */
    private int sent;

    @Before
    public void setUp() throws Exception {
        // The host's media framework: every source is a 3 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The app's screens keep their state in statics: each test starts with the app not running.
        Field home = HomeActivity.class.getDeclaredField("homeActivity");
        home.setAccessible(true);
        home.set(null, null);
        HomeActivity.homeAct = null;
        HomeActivity.alarmActivity = null;
        HomeActivity.isOnStop = false;
        AlarmActivity.isOnAlarmActicity = false;
        receiver = TestSupport.newUser("Receiver");
        prefs = TestSupport.logIn(receiver);
    }

    /** A real alarm from a new friend: a small video (ffmpeg) uploaded, saved for a time that has come; the push's data. */
    private Map<String, String> alarm() throws Exception {
        if (clip == null) {
            clip = File.createTempFile("clip", ".mp4");
            clip.deleteOnExit();
            // A 32x32 one-second synthetic test pattern, enough for the app to play and save.
            Process ff = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                    "testsrc=duration=1:size=32x32:rate=5", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
            assertEquals(0, ff.waitFor());
        }
        String sender = TestSupport.newUser("Sender");
        // The sender is made a friend of the receiver before it sends the alarm.
        TestSupport.befriend(sender, receiver);
        String url = new Upload().uploadVideo(clip.getPath());
        // A receiver holds one alarm per minute: each alarm of the test a minute further back.
        String time = new SimpleDateFormat("yyyy/MM/dd-HH:mm", Locale.US).format(new Date(start - 60000L * ++sent));
        assertTrue(TestSupport.post("saveinfo.php", "user_sent", sender, "user_get", receiver, "time", time, "url_video", url)
                .getBoolean("return"));
        JSONObject his = TestSupport.post("history.php", "user_id", receiver).getJSONArray("history")
                .getJSONObject(0);   // the oldest first: the one just sent
        Map<String, String> data = new HashMap<>();
        // The push's contents is the video URL as history.php reports it, which the tests later
        // expect in the player and the intent.
        data.put("contents", his.getString("url"));
        // body carries history's user_sent, which the ringing screen shows followed by the "sent
        // you an alarm" text.
        data.put("body", his.getString("user_sent"));
        // icon is the uploaded file's name, the part after the last '/', and the saved copy is
        // expected under that same name.
        data.put("icon", url.substring(url.lastIndexOf('/') + 1));
        data.put("title", "A video alarm has come");
        // id is the history entry's his_id.
        data.put("id", his.getString("his_id"));
        return data;
    }

    /** Firebase's part: the service built as Android does, handed the push. */
    private static void push(Map<String, String> data) {
        // A fresh service for each push, created through the service lifecycle before the message
        // is handed over.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender-id", data));
    }

    private Notification lastNotification() {
        // Answers the notification at index 0 of those posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    /** The user taps the notification. */
    private AlarmActivity openFromNotification() {
        // Recovers the Intent stored in the notification's PendingIntent, which is what a tap
        // would start.
        Intent open = shadowOf(lastNotification().contentIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
    }

    private <T extends Activity> ActivityController<T> started(Class<T> cls) {
        // Takes and consumes the next activity the app started, and asserts its class before
        // building it with that intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    private static MediaPlayer sound(Activity a) throws Exception {
        // alarmSound is private; this fails with NoSuchFieldException on an activity that lacks
        // it.
        Field f = a.getClass().getDeclaredField("alarmSound");
        f.setAccessible(true);
        return (MediaPlayer) f.get(a);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void back(Activity a) {
        // Sends both down and up, as a real key press does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the test checks anything.
        shadowOf(getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void pushWhileAppIsStoppedPostsNotificationThatOpensTheRingingAlarm() throws Exception {
        // Set up, then paused and stopped, so the app is in the background when the push arrives.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop();
        Map<String, String> data = alarm();
        push(data);
        Notification n = lastNotification();
        assertEquals(data.get("title"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification uses the dark blue colour and the bundled alarm sound resource.
        assertEquals(app.getColor(R.color.color_blue_dark), n.color);
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alarm_sound), n.sound);
        AlarmActivity alarm = openFromNotification();
        assertEquals("Sender " + app.getString(R.string.text_user_send_alarm), text(alarm, R.id.tv_usersend));
        assertTrue(sound(alarm).isPlaying() && sound(alarm).isLooping());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.giftView).getVisibility());
        alarm.findViewById(R.id.btCancel).performClick();   // Cancel quits (the layout's onClick)
        assertFalse(sound(alarm).isPlaying());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void pushWhileAScreenIsInFrontOpensTheAlarmAtOnce() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Clears the starts made during HomeActivity's setup, so started() sees the alarm screen.
        shadowOf(app).clearNextStartedActivities();
        Map<String, String> data = alarm();
        push(data);
        // With a screen in front, no notification is posted at all.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        AlarmActivity alarm = started(AlarmActivity.class).get();
        assertEquals(data.get("contents"), alarm.getIntent().getStringExtra("videoPath"));
        assertTrue(sound(alarm).isPlaying());
    }

    @Test
    public void receiveWithinTheWindowPlaysTheVideoThenSavesIt() throws Exception {
        Map<String, String> data = alarm();
        push(data);
        AlarmActivity alarm = openFromNotification();
        // 10 s have passed since opening, still inside the receive window that the 30 s test shows
        // closing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        alarm.findViewById(R.id.btReceive).performClick();
        assertFalse(sound(alarm).isPlaying());
        View video = alarm.findViewById(R.id.customVideoView);
        ShadowVideoView player = shadowOf((android.widget.VideoView) video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(data.get("contents"), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        player.getOnCompletionListener().onCompletion(null);   // the video ends: the confirm dialog
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        TestSupport.waitUntil(() -> {   // changehistory.php: the alarm leaves the History list
            try {
                // A false "return" means the receiver has no history left, so the alarm was marked
                // done.
                return !TestSupport.post("history.php", "user_id", receiver).getBoolean("return");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        click(confirm, R.id.btnPlayAgain);
        assertFalse(confirm.isShowing());
        // The previous state being START shows the video was started again.
        assertEquals(ShadowVideoView.START, player.getPrevVideoState());   // started a second time

        back(alarm);   // Back after Receive asks too
        Dialog again = ShadowDialog.getLatestDialog();
        // Back opens a new dialog, not the one shown at completion.
        assertNotEquals(confirm, again);
        again.findViewById(R.id.btnSaveAndQuit).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TestSupport.waitUntil(alarm::isFinishing);
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/ViMeBato/" + data.get("icon"));
        // The saved file, named after the push's icon, matches the clip byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void secondPushWhileAlarmIsUpRingsMissedScreenWhoseTapOpensHistory() throws Exception {
        push(alarm());
        AlarmActivity alarm = openFromNotification();
        // A second push while the first alarm is on screen starts the missed-alarm screen instead.
        push(alarm());
        ActivityController<ShowMissedAlarmNotifyActivity> missed = started(ShowMissedAlarmNotifyActivity.class);
        MediaPlayer ring = sound(missed.get());
        assertTrue(ring.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));   // it rings for 5 s, then closes
        assertTrue(missed.get().isFinishing());
        // Destroying the missed screen stops its ring.
        missed.pause().stop().destroy();
        assertFalse(ring.isPlaying());

        push(alarm());
        // Tapping the missed screen's notice closes the ringing alarm and opens Home on the
        // History tab, index 3.
        started(ShowMissedAlarmNotifyActivity.class).get().findViewById(R.id.lnShowNotify).performClick();
        assertTrue(alarm.isFinishing());
        HomeActivity home = started(HomeActivity.class).get();
        assertEquals(3, ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());   // History
    }

    @Test
    public void anAlarmScreenClosedWithoutQuitLetsTheNextAlarmRing() throws Throwable {
        push(alarm());
        Intent open = shadowOf(lastNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(AlarmActivity.class, open).setup().pause().stop().destroy(); // e.g. the system closed it
        // The closed screen must not stop the next alarm from opening and ringing.
        AlarmActivity next = openFromNotification();
        assertFalse(next.isFinishing());
        assertTrue(sound(next).isPlaying());
        // A bad reply to the status change must leave the alarm screen open.
        TestSupport.reply(next, "AsyncChangeStatusHistory", "<html>Service unavailable</html>");
        assertFalse(next.isFinishing());
    }

    @Test
    public void tokenRefreshStoresAndPostsTheToken() throws Exception {
        MyFirebaseIDService service = Robolectric.buildService(MyFirebaseIDService.class).create().get();
        service.onTokenRefresh();
        // The stored token is the one FirebaseInstanceId returns.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getStringParams("idToken"));
        TestSupport.waitUntil(() -> !ShadowLog.getLogsForTag("SentToken ===>").isEmpty());
        // The first log line under the tag is the server's answer to the token post.
        assertEquals("message: Token saved", ShadowLog.getLogsForTag("SentToken ===>").get(0).msg);
    }

    // ---- branches ----

    @Test
    public void receiveAfterTheWindowIsMissedAndBackQuits() throws Exception {
        push(alarm());
        AlarmActivity alarm = openFromNotification();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(29500));   // 30 ticks counted
        // Receive after 29.5 s is too late: the missed message shows instead of the video.
        alarm.findViewById(R.id.btReceive).performClick();
        assertEquals(app.getString(R.string.text_missed_alarm_video), text(alarm, R.id.tvAlarmMessage));
        assertEquals(View.GONE, alarm.findViewById(R.id.customVideoView).getVisibility());
        // Another second passes the 30 s mark; the ring stops and the Back button appears.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));   // the 30 s end
        assertFalse(sound(alarm).isPlaying());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.btBack).getVisibility());
        alarm.findViewById(R.id.btBack).performClick();
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void backWhileRingingIsRefused() throws Exception {
        push(alarm());
        AlarmActivity alarm = openFromNotification();
        back(alarm);
        assertFalse(alarm.isFinishing());
        assertTrue(sound(alarm).isPlaying());
        // Back while ringing is ignored, and no dialog is shown.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withNoConnectionReceiveAndSaveSaySoAndQuitCloses() throws Exception {
        push(alarm());
        AlarmActivity alarm = openFromNotification();
        // The network goes down after the alarm screen has opened.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        alarm.findViewById(R.id.btReceive).performClick();
        assertEquals(app.getString(R.string.text_webview_alarm_internet_error), text(alarm, R.id.tvAlarmMessage));
        assertEquals(View.GONE, alarm.findViewById(R.id.customVideoView).getVisibility());
        back(alarm);
        Dialog confirm = ShadowDialog.getLatestDialog();
        click(confirm, R.id.btnSaveAndQuit);
        assertEquals(app.getString(R.string.text_internet_error),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        // Without a connection the save shows the error toast, starts no progress dialog and
        // leaves the screen open.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(alarm.isFinishing());
        back(alarm);
        // Quit still closes the screen while offline.
        click(ShadowDialog.getLatestDialog(), R.id.btnQuit);
        assertTrue(alarm.isFinishing());
    }
}
