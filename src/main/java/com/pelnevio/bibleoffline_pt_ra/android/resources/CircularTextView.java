/*
 * TextView that paints a filled circle with an outline ring behind its text. The colors and ring
 * width come from the setters, and both colors stay 0 (transparent) until set.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircularTextView extends AppCompatTextView {
    int solidColor;
    int strokeColor;
    private float strokeWidth;

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * The diameter is the longer side. A 40x30 view gives diameter 40 and radius 20; with a 2 dp
     * ring at density 2, the inner circle has radius 20 - 4 = 16. The outer circle is drawn first
     * so the solid one leaves a ring, and the text is drawn last, on top.
     */
    @Override
    public void draw(Canvas canvas) {
        Paint solidPaint = new Paint();
        solidPaint.setColor(solidColor);
        solidPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int h = this.getHeight();
        int w = this.getWidth();

        int diameter = ((h > w) ? h : w);
        int radius = diameter / 2;

        // Setting both sides to the diameter makes the view square on later layouts.
        this.setHeight(diameter);
        this.setWidth(diameter);

        canvas.drawCircle(radius, radius, radius, strokePaint);
        canvas.drawCircle(radius, radius, radius - strokeWidth, solidPaint);
        super.draw(canvas);
    }

    /**
     * Converts dp to pixels with the display density, so the ring has the same physical width on
     * every screen.
     */
    public void setStrokeWidth(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        strokeWidth = dp * scale;
    }

    /**
     * Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException for
     * unknown ones.
     */
    public void setStrokeColor(String color) {
        strokeColor = Color.parseColor(color);
    }

    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
    }
}
