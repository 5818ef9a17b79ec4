/*
 * Shows a modal spinner sized from the screen width, taking all look and timing settings from the
 * builder. show() creates the ArcProgressView and, in mode 200, starts a Timer that steps the
 * wedge round in a loop; in mode 201 the caller drives it through setProgress(). Dismissing
 * cancels the timer and drops the view, so the next show() builds a fresh one.
 */
package com.dalnetra.reversevideoeffect.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.dalnetra.reversevideoeffect.dialog.view.ArcProgressView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Use {@link SpinnerDialogBuilder} to build a dialog
 */
public class SpinnerDialog extends Dialog {

    private SpinnerDialogBuilder builder;
    private Timer timer;

    private ArcProgressView arcView;
    private int frameIndex = 0;

    private SpinnerDialog(SpinnerDialogBuilder builder) {
        super(builder.context);
        this.builder = builder;

        // Dialog keeps one dismiss listener, so calling setOnDismissListener again would replace
        // this cleanup.
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                frameIndex = 0;
                arcView = null;
            }
        });
    }

    @Override
    public void show() {
        // The view's side is screen width × sizeRatio, e.g. 1080 px × 0.25 = 270 px.
        if (arcView == null) {
            arcView = new ArcProgressView(builder.context, (int) (getScreenWidth(builder.context)*builder.sizeRatio),
                    builder.backgroundColor, builder.backgroundAlpha, builder.cornerRadius,
                    builder.ringRatio, builder.ringInset, builder.strokeWidth,
                    builder.strokeColor, builder.strokeAlpha, builder.arcColor, builder.arcAlpha);
        }
        super.setContentView(arcView);
        super.show();
        // Mode 200 animates the arc on its own; mode 201 follows setProgress()
        if (builder.animationMode == 200) {
            // Period in ms, truncated: 1000 / 6.67 gives 149 ms by default.
            final long rate = (long)(1000f/builder.frameRate);
            // A tick already running when dismiss drops arcView still draws on this view.
            final ArcProgressView view = arcView;

            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // With 100 steps, count runs 0 to 100 and the sweep runs 0°, 3.6° … 360°. At
                    // frameIndex 101 the count wraps to 0, the wedge empties and frameIndex
                    // restarts at 1, so a cycle is 101 ticks, about 15 s.
                    int count = frameIndex % (builder.angleSteps+1);
                    view.setSweepAngle(360f/builder.angleSteps*count);
                    if (count == 0) {
                        frameIndex = 1;
                    } else {
                        frameIndex++;
                    }
                }
            }, rate, rate);
        }
    }

    /**
     * Maps a fraction to degrees without clamping, e.g. 0.5 → 180°. The call does nothing outside
     * mode 201 or while no view is shown.
     */
    public void setProgress(float progress) {
        if (builder.animationMode == 201 && arcView != null) {
            arcView.setSweepAngle(360f*progress);
        }
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Only the stroke colour, arc colour and animation mode have setters, so the rest keep these
     * defaults. The dialog reads these private fields directly, and its private constructor makes
     * build() the only way to get one.
     */
    public static class SpinnerDialogBuilder {
        private float sizeRatio = 0.25f;
        private int backgroundColor = Color.BLACK;
        private int strokeColor = Color.WHITE;
        private int arcColor = Color.WHITE;
        private float backgroundAlpha = 0.5f;
        private float strokeAlpha = 0.9f;
        private float arcAlpha = 0.9f;
        private float cornerRadius = 20f;
        private float ringInset = 0.08f;
        private float ringRatio = 0.2f;
        private int strokeWidth = 3;
        private float frameRate = 6.67f;
        private int angleSteps = 100;
        private int animationMode = 200;
        private Context context;

        public SpinnerDialogBuilder(Context context) {
            this.context = context;
        }

        public SpinnerDialogBuilder setStrokeColor(int color) {
            this.strokeColor = color;
            return this;
        }

        public SpinnerDialogBuilder setArcColor(int color) {
            this.arcColor = color;
            return this;
        }

        public SpinnerDialogBuilder setAnimationMode(int mode) {
            this.animationMode = mode;
            return this;
        }

        public SpinnerDialog build() {
            return new SpinnerDialog(this);
        }
    }
}
