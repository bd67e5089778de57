/*
 * A spinner that draws one arc which grows and shrinks by turns while it rotates, fading between
 * dark and white. A Handler message loop requests a redraw about every 10 ms. Each onDraw turns
 * the time since the previous frame into degrees and advances the current phase. The arc geometry
 * comes from the canvas size on the first draw. Detaching from the window stops the loop and
 * resets that setup, so the next draw starts it again.
 */
package com.lorsalix.petlove.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class RepeatProgressView extends View
{
    /**
     * A gap between frames as long as DURATION_MS maps to FULL_SWEEP degrees. FULL_SWEEP is also
     * how far the arc grows in one phase, and MIN_ARC is the shortest arc drawn.
     */
    private static final long DURATION_MS = 900;
    private static final int FULL_SWEEP = 300;
    private static final int MIN_ARC = 30;

    private Paint paint;
    private RectF arcRect;
    private Handler handler;

    /**
     * Degrees advanced in the current phase; startAngle and arcLength describe the arc as it was
     * when the phase began.
     */
    private int sweep;
    private int startAngle;
    private int arcLength;
    private long lastFrameTime;
    /**
     * True while the arc grows, false while it shrinks.
     */
    private boolean expanding;
    private boolean initialized;

    public RepeatProgressView(Context context)                                  { super(context); init(); }
    public RepeatProgressView(Context context, AttributeSet attrs)              { super(context, attrs); init(); }
    public RepeatProgressView(Context context, AttributeSet attrs, int defStyle){ super(context, attrs, defStyle); init(); }

    private void init()
    {
        sweep = 0;
        startAngle = 270;
        arcLength = MIN_ARC;
        expanding = true;
        initialized = false;
        paint = new Paint();
        arcRect = new RectF(0, 0, 0, 0);
        // Each message posts the next one 10 ms later, so once started the view is invalidated
        // continually until it is detached from its window.
        handler = new Handler()
        {
            @Override public void dispatchMessage(Message msg)
            {
                switch (msg.what)
                {
                case 1:
                    postInvalidate();
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessageDelayed(message, 10);
                    break;
                }
            }
        };
        lastFrameTime = System.currentTimeMillis();
    }

    @Override protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        paint.setAntiAlias(true);

        // Geometry and the redraw loop are set up on the first draw, when the canvas size is
        // known, and the loop is started only once per attachment to a window.
        if (!initialized)
        {
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            // The stroke is a 14th of the shorter side, and the radius leaves half a stroke inside
            // the view. For example, a 140x200 canvas gives thickness 10 and radius 65 around (70,
            // 100).
            int thickness = Math.min(w, h) / 14;
            int radius = (Math.min(w, h) - thickness) / 2;

            int cx = w / 2;
            int cy = h / 2;

            arcRect.left   = cx - radius;
            arcRect.top    = cy - radius;
            arcRect.right  = cx + radius;
            arcRect.bottom = cy + radius;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(thickness);

            Message msg = new Message();
            msg.what = 1;
            handler.sendMessageDelayed(msg, 10);

            lastFrameTime = System.currentTimeMillis();
            initialized = true;
        }

        long elapsed = System.currentTimeMillis() - lastFrameTime;
        // Degrees to advance are the elapsed time modulo DURATION_MS, scaled to FULL_SWEEP. For
        // example, 30 ms gives 30/900*300 = 10 degrees, and a gap of exactly 900 ms gives 0.
        int delta = (int) (((elapsed % DURATION_MS) / (float) DURATION_MS) * FULL_SWEEP);

        if (expanding)
        {
            boolean finished = false;
            // Going past FULL_SWEEP ends the phase at exactly FULL_SWEEP, and the fully grown arc
            // is drawn once before the switch.
            if (sweep + delta > FULL_SWEEP)
            {
                expanding = false;
                sweep = FULL_SWEEP;
                finished = true;
            }
            else
            {
                sweep += delta;
            }

            updateColor(sweep / (float) FULL_SWEEP, false);
            // The start moves at 0.3 of sweep while the length grows by all of it, so the far end
            // runs ahead at 1.3 times the sweep.
            canvas.drawArc(arcRect, startAngle + (int)(sweep * 0.3), arcLength + sweep, false, paint);

            if (finished)
            {
                // The grown arc is folded into the base values. From MIN_ARC 30, a full phase
                // leaves arcLength 330 with startAngle moved 90 degrees further on.
                arcLength += sweep;
                startAngle += (int)(sweep * 0.3);
                sweep = 0;
            }
        }
        else
        {
            sweep += delta;
            // The start moves by the whole sweep while the end moves by only 0.3 of it. From 330
            // the length drops to 29 when sweep reaches 429, which ends the phase.
            int newLen = arcLength - sweep + (int)(sweep * 0.3);

            boolean finished = false;
            if (newLen < MIN_ARC)
            {
                expanding = true;
                newLen = MIN_ARC;
                finished = true;
            }

            // Colour progress is how much the arc has shrunk, inverted, so shrinking starts at
            // full white and darkens.
            updateColor((arcLength - newLen) / (float) FULL_SWEEP, true);
            canvas.drawArc(arcRect, startAngle + sweep, newLen, false, paint);

            if (finished)
            {
                // The rotation is carried over and growth restarts from MIN_ARC.
                startAngle += sweep;
                arcLength = MIN_ARC;
                sweep = 0;
            }
        }

        // The time is stamped after drawing, so the next delta measures only the gap between
        // frames.
        lastFrameTime = System.currentTimeMillis();
    }

    @Override protected void onDetachedFromWindow()
    {
        // Stopping the loop and clearing initialized make the first draw after reattaching
        // recompute the geometry and start exactly one new loop.
        handler.removeMessages(1);
        initialized = false;
        super.onDetachedFromWindow();
    }

    private void updateColor(float p, boolean invert)
    {
        // p is clamped to 0..1, optionally inverted, then squared. For example, 0.5 becomes 0.25,
        // giving r=g=b=63 and alpha 180. Alpha runs from 155 to 255 and the grey from black to
        // white.
        p = Math.max(0.0f, Math.min(1.0f, p));
        if (invert) p = 1.0f - p;

        p *= p;

        int r = (int)(255.0f * p);
        int g = (int)(255.0f * p);
        int b = (int)(255.0f * p);

        int alpha = (int)(100.0f * p + 155.0f);
        paint.setColor((alpha<<24) | (r<<16) | (g<<8) | b);
    }
}
