/*
 * Makes every scroll last fixedDuration milliseconds by sending both startScroll overloads to the
 * five-argument super call with that value. As a result, a caller such as a view pager can no
 * longer shorten or lengthen a scroll.
 */
package com.nornetec.booga.application.uicomponent;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A scroller whose scrolls all take the same time, whatever the distance and whatever duration
 * the caller asks for.
 */
public class FixedSpeedScroller extends Scroller {

    private int fixedDuration;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * @param duration milliseconds each scroll takes; 0 (until set) ends each scroll at once
     */
    public void setFixedDuration(int duration) {
        fixedDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, fixedDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored: a request for 250 ms still takes fixedDuration.
        super.startScroll(startX, startY, dx, dy, fixedDuration);
    }
}
