/*
 * Fetches the user's missed-alarm videos from a server, lists them with thumbnails, plays one
 * inline, and on leaving playback offers to replay it, download it to device storage, or quit back
 * to the list. Each onResume rebinds the views, starts a background POST that turns the JSON
 * "history" array into MissAlarm items, installs the click handlers and toggles a first-run
 * tutorial overlay. When the list is built, one thumbnail task per item grabs a video frame and
 * refreshes the adapter. Tapping an item stores its URL and id in fields that the confirm dialog
 * later uses, both to report the item's status to a second endpoint and to download the file.
 * Playback and list modes are switched only by changing the visibility of several layouts.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.asynctask.UpdateCountNumber;
import com.norrera.vimebato.data.CustomVideoView;
import com.norrera.vimebato.data.HistoryAdapter;
import com.norrera.vimebato.data.MissAlarm;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity {

    /**
     * Static, so these keep pointing at the views most recently bound by init, which reassigns
     * them on every resume.
     */
    public static RelativeLayout rlTutorialFirstRunHistory;
    public static RelativeLayout rlHistoryListTop;
    public static ListView lvHistoryList;
    public TextView tvMessage;
    private PREFS prefs;
    private ToastCustom toastCustom;
    private InternetCheck internetCheck;
    private RelativeLayout rlBtnSetting;
    private RelativeLayout rlPlayMissedVideo;
    private LinearLayout lnVideoView;
    private CustomVideoView customVideoView;
    private LinearLayout rl_layout_back;
    /**
     * Set when a list item is tapped and read later by the confirm dialog, as the download URL and
     * as the id sent to the status endpoint.
     */
    private String his_url_item;
    private String video_id;
    private MediaController mediaController;
    /**
     * Replaced with a new list on each successful fetch rather than cleared in place, so thumbnail
     * tasks started earlier keep indexing the list they were created with.
     */
    private ArrayList<MissAlarm> listAlarmArrayList = new ArrayList<MissAlarm>();
    private String video_name;
    private ProgressDialog downloading;
    /**
     * Dialog id passed to showDialog and dismissDialog by the save task and matched in
     * onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    private HistoryAdapter historyAdapter;
    /**
     * Keeps the last fetch task so getAllMissAlarm can avoid starting a second one while it is
     * still pending or running.
     */
    private AsyncTaskGetMissAlarmMissedList asyncTaskGetMissAlarmMissedList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("HistoryAct", "onCreate: ");
        // View lookup is not done here; init does it in onResume, so views are bound before
        // anything else touches them on every return to this screen.
        setContentView(R.layout.activity_history);
        toastCustom = new ToastCustom(this);
        internetCheck = new InternetCheck(this);
        prefs = PREFS.getInstance(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("HistoryAct", "onStart: ");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("HistoryAct", "onRestart: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("HistoryAct", "onPause: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("HistoryAct", "onDestroy: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("HistoryAct", "onStop: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("HistoryAct", "onResume: ");
        // init must run before getAllMissAlarm, because the task's onPreExecute and the offline
        // branch use lvHistoryList and tvMessage.
        init();
        //load history list from server
        getAllMissAlarm();

        //set all onclick event
        manageOnclick();
        //UPDATE COUNT
        UpdateCountNumber updateCountNumber = new UpdateCountNumber(this);
        updateCountNumber.updateAlarmCount();
        updateCountNumber.updatePendingCount();

        //first run
        if (prefs.getBooleanParams("firstRunHistory", false)) {
            Log.d("second run", "init: second run");
            rlTutorialFirstRunHistory.setVisibility(View.GONE);
            rlHistoryListTop.setVisibility(View.VISIBLE);
            lvHistoryList.setVisibility(View.VISIBLE);

        } else {
            Log.d("first run", "init: first run");
            rlHistoryListTop.setVisibility(View.GONE);
            lvHistoryList.setVisibility(View.GONE);
            rlTutorialFirstRunHistory.setVisibility(View.VISIBLE);
            prefs.putBooleanParams("firstRunHistory", true);
        }
    }

    /**
     * Every view is looked up again on each resume, but the MediaController is created only once
     * and reused for the lifetime of the activity.
     */
    private void init() {
        rlBtnSetting = (RelativeLayout) findViewById(R.id.rlSettingMenu);
        lvHistoryList = (ListView) findViewById(R.id.lvHistoryListFriend);
        tvMessage = (TextView) findViewById(R.id.tvListViewHistoryListEmpty);
        rlHistoryListTop = (RelativeLayout) findViewById(R.id.rlHistoryListTop);
        rl_layout_back = (LinearLayout) findViewById(R.id.layout_Back);
        rlTutorialFirstRunHistory = (RelativeLayout) findViewById(R.id.rlTutorialFirstRunHistory);
        rlPlayMissedVideo = (RelativeLayout) findViewById(R.id.rlPlayMissVideo);
        customVideoView = (CustomVideoView) findViewById(R.id.customVideoView);
        if (mediaController == null) {
            mediaController = new MediaController(this);
        }
    }

    /**
     * Decision: offline hides the list and shows the internet error; online with no task yet, or
     * with a FINISHED one, starts a new task (an AsyncTask instance can be executed only once); a
     * PENDING or RUNNING task is left alone and only logged.
     */
    private void getAllMissAlarm() {
        if (internetCheck.checkInternet()) {
            if (asyncTaskGetMissAlarmMissedList != null) {
                if (asyncTaskGetMissAlarmMissedList.getStatus() != AsyncTask.Status.FINISHED) {
                    Log.d("=cHeckHis=> ", "hiSAsync RUNNIng");
                } else {
                    Log.d("=cHeckHis=> ", "hiSAsync NOT");
                    asyncTaskGetMissAlarmMissedList = new AsyncTaskGetMissAlarmMissedList();
                    asyncTaskGetMissAlarmMissedList.execute();
                }
            } else {
                Log.d("=cHeckHis=> ", "hiSAsync NOT");
                asyncTaskGetMissAlarmMissedList = new AsyncTaskGetMissAlarmMissedList();
                asyncTaskGetMissAlarmMissedList.execute();
            }

        } else {
            lvHistoryList.setVisibility(View.GONE);
            Log.d("===LOG==>", "no internet");
            tvMessage.setText(R.string.text_internet_error);
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the history list in the background and, on the UI thread, fills listAlarmArrayList,
     * the list view, the message text and the history badge on HomeActivity.
     */
    private class AsyncTaskGetMissAlarmMissedList extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Hides the list while loading; tvMessage is not reset here, so it keeps showing
            // whatever the previous result left.
            lvHistoryList.setVisibility(View.GONE);
            Log.d("=cHeckHis=> ", "hiSAsync RUNNIng onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null when the request throws IOException; sendRequestGetAllAlarmMissed returns
            // "" when no user id is stored, and both cases end in the error branch of
            // onPostExecute.
            String response = null;
            Log.d("=cHeckHis=> ", "hiSAsync RUNNIng doInBackground");
            try {
                response = sendRequestGetAllAlarmMissed();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String strResponse) {
            super.onPostExecute(strResponse);
            // Cutting from the first '{' to the last '}' drops any text the server puts around the
            // JSON, e.g. "notice {\"return\":true}" becomes "{\"return\":true}".
            if (strResponse != null && strResponse.contains("{")) {
                System.out.println("strResponse getAllAlarm: " + strResponse);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1));
                    // "return" selects the path: true expects a "history" array whose items hold
                    // string fields his_id, time, user_sent and url; false expects a "message"
                    // string.
                    boolean boolReturn = (boolean) jsonObject.get("return");
                    if (boolReturn) {
                        // save all list to array
                        listAlarmArrayList = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("history");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            MissAlarm missAlarm = new MissAlarm();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            missAlarm.setVideoId((String) jsonObject1.get("his_id"));
                            missAlarm.setAlarmTime((String) jsonObject1.get("time"));
                            missAlarm.setUserGetName((String) jsonObject1.get("user_sent"));
                            missAlarm.setVideoURL((String) jsonObject1.get("url"));
                            listAlarmArrayList.add(missAlarm);
                        }
                        initListview();
                        //update count history activeTab
                        if (listAlarmArrayList.size() > 0) {
                            String alarmCount = Integer.toString(listAlarmArrayList.size());
                            if (listAlarmArrayList.size() > 99) {
                                alarmCount = Integer.toString(99);
                            }
                            HomeActivity.tvHistoryCount.setText(alarmCount);
                            HomeActivity.tvHistoryCount.setVisibility(View.VISIBLE);
                        } else {
                            HomeActivity.tvHistoryCount.setVisibility(View.GONE);
                        }
                    } else {
                        HomeActivity.tvHistoryCount.setVisibility(View.GONE);
                        String responseMessage = (String) jsonObject.get("message");
                        // Only the message "No result!" (ignoring case) maps to the empty-history
                        // text; any other message shows the generic error.
                        if (responseMessage.equalsIgnoreCase("No result!")) {
                            tvMessage.setText(R.string.text_tab_miss_alarm_null);
                        } else {
                            tvMessage.setText(R.string.text_error_occurred);
                        }
                        lvHistoryList.setVisibility(View.GONE);
                        Log.d("===LOG==>", "onPostExecute: async not ok");
                        tvMessage.setVisibility(View.VISIBLE);
                        System.out.println("responseMessage: " + responseMessage);
                    }
                } catch (JSONException e) {
                    HomeActivity.tvHistoryCount.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            } else {
                System.out.println("Server connection failed");
                tvMessage.setText(R.string.text_error_occurred);
                tvMessage.setVisibility(View.VISIBLE);
            }
            Log.d("=cHeckHis=> ", "hiSAsync End postEx");
        }
    }

    /**
     * Runs on every resume; each setOn...Listener call replaces the previous listener, so handlers
     * do not pile up.
     */
    private void manageOnclick() {

        // remove tutorial
        rlTutorialFirstRunHistory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rlTutorialFirstRunHistory.setVisibility(View.GONE);
                rlHistoryListTop.setVisibility(View.VISIBLE);
                lvHistoryList.setVisibility(View.VISIBLE);
                prefs.putBooleanParams("firstRunHistory", true);
                return false;
            }
        });


        //go to setting menu
        rlBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        //play alarm missed saved in server
        lvHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Connectivity is checked again at tap time; the tapped row's URL and id are kept
                // for the confirm dialog, then the list is swapped for the player and the settings
                // button for the back button.
                if (internetCheck.checkInternet()) {
                    if (listAlarmArrayList != null && listAlarmArrayList.size() > 0) {
                        his_url_item = listAlarmArrayList.get(position).getVideoURL();
                        video_id = listAlarmArrayList.get(position).getVideoId();
                        Log.d("=cHeckHis=> ", "onItemClick hiSAsync: list " + listAlarmArrayList.size());
                        Log.d("=cHeckHis=> ", "onItemClick hiSAsync: " + his_url_item);
                        lvHistoryList.setVisibility(View.GONE);
                        setUpCustomVideoView(listAlarmArrayList.get(position).getVideoURL());
                        rlPlayMissedVideo.setVisibility(View.VISIBLE);
                        rlBtnSetting.setVisibility(View.GONE);
                        rl_layout_back.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("=cHeckHis=> ", "onItemClick hiSAsync: null list ");
                    }
                } else {
                    tvMessage.setText(HistoryActivity.this.getResources().getString(R.string.text_webview_alarm_internet_error));
                    tvMessage.setVisibility(View.VISIBLE);
                }

            }
        });

        // back home activity

        rl_layout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a video is playing, the back button asks through the confirm dialog;
                // otherwise it goes straight back to the list.
                if (rlPlayMissedVideo.getVisibility() == View.VISIBLE) {
                    displayDialogConfirm();
                } else {
                    backHomeActivity();
                }

            }
        });
    }

    /**
     * Builds a fresh adapter from the current list and starts one thumbnail task per row, e.g.
     * three rows start tasks for positions 0, 1 and 2; execute() runs them one after another on
     * the default serial executor.
     */
    private void initListview() {
        if (listAlarmArrayList != null && listAlarmArrayList.size() > 0) {

            historyAdapter = new HistoryAdapter(HistoryActivity.this, listAlarmArrayList);
            lvHistoryList.setVisibility(View.VISIBLE);
            lvHistoryList.setAdapter(historyAdapter);
            tvMessage.setVisibility(View.GONE);
            for (int i = 0; i < listAlarmArrayList.size(); i++) {
                new GetThumbAsync().execute(i);
            }
        } else {
            // Reached only when the server returns success with an empty history; tvMessage is
            // shown with whatever text it already holds.
            tvMessage.setVisibility(View.VISIBLE);
            lvHistoryList.setVisibility(View.GONE);
            Log.d("===LOG==>", "arraylist null");
        }
    }


    /**
     * Reads a frame straight from the remote URL; on API 14 and later the header-map overload is
     * used with an empty map, and getFrameAtTime without arguments lets the retriever pick the
     * frame.
     */
    private Bitmap retriveVideoFrameFromVideo(String videoPath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
        if (currentAPIVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
        } else {
            mediaMetadataRetriever.setDataSource(videoPath);
        }

        return mediaMetadataRetriever.getFrameAtTime();
    }

    /**
     * Captures the list at construction time, and the position in doInBackground, so onPostExecute
     * updates the same item even after a re-fetch has replaced listAlarmArrayList.
     */
    private class GetThumbAsync extends AsyncTask<Integer, Void, Bitmap> {
        int position;
        ArrayList<MissAlarm> list = listAlarmArrayList;

        @Override
        protected Bitmap doInBackground(Integer... integers) {
            String url = list.get(integers[0]).getVideoURL();
            Log.d("===uRL", "url vide0->" + url);
            position = integers[0];
            Bitmap thumb = null;
            // Any failure, including errors thrown while opening an unreachable URL, leaves the
            // thumbnail null, and onPostExecute then skips that row.
            try {
                thumb = retriveVideoFrameFromVideo(url);
            } catch (Throwable t) {
            }
            Log.d("===uRL", "thumbnail->" + thumb);
            return thumb;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                Log.d("===uRL", "bitmap not null->");
                Log.d("===uRL", "position ->" + position);
                // Stores the frame on the item and notifies the current adapter so the row
                // redraws.
                list.get(position).setThumbnal(bitmap);
                historyAdapter.notifyDataSetChanged();

            } else {
                Log.d("===uRL", "bitmap null->");
            }
        }
    }

    /**
     * Posts the stored user id as a multipart form field and returns the raw body; with no stored
     * id it sends nothing and returns "". IOException is passed up to doInBackground.
     */
    private String sendRequestGetAllAlarmMissed() throws IOException {
        String strResponse = "";
        String url = "http://vimebato-server.example/vimebato/history.php";
        String user_id = prefs.getStringParams("userId");
        Log.d("SentTokenAsyntask ", "prefs USER_ID: " + user_id);
        if (user_id != null) {
            OkHttpClient client = new OkHttpClient();
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", user_id)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = null;
            try {
                response = client.newCall(request).execute();
                // Reads the whole body into a String; the finally block closes the response even
                // if this read throws.
                strResponse = response.body().string();
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
        return strResponse;
    }

    /* custom play video
     */
    private void setUpCustomVideoView(String url) {

        // The controller is anchored to and wired with the video view before the URI is set and
        // playback starts; any exception in this setup only shows a connection-error toast.
        try {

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
            Uri video = Uri.parse(url);
            mediaController.setMediaPlayer(customVideoView);
            customVideoView.setMediaController(mediaController);
            customVideoView.setVideoURI(video);

            customVideoView.requestFocus();
            customVideoView.start();
            customVideoView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            toastCustom.displayToastCenter(R.string.text_error_connecting);
        }

    }

    /**
     * Only id 0 builds a dialog: a horizontal 0–100 progress bar that cannot be cancelled, stored
     * in downloading so onProgressUpdate can move it. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                downloading = new ProgressDialog(this);
                downloading.setMessage(getResources().getString(R.string.downloading));
                downloading.setIndeterminate(false);
                downloading.setMax(100);
                downloading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloading.setCancelable(false);
                downloading.setCanceledOnTouchOutside(false);
                downloading.show();
                return downloading;
            default:
                return null;
        }
    }

    /**
     * Downloads params[0] (video URL) into the ViMeBato folder under DCIM as params[1] (file
     * name), showing the progress dialog throughout; success shows a toast and returns to the
     * list, failure only shows a toast.
     */
    private class AsyncTaskSaveVideo extends AsyncTask<String, String, Boolean> {
        String eMessageEx = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadAndSaveVideo(params[0], params[1]);
        }

        /**
         * Progress is passed as a string and parsed back to an int for the bar.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            downloading.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            dismissDialog(progress_bar_type);
            if (aBoolean) {
                toastCustom.displayToastCenter(R.string.text_quit_this_alarm_and_saved_video);
                Log.d("AsyncTaskSaveVideo", "download successful!");
                backHomeActivity();
            } else {

                Log.d("AsyncTaskSaveVideo", "cannot download");
                toastCustom.displayToastCenter(R.string.can_not_download_movie);
            }

        }

        /**
         * Connects once to read the content length, then opens a second stream with
         * url.openStream() for the data; timeouts are 5 s for reads and 30 s for connecting.
         * Percent is total*100/length computed in long, e.g. 500,000 of 2,000,000 bytes gives 25.
         */
        private boolean downloadAndSaveVideo(String videoUrl, String videoName) {
            try {
                URL url = new URL(videoUrl);
                URLConnection connection = url.openConnection();
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(30000);
                connection.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lengthOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // The target folder is created by the dialog's save handler before this task
                // starts.
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString()
                        + "/DCIM/ViMeBato/" + videoName);

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();


                return true;
            } catch (Exception e) {
                Log.d("ErrorSave: ", e.toString());
                eMessageEx = e.getMessage();
            }

            return false;
        }

    }


    /**
     * The back key is always consumed: during playback it opens the confirm dialog, otherwise it
     * finishes the activity, unlike the on-screen back button, which returns to the list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("keyDownback:", "true");
            if (rlPlayMissedVideo.getVisibility() == View.VISIBLE) {
                displayDialogConfirm();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a new dialog on each call, with three choices: play again, save and quit, or quit.
     */
    private void displayDialogConfirm() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_confirm_quit_alarm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDialogQuitAlarmText);
        tvTitle.setText(R.string.text_confirm_save_alarm_before_exit);
        Button btnPlayAgain = (Button) dialog.findViewById(R.id.btnPlayAgain);
        Button btnSaveAndQuit = (Button) dialog.findViewById(R.id.btnSaveAndQuit);
        Button btnQuit = (Button) dialog.findViewById(R.id.btnQuit);
        // Closes the dialog and calls start() on the video view again.
        btnPlayAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                customVideoView.start();
            }
        });
        // Pauses playback and makes sure the folder exists, which happens even when offline, then
        // names the file VMBT_<current millis>.mp4 and downloads the stored URL; the save task
        // returns to the list only if the download succeeds.
        btnSaveAndQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                customVideoView.pause();
                mediaController.destroyDrawingCache();
                //check folder exist if not create
                File mydir = new File(Environment.getExternalStorageDirectory() + "/DCIM/ViMeBato/");
                if (!mydir.exists()) {
                    Log.i("folderVimebato exist: ", "false");
                    mydir.mkdirs();
                } else {
                    Log.i("folderVimebato exist: ", "true");
                }

                if (internetCheck.checkInternet()) {
                    Calendar c = Calendar.getInstance();
                    video_name = "VMBT_" + c.getTimeInMillis() + ".mp4";
                    new AsyncTaskSaveVideo().execute(his_url_item, video_name);
                } else {
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
                System.gc();

            }
        });
        // Hides the player and returns to the list without saving.
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                customVideoView.pause();
                mediaController.destroyDrawingCache();
                customVideoView.setVisibility(View.GONE);
                backHomeActivity();
                System.gc();
            }
        });

        //update history status on server
        changeStatusHistory(video_id);

        // The status update for video_id has already been sent at this point, before the user
        // chooses any button.
        dialog.show();
    }


    /**
     * Restores list mode and starts a re-fetch; notifyDataSetChanged acts on the current adapter
     * right away, while the fetched data arrives later through initListview, which builds a new
     * adapter.
     */
    public void backHomeActivity() {
        System.gc();

        rlBtnSetting.setVisibility(View.VISIBLE);
        rl_layout_back.setVisibility(View.GONE);
        rlPlayMissedVideo.setVisibility(View.GONE);
        rlHistoryListTop.setVisibility(View.VISIBLE);
        //update all list
        getAllMissAlarm();

        // notify list view

        historyAdapter.notifyDataSetChanged();

        lvHistoryList.setVisibility(View.VISIBLE);

    }

    /**
     * Sends the tapped item's id to the status endpoint in the background; the result is only
     * logged.
     */
    private void changeStatusHistory(String vidId) {
        String changeSttUrl = "http://vimebato-server.example/vimebato/changehistory.php";
        AsyncChangeStatusHistory asyncChangeStatusHistory = new AsyncChangeStatusHistory();
        asyncChangeStatusHistory.execute(changeSttUrl, vidId);
    }

    /**
     * Posts his_id to the status endpoint; onPostExecute only logs the server message on both
     * outcomes and changes no UI.
     */
    private class AsyncChangeStatusHistory extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            String strResponse = "";
            try {
                strResponse = sendRequestChangeHistory(params[0], params[1]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return strResponse;
        }

        @Override
        protected void onPostExecute(String strResponse) {
            super.onPostExecute(strResponse);
            // Uses the same brace trimming as the history fetch before parsing the response.
            if (strResponse != null && strResponse.contains("{")) {
                System.out.println("strResponse getAllAlarm: " + strResponse);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(strResponse.substring(strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1));
                    boolean boolReturn = (boolean) jsonObject.get("return");
                    if (boolReturn) {
                        Log.d("==ReTurn==> ", "onPostExecute: responseMessage" + jsonObject.get("message").toString());
                    } else {
                        Log.d("==ReTurn==> ", "onPostExecute: responseMessage" + jsonObject.get("message").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("Server connection failed");
            }
        }

        /**
         * A null id sends nothing and returns "", which onPostExecute logs as a failed connection.
         */
        private String sendRequestChangeHistory(final String chgUrl, final String vid_id) throws IOException {
            String strResponse = "";

            if (vid_id != null) {
                OkHttpClient client = new OkHttpClient();
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("his_id", vid_id)
                        .build();
                Request request = new Request.Builder()
                        .url(chgUrl)
                        .post(body)
                        .build();
                Response response = null;
                try {
                    response = client.newCall(request).execute();
                    strResponse = response.body().string();
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            }
            return strResponse;
        }
    }
}
