/*
 * Holds one history alarm: the alarm time, the receiving user's name, the video URL and id, and a
 * thumbnail bitmap that HistoryAdapter shows when it is not null.
 */
package com.norrera.vimebato.data;

import android.graphics.Bitmap;

public class MissAlarm {

    private String alarmTime;
    private String userGetName;
    private String videoURL;
    private String videoId;
    private Bitmap thumbnal;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public Bitmap getThumbnal() {
        return thumbnal;
    }

    public void setThumbnal(Bitmap thumbnal) {
        this.thumbnal = thumbnal;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public String getUserGetName() {
        return userGetName;
    }

    public void setUserGetName(String userGetName) {
        this.userGetName = userGetName;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    /**
     * Sets name, URL and time only. The video id and thumbnail stay null until their setters are
     * called.
     */
    public MissAlarm(String userGetName, String videoURL, String alarmTime) {
        this.userGetName = userGetName;
        this.alarmTime = alarmTime;
        this.videoURL = videoURL;
    }

    public MissAlarm() {
    }
}
