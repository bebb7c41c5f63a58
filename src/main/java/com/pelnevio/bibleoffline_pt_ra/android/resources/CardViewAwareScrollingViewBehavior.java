/*
 * CoordinatorLayout behavior for a scrolling view that also hides and shows any CardView it
 * depends on. Scrolling toward the end of the content shrinks and fades each such card out, and
 * scrolling back grows it in again, each over 200 ms. A single state field, shared by every card
 * this behavior handles, records whether a hide or show animation is running. canHide and canShow
 * combine it with the card's visibility to skip requests that are already done or under way.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class CardViewAwareScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    private static final int DISPLAY = 0;
    private static final int HIDING = 1;
    private static final int SHOWING = 2;

    /**
     * DISPLAY means no animation is running. HIDING and SHOWING are set when an animation starts
     * and reset to DISPLAY when it ends.
     */
    int state = DISPLAY;

    public CardViewAwareScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adding CardView as a dependency is what puts those cards into parent.getDependencies in
     * onNestedScroll.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency)
                || dependency instanceof CardView;
    }

    /**
     * A positive dyConsumed, meaning content scrolled toward its end, hides each dependent card. A
     * negative value shows them, and zero leaves them as they are.
     */
    @Override
    public void onNestedScroll(final CoordinatorLayout parent, final View child, final View target,
                              int dxConsumed, final int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(parent, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        if (dyConsumed > 0) {
        for (View view : parent.getDependencies(child)) {
            if (view instanceof CardView) {
                hideCard((CardView) view);
            }
        }
        }
        else if (dyConsumed < 0) {
        for (View view : parent.getDependencies(child)) {
            if (view instanceof CardView) {
                showCard((CardView) view);
            }
        }
        }
    }

    private boolean isAnimatable(View view) {
        return androidx.core.view.ViewCompat.isLaidOut(view) && !view.isInEditMode();
    }

    /**
     * Accepting every vertical nested scroll makes sure onNestedScroll reaches the cards even when
     * the base behavior would decline.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * A true canHide makes this return early. A visible card is skipped while state is HIDING, and
     * a GONE card is skipped while state is DISPLAY. A GONE card while SHOWING goes on, so the
     * running show is cancelled.
     */
    void hideCard(final View view) {
        if (canHide(view)) {
            return;
        }
        // Cancelling any running animation first lets a hide interrupt a show halfway.
        view.animate().cancel();
        if (isAnimatable(view)) {
            state = HIDING;

            view.animate()
                    .scaleX(0.0F)
                    .scaleY(0.0F)
                    .alpha(0.0F)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        // cancelled stops a hide that was interrupted by a show from setting the
                        // card GONE at its end. The state still returns to DISPLAY.
                        private boolean cancelled;

                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                            cancelled = false;
                        }

                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                        }

                        public void onAnimationEnd(Animator animation) {
                            state = DISPLAY;
                            if (!cancelled) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    });
        } else {
            // A card that is not laid out yet, or is in the layout editor, is hidden at once
            // without animation.
            view.setVisibility(View.GONE);
        }
    }

    void showCard(final View view) {
        if (canShow(view)) {
            return;
        }
        view.animate().cancel();
        if (isAnimatable(view)) {
            state = SHOWING;

            if (view.getVisibility() != View.VISIBLE) {
                // A hidden view grows from fully shrunk and transparent
                view.setAlpha(0F);
                view.setScaleY(0F);
                view.setScaleX(0F);
            }

            view.animate()
                    .scaleX(1.0F)
                    .scaleY(1.0F)
                    .alpha(1.0F)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                        }

                        public void onAnimationEnd(Animator animation) {
                            state = DISPLAY;
                        }
                    });
        } else {
            // Without animation, the card is restored to full opacity and normal scale at once, so
            // a card shrunk by an earlier hide does not stay invisible.
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1.0F);
            view.setScaleY(1.0F);
            view.setScaleX(1.0F);
        }
    }

    /**
     * A true result makes hideCard return early. A visible card is skipped only when a hide is
     * already running, and a non-visible card is skipped unless a show is under way.
     */
    boolean canHide(View view) {
        int visibility = view.getVisibility();
        return visibility == View.VISIBLE
                ? state == HIDING
                : state != SHOWING;
    }

    /**
     * A true result makes showCard return early. A non-visible card is skipped only when a show is
     * already running, and a visible card is skipped unless a hide is under way.
     */
    boolean canShow(View view) {
        int visibility = view.getVisibility();
        return visibility != View.VISIBLE
                ? state == SHOWING
                : state != HIDING;
    }
}
