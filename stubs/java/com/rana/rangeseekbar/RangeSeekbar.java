// Stand-in for the range slider library: a small two-thumb slider from 0 to setMaxValue. A drag
// moves the nearer thumb and reports both values to the listener.
package com.rana.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekbar extends View {
    private static final float THUMB = 24;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double maxValue = 100, minSelected = 0, maxSelected = 100;
    private boolean draggingMin;
    private a listener;

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxValue(double value) {
        maxValue = value;
        minSelected = 0;
        maxSelected = value;
        invalidate();
    }

    public void setOnRangeListener(a listener) {
        this.listener = listener;
    }

    private float toX(double value) {
        return (float) (value / maxValue * getWidth());
    }

    private double toValue(float x) {
        double value = x / getWidth() * maxValue;
        return Math.max(0, Math.min(maxValue, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, y - 3, getWidth(), y + 3, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawRect(toX(minSelected), y - 3, toX(maxSelected), y + 3, paint);
        canvas.drawCircle(toX(minSelected), y, THUMB, paint);
        canvas.drawCircle(toX(maxSelected), y, THUMB, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double value = toValue(event.getX());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            draggingMin = Math.abs(value - minSelected) < Math.abs(value - maxSelected)
                    || (value < minSelected);
        } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
            return true;
        }
        if (draggingMin) {
            minSelected = Math.min(value, maxSelected);
        } else {
            maxSelected = Math.max(value, minSelected);
        }
        invalidate();
        if (listener != null) {
            listener.a(this, minSelected, maxSelected);
        }
        return true;
    }
}
