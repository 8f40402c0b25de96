/*
 * Fixes the GIF that GifView plays to R.raw.gif_finger_down. The one- and two-argument
 * constructors chain to the three-argument one, so inflating from XML selects it too.
 */
package com.norrera.vimebato.data;

import android.content.Context;
import android.util.AttributeSet;

import com.norrera.vimebato.R;

/**
 * The friend-list tutorial's animated finger.
 */
public class FingerDown extends GifView {

    public FingerDown(Context context) {
        this(context, null);
    }

    public FingerDown(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FingerDown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, R.raw.gif_finger_down);
    }
}
