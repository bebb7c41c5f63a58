package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The ViewPager that layouts name by this class. */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) { super(context); }

    public CustomViewPager(Context context, AttributeSet attrs) { super(context, attrs); }
}
