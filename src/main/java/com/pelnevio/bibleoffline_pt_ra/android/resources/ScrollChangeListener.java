/*
 * Callback that receives an ObservableScrollView along with x, y, oldx and oldy.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

public interface ScrollChangeListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
