/*
 * Draws a cover image clipped to a circle and turned by angle, with a stroked arc around it whose
 * sweep is the share progress / max of a full circle, starting at twelve o'clock. start posts the
 * turn runnable, which adds 2 degrees, redraws and posts itself again every FRAME_MS until stop
 * removes it. Every setter calls invalidate, so a change shows on the next draw.
 */
package com.DorriDex.PlaymyTrack.playerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round cover that turns while the track plays, with the track's position drawn as an arc around
 * it. Max and progress are in seconds.
 */
public class MusicPlayerView extends View {
    /**
     * At 2 degrees a step, 40 ms gives 50 steps a second, so one full turn takes 180 steps, or 7.2
     * s.
     */
    private static final int FRAME_MS = 40;

    private Drawable cover;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF arcBounds = new RectF();
    private int max;
    private int progress;
    private float angle;
    private boolean rotating = false;

    // A Handler loop rather than an endless animator, so the cover turns one step a frame
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps angle in [0, 360).
            angle = (angle + 2) % 360;
            invalidate();
            // The runnable re-posts itself on every run, so the loop ends only when stop removes
            // it.
            postDelayed(this, FRAME_MS);
        }
    };

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        // 8 dp turned into pixels, so the arc keeps the same thickness on screens of any density.
        arcPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        arcPaint.setColor(Color.GRAY);
        // Makes the view take taps, so a click listener set on it fires.
        setClickable(true);
    }

    public void setCoverDrawable(int resId) {
        cover = getContext().getDrawable(resId);
        invalidate();
    }

    public void start() {
        // The guard keeps a second start from posting turn twice, which would make the cover spin
        // twice as fast.
        if (!rotating) {
            rotating = true;
            post(turn);
        }
    }

    public void stop() {
        rotating = false;
        removeCallbacks(turn);
    }

    public boolean isRotating() {
        return rotating;
    }

    public void setMax(int seconds) {
        max = seconds;
        invalidate();
    }

    public void setProgress(int seconds) {
        progress = seconds;
        invalidate();
    }

    public void setProgressLoadedColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = arcPaint.getStrokeWidth();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Example: for a 200 x 300 view with a 16 px stroke, cx = 100, cy = 150 and radius =
        // min(100, 150) - 16 = 84.
        float radius = Math.min(cx, cy) - stroke;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (max > 0) {
            // The sweep starts at -90, the top. Progress 30 of max 120 draws 90 degrees. Progress
            // is capped at max so the arc never goes past a full circle, and max 0 draws no arc,
            // which also keeps the division off zero.
            canvas.drawArc(arcBounds, -90, 360f * Math.min(progress, max) / max, false, arcPaint);
        }
        if (cover != null) {
            // The cover sits one more stroke width inside the arc, so the two never overlap.
            float inner = radius - stroke;
            // save and restore keep the circular clip and the rotation to the cover alone.
            canvas.save();
            clip.reset();
            clip.addCircle(cx, cy, inner, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.rotate(angle, cx, cy);
            cover.setBounds((int) (cx - inner), (int) (cy - inner), (int) (cx + inner), (int) (cy + inner));
            cover.draw(canvas);
            canvas.restore();
        }
    }
}
