// Stand-in for the ffmpeg library's LoadBinaryResponseHandler: what FFmpeg.loadBinary reports, on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
