/*
 * Draws a circular progress ring: the constructors set up three paints once, setProgress clamps
 * the value and asks for a redraw, and onDraw paints the grey full ring, the coloured arc for the
 * progress and the centred percentage text, all inside the square made by the view's smaller side.
 */
package com.lorderel.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorderel.app.R;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100), with the percentage in
 * the middle.
 */
public class DonutProgress extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 3 dp converted to pixels, so at density 2 both rings are 6 px wide.
        float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(getResources().getColor(R.color.seperator_list));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(getResources().getColor(R.color.colorPrimary));
        textPaint.setColor(getResources().getColor(R.color.black));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Values outside 0 to 100 are clamped.
     */
    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0; invalidate schedules onDraw so the new
        // value appears.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the oval's edge, so the oval is pulled in by half the stroke
        // width; without this, the outer half of the ring would be clipped at the view's edges.
        float inset = ringPaint.getStrokeWidth() / 2;
        // Using the smaller side keeps the ring round. It is placed at the top-left, so a view
        // wider than it is tall leaves empty space on the right.
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        // An angle of 0 points at 3 o'clock and positive sweeps go clockwise, so starting at -90
        // begins at the top. The float divisor keeps fractions: 33 gives 11880 / 100f = 118.8
        // degrees, and 25 gives 90.
        canvas.drawArc(bounds, -90, progress * 360 / 100f, false, progressPaint);
        // The text is a quarter of the ring's size, for example 50 px in a 200 px view.
        textPaint.setTextSize(size / 4);
        // The ascent is negative, so subtracting half of descent plus ascent moves the baseline
        // down until the glyphs sit centred on the middle line.
        canvas.drawText(progress + "%", size / 2, size / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
