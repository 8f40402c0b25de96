/*
 * Handles incoming Firebase data messages that announce an alarm video. onMessageReceived takes
 * the video path, sender name, video name, title and id from the data map and stores the id in
 * PREFS. It then opens ShowMissedAlarmNotifyActivity if an alarm screen is already showing, and
 * otherwise calls showAlarm. showAlarm reads the static isOnStop flags of three activities. When
 * all are stopped, or HomeActivity.homeAct is null, it posts a notification that opens
 * AlarmActivity when tapped; otherwise it starts AlarmActivity directly.
 */
package com.norrera.vimebato.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norrera.vimebato.AlarmActivity;
import com.norrera.vimebato.HomeActivity;
import com.norrera.vimebato.R;
import com.norrera.vimebato.ReportActivity;
import com.norrera.vimebato.SettingActivity;
import com.norrera.vimebato.ShowMissedAlarmNotifyActivity;
import com.norrera.vimebato.data.PREFS;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private String TAG = "MyFirebaseMessagingService";
    /**
     * Taken once per service instance from the clock and truncated to int. It serves as both the
     * PendingIntent request code and the notification id, so messages handled by the same instance
     * post under the same id and each replaces the previous notification.
     */
    int notificationId = (int) System.currentTimeMillis();
    PREFS prefs;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "onMessageReceived");
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        String videoName;
        String videoPath;
        String userSendName;
        String title;

        String idVideo;
        if (remoteMessage.getData() != null) {
            Log.d(TAG, "Message getData: " + remoteMessage.getData());
            // The data keys differ from what they carry: contents holds the video path, body the
            // sender name and icon the video name.
            videoPath = remoteMessage.getData().get("contents");
            userSendName = remoteMessage.getData().get("body");
            videoName = remoteMessage.getData().get("icon");
            title = remoteMessage.getData().get("title");

            idVideo = remoteMessage.getData().get("id");
            Log.d(TAG, "onMessageReceived: id_video ==> " + idVideo);
            prefs = PREFS.getInstance(this);
            // Stored on both paths; the ShowMissedAlarmNotifyActivity intent below carries no
            // extras, so PREFS is the only place this service passes the id along.
            prefs.putStringParams("idVideo", idVideo);
            if( AlarmActivity.isOnAlarmActicity )
            {
                Intent intent = new Intent(getApplicationContext(), ShowMissedAlarmNotifyActivity.class);
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }else {
                prefs.putBooleanParams("launchAlarmFromHomeFirst", false);
                showAlarm(title, userSendName, videoName, videoPath,idVideo);
            }
        }

    }


    private void showAlarm(String title,String userSendName,String videoName, String videoPath,String idVideo) {
        Log.d(TAG, "showAlarm: home=> " +HomeActivity.isOnStop+" Setting=> "+ SettingActivity.isOnStop+" Report=> "+ ReportActivity.isOnStop);

        // when home screen is onsotp
        if ((HomeActivity.isOnStop && SettingActivity.isOnStop && ReportActivity.isOnStop)||(HomeActivity.homeAct == null) ) {
            Log.d(TAG, "showAlarm: createNotification");
            Intent i = new Intent(this, AlarmActivity.class);
            i.putExtra("videoName", videoName);
            i.putExtra("userSendName", userSendName);
            i.putExtra("videoPath", videoPath);
            i.putExtra("idVideo",idVideo);
            // PendingIntent matching compares actions, so a random action makes each intent
            // distinct and keeps an earlier intent's extras from being reused.
            i.setAction("" + Math.random());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before this one is
            // created.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId
                    , i, PendingIntent.FLAG_CANCEL_CURRENT);
            // create notification
            Uri sound = Uri.parse("android.resource://" + getBaseContext().getPackageName() + "/" + R.raw.alarm_sound);
            // The sound is an android.resource URI for the app's bundled alarm_sound raw resource.
            createNotification(title, sound, pendingIntent);
        } else if (!(HomeActivity.isOnStop&&SettingActivity.isOnStop&&ReportActivity.isOnStop)) {
            // app screen is in foreground
            Log.d(TAG, "showAlarm: intent");
            // Reached when at least one of the three activities is not stopped and homeAct is set,
            // so the alarm opens immediately instead of waiting on a notification tap.
            Intent i = new Intent(this, AlarmActivity.class);
            i.putExtra("videoName", videoName);
            i.putExtra("userSendName", userSendName);
            i.putExtra("videoPath", videoPath);
            i.putExtra("idVideo",idVideo);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

    }

    //show notification
    public void createNotification(String title, Uri sound, PendingIntent pendingIntent) {
        NotificationCompat.Builder notificationBuilder;
        // check SDK version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notify_noncolor)
                    .setContentTitle("ViMe-Bato")
                    .setColor(ContextCompat.getColor(this, R.color.color_blue_dark))
                    .setContentText(title)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setContentIntent(pendingIntent);

        } else {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notify_color)
                    .setContentTitle("ViMe-Bato")
                    .setContentText(title)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setContentIntent(pendingIntent);

        }
        NotificationManager notificationManager =
                (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
        Log.d(TAG, "createNotification: " + notificationId);
    }
}
