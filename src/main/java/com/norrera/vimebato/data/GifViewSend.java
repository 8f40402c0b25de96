/*
 * Makes GifView play R.raw.gif_bird_send. All constructors reach the three-argument one, whether
 * the view is inflated or built in code.
 */
package com.norrera.vimebato.data;

import android.content.Context;
import android.util.AttributeSet;

import com.norrera.vimebato.R;

/**
 * The animation GalleryActivity shows while a video is sent.
 */
public class GifViewSend extends GifView {

    public GifViewSend(Context context) {
        this(context, null);
    }

    public GifViewSend(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifViewSend(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, R.raw.gif_bird_send);
    }
}
