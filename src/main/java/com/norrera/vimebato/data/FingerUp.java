/*
 * Gives GifView the R.raw.gif_finger_up resource. Every constructor funnels into the
 * three-argument one, so XML inflation gets the same GIF.
 */
package com.norrera.vimebato.data;

import android.content.Context;
import android.util.AttributeSet;

import com.norrera.vimebato.R;

/**
 * The find-friend tutorial's animated finger.
 */
public class FingerUp extends GifView {

    public FingerUp(Context context) {
        this(context, null);
    }

    public FingerUp(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FingerUp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, R.raw.gif_finger_up);
    }
}
