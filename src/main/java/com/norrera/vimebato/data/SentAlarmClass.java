/*
 * Holds one sent alarm as plain strings: the alarm's row id, its time, the receiving user's id and
 * name, and an image string. No member checks or changes a value, so each getter returns exactly
 * what its setter last stored, or null if it was never set.
 */
package com.norrera.vimebato.data;

public class SentAlarmClass {

    private String alarmRowId;
    private String alarmTime;
    private String userGetId;
    private String userGetName;
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAlarmRowId() {
        return alarmRowId;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public String getUserGetId() {
        return userGetId;
    }

    public String getUserGetName() {
        return userGetName;
    }

    public void setAlarmRowId(String alarmRowId) {
        this.alarmRowId = alarmRowId;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public void setUserGetId(String userGetId) {
        this.userGetId = userGetId;
    }

    public void setUserGetName(String userGetName) {
        this.userGetName = userGetName;
    }
}
