/*
 * Extends VideoView so that each start or pause call is reported to the single listener set
 * through setPlayPauseListener, after the base class has acted; with no listener set, the calls
 * behave as in VideoView.
 */
package com.norrera.vimebato.data;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its PlayPauseListener when playback starts and pauses
 * (from the app's own calls and from the MediaController's buttons alike).
 */
public class CustomVideoView extends VideoView {

    /**
     * At most one listener; setting a new one replaces the old, and null turns reporting off.
     */
    private PlayPauseListener playPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        // Notified only after super.start(), so the player has already been told to play.
        if (playPauseListener != null) {
            playPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }
}
