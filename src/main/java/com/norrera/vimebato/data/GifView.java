/*
 * Decodes one raw GIF resource into a Movie at construction and sizes the view from the movie's
 * own dimensions. Each draw picks the frame from the time elapsed since the first draw, centres
 * and scales it. It then requests another draw while the view is visible, which keeps the loop
 * running.
 */
package com.norrera.vimebato.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF from res/raw in a loop, scaled to fit the view. Movie draws only in software, so the callers set
 * LAYER_TYPE_SOFTWARE. FingerDown, FingerUp, GifViewSend and GifViewReceive each name their GIF.
 */
public class GifView extends View {

    private Movie movie;
    private long movieStart;

    public GifView(Context context, AttributeSet attrs, int defStyleAttr, int gifResId) {
        super(context, attrs, defStyleAttr);
        movie = Movie.decodeStream(context.getResources().openRawResource(gifResId));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A GIF that failed to decode measures as 0 by 0 before the measure specs are applied.
        int width = movie == null ? 0 : movie.width();
        int height = movie == null ? 0 : movie.height();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The first drawn frame fixes the start time; 0 means not started yet.
        if (movieStart == 0) {
            movieStart = now;
        }
        // A movie reporting no duration loops over 1000 ms; the modulo wraps the elapsed time, so
        // 2500 ms into a 1000 ms GIF shows its frame at 500 ms.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));

        // Uses one scale for both sides so the whole frame fits. A 100x50 GIF in a 300x300 view
        // gets min(3, 6) = 3, is drawn 300x150, and is shifted (300 - 150) / 2 = 75 down to centre
        // it.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Once the view is not visible, no further draw is requested from here.
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }
}
