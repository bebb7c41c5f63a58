/*
 * Draws a circle filled with the given colour, with a white bold label centred on it, and sizes
 * both from the drawable's bounds. The base ColorDrawable is transparent, so super.draw paints
 * nothing visible and the circle and text make up the whole image. Alpha and colour filter apply
 * only to the text paint, not to the circle.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;

public class LetterAvatarDrawable extends ColorDrawable {

    private final Paint textPaint;
    private final Paint circlePaint;
    private final Paint fillPaint;
    private final String label;

    public LetterAvatarDrawable(String label, int color) {
        super(Color.TRANSPARENT);
        this.label = label;

        textPaint = new Paint();
        circlePaint = new Paint();
        fillPaint = new Paint();

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        circlePaint.setColor(color);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        // The radius is half the bounds width, and the circle is centred on the bounds.
        canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), getBounds().width() / 2, circlePaint);

            final int width = getBounds().width();
            final int height = getBounds().height();
            // Text size and centre come from the bounds, not the canvas size. For example, a
            // height of 100 gives a text size of 40.
            textPaint.setTextSize(height / 2.5f);
            // Ascent is negative, so subtracting the mean of descent and ascent lowers the
            // baseline until the middle of the glyphs sits on the centre of the bounds.
            canvas.drawText(label, getBounds().left + width / 2, getBounds().top + height / 2 - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);

    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the circle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
