/*
 * Animates falling snow as FLAKE_COUNT translucent white circles drawn over whatever is behind the
 * view. Each flake's position, fall speed and radius sit at the same index of four parallel
 * arrays. These are seeded once, on the first draw after the view has a size. Every onDraw then
 * paints each flake, moves it down with a small sideways sway, and requests the next animation
 * frame, so drawing and movement share one loop.
 */
package com.example.wireguardsbp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class SnowfallView extends View {

    private static final int FLAKE_COUNT = 70;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float[] x = new float[FLAKE_COUNT];
    private final float[] y = new float[FLAKE_COUNT];
    private final float[] speed = new float[FLAKE_COUNT];
    private final float[] radius = new float[FLAKE_COUNT];
    private boolean initialized;

    public SnowfallView(Context context) {
        super(context);
        init();
    }

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.argb(190, 255, 255, 255));
        // Without this, a View with no background may skip onDraw entirely and no snow would
        // appear.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Seeding needs a real width and height; seeding at 0x0 would pile every flake at the
        // origin.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (!initialized) {
            initializeFlakes();
        }

        for (int i = 0; i < FLAKE_COUNT; i++) {
            canvas.drawCircle(x[i], y[i], radius[i], paint);
            y[i] += speed[i];
            // The i * 17 phase offset keeps flakes from swaying in step; the sideways drift is at
            // most 0.8 px per frame.
            x[i] += Math.sin((y[i] + i * 17f) * 0.015f) * 0.8f;
            // A flake is recycled only once it is fully below the bottom edge, and restarts just
            // above the top at a random x.
            if (y[i] > getHeight() + radius[i]) {
                y[i] = -radius[i];
                x[i] = random.nextFloat() * getWidth();
            }
        }
        postInvalidateOnAnimation();
    }

    private void initializeFlakes() {
        for (int i = 0; i < FLAKE_COUNT; i++) {
            x[i] = random.nextFloat() * getWidth();
            y[i] = random.nextFloat() * getHeight();
            // Speed falls in 1 to 4.2 px per frame, radius in 1.5 to 5.1 px.
            speed[i] = 1f + random.nextFloat() * 3.2f;
            radius[i] = 1.5f + random.nextFloat() * 3.6f;
        }
        initialized = true;
    }
}
