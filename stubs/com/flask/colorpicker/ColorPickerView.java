// Small working replacement for the flask colour picker's ColorPickerView (the library is not served here):
// a hue/saturation wheel at full brightness; a touch picks the colour under the finger and tells the listeners.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private final List<OnColorChangedListener> listeners = new ArrayList<>();
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor = Color.WHITE;
    private float markX = -1;
    private float markY = -1;

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3);
        markPaint.setColor(Color.BLACK);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f, cy = h / 2f, r = radius();
        if (r <= 0) return;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{(360f * i / 6) % 360, 1f, 1f});
        Shader sweep = new SweepGradient(cx, cy, hues, null);
        Shader toWhite = new RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, toWhite, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        if (r <= 0) return;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, wheelPaint);
        if (markX >= 0) canvas.drawCircle(markX, markY, 12, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            pickAt(event.getX(), event.getY());
            if (action == MotionEvent.ACTION_UP) performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Hue from the angle around the centre, saturation from the distance to it (the rim is full colour). */
    private void pickAt(float x, float y) {
        float r = radius();
        if (r <= 0) return;
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        float dist = (float) Math.hypot(dx, dy);
        float sat = Math.min(1f, dist / r);
        // Any point gives its exact hue and saturation, while the flask wheel snaps a touch to the
        // nearest of its drawn colour circles.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) hue += 360;
        markX = getWidth() / 2f + (dist > r ? dx * r / dist : dx);
        markY = getHeight() / 2f + (dist > r ? dy * r / dist : dy);
        int color = Color.HSVToColor(new float[]{hue, sat, 1f});
        invalidate();
        if (color != selectedColor) {
            selectedColor = color;
            for (OnColorChangedListener l : new ArrayList<>(listeners)) l.onColorChanged(color);
        }
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - 8;
    }
}
