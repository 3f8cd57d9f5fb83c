/*
 * Tracks each gesture from its down point. On ACTION_DOWN it stores the coordinates and asks its
 * parent not to intercept. On ACTION_UP it compares the release point with the system touch slop
 * to decide whether the gesture was a tap. Every event is still passed on to ViewPager, so paging
 * works as usual.
 */
package com.quarevan.snowexpo.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager inside a scrolling parent: it keeps the parent from taking its swipes, and reports a
 * tap (down and up without a drag) to its OnSingleTouchListener.
 */
public class ChildViewPager extends ViewPager {
    private final PointF downPoint = new PointF();
    private final int touchSlop;
    private OnSingleTouchListener onSingleTouchListener;

    public interface OnSingleTouchListener {
        void onSingleTouch();
    }

    public ChildViewPager(Context context) {
        this(context, null);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Touch slop is the distance in pixels a finger may move before the system counts a drag;
        // it scales with screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is compared unmasked, so a second finger's down or up has its own action code
        // and matches neither case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.set(event.getX(), event.getY());
                // Holds for the rest of this gesture, so a scrolling parent cannot take the swipe
                // once the finger lands here.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                // Both axes must stay under the slop: e.g. with a 16 px slop, moving 10 px across
                // and 5 px down is a tap, while 20 px across is not.
                if (Math.abs(event.getX() - downPoint.x) < touchSlop
                        && Math.abs(event.getY() - downPoint.y) < touchSlop
                        && onSingleTouchListener != null) {
                    onSingleTouchListener.onSingleTouch();
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
