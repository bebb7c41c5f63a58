/*
 * Animates a ProgressBar between two values by linear interpolation, setting the bar's progress on
 * each animation frame once the animation is started.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {

    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // With from 20, to 80 and interpolatedTime 0.5, value is 50; the int cast truncates, so
        // 49.9 becomes 49.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }

}
