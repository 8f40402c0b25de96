/*
 * Lets the user pick a short video from a few camera folders on external storage, or first record
 * one with the camera app, and send it. Large files are shrunk with ffmpeg, the file is uploaded,
 * and the returned link is posted with sender, receiver and time to a server. The "key" intent
 * extra chooses the path: "goToCamera" starts a capture in onCreate and fills the grid in
 * onActivityResult, while "goToGallery" fills it on every onResume. Filling the grid runs
 * addValue, sortArray, initGridView and a delayed thumbnail pass in that order, all over the
 * shared classVideoArrayList. A grid tap stores the file size in sizeVideo and opens a confirm
 * dialog. sendVideo then chooses resizeFileVideo or a direct AsyncTaskUploadVideo, while a sending
 * overlay hides the list and the cancel button stops whichever stage is active.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.ClassVideo;
import com.norrera.vimebato.data.GifViewSend;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.Upload;
import com.norrera.vimebato.data.VideoAdapter;
import com.norrera.vimebato.dialog.BaseDialogUpdate2;
import com.norrera.vimebato.internet.InternetCheck;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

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
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends Activity
{
    private RelativeLayout rlBack, rlGallerySendAnimation, rlGalleryWrapMainContain;
    private TextView tvNoVideo;

    /**
     * Static, so code outside this instance can reach the grid, for example to re-enable it after
     * the tap handler disables it.
     */
    public static GridView grVideo;
    private File fileDirectoryVideo;
    private VideoAdapter videoAdapter;
    private ArrayList<ClassVideo> classVideoArrayList;
    private PREFS prefs;
    /**
     * Static handle to the confirm dialog most recently opened by showDialogConfirm; each tap
     * replaces it.
     */
    public static BaseDialogUpdate2 dialogConfirm2;
    private AsyncTaskUploadVideo asyncTaskUploadVideo;
    private ToastCustom toastCustom;
    /**
     * Set by sendVideo and read later by HttpAsyncTaskSendData as the "time" form field, so it
     * must be set before the upload finishes.
     */
    public static String dateTimeToSend = "";
    /**
     * Holds the upload server's reply on success; HttpAsyncTaskSendData posts it as "url_video".
     */
    public static String strLinkURL = "";
    private String pathVideo = "";
    private InternetCheck internetCheck;
    /**
     * Size in kilobytes of the last tapped video, from getVideoSize; read by showDialogConfirm and
     * sendVideo, so a tap must come before either runs.
     */
    private long sizeVideo;
    private Button btnCancelSend;
    /**
     * True between onPreExecute and onPostExecute of AsyncTaskUploadVideo; onKeyDown refuses to
     * finish while it is set.
     */
    private boolean videoIsUpload;
    /**
     * Path of the ffmpeg output copy. It stays null until a resize has been started, and it is
     * deleted after upload, on ffmpeg failure, and on cancel.
     */
    private String pathSaveVideo;
    /**
     * Request code matched in onActivityResult to recognise the camera capture result.
     */
    private int VIDEO_REQUEST = 1;
    private FFmpeg ffmpeg;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // Forces a fixed language on the default locale and on the base context's resources before
        // the layout is inflated, so strings load in that language whatever the device setting.
        String languageToLoad = "ja"; // your language
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Log.d("LOG", "set location getDefault ==> " + Locale.getDefault());
        Log.d("LOG", "set location getDisplayLanguage ==> " + locale.getDisplayLanguage());
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_gallery);
        Log.d("===GaLife", "onCreate");

        internetCheck = new InternetCheck(this);
        prefs = PREFS.getInstance(this);
        toastCustom = new ToastCustom(this);
        // The "key" extra picks the flow. "goToCamera" opens a capture here and fills the list
        // later in onActivityResult; any other value only shows a hint, and onResume fills the
        // list for "goToGallery".
        if (getIntent().getStringExtra("key").equals("goToCamera")){
            Intent i = new Intent(
                    android.provider.MediaStore.ACTION_VIDEO_CAPTURE);

            // Asks the camera app to stop recording after 30 seconds, which keeps the recording
            // under the 31000 ms limit used when listing and sending.
            i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);

            File mydir = new File(Environment.getExternalStorageDirectory()
                    + "/DCIM/ViMeBato/"); // folder

            if (!mydir.exists()) {
                Log.i("folderVimebato exist: ", "false");
                // Creates the app folder so the capture output file below has a parent directory;
                // the same folder is one of the three that addValue scans.
                mydir.mkdirs();
            }else{
                Log.i("folderVimebato exist: ", "true");
            }

            // The timestamp makes each recording's name unique to the second, giving VMBT_
            // followed by the yyyyMMdd_HHmmss pattern and ".mp4".
            String currentDateandTime = new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date());
            File mediaFile = new File(Environment.getExternalStorageDirectory()
                    .getPath() + "/DCIM/ViMeBato/VMBT_" + currentDateandTime
                    + ".mp4");// video name

            Uri uri = Uri.fromFile(mediaFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            // The front-camera hint is only added when the device reports more than one camera.
            if (Camera.getNumberOfCameras() > 1) {
                i.putExtra("android.intent.extras.CAMERA_FACING",
                        android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
            }

            startActivityForResult(i, VIDEO_REQUEST);
        }else{
            toastCustom.displayToastCenter(R.string.text_only_30_sec_vid_listed);
            Log.i("storagepath", Environment.getExternalStorageDirectory().getPath());
        }
        // Views are bound here, after the capture intent is started; onActivityResult and onResume
        // both need them, and both run later than onCreate.
        init();
        ffmpeg = FFmpeg.getInstance(GalleryActivity.this);
    }

    @Override
    protected void onResume()
    {
        Log.d("===GaLife", "onResume");
        super.onResume();
        // For the gallery flow the list is rebuilt on every resume, so files added while the
        // activity was in the background show up.
        if (getIntent().getStringExtra("key").equals("goToGallery")){
            manageOnclick();
            addValue();
        }
    }
    @Override
    protected void onStop()
    {
        Log.d("===GaLife", "onStop");
        super.onStop();

    }

    @Override
    protected void onDestroy()
    {
        Log.d("===GaLife", "onDestroy");
        super.onDestroy();
    }

    private void init()
    {
        rlGalleryWrapMainContain = (RelativeLayout) findViewById(R.id.rlGalleryWrapMainContain);
        rlGallerySendAnimation = (RelativeLayout)findViewById(R.id.rlGallerySendAnimation);
        rlGalleryWrapMainContain.setVisibility(View.VISIBLE);
        rlGallerySendAnimation.setVisibility(View.GONE);
        rlBack = (RelativeLayout)findViewById(R.id.rlGalleryBack);
        grVideo = (GridView)findViewById(R.id.grListVideo);
        tvNoVideo = (TextView) findViewById(R.id.tvNoVideo);
        btnCancelSend = (Button)findViewById(R.id.btnCancelSend);

    }

    private void manageOnclick()
    {
        rlBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // A tap checks the chosen file's duration and network before asking for confirmation. The
        // grid is disabled first to block double taps, and it is re-enabled on every path that
        // rejects the tap.
        grVideo.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                if(classVideoArrayList != null && classVideoArrayList.size() != 0){
                    Log.d("LOg==>", "onItemClick: classVideoArrayList  NOT NULL");
                    grVideo.setEnabled(false);
                    // The file path is the entry's folder string joined directly to its name; the
                    // folders from addValue end with "/", which makes this join work.
                    int timeInMillisec = getDuration(new File(classVideoArrayList.get(position).getSupFolder() +  classVideoArrayList.get(position).getNameVideo()));
                    sizeVideo = getVideoSize(new File(classVideoArrayList.get(position).getSupFolder() +  classVideoArrayList.get(position).getNameVideo()));
                    Log.d(":======", "time video: ========" + timeInMillisec);
                    // Uses the same 31000 ms limit as addValue. A file that MediaPlayer cannot
                    // prepare returns Integer.MAX_VALUE from getDuration and is rejected here.
                    if (timeInMillisec >= 31000) {
                        toastCustom.displayToastCenter(R.string.inform_choose_short_video);
                        grVideo.setEnabled(true);
                    } else if(internetCheck.checkInternet()) {
                        // The grid stays disabled while the dialog is open; sendVideo is the step
                        // that follows confirmation.
                        showDialogConfirm("Do you want to send video?", position, 1);
                    }else{
                        grVideo.setEnabled(true);
                        toastCustom.displayToastCenter(R.string.text_internet_error);
                    }
                }else{
                    Log.d("LOg==>", "onItemClick: classVideoArrayList NULL");
                }
            }
        });

        // Cancel stops each stage that may be active: the upload connection, a running ffmpeg
        // resize (whose partial output is deleted), and the upload task. It then restores the list
        // view.
        btnCancelSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Upload.conn != null) {
                    Upload.conn.disconnect();
                }
                if(ffmpeg != null){
                    Log.d("GalleryActivity", "onClick : " + ffmpeg.isFFmpegCommandRunning());
                    if(ffmpeg.isFFmpegCommandRunning()){
                        ffmpeg.killRunningProcesses();
                        File file = new File(pathSaveVideo);
                        Log.d("GalleryActivity", "delete file resize not complete " +file.delete());
                    }
                }
                if (asyncTaskUploadVideo != null) {
                    asyncTaskUploadVideo.cancel(true);
                    // Cleared here because a cancelled AsyncTask never gets onPostExecute, so
                    // without this line onKeyDown would keep refusing to close the activity.
                    videoIsUpload = false;
                }
                toastCustom.displayToastCenter(R.string.cancel_sending_alarm);
                hideBirdGifSending();
            }
        });
    }

    public void sendVideo(int indexVideo, String dateTime){
        dateTimeToSend = dateTime;
        ClassVideo selectedVideo = classVideoArrayList.get(indexVideo);
        String videoName = selectedVideo.getNameVideo();
        String pathName = selectedVideo.getSupFolder();
        pathVideo = pathName + videoName;
        System.out.println("CheckOut pathVideo: 1:" +pathVideo);
        Log.d("GalleryActivity", "sendVideo: " +sizeVideo);
        displayBirdGifSending();
        // sizeVideo is in kilobytes, so the cut-off is 25000 KB. Example: a 30,000,000-byte file
        // is 29296 KB and goes to resizeFileVideo; a 20,000,000-byte file is 19531 KB and is
        // uploaded as it is.
        if(sizeVideo >= 25000) {
            Log.d("GalleryActivity", "resizeFileVideo:  is start");
            resizeFileVideo(pathVideo);
        }else{
            asyncTaskUploadVideo = new AsyncTaskUploadVideo();
            String[] prarms= new String[]{pathVideo};
            asyncTaskUploadVideo.execute(prarms);
        }
    }
    /**
     * Sends the four values as a URL-encoded form POST on the calling thread, so it must run off
     * the main thread, as HttpAsyncTaskSendData does. It returns the response body only for HTTP
     * 200; any other status, or a logged protocol or I/O error, returns an empty string.
     */
    public String postDataVideo(String url, String user_sent, String user_get, String time, String url_video)
    {
        String result = "";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        try
        {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user_sent",user_sent));
            nameValuePairs.add(new BasicNameValuePair("user_get",user_get));
            nameValuePairs.add(new BasicNameValuePair("time",time));
            nameValuePairs.add(new BasicNameValuePair("url_video",url_video));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                result = EntityUtils.toString(response.getEntity());
            }
        }
        catch (ClientProtocolException e)
        {
            Log.d(InputStream.class.getSimpleName(), "1" + e.getLocalizedMessage());
        }
        catch (IOException e)
        {
            Log.d(InputStream.class.getSimpleName(), "2" + e.getLocalizedMessage());
        }
        return result;
    }

    public void showDialogConfirm(String textTitle, int indexVideo, int type)
    {
        Log.d("    ====", "size video: ===" + sizeVideo);
        // The cast binds before the division, so the last argument is (int) sizeVideo,
        // integer-divided by 1000, times 2. Example: 19531 KB gives 19 * 2 = 38.
        dialogConfirm2 = new BaseDialogUpdate2(GalleryActivity.this, textTitle, indexVideo, type, (int) sizeVideo / 1000 * 2);

        dialogConfirm2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside the dialog does not close it, so leaving the dialog takes one of its
        // own controls.
        dialogConfirm2.setCanceledOnTouchOutside(false);
        dialogConfirm2.show();
    }


    private void initGridView()
    {
        // A new adapter is built over the same list each time, so any change to
        // classVideoArrayList only shows after this is called again.
        videoAdapter = new VideoAdapter(GalleryActivity.this, R.layout.item_gridview_video_layout, classVideoArrayList);
        grVideo.setAdapter(videoAdapter);
    }

    /**
     * Rebuilds classVideoArrayList from scratch by scanning up to three DCIM folders. An entry is
     * added for each .mp4 or .avi file shorter than 31000 ms, and the method ends by sorting,
     * which also attaches the adapter and starts thumbnail loading.
     */
    public void addValue()
    {
        classVideoArrayList = new ArrayList<ClassVideo>();

        ArrayList<String> arraySource = new ArrayList<String>();
        File videoFile;
        // Each candidate folder is added only if it exists as a directory. The stored strings end
        // with "/", which later path joins rely on.
        fileDirectoryVideo = new File(
                Environment.getExternalStorageDirectory() + "/DCIM/100ANDRO/");
        if (fileDirectoryVideo.exists() && fileDirectoryVideo.isDirectory()) {
            arraySource.add(Environment.getExternalStorageDirectory()+ "/DCIM/100ANDRO/");
        }
        fileDirectoryVideo = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera/");
        if (fileDirectoryVideo.exists() && fileDirectoryVideo.isDirectory()) {
            arraySource
                    .add(Environment.getExternalStorageDirectory() + "/DCIM/Camera/");
        }
        fileDirectoryVideo = new File(Environment.getExternalStorageDirectory() + "/DCIM/ViMeBato/");
        if (fileDirectoryVideo.exists() && fileDirectoryVideo.isDirectory()) {
            arraySource
                    .add(Environment.getExternalStorageDirectory() + "/DCIM/ViMeBato/");
        }

        Log.d("Gallery arrSource: ", ""+arraySource.size());
        for (int k = 0; k < arraySource.size(); k++) {
            String fileList[] = null;
            videoFile = new File(arraySource.get(k));
            Log.d("Gallery videoFile: ", ""+arraySource.get(k));
            if (videoFile.isDirectory()) {
                Log.d("Gallery videoFIsDir", "true");
                fileList = videoFile.list();
            } else {
                Log.d("Gallery videoFIsDir", "false");
            }
            // A folder that cannot be listed shows the empty label. The check after the file loop
            // then sets the label again from the running total, so it reflects all folders scanned
            // so far.
            if (fileList == null) {
                tvNoVideo.setVisibility(View.VISIBLE);
                Log.d("Gallery fileListNull", "true");
            } else {
                Log.d("Gallery fileListNull", "false");

                Log.d("Gallery fileListLength", ""+fileList.length);

                for (int i = 0; i < fileList.length; i++) {

                    if (fileList[i].toString().endsWith(".mp4")
                            || fileList[i].toString().endsWith(".avi")) {
                        // Probing each file with MediaPlayer on the main thread makes the scan
                        // slower as the folders fill up.
                        int msec = getDuration(new File(arraySource.get(k) + fileList[i]));

                        // Formats minutes and leftover seconds as mm:ss with a trailing space.
                        // Example: 25400 ms is 0 minutes and 25 seconds, giving "00:25 "; 75000 ms
                        // gives "01:15 ".
                        String timeDuration = String.format(
                                "%02d:%02d ",
                                TimeUnit.MILLISECONDS.toMinutes(msec),
                                TimeUnit.MILLISECONDS.toSeconds(msec)
                                        - TimeUnit.MINUTES
                                        .toSeconds(TimeUnit.MILLISECONDS
                                                .toMinutes(msec)));

                        Log.d("GalleryActivity", "duration video " +msec);
                        // Files of 31 seconds or more, and files that could not be prepared
                        // (Integer.MAX_VALUE), are left out of the list.
                        if (msec < 31000) {
                            ClassVideo classVideo = new ClassVideo(i, fileList[i], arraySource.get(k), timeDuration);
                            classVideoArrayList.add(classVideo);
                        }
                    }
                }
            }
            if (classVideoArrayList.size() > 0) {
                tvNoVideo.setVisibility(View.GONE);
            } else {

                tvNoVideo.setVisibility(View.VISIBLE);
            }
        }
        sortArray();
    }

    // Returns the file size in kilobytes
    public static long getVideoSize(File videoFile)
    {
        // Integer division truncates. Example: 3,000,000 bytes / 1024 = 2929. A file that does not
        // exist has length 0 and gives 0.
        long file_size = videoFile.length()/1024;
        Log.d("===lOg==> ", "getVideoSize: " +file_size);
        return file_size;
    }

    public static int getDuration(File f) {
        // Opens the file through a FileDescriptor, prepares a MediaPlayer to read its duration in
        // milliseconds, and releases the player and stream afterwards. Every exception is only
        // printed, so a failed prepare leaves the default value in place.
        MediaPlayer mp = new MediaPlayer();
        FileDescriptor fd=null;FileInputStream fs=null;
        int length = Integer.MAX_VALUE; // a file that cannot be prepared counts as too long to list or send
        try {
            fs= new FileInputStream(f);} catch (FileNotFoundException e) {e.printStackTrace();
        }
        try {        fd=fs.getFD();} catch (IOException e) {e.printStackTrace();}
        try {            mp.setDataSource(fd);} catch (IOException e) {e.printStackTrace();}        try {
            Log.i("mediaPrepareException", "a");
            mp.prepare();length = mp.getDuration();} catch (IllegalStateException e) {e.printStackTrace();} catch (IOException e) {
            Log.i("mediaPrepareException", e.getMessage());e.printStackTrace();
        }        mp.release();
        try {            fs.close();} catch (IOException e) {e.printStackTrace();}
        return length;
    }

    /**
     * Reorders entries in place by file modification time, comparing every pair (i, k). When the
     * file at i is later than the file at k, the name, duration, folder and thumbnail are swapped
     * between the two entries; the entry objects themselves stay where they are.
     */
    public void sortArray(){
        for(int i=0;i<classVideoArrayList.size();i++){
            Date dateOne=null;
            Date dateTwo=null;
            File file= new File(classVideoArrayList.get(i).getSupFolder()+classVideoArrayList.get(i).getNameVideo());
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            try
            {
                // Formatting then parsing with a seconds-only pattern truncates the time to whole
                // seconds. Example: files modified 1500 ms and 1900 ms into the same second
                // compare equal and are not swapped.
                dateOne = sdf.parse(sdf.format(file.lastModified()));
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
            for(int k=0;k<classVideoArrayList.size();k++){

                File fileTwo= new File(classVideoArrayList.get(k).getSupFolder()+classVideoArrayList.get(k).getNameVideo());
                SimpleDateFormat sdfTwo = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                try
                {
                    dateTwo = sdfTwo.parse(sdfTwo.format(fileTwo.lastModified()));
                } catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // dateOne is read once per outer pass and not refreshed after a swap, so later
                // comparisons in the same pass still use the time of the file that was at i when
                // the pass began.
                if(dateOne.after(dateTwo))
                {
                    String tempNameVideo = classVideoArrayList.get(k).getNameVideo();
                    String tempDurationVideo = classVideoArrayList.get(k).getDurationVideo();
                    String tempSupFolder = classVideoArrayList.get(k).getSupFolder();
                    Bitmap tempBmThumbnail =  classVideoArrayList.get(k).getBmThumbnail();

                    classVideoArrayList.get(k).setNameVideo(classVideoArrayList.get(i).getNameVideo());
                    classVideoArrayList.get(k).setDurationVideo(classVideoArrayList.get(i).getDurationVideo());
                    classVideoArrayList.get(k).setSupFolder(classVideoArrayList.get(i).getSupFolder());
                    classVideoArrayList.get(k).setBmThumbnail(classVideoArrayList.get(i).getBmThumbnail());

                    classVideoArrayList.get(i).setNameVideo(tempNameVideo);
                    classVideoArrayList.get(i).setDurationVideo(tempDurationVideo);
                    classVideoArrayList.get(i).setSupFolder(tempSupFolder);
                    classVideoArrayList.get(i).setBmThumbnail(tempBmThumbnail);
                }
            }
        }
        // Shows the list at once with no thumbnails; getThumbNailOfVideo fills them in afterwards.
        initGridView();
        getThumbNailOfVideo();
    }

    public void getThumbNailOfVideo(){

        // A single 200 ms countdown defers thumbnail work until after the grid is first drawn.
        // onFinish runs on the thread that started the timer, which is the main thread here.
        CountDownTimer count = new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                for (int i=0; i < classVideoArrayList.size(); i++){
                    String videoName = classVideoArrayList.get(i).getNameVideo();
                    System.out.println("CheckOut pathVideo: " +videoName);
                    // Builds a small (MICRO_KIND) frame for each entry. The adapter is rebuilt
                    // after every thumbnail, so images appear one by one rather than all at the
                    // end.
                    Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(classVideoArrayList.get(i).getSupFolder() +classVideoArrayList.get(i).getNameVideo(),
                            MediaStore.Images.Thumbnails.MICRO_KIND);
                    classVideoArrayList.get(i).setBmThumbnail(bmThumbnail);
                    initGridView();
                }
            }
        };
        count.start();

    }

    public void displayBirdGifSending(){
        GifViewSend gifViewSending = (GifViewSend) findViewById(R.id.giftViewSending);
        // Software layering is set on the sending animation view before it is shown.
        gifViewSending.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The list container and the sending overlay are kept mutually exclusive;
        // hideBirdGifSending reverses this pair.
        rlGalleryWrapMainContain.setVisibility(View.GONE);
        rlGallerySendAnimation.setVisibility(View.VISIBLE);
    }

    public void hideBirdGifSending(){
        rlGallerySendAnimation.setVisibility(View.GONE);
        rlGalleryWrapMainContain.setVisibility(View.VISIBLE);
    }

    /**
     * Uploads one file path off the main thread. A null result or "false" (any case) counts as
     * failure; any other reply is taken as the video link and starts the metadata post.
     */
    private class AsyncTaskUploadVideo extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            videoIsUpload = true;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            videoIsUpload = false;
            Log.d("UploadVideo response: ", "" +result);
            if (result != null) {
                if(result.equalsIgnoreCase("false")){
                    toastCustom.displayToastCenter(R.string.text_error_upload);
                    hideBirdGifSending();
                }else{
                    hideBirdGifSending();
                    strLinkURL = result;
                    String url = "http://upload-host.example/app/saveinfo.php";
                    // The metadata post is started before finish(). It reads dateTimeToSend and
                    // strLinkURL from the static fields, which stay available after this activity
                    // ends.
                    new HttpAsyncTaskSendData().execute(url);
                    finish();
                }
            } else {
                toastCustom.displayToastCenter(R.string.text_error_upload);
                hideBirdGifSending();
            }
            // Removes the ffmpeg copy after any upload outcome. When no resize ran, pathSaveVideo
            // is null and new File(null) throws the NullPointerException caught here.
            try{
                File file = new File(pathSaveVideo);
                Log.d("GalleryActivity", "onPostExecute: delete file videos have copy " +file.getPath() + " is " +file.delete());
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Upload u = new Upload();
            Log.i("GalleryActivity", "doInBackground: AsyncTaskUploadVideo "+ params[0]);
            // The upload itself lives in Upload.uploadVideo. Upload.conn, which the cancel button
            // disconnects, is also static state of that class.
            return u.uploadVideo(params[0]);
        }
    }

    private class HttpAsyncTaskSendData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            Log.d("saveinfo: ", prefs.getStringParams("userId")+ "\n" + dateTimeToSend + "\n" + strLinkURL + "\n" + prefs.getStringParams("userReceiveId"));

            // The sender and receiver ids come from PREFS under "userId" and "userReceiveId"; time
            // and link come from the static fields set earlier in the flow.
            return postDataVideo(urls[0], prefs.getStringParams("userId"), prefs.getStringParams("userReceiveId"), dateTimeToSend, strLinkURL);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("DUY" ,result);
            boolean boolReturn;
            try
            {
                // An empty result from postDataVideo, or a reply without a "return" key, throws
                // JSONException. That case is only printed, and the overlay is still hidden below.
                boolReturn = (boolean) new JSONObject(result).get("return");
                System.out.println("saveinfo response: "+boolReturn);
                if (boolReturn) {
                    toastCustom.displayToastCenter(R.string.text_suc_upload);
                } else {
                    toastCustom.displayToastCenter(R.string.text_error_upload);
                    hideBirdGifSending();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            hideBirdGifSending();



        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are always consumed. The activity closes only when no upload is running;
        // during an upload the key press is ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            if(!videoIsUpload) {
                finish();
                System.gc();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Downscales the video with ffmpeg, then uploads the resized copy
    public void resizeFileVideo(String urlInput){
        // Reads the stored width, height and rotation to choose the output size. Rotation 90 or
        // 270 means the frame is shown in portrait, so the target is written height-first.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(urlInput);
        String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String rotation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try { metaRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
        Log.d("===lOg==> ", "resizeFileVideo: width: " +width +" >> "+ "height: " +height);
        Log.d("===lOg==> ", "resizeFileVideo: rotation " + rotation);
        String  resolution;
        if(rotation.equals("90") || rotation.equals("270")){
            // The aspect test compares floats exactly. 1920/1080 rounds to the same float as 16/9,
            // so 1920x1080 at rotation 0 becomes "1280x720", and at rotation 90 becomes
            // "720x1280". A 1280x720 source fails the width > 1280 test and keeps its own size.
            if((Float.parseFloat(width) / Float.parseFloat(height) == 16f/9f) && Integer.parseInt(width) > 1280) {//16:9
                Log.d("===lOg==> ", " 16:9");
                resolution = "720x1280";
            }else if((Float.parseFloat(width) / Float.parseFloat(height) == 4f/3f)&& Integer.parseInt(width) > 640){//4:3
                Log.d("===lOg==> ", " 4:3");
                resolution = "480x640";
            }else{
                Log.d("===lOg==> ", " else");
                // Sizes that are not shrunk are still passed to ffmpeg. In this rotated branch the
                // dimensions are swapped, so a 1280x720 source at rotation 90 gives "720x1280".
                resolution =  height + "x" + width;
            }
        }else {
            if((Float.parseFloat(width) / Float.parseFloat(height) == 16f/9f) && Integer.parseInt(width) > 1280) {//16:9
                Log.d("===lOg==> ", " 16:9");
                resolution = "1280x720";
            }else if((Float.parseFloat(width) / Float.parseFloat(height) == 4f/3f) && Integer.parseInt(width) > 640){//4:3
                Log.d("===lOg==> ", " 4:3");
                resolution = "640x480";
            }else{
                Log.d("===lOg==> ", " else");
                resolution = width + "x" + height;
            }
        }
        loadBinary();
        int lastSlash = urlInput.lastIndexOf('/');
        // Drops the last four characters (the extension) and adds "copy.mp4". Example:
        // DCIM/Camera/clip.mp4 becomes DCIM/Camera/clipcopy.mp4 in the same folder.
        String nameVieo = urlInput.substring(lastSlash + 1, urlInput.length()- 4);
        pathSaveVideo = urlInput.substring(0, lastSlash) +"/"+ nameVieo + "copy.mp4";
        Log.d("resizeFileVideo", "name video: " +nameVieo);
        Log.d("resizeFileVideo", "path save video: " +pathSaveVideo);
        try {
            // "-y" overwrites an existing copy, "-s" sets the frame size, and "-c:a copy" keeps
            // the audio stream as it is while the video is re-encoded at the new size.
            String[] cmd = {"-y","-i", urlInput, "-s",resolution, "-c:a", "copy",pathSaveVideo };
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.i("", "onStart: " +urlInput);
                }

                @Override
                public void onProgress(String message) {
                    Log.i("GalleryActivity", "onProgress: " +message);
                }

                @Override
                public void onFailure(String message) {
                    // On ffmpeg failure the partial copy is deleted, an error toast is shown, and
                    // the list comes back; no upload is started.
                    File file = new File(pathSaveVideo);
                    Log.d("GalleryActivity", "onFailure delete file copy when resize not complete "+ file.delete());
                    Log.i("GalleryActivity", "onFailure: " +message);
                    toastCustom.displayToastCenter(R.string.text_error_upload);
                    hideBirdGifSending();
                }

                @Override
                public void onSuccess(String message) {
                    Log.d("===lOg==> ", "resizeFileVideo: onSuccess: " +getVideoSize(new File(pathSaveVideo)));
                    // The upload starts only after ffmpeg succeeds, and it sends the resized copy
                    // rather than the original file.
                    asyncTaskUploadVideo = new AsyncTaskUploadVideo();
                    String[] params= new String[]{pathSaveVideo};
                    asyncTaskUploadVideo.execute(params);
                }

                @Override
                public void onFinish() {

                }
            });

        } catch (FFmpegCommandAlreadyRunningException e) {
            // If another ffmpeg command is already running, this copy is deleted and the method
            // returns without a callback; the sending overlay stays up until cancelled.
            File file = new File(pathSaveVideo);
            Log.d("GalleryActivity", "FFmpegCommandAlreadyRunningException delete file resize not complete "+ file.delete());
            e.printStackTrace();
        }
    }

    public void loadBinary(){
        try {
            // Loads the ffmpeg binary through the library. All callbacks are empty and
            // FFmpegNotSupportedException is swallowed, so a device without ffmpeg support only
            // finds out when execute is called.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e1) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("===GaLife", "onActivityResult");
        // The list is loaded here whatever the resultCode, so a cancelled recording still opens
        // the gallery, and a saved one appears in it because its folder is scanned.
        if (requestCode == VIDEO_REQUEST) {
            Log.d("===GaLife", "onActivityResult resultCode " +resultCode);
            manageOnclick();
            addValue();
        }
    }
}
