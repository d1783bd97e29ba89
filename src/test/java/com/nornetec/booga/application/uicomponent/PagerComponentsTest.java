/*
 * Checks two pager helpers on Robolectric. SwipeControllingViewPager must ignore touches while
 * paging is disabled and take them once it is enabled again. FixedSpeedScroller must use its fixed
 * duration whatever duration a scroll asks for.
 */
package com.nornetec.booga.application.uicomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagerComponentsTest {

    @Test
    public void pagerTakesSwipesOnlyWhilePagingIsEnabled() {
        SwipeControllingViewPager pager = new SwipeControllingViewPager(RuntimeEnvironment.getApplication());
        // Two pages give the pager somewhere to swipe to.
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
        });
        long now = SystemClock.uptimeMillis();
        // One ACTION_DOWN at (10, 10) is reused for both the disabled and the enabled state.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);

        pager.setPagingEnabled(false);
        // With paging disabled, neither interception nor touch handling claims the event.
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));

        pager.setPagingEnabled(true);
        // The same down event is consumed once paging is enabled.
        assertTrue(pager.onTouchEvent(down));
    }

    @Test
    public void scrollsTakeTheFixedDurationWhateverIsAsked() {
        FixedSpeedScroller scroller = new FixedSpeedScroller(RuntimeEnvironment.getApplication(),
                new DecelerateInterpolator());
        scroller.setFixedDuration(400);

        // Asks for 50 ms but gets the fixed 400.
        scroller.startScroll(0, 0, 1000, 0, 50);
        assertEquals(400, scroller.getDuration());
        // The overload without a duration also gets 400.
        scroller.startScroll(0, 0, 10, 0);
        assertEquals(400, scroller.getDuration());
    }
}
