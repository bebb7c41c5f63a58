/*
 * A NestedScrollView subclass that adds nothing; its constructors, including the AttributeSet one
 * that layout inflation uses, only pass their arguments on.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/** The NestedScrollView that layouts name by this class. */
public class MyNestedScrollView extends NestedScrollView {
    public MyNestedScrollView(Context context) { super(context); }

    public MyNestedScrollView(Context context, AttributeSet attrs) { super(context, attrs); }
}
