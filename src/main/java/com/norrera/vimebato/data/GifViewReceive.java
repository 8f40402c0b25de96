/*
 * Ties GifView to R.raw.gif_bird_receive. The shorter constructors pass null attributes and style
 * 0 down to the full one, so XML and code creation behave alike.
 */
package com.norrera.vimebato.data;

import android.content.Context;
import android.util.AttributeSet;

import com.norrera.vimebato.R;

/**
 * The animation AlarmActivity shows while an alarm rings.
 */
public class GifViewReceive extends GifView {

    public GifViewReceive(Context context) {
        this(context, null);
    }

    public GifViewReceive(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifViewReceive(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, R.raw.gif_bird_receive);
    }
}
