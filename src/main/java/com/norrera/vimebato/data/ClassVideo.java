/*
 * Plain holder for one video's id, name, folder, duration text and thumbnail, read and written
 * through getters and setters.
 */
package com.norrera.vimebato.data;

import android.graphics.Bitmap;

public class ClassVideo {


    /**
     * The constructor does not set it, so it stays null until setBmThumbnail is called.
     */
    private Bitmap bmThumbnail;
    private String nameVideo;
    private String supFolder;
    private String durationVideo;
    /**
     * Left package-private, so classes in this package can read or write it directly as well as
     * through the accessors.
     */
    int idVideo;

    public ClassVideo (int idVideo, String nameVideo, String supFolder, String durationVideo){
        this.idVideo = idVideo;
        this.nameVideo = nameVideo;
        this.supFolder = supFolder;
        this.durationVideo = durationVideo;
    }

    public int getIdVideo() {
        return idVideo;
    }

    public void setIdVideo(int idVideo) {
        this.idVideo = idVideo;
    }

    public String getNameVideo() {
        return nameVideo;
    }

    public void setNameVideo(String nameVideo) {
        this.nameVideo = nameVideo;
    }

    public String getSupFolder() {
        return supFolder;
    }

    public void setSupFolder(String supFolder) {
        this.supFolder = supFolder;
    }

    public String getDurationVideo() {
        return durationVideo;
    }

    public void setDurationVideo(String durationVideo) {
        this.durationVideo = durationVideo;
    }

    public Bitmap getBmThumbnail() {
        return bmThumbnail;
    }

    public void setBmThumbnail(Bitmap bmThumbnail) {
        this.bmThumbnail = bmThumbnail;
    }
}
