/*
 * Runs a full-screen alarm that loops a sound for a 30-second window, names who sent the alarm,
 * and can stream the video whose URL arrives in the launching intent. onCreate reads the
 * "videoPath" and "idVideo" extras and calls init to find the views. It then calls setupSound,
 * which starts the sound and the countdown and wires the receive button. A tap inside the window
 * stops the sound and streams the video; after the window the screen shows a missed message
 * instead. When playback ends, or back is pressed during the video path, a dialog offers replay,
 * save-and-quit (a background download into DCIM/ViMeBato on external storage) or quit, and it
 * posts the history id to a server in the background. Static fields shared with HomeActivity mark
 * whether an alarm screen is live, so a second launch opens the missed-alarm screen instead.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.CustomVideoView;
import com.norrera.vimebato.data.GifViewReceive;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.internet.InternetCheck;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click handler for the back and cancel buttons through onClick; the receive button
 * gets its own listener in setupSound.
 */
public class AlarmActivity extends Activity implements View.OnClickListener {
    private RelativeLayout rlWrapBird, rlWrapAlarmMessage;
    private GifViewReceive gifViewReceive;
    private MediaController mediaController;
    private CustomVideoView customVideoView;
    private Button btBack, btCancel, btReceiveVideo;
    private TextView tvMessage, tvUserSend;
    private MediaPlayer alarmSound;
    /**
     * Bounds the ring window: 30 000 ms in total with a tick every 1 000 ms, started in setupSound
     * and cancelled on an early receive tap or in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * Incremented once per tick and forced to 100 in onFinish; the receive listener compares it
     * with 30 to choose its branch.
     */
    long tickCount = 0;
    /**
     * Gate for the back key: false until the receive button is tapped or the timer finishes, and
     * onKeyDown reports back as unhandled while it is false.
     */
    private boolean allowBack = false;
    /**
     * True once the ring window is over, either from onFinish or from a late receive tap;
     * onKeyDown uses it to quit directly instead of opening the confirm dialog.
     */
    private boolean isTimeUp = false;
    private String htmlSource = "";
    /**
     * Used twice: streamed by the video view and passed as the download source when the user saves
     * the video.
     */
    private String vidUrl = "";
    /**
     * Posted to the server as the form field his_id each time the confirm dialog is built.
     */
    private String vidId = "";

    // Progress Dialog
    private ProgressDialog downloading;

    /**
     * Set true in onResume and false only in onDestroy, so it stays true while the screen is
     * paused.
     */
    public static Boolean isOnAlarmActicity = false;

    // Progress dialog type (0 - for Horizontal progress bar)
    public static final int progress_bar_type = 0;

    /**
     * Static handle to the most recently created alarm screen, assigned in onCreate whichever
     * branch it takes.
     */
    public static AlarmActivity alarmActivity;

    private ToastCustom toastCustom;
    PREFS prefs;
    private InternetCheck internetCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("alarmEvent: ", "onCreate");
        // Window features must be requested before setContentView; the platform throws if this
        // call comes after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarm);

        // Forces Japanese on the default locale and the base resources, so strings looked up after
        // this point, such as toast and message texts, resolve under the Japanese configuration.
        String languageToLoad  = "ja";
        Locale locale = new Locale(languageToLoad);
        locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // A registered alarm screen means one is already showing, so this launch opens the
        // missed-alarm screen and finishes; finish only schedules destruction, and the rest of
        // onCreate still runs.
        if (HomeActivity.alarmActivity != null) {
            Log.d("alarmEvent: ", "HomeActivity.alarmActivity not null");
            Intent i = new Intent(this, ShowMissedAlarmNotifyActivity.class);
            startActivity(i);
            finish();
        }  else {
            HomeActivity.alarmActivity = this;
            Log.d("alarmEvent: ", "HomeActivity.alarmActivity null");
        }

        Intent i = getIntent();
        // getExtras returns null when the intent has no extras, so the launching intent must carry
        // them before this line.
        vidUrl = i.getExtras().getString("videoPath");
        vidId = i.getExtras().getString("idVideo");
        prefs = PREFS.getInstance(this);
        internetCheck = new InternetCheck(this);
        alarmActivity = this;

        Log.d("alarmRequestResponse: ",""+vidUrl);
        // init must run before setupSound, because setupSound uses the receive button, sender text
        // and GIF view that init looks up.
        init();
        setupSound();
        // Created after setupSound; toastCustom is only used from click, timer and task callbacks,
        // which fire after onCreate returns.
        toastCustom = new ToastCustom(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnAlarmActicity = true;
    }

    private void init(){
        rlWrapBird = (RelativeLayout) findViewById(R.id.rlWrapBird);
        rlWrapAlarmMessage = (RelativeLayout) findViewById(R.id.rlWrapAlarmMessage);

        allowBack = false;
        gifViewReceive = (GifViewReceive) findViewById(R.id.giftView);
        gifViewReceive.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        gifViewReceive.setVisibility(View.VISIBLE);

        
        customVideoView = (CustomVideoView) findViewById(R.id.customVideoView);
        customVideoView.setVisibility(View.GONE);

        btBack = (Button) findViewById(R.id.btBack);
        btCancel = (Button) findViewById(R.id.btCancel);
        btReceiveVideo = (Button) findViewById(R.id.btReceive);
        // Starting state: receive button shown and back button hidden; onFinish or the receive tap
        // changes both.
        btReceiveVideo.setVisibility(View.VISIBLE);
        btBack.setVisibility(View.GONE);

        tvMessage = (TextView) findViewById(R.id.tvAlarmMessage);
        tvMessage.setVisibility(View.GONE);

        tvUserSend = (TextView) findViewById(R.id.tv_usersend);

        customVideoView = (CustomVideoView) findViewById(R.id.customVideoView);
        customVideoView.setVisibility(View.GONE);

        String textTemp = getResources().getString(R.string.text_user_send_alarm);
        Intent intent = getIntent();
        String textNotificationUserSend = "";
        // The default locale was set to Japanese in onCreate before init runs, so this test passes
        // and the sender's name comes first: name "A" with text T gives "A T", while the other
        // branch would give "T A".
        if (Locale.getDefault().getLanguage().equals("ja")) {
             textNotificationUserSend = intent.getStringExtra("userSendName") + " " + textTemp;
        } else  textNotificationUserSend = textTemp + " " + intent.getStringExtra("userSendName");

        tvUserSend.setText(textNotificationUserSend);
    }



    /**
     * Builds a media controller anchored to the video view and streams vidUrl; any exception
     * during setup shows the connection error toast and leaves the GIF panel in place.
     */
    private void setUpCustomVideoView(){
        try
        {
            mediaController = new MediaController(AlarmActivity.this);
            mediaController.setAnchorView(customVideoView);
            customVideoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
                @Override
                public void onPlay() {
                    Log.d("mediaControllVideo, ", "onplay");
                }

                @Override
                public void onPause() {
                    Log.d("mediaControllVideo, ", "onpause");
                }
            });
            Uri video = Uri.parse(vidUrl);
            mediaController.setMediaPlayer(customVideoView);

            customVideoView.setMediaController(mediaController);
            customVideoView.setVideoURI(video);
            customVideoView.requestFocus();
            customVideoView.start();
            // Finishing playback opens the confirm dialog, and each opening posts the history
            // status again.
            customVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    displayDialogConfirm();
                }
            });

            // Shows the video only after playback is set up, swapping the bird panel for a black
            // background.
            customVideoView.setVisibility(View.VISIBLE);
            rlWrapAlarmMessage.setBackgroundResource(R.color.color_black);
            rlWrapBird.setVisibility(View.GONE);


        } catch (Exception e1)
        {
            toastCustom.displayToastCenter(R.string.text_error_connecting);
        }

    }

    private void setupSound() {
        alarmSound = MediaPlayer.create(AlarmActivity.this, R.raw.alarm_sound);
        alarmSound.setLooping(true);
        alarmSound.start();
        // Each tick only counts; all visible changes happen in onFinish.
        countDownTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                tickCount ++;
            }

            @Override
            public void onFinish() {
                // Window closed with no receive tap: stop the sound, allow back, and switch to the
                // missed message with only the back button shown.
                alarmSound.stop();
                allowBack = true;
                isTimeUp = true;
                gifViewReceive.setVisibility(View.GONE);
                tvMessage.setText(getResources().getString(R.string.text_missed_alarm_video));
                tvMessage.setVisibility(View.VISIBLE);
                btReceiveVideo.setVisibility(View.GONE);
                if (btCancel != null)
                    btCancel.setVisibility(View.GONE);
                if (btBack != null)
                    btBack.setVisibility(View.VISIBLE);
                tickCount = 100;
            }
        };
        countDownTimer.start();

        btReceiveVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches below hide the receive controls and allow back, so the back key
                // works from here on.
                btReceiveVideo.setVisibility(View.GONE);
                tvUserSend.setVisibility(View.GONE);
                btCancel.setVisibility(View.GONE);
                allowBack = true;

                // tickCount counts timer ticks, about one per second. Under 30
                // means the 30 s ring window is still open, so the video path runs. After onFinish
                // it is 100, so the missed branch is taken.
                if (tickCount < 30) {
                    Log.d("isTimeUp21",""+isTimeUp);
                    // Cancelling the timer means onFinish never runs, so isTimeUp stays false and
                    // a later back press opens the confirm dialog instead of quitting.
                    alarmSound.stop();
                    countDownTimer.cancel();
                    gifViewReceive.setVisibility(View.GONE);
                    if (internetCheck.checkInternet()) {
                        setUpCustomVideoView();
                    } else {
                        tvMessage.setText(getResources().getString(R.string.text_webview_alarm_internet_error));
                        tvMessage.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Late tap: mark the time as up so the back key then quits without the dialog.
                    isTimeUp = true;
                    gifViewReceive.setVisibility(View.GONE);
                    tvMessage.setText(getResources().getString(R.string.text_missed_alarm_video));
                    tvMessage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch ((v.getId())){
            // Back button: hide the GIF, tell the user the alarm is dismissed, and leave through
            // backHomeActivity.
            case R.id.btBack: {
                try {
                    gifViewReceive.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                toastCustom.displayToastCenter(R.string.text_quit_this_alarm);
                System.gc();
                backHomeActivity();
                break;
            }
            case R.id.btCancel:{

                // Cancel: stop the sound only if it is playing, then leave; backHomeActivity calls
                // stop again.
                if (alarmSound.isPlaying()) {
                    alarmSound.stop();
                    System.gc();
                }
                backHomeActivity();
                toastCustom.displayToastCenter(R.string.text_quit_this_alarm);
                break;
            }
        }
    }

    /**
     * Common exit path: stops the sound, schedules finish, clears the shared registration so the
     * next alarm can open normally, and raises isFinish; statements after finish still run.
     */
    public void backHomeActivity() {
        alarmSound.stop();
        System.gc();
        finish();
        HomeActivity.alarmActivity = null;

        isFinish = true;
    }

    /**
     * Showing Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Reached through showDialog(progress_bar_type) in AsyncTaskSaveVideo.onPreExecute;
        // Activity calls onCreateDialog only the first time for an id and reuses that dialog, so
        // downloading keeps pointing at it.
        switch (id) {
            case progress_bar_type: // we set this to 0
                downloading = new ProgressDialog(this);
                downloading.setMessage(getResources().getString(R.string.downloading));
                downloading.setIndeterminate(false);
                // A maximum of 100 matches the whole-number percentages published by the download
                // loop.
                downloading.setMax(100);
                downloading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Neither back nor an outside touch can dismiss it; only onPostExecute closes it
                // through dismissDialog.
                downloading.setCancelable(false);
                downloading.setCanceledOnTouchOutside(false);
                downloading.show();
                return downloading;
            default:
                return null;
        }
    }

    /**
     * Set true by the back key and by backHomeActivity; nothing in this class sets it back to
     * false.
     */
    public static boolean isFinish = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // isFinish is raised on every back press, even when the press is then refused.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            isFinish = true;
            Log.d("keyDownback:", "true");
            if (allowBack) {
                Log.d("keyDownback allow:", "true");
                // Once the time is up there is no video to save, so back quits at once; on the
                // video path it opens the replay/save/quit dialog.
                if (isTimeUp) {
                    gifViewReceive.setVisibility(View.GONE);
                    tvMessage.setText(getResources().getString(R.string.text_quit_this_alarm));
                    tvMessage.setVisibility(View.GONE);
                    backHomeActivity();
                    System.gc();
                } else {
                    displayDialogConfirm();
                }
                return true;
            } else {
                Log.d("keyDownback allow:", "false");
                // Returns false without calling super.onKeyDown, reporting the key as unhandled.
                return false;
            }

        } else return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a fresh dialog on each call with three choices: replay the video, save it and quit,
     * or quit.
     */
    private void displayDialogConfirm(){

        final Dialog dialog = new Dialog(AlarmActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_confirm_quit_alarm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //notice this is what should get rid of the white border
        ((TextView)dialog.findViewById(R.id.tvDialogQuitAlarmText)).setText(R.string.text_confirm_save_alarm_before_exit);

        Button btnPlayAgain;
        Button btnSaveAndQuit;
        Button btnQuit;
        btnPlayAgain = (Button) dialog.findViewById(R.id.btnPlayAgain);
        btnSaveAndQuit = (Button) dialog.findViewById(R.id.btnSaveAndQuit);
        btnQuit = (Button) dialog.findViewById(R.id.btnQuit);

        btnPlayAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Dismisses the dialog and calls start on the video view again.
                customVideoView.start();
            }
        });

        btnSaveAndQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // create directory and save a video to this directory
                File mydir = new File(Environment.getExternalStorageDirectory()+"/DCIM/ViMeBato/");
                if(!mydir.exists()) {
                    Log.i("folderVimebato exist: ", "false");
                    mydir.mkdirs();
                } else Log.i("folderVimebato exist: ", "true");

                // Saving needs the network: the URL is downloaded again under the name in the
                // "videoName" extra, and the screen closes only if the task succeeds.
                if (internetCheck.checkInternet())
                    new AsyncTaskSaveVideo().execute(vidUrl, getIntent().getStringExtra("videoName"));
                else
                    toastCustom.displayToastCenter(R.string.text_internet_error);

                System.gc();
            }
        });

        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                gifViewReceive.setVisibility(View.GONE);
                tvMessage.setVisibility(View.GONE);
                toastCustom.displayToastCenter(R.string.text_quit_this_alarm);
                backHomeActivity();
                System.gc();
            }
        });

        // The history update is posted every time the dialog is built, so a replay that ends again
        // posts it again.
        changeStatusHistory(vidId);
        dialog.show();
    }

    /**
     * Runs the status POST on an AsyncTask so the network call stays off the UI thread.
     */
    private void changeStatusHistory(String vidId) {
        String changeSttUrl = "http://alarm-service.example/vimebato/changehistory.php";
        AsyncChangeStatusHistory chSttHistory = new AsyncChangeStatusHistory();
        chSttHistory.execute(changeSttUrl, vidId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isOnAlarmActicity = false;
        // Clears the shared registration only if it points at this instance; a duplicate launch
        // that redirected in onCreate never registered, so destroying it leaves the live alarm's
        // entry alone.
        if (HomeActivity.alarmActivity == this) {
            HomeActivity.alarmActivity = null;
        }
        // Stops the timer and sound so neither outlives the screen; otherwise onFinish could later
        // touch views of a destroyed activity.
        countDownTimer.cancel();
        alarmSound.stop();

        Log.d("alarmEvent: ", "onDestroy");
    }

    /**
     * Takes the endpoint and the history id as parameters 0 and 1 and yields the response body, or
     * "" when the request throws IOException.
     */
    private class AsyncChangeStatusHistory extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... strings) {
            String strResponse = "";
            try {
                strResponse = sendRequestChangeHistory(strings[0], strings[1]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String strResponse) {
            super.onPostExecute(strResponse);
            // A body counts as a reply only if it contains "{". The JSON is cut from the first "{"
            // to the last "}", so "ok{...}\n" parses as "{...}". Both outcomes of "return" just
            // log the server's "message".
            if (strResponse != null && strResponse.contains("{")) {
                System.out.println("strResponse getAllAlarm: " + strResponse);
                try {
                    JSONObject jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1));
                    boolean boolReturn = (Boolean) jsonObject.get("return");
                    if (boolReturn) {
                        Log.d("==ReTurn==> ", "onPostExecute: responseMessage"+ jsonObject.get("message").toString());
                    } else {
                        Log.d("==ReTurn==> ", "onPostExecute: responseMessage"+ jsonObject.get("message").toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else System.out.println("Server connection failed");
        }

        /**
         * With a null id no request is sent and "" comes back, which onPostExecute reports as a
         * failed connection.
         */
        private String sendRequestChangeHistory(String chgUrl, String vid_id) throws IOException {
            String strResponse = "";
            if (vid_id != null) {
                OkHttpClient client = new OkHttpClient();
                // Sends a multipart form holding the single field his_id.
                RequestBody boby = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("his_id", vid_id)
                        .build();
                Request request = new Request.Builder()
                        .url(chgUrl)
                        .post(boby)
                        .build();
                Response response = null;
                try {
                    response =  client.newCall(request).execute();
                    strResponse = response.body().string();
                } finally {
                    // The response is closed in finally, so it is released even when reading the
                    // body throws.
                    if (response != null) {
                        response.close();
                    }
                }
            }
            return strResponse;
        }

    }

    /**
     * Takes the video URL and the file name as parameters 0 and 1, reports progress as percentage
     * strings, and yields true only when the whole stream was written.
     */
    private class AsyncTaskSaveVideo extends AsyncTask<String, String, Boolean> {
        String  eMessageEx = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the progress dialog exists before
            // the first progress update.
            showDialog(progress_bar_type);
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected Boolean doInBackground(String... f_url) {
            return downloadAndSaveVideo(f_url[0], f_url[1]);
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            downloading.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog *
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(progress_bar_type);
            // Success closes the alarm screen through backHomeActivity; on failure only a toast
            // appears and the screen stays open.
            if (result) {
                toastCustom.displayToastCenter(R.string.text_quit_this_alarm_and_saved_video);
                Log.d("AsyncTaskSaveVideo", "download successful!");
                gifViewReceive.setVisibility(View.GONE);
                tvMessage.setText(getResources().getString(R.string.text_quit_this_alarm));
                tvMessage.setVisibility(View.GONE);
                backHomeActivity();
            } else {
                Log.d("AsyncTaskSaveVideo", "cannot download");
                toastCustom.displayToastCenter(R.string.can_not_download_movie);
            }

            super.onPostExecute(result);
        }

        /**
         * Writes into DCIM/ViMeBato on external storage; any exception, including a bad name, a
         * connection failure or a write error, is logged and gives false.
         */
        private Boolean downloadAndSaveVideo(String urlStr, String fileName) {
            boolean checkOK = false;
            try {
                File baseDir = new File(Environment
                        .getExternalStorageDirectory().toString()
                        + "/DCIM/ViMeBato/");
                File outFile = new File(baseDir, fileName);
                // Rejects names that resolve outside the folder: "../x.mp4" becomes
                // .../DCIM/x.mp4, which lacks the .../DCIM/ViMeBato/ prefix, so the IOException
                // makes the method return false.
                if (!outFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + fileName);
                }

                URL url = new URL(urlStr);

                //this is the file you want to download from the remote server
                URLConnection ucon = url.openConnection();
                // Allows up to 30 s to connect and 5 s for each read before the call throws.
                ucon.setReadTimeout(5000);
                ucon.setConnectTimeout(30000);
                ucon.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = ucon.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                OutputStream output = new FileOutputStream(outFile);

                byte data[] = new byte[1024];

                // The percentage is total * 100 / length, computed in long so large files do not
                // overflow int: 524288 bytes of 2097152 gives 52428800 / 2097152 = 25.
                long total = 0;
                int count;
                // Reads up to 1024 bytes per pass and publishes progress before writing that
                // chunk; read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                // closing streams
                output.close();
                input.close();
                // Reached only after both streams were flushed and closed without error.
                return true;
            } catch (Exception e) {
                Log.d("ErrorSave: ", e.toString());
                eMessageEx = e.getMessage();
            }

            // Reached only from the catch block, so checkOK is still false here.
            return checkOK;
        }

    }

}
