package com.rallalia.mobappcreator.HelperClasses;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * ViewPager for pages of zoomable PhotoViews. A pinch zoom can make ViewPager's
 * onInterceptTouchEvent fail with "pointerIndex out of range" (IllegalArgumentException) when a
 * pointer goes up while the pager tracks it; that event is then simply not intercepted.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // If this throws, returning false leaves the event to the child PhotoView, so the
            // pinch goes on and the pager misses only this one event.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}
