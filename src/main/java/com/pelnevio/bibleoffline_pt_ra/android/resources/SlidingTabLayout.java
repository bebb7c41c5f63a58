/*
 * Builds one TextView tab for each adapter page inside a horizontal LinearLayout strip, and makes
 * each tab's click call ViewPager.setCurrentItem. It follows page changes through a listener it
 * adds to the pager, which records the selected index and redraws, and onDraw paints the indicator
 * under the strip child at that index. setViewPager must come after the pager has its adapter, and
 * setFittingChildren must come before setViewPager, because titles and layout params are fixed
 * when the tabs are built. A listener given to setOnPageChangeListener receives every pager event
 * passed through.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs over a ViewPager: one tab a page, titled by the adapter's page titles. A tap on a
 * tab shows its page, and a bar is drawn under the tab of the page on show.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public enum TabType { TEXT }

    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Read only while setViewPager builds the tabs; changing it later leaves the existing tabs'
     * layout params as they are.
     */
    private boolean fittingChildren;
    private int titleColor = android.graphics.Color.WHITE;
    /**
     * Index of the page on show, which is the strip child that onDraw underlines; it stays 0 until
     * setViewPager reads the pager's current item.
     */
    private int selected;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the scroll view's width when the tabs are narrower,
        // which the weighted equal-width layout relies on.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; clearing this flag lets the indicator be drawn.
        setWillNotDraw(false);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(titleColor);
    }

    /** With fitting children the tabs share the width equally. */
    public void setFittingChildren(boolean fittingChildren) {
        this.fittingChildren = fittingChildren;
    }

    public void setTabType(TabType tabType) {
    }

    /** Colour resource for the tab titles. */
    public void setTitleColor(int colorResId) {
        titleColor = ContextCompat.getColor(getContext(), colorResId);
        for (int i = 0; i < strip.getChildCount(); i++) {
            ((TextView) strip.getChildAt(i)).setTextColor(titleColor);
        }
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, and an empty array throws ArrayIndexOutOfBoundsException.
        indicatorPaint.setColor(colors[0]);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Clears the tabs from an earlier call, so a second call rebuilds the row instead of
        // appending to it.
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter gets no tabs, but the page listener below is still added.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Copied to a final local so that each click listener keeps its own page index.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(titleColor);
            // 12 dp of padding on every side: at density 2.0 this is 24 px, truncated by the cast.
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // Fitting tabs get width 0 and weight 1, so N tabs each take 1/N of the strip;
            // otherwise each tab is as wide as its title.
            strip.addView(tab, fittingChildren
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        selected = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Recording the index and invalidating moves the indicator only once a page is
                // selected, not while a swipe is in progress.
                selected = position;
                invalidate();
                if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for an index outside the strip, for example before any tabs
        // exist, and then nothing is drawn.
        View tab = strip.getChildAt(selected);
        if (tab != null) {
            // A bar 3 dp high along the bottom edge, from the selected tab's left to its right;
            // the tab coordinates are strip coordinates, and the strip sits at the content origin,
            // so the bar scrolls with its tab.
            float thickness = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
