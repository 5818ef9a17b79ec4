/*
 * Draws the spinner face at a fixed square size: a translucent rounded background, a stroked ring,
 * and a filled pie wedge that starts at 12 o'clock and grows clockwise by the sweep angle. The
 * dialog's timer calls setSweepAngle() from its own thread. That method only stores the angle and
 * posts to a handler bound to the thread that built the view, where invalidate() runs.
 */
package com.dalnetra.reversevideoeffect.dialog.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

public final class ArcProgressView extends View {

    private int size;
    private float ringRatio;
    private float cornerRadius;
    private Paint backgroundPaint, strokePaint, arcPaint;
    private RectF outerRect, innerRect;
    private float sweepAngle;
    private Handler invalidateHandler = new WeakHandler(this);

    public ArcProgressView(Context context, int size, int backgroundColor, float backgroundAlpha, float cornerRadius,
                           float ringRatio, float ringInset, int strokeWidth, int strokeColor, float strokeAlpha,
                           int arcColor, float arcAlpha) {
        super(context);
        this.size = size;
        this.cornerRadius = cornerRadius;
        this.ringRatio = ringRatio;

        outerRect = new RectF(0, 0, size, size);
        // The inner box is inset by half of (ringRatio + ringInset) × size on each side. For 270
        // px that is 75.6 px in all, spanning 37.8 to 232.2: a radius of 97.2 inside the ring's
        // 108.
        final float innerRectGap = (ringRatio + ringInset) * size;
        innerRect = new RectF(innerRectGap/2, innerRectGap/2, size - innerRectGap/2, size - innerRectGap/2);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        // Alpha fractions become 0–255 by truncation, e.g. 0.5 → 127.
        backgroundPaint.setAlpha((int)(255*backgroundAlpha));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        strokePaint.setAlpha((int)(255*strokeAlpha));
        strokePaint.setStyle(Paint.Style.STROKE);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(arcColor);
        arcPaint.setAlpha((int)(255*arcAlpha));
    }

    public void setSweepAngle(float angle) {
        sweepAngle = angle;
        invalidateHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always asks for size × size, whatever the parent allows.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius, backgroundPaint);
        canvas.drawCircle(size/2, size/2, (1-ringRatio)*size/2, strokePaint);

        Log.d("23232", "--"+sweepAngle);
        // useCenter closes the arc to the centre, giving a pie wedge filled by the paint's default
        // style.
        canvas.drawArc(innerRect, -90, sweepAngle, true, arcPaint);
    }

    /**
     * Static with a weak reference, so queued messages don't keep the view alive; a message for a
     * collected view does nothing.
     */
    private static class WeakHandler extends Handler {
        WeakReference<ArcProgressView> view;

        public WeakHandler(ArcProgressView v) {
            view = new WeakReference<ArcProgressView>(v);
        }

        @Override
        public void handleMessage(Message msg) {
            ArcProgressView v = view.get();
            if (v != null) {
                v.invalidate();
            }
        }
    }
}
