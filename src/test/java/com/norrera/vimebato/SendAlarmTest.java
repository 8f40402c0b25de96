/*
 * Robolectric tests that drive GalleryActivity. Each test lists videos under DCIM, taps one to
 * open the send dialog, picks a time on its wheels and sends, then reads the server's alarm list
 * through TestSupport.post to see what was stored. The helpers below fake what the device would
 * provide: the clock, through the default time zone; video durations, registered with
 * ShadowMediaPlayer under a key built from the file's size; a real oversized clip made by ffmpeg;
 * and finger drags. Order matters: call clockAt and video before gallery, and gallery before open.
 * The default TimeZone and the static bigVideo are shared state, and @After restores the time
 * zone.
 */
package com.norrera.vimebato;

import static com.norrera.vimebato.TestSupport.post;
import static com.norrera.vimebato.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.norrera.vimebato.dialog.BaseDialogUpdate2;
import com.norrera.vimebato.libWheel.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Sending a video alarm from the gallery or the camera, at a time chosen on the wheels. */
@RunWith(RobolectricTestRunner.class)
public class SendAlarmTest {

    /**
     * Matches the server's "time" field: a year/month/day date, a dash, then HH:mm. substring(11)
     * of it is therefore the HH:mm part.
     */
    private static final DateTimeFormatter SEND_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd-HH:mm");
    /**
     * Static, so the slow ffmpeg run in largeVideo happens once and later calls in the same JVM
     * reuse its output.
     */
    private static File bigVideo;
    /**
     * Read when the test instance is built, before any clockAt call, so restoreClock can put the
     * host's zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void mediaFramework() { // the host's part: a descriptor's video is known by its file's size
        // Turns a file descriptor into "bytes:<size>", the same key that video() registers.
        // Durations therefore follow file sizes, so videos meant to differ must have different
        // byte counts, such as 1000, 1001 and 1002 in the first test.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "bytes:" + new FileInputStream(fd).getChannel().size();
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
    }

    @After
    public void restoreClock() {
        // Undoes clockAt so the next test starts with the host's zone.
        TimeZone.setDefault(zone);
    }

    @Test
    public void sendsAVideoAlarmChosenInTheGallery() throws Exception {
        String me = TestSupport.newUser("Sender"), friend = TestSupport.newUser("Receiver");
        TestSupport.befriend(me, friend);
        TestSupport.logIn(me).putStringParams("userReceiveId", friend); // as the friend's row does
        // Modified 60 minutes ago, so it sorts after newer.avi, which is modified 1 minute ago.
        video("Camera/older.mp4", 12000, 1000, 60);
        video("ViMeBato/newer.avi", 9000, 1001, 1);
        // At 31000 ms it is not under 31 s, so the grid leaves it out.
        video("100ANDRO/long.mp4", 31000, 1002, 0);
        // The clock is set two days ahead at 10:58, so the default send time is 11:03.
        LocalDateTime now = clockAt(2, 10, 58);
        GalleryActivity gallery = gallery("goToGallery");
        GridView grid = gallery.findViewById(R.id.grListVideo);
        assertEquals(2, grid.getAdapter().getCount()); // under 31 s only, newest first
        // Each duration text ends with a space: newer.avi is 9 s and comes first, then older.mp4
        // at 12 s.
        assertEquals("00:09 00:12 ", duration(grid, 0) + duration(grid, 1));

        BaseDialogUpdate2 dialog = open(gallery);
        assertEquals(11, wheel(dialog, R.id.hour).getCurrentItem()); // now + 5 minutes
        assertEquals(3, wheel(dialog, R.id.mins).getCurrentItem());
        dialog.findViewById(R.id.btnSend).performClick();
        // The upload finishes off the main thread, so the test polls until the success toast
        // shows.
        waitUntil(() -> gallery.getString(R.string.text_suc_upload).equals(toast()));
        assertTrue(gallery.isFinishing());

        // The first alarm sent by this user, as the server stored it.
        JSONObject alarm = post("getalarmslist.php", "user_sent", me).getJSONArray("alarmlist").getJSONObject(0);
        assertEquals(friend, alarm.getString("user_get"));
        assertEquals(now.plusMinutes(5).format(SEND_TIME), alarm.getString("time"));
    }

    @Test
    public void aLargeVideoIsResizedByFfmpegAndItsCopySent() throws Exception {
        String me = TestSupport.newUser("Big"), friend = TestSupport.newUser("Friend");
        TestSupport.logIn(me).putStringParams("userReceiveId", friend);
        // Leaves a clip of 25000 KB or more in Camera/big.mp4, with 2048x1536 metadata.
        largeVideo();
        // At 09:00 the default send time is 09:05, which the last assertion checks.
        clockAt(2, 9, 0);
        GalleryActivity gallery = gallery("goToGallery");
        BaseDialogUpdate2 dialog = open(gallery);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_alarm_time_send).getVisibility());
        dialog.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> gallery.getString(R.string.text_suc_upload).equals(toast()));

        // The resized copy written next to the original is gone once the send is done.
        assertFalse(new File(dcim(), "Camera/bigcopy.mp4").exists());
        File sent = File.createTempFile("sent", ".mp4");
        sent.deleteOnExit();
        // GalleryActivity.strLinkURL holds the uploaded video's address, so the test downloads
        // what was really sent.
        Files.copy(new URL(GalleryActivity.strLinkURL).openStream(), sent.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // 4:3 wider than 640: sent as 640x480
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=width,height",
                "-of", "csv=p=0", sent.getPath()).start();
        // ffprobe prints "width,height". 2048x1536 keeps its 4:3 shape and comes down to 640 wide,
        // which gives 640x480.
        assertEquals("640,480", new String(probe.getInputStream().readAllBytes()).trim());
        // The stored time is in SEND_TIME's form, so characters from index 11 on are HH:mm, here
        // 09:05.
        assertEquals("09:05", post("getalarmslist.php", "user_sent", me)
                .getJSONArray("alarmlist").getJSONObject(0).getString("time").substring(11));
    }

    @Test
    public void cancelWhileResizingStopsFfmpegAndSendsNothing() throws Exception {
        String me = TestSupport.newUser("Quitter");
        TestSupport.logIn(me).putStringParams("userReceiveId", TestSupport.newUser("Friend"));
        largeVideo();
        clockAt(2, 9, 30);
        GalleryActivity gallery = gallery("goToGallery");
        open(gallery).findViewById(R.id.btnSend).performClick();
        View sending = gallery.findViewById(R.id.rlGallerySendAnimation);
        // The sending overlay appears while ffmpeg is still resizing the large clip.
        waitUntil(() -> sending.getVisibility() == View.VISIBLE);
        assertTrue(FFmpeg.getInstance(gallery).isFFmpegCommandRunning());

        gallery.findViewById(R.id.btnCancelSend).performClick();
        assertFalse(FFmpeg.getInstance(gallery).isFFmpegCommandRunning());
        assertEquals(View.GONE, sending.getVisibility());
        assertEquals(gallery.getString(R.string.cancel_sending_alarm), toast());
        // Gives any work still in flight real time to finish, then runs what it posted to the main
        // looper, so nothing sent late goes unseen.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dcim(), "Camera/bigcopy.mp4").exists());
        // The server answers "No result!" when this sender has no alarms.
        assertEquals("No result!", post("getalarmslist.php", "user_sent", me).getString("message"));
    }

    @Test
    public void recordsAVideoWithTheCamera() throws Exception {
        TestSupport.logIn(TestSupport.newUser("Camera"));
        // The media provider (the host's part): for an app of targetSdk 23, Android scans the file: output
        // and hands the camera a content: URI.
        String[] scanned = new String[1];
        ContentProvider media = new ContentProvider() {
            public Bundle call(String method, String arg, Bundle extras) {
                // The path the app asked to have scanned, checked below against the camera's file
                // name pattern.
                scanned[0] = arg;
                Bundle out = new Bundle();
                // Every scan returns the same content URI, standing in for the media store's
                // answer.
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/7"));
                return out;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        // Gives the provider its authority before it is registered.
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        // Sends the app's calls to the "media" authority to this provider.
        ShadowContentResolver.registerProviderInternal("media", media);
        GalleryActivity gallery = gallery("goToCamera");
        // The capture intent the gallery started for a result in camera mode.
        Intent capture = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(30, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // The app names its recording VMBT_ plus 8 digits, an underscore, 6 digits and .mp4,
        // inside DCIM/ViMeBato.
        assertTrue(scanned[0], scanned[0].matches(".*/DCIM/ViMeBato/VMBT_\\d{8}_\\d{6}\\.mp4"));
        // The 5 skips the length of "DCIM/", leaving a path relative to dcim() such as
        // ViMeBato/VMBT_....mp4. The 2000-byte file gets a 30000 ms duration.
        video(scanned[0].substring(scanned[0].indexOf("DCIM/") + 5), 30000, 2000, 0); // the camera app records
        // Reporting success makes the gallery reload its list, which now holds the new recording.
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, new Intent());
        GridView grid = gallery.findViewById(R.id.grListVideo);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("00:30 ", duration(grid, 0));
    }

    @Test
    public void anEmptyFolderShowsNoVideo() {
        // The folder exists but holds no files.
        new File(dcim(), "Camera").mkdirs();
        assertEquals(View.VISIBLE, gallery("goToGallery").findViewById(R.id.tvNoVideo).getVisibility());
    }

    @Test
    public void sendTimeRules() throws Exception {
        video("Camera/clip.mp4", 5000, 1000, 0);
        // Adding 15 minus today's UTC day puts "now" on the 15th of this month at 10:58. One day
        // either way then stays inside the month, and the first of next month is always ahead.
        LocalDateTime now = clockAt(15 - LocalDate.now(ZoneOffset.UTC).getDayOfMonth(), 10, 58);
        BaseDialogUpdate2 dialog = open(gallery("goToGallery"));
        String minutes = dialog.getContext().getString(R.string.text_check_minutes_send);
        String year = dialog.getContext().getString(R.string.text_check_year);
        // Each row pairs a chosen time with the toast expected for it, or null when the time is
        // accepted. The times must be at least 5 minutes ahead and no more than a year ahead.
        Object[][] rules = {
                {now.plusMinutes(4), minutes}, // 11:02, across the hour
                {now.plusMinutes(5), null}, // 11:03
                {now.minusHours(1), minutes}, // an earlier hour
                {now.minusDays(1), minutes}, // an earlier day
                {now.plusDays(1).withHour(0).withMinute(0), null}, // the next day, at any hour
                {now.plusMonths(1).withDayOfMonth(1).withHour(0), null}, // the next month
                {LocalDateTime.of(now.getYear() + 1, 1, 1, 0, 0), null}, // across the year's end
                {now.plusYears(1), null}, // a year ahead, to the day
                {now.plusYears(1).plusDays(1), year}, // beyond a year
        };
        for (Object[] rule : rules) {
            // The year wheel is indexed from the current year, so index 0 is this year and index 1
            // is next year.
            select(dialog, (LocalDateTime) rule[0], now.getYear());
            // Clears earlier toasts so toast() shows only what this attempt produced.
            ShadowToast.reset();
            // setDataResult returns true only for an accepted time. The chosen time labels a
            // failing case.
            assertEquals(rule[0].toString(), rule[1] == null, dialog.setDataResult());
            assertEquals(rule[0].toString(), rule[1], toast());
        }
    }

    @Test
    public void wheelsMoveOneItemAtATimeAndWrapOnlyWhenCyclic() throws Exception {
        video("Camera/clip.mp4", 5000, 1000, 0);
        // Today at 10:58, so the wheels open on 11:03.
        LocalDateTime now = clockAt(0, 10, 58);
        BaseDialogUpdate2 dialog = open(gallery("goToGallery"));
        // The year number given to the two-item year wheel is out of range: it stays on this year.
        assertEquals(now.getYear() + dialog.getContext().getString(R.string.text_year), row(wheel(dialog, R.id.year), 1));

        WheelView hour = wheel(dialog, R.id.hour), minute = wheel(dialog, R.id.mins);
        // Twenty rows up from 11 would pass the end, but the hour wheel does not wrap, so it stops
        // at 23.
        drag(hour, 20 * itemHeight(hour), 2000); // 11 -> 23, then the non-cyclic wheel stops
        assertEquals(23, hour.getCurrentItem());
        // Below the last hour the wheel draws an empty row.
        assertEquals("", row(hour, 2));
        drag(minute, -itemHeight(minute) / 2, 20); // a fling shorter than an item moves one: 03 -> 02
        assertEquals(2, minute.getCurrentItem());
        // Three rows down from 02 on the wrapping minute wheel reaches 59.
        drag(minute, -3 * itemHeight(minute), 2000); // 02 -> 59 on the cyclic wheel
        assertEquals(59, minute.getCurrentItem());
        // The row below 59 wraps to 00.
        assertEquals("00", row(minute, 2));
    }

    @Test
    public void refusedTimesKeepTheDialogOpen() throws Exception {
        String me = TestSupport.newUser("Late"), friend = TestSupport.newUser("Busy");
        TestSupport.logIn(me).putStringParams("userReceiveId", friend);
        video("Camera/clip.mp4", 5000, 1000, 0);
        LocalDateTime now = clockAt(2, 10, 0);
        // Another sender has already booked this friend at now plus 5 minutes, the dialog's
        // default time.
        post("saveinfo.php", "user_sent", TestSupport.newUser("Other"), "user_get", friend,
                "time", now.plusMinutes(5).format(SEND_TIME), "url_video", "http://upload-host.example/uploads/x.mp4");
        GalleryActivity gallery = gallery("goToGallery");
        BaseDialogUpdate2 dialog = open(gallery);
        View send = dialog.findViewById(R.id.btnSend);
        send.performClick();
        waitUntil(() -> gallery.getString(R.string.text_time_is_used).equals(toast()));
        // logIn again returns the parameter store, now with no receiver set.
        TestSupport.logIn(me).putStringParams("userReceiveId", ""); // no friend chosen
        send.performClick();
        waitUntil(() -> gallery.getString(R.string.text_time_or_userget_null).equals(toast()));
        // After either refusal the dialog stays open and Send can be pressed again.
        assertTrue(dialog.isShowing() && send.isEnabled());
        assertEquals(View.GONE, gallery.findViewById(R.id.rlGallerySendAnimation).getVisibility());
    }

    @Test
    public void aCheckReplyWithNoJsonOrNoBooleanShowsAnError() throws Throwable {
        video("Camera/clip.mp4", 5000, 1000, 0);
        GalleryActivity gallery = gallery("goToGallery");
        BaseDialogUpdate2 dialog = open(gallery);
        // One reply is not JSON. The other is JSON whose "return" is the string "yes", not a
        // boolean.
        for (String reply : new String[] {"<html>Service unavailable</html>", "{\"return\":\"yes\",\"message\":\"OK\"}"}) {
            ShadowToast.reset();
            // Feeds the raw reply to the dialog's time check as if the server had sent it.
            TestSupport.reply(dialog, "AsyncTaskCheckTimeSend", reply);
            assertEquals(reply, gallery.getString(R.string.text_error), toast());
            assertTrue(dialog.isShowing() && dialog.findViewById(R.id.btnSend).isEnabled());
        }
    }

    @Test
    public void measuringAVideoLeavesItsFileClosed() throws Exception {
        video("Camera/clip.mp4", 5000, 1000, 0);
        File clip = new File(dcim(), "Camera/clip.mp4");
        // The 5000 ms comes from the media info that video() registered for this file's size.
        assertEquals(5000, GalleryActivity.getDuration(clip));
        // On Linux each entry under /proc/self/fd links to a file this process still has open, so
        // none may resolve to the clip.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().equals(clip.getCanonicalPath()));
        }
    }

    // ---- the host's part and the user's hands ----

    /** Sets the device clock (the host's part; Calendar reads the wall clock): a time zone in which it is
     *  now hour:minute:00, days after today (UTC), so that no test depends on the real time of day. */
    private static LocalDateTime clockAt(int days, int hour, int minute) {
        // The target wall-clock time, counted in UTC days from today.
        LocalDateTime at = LocalDate.now(ZoneOffset.UTC).plusDays(days).atTime(hour, minute);
        // The zone's offset is the gap between the target instant and the real current time, so
        // local time reads as the target. With days between -16 and 14, as used here, the gap fits
        // in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (at.toInstant(ZoneOffset.UTC).toEpochMilli()
                - System.currentTimeMillis()), "device"));
        return at;
    }

    private static File dcim() {
        // Tests and app share this DCIM folder on Robolectric's external storage.
        return new File(Environment.getExternalStorageDirectory(), "DCIM");
    }

    /** A video file under DCIM, modified minutesAgo, its duration known to the media framework. */
    private static void video(String path, int millis, int bytes, int minutesAgo) throws IOException {
        File file = new File(dcim(), path);
        file.getParentFile().mkdirs();
        // With bytes 0 the file already on disk is kept, as largeVideo does for its copied clip.
        if (bytes > 0) Files.write(file.toPath(), new byte[bytes]);
        // The modification time sets the gallery's newest-first order.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        // Registered under "bytes:<length>", the key the descriptor transform in mediaFramework
        // produces. The second MediaInfo argument is a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("bytes:" + file.length()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** A real 5 s video of 2048x1536 noise (over 25000 KB), made once by ffmpeg, as DCIM/Camera/big.mp4. */
    private static void largeVideo() throws Exception {
        // Random noise barely compresses, so five 2048x1536 frames at the best mpeg4 quality come
        // out large. The run must exit with 0.
        if (bigVideo == null) {
            File made = File.createTempFile("noise", ".mp4");
            made.deleteOnExit();
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "rawvideo", "-pix_fmt", "yuv420p",
                    "-s", "2048x1536", "-r", "1", "-i", "/dev/urandom", "-frames:v", "5", "-c:v", "mpeg4", "-q:v", "1",
                    made.getPath()).inheritIO().start();
            assertEquals(0, p.waitFor());
            bigVideo = made;
        }
        File big = new File(dcim(), "Camera/big.mp4");
        big.getParentFile().mkdirs();
        // The cached noise clip is copied into the gallery's Camera folder.
        Files.copy(bigVideo.toPath(), big.toPath());
        // Confirms the copy is big enough (25000 × 1024 = 25,600,000 bytes) for the app to resize
        // it.
        assertTrue(big.length() >= 25000 * 1024);
        video("Camera/big.mp4", 5000, 0, 0);
        // The shadow retriever has no decoder, so the width, height and rotation the app reads are
        // registered by path.
        ShadowMediaMetadataRetriever.addMetadata(big.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "2048");
        ShadowMediaMetadataRetriever.addMetadata(big.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1536");
        ShadowMediaMetadataRetriever.addMetadata(big.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
    }

    private static GalleryActivity gallery(String key) {
        // The "key" extra picks the mode, goToGallery or goToCamera. setup runs the activity
        // through create, start and resume.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("key", key)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the thumbnails' timer
        return gallery;
    }

    /** Taps the first video. */
    private static BaseDialogUpdate2 open(GalleryActivity gallery) {
        GridView grid = gallery.findViewById(R.id.grListVideo);
        // Clicks position 0, the newest listed video.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Runs the click's posted work so the dialog is showing before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is read from GalleryActivity's static field.
        return GalleryActivity.dialogConfirm2;
    }

    private static String duration(GridView grid, int position) {
        // Builds a fresh item view from the adapter and reads its duration text.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tvDuration)).getText().toString();
    }

    private static WheelView wheel(BaseDialogUpdate2 dialog, int id) {
        return dialog.findViewById(id);
    }

    private static String row(WheelView wheel, int row) {
        // The wheel shows three rows as children: row 1 is the selected item, rows 0 and 2 are its
        // neighbours.
        return ((TextView) ((ViewGroup) wheel).getChildAt(row)).getText().toString();
    }

    private static float itemHeight(WheelView wheel) {
        // One of the three visible rows.
        return wheel.getHeight() / 3f;
    }

    private static void select(BaseDialogUpdate2 dialog, LocalDateTime at, int thisYear) {
        // Wheel indexes start at 0: months and days are shifted down by one, hours and minutes are
        // used as they are.
        wheel(dialog, R.id.year).setCurrentItem(at.getYear() - thisYear);
        wheel(dialog, R.id.month).setCurrentItem(at.getMonthValue() - 1);
        wheel(dialog, R.id.day).setCurrentItem(at.getDayOfMonth() - 1);
        wheel(dialog, R.id.hour).setCurrentItem(at.getHour());
        wheel(dialog, R.id.mins).setCurrentItem(at.getMinute());
    }

    /** The finger moves up by dy pixels (down when negative) in the given time. */
    private static void drag(View wheel, float dy, long millis) {
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        // All events share the same down time t. The finger starts at the wheel's centre.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves split dy and millis evenly, so 20 ms for half a row is a quick flick and 2000
        // ms is a slow drag.
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 10, MotionEvent.ACTION_MOVE, x, y - dy * i / 10, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y - dy, 0));
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast was shown since the last reset. Otherwise returns the text in
        // the toast layout's R.id.text view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }
}
