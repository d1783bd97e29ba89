/*
 * Gates the two touch entry points of ViewPager behind pagingEnabled, which starts as true.
 */
package com.nornetec.booga.application.uicomponent;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A view pager whose swiping can be switched off, e.g. while an overlay covers the pages. Paging
 * in code (setCurrentItem) works either way.
 */
public class SwipeControllingViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public SwipeControllingViewPager(Context context) {
        super(context);
    }

    public SwipeControllingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is disabled this returns before reaching super, so the pager neither
        // consumes nor tracks the touch.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves the touch to the child views of the page while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
