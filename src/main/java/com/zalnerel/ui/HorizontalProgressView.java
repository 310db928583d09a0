package com.zalnerel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The splash's progress bar. start() advances it from 0 towards 100 on the main thread;
 * pause(millis) stops the advance once that delay has passed, until resume().
 */
public class HorizontalProgressView extends View {

    /**
     * One percent per 30 ms, so a full run from 0 to 100 takes about 3000 ms.
     */
    private static final int STEP_MILLIS = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * volatile so getPercent reads the latest value from any thread.
     */
    private volatile int percent = 0;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            // Stops reposting at 100, so the chain ends by itself.
            if (percent < 100) {
                percent++;
                invalidate();
                postDelayed(this, STEP_MILLIS);
            }
        }
    };

    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            // Removing the pending advance freezes percent where it stands and keeps the value for
            // resume.
            removeCallbacks(advance);
        }
    };

    public HorizontalProgressView(Context context) {
        super(context);
    }

    public HorizontalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        percent = 0;
        resume();
    }

    public void pause(int millis) {
        // Replaces any pending stop, so only the last delay counts: pause(500) lets about 16 more
        // steps run.
        removeCallbacks(stop);
        postDelayed(stop, millis);
    }

    public void resume() {
        removeCallbacks(stop);
        // Removing first keeps a single advance chain, so repeated calls never make the bar run
        // faster.
        removeCallbacks(advance);
        postDelayed(advance, STEP_MILLIS);
    }

    public int getPercent() {
        return percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        paint.setColor(Color.DKGRAY);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        paint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        // The filled width scales with percent: a bar 400 px wide at 25 fills 100 px.
        canvas.drawRoundRect(0, 0, getWidth() * percent / 100f, getHeight(), radius, radius, paint);
    }
}
