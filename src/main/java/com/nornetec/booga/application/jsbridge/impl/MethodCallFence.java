/*
 * Throttles a Runnable so it runs at most once per fence interval. A call outside the interval
 * runs at once, a call inside it schedules one delayed retry, and further calls while that retry
 * is pending are dropped.
 */
package com.nornetec.booga.application.jsbridge.impl;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodCallFence
{


    private static final Logger logger = LoggerFactory.getLogger( MethodCallFence.class );

    private final long     fence;
    private final Runnable runnable;

    private volatile long    lastCall;
    private volatile boolean queuing = false;


    public MethodCallFence( long fenceDurationNanos, Runnable runnable )
    {
        fence = fenceDurationNanos;
        this.runnable = runnable;
    }


    public synchronized void tryNow()
    {
        long now = System.nanoTime();
        if( ( lastCall + fence ) < now )
        {
            lastCall = now;
            logger.trace( "executing method call" );
            runnable.run();
        }
        else
        {
            if( queuing )
            {
                logger.trace( "skipping method call, already queued" );
            }
            else
            {
                queuing = true;
                // This is the remaining wait. With a fence of 100 ms, a last run at 1000 ms and
                // now at 1030 ms, the retry is posted 70 ms later. toMillis truncates and the
                // check above is strict, so a retry can land early or on the boundary and post
                // again.
                final long postTime = fence + lastCall - now;
                logger.trace( "postponing call due to timed method fence (lastCall: {} fence: {} time: {}, wait: {})",
                              TimeUnit.NANOSECONDS.toMillis( lastCall ),
                              TimeUnit.NANOSECONDS.toMillis( fence ),
                              TimeUnit.NANOSECONDS.toMillis( now ),
                              TimeUnit.NANOSECONDS.toMillis( postTime ) );
                // Handler() binds to the calling thread's Looper, so tryNow must run on a thread
                // that has one, and the retry runs on that thread.
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run()
                    {
                        logger.trace( "postponed call retry" );
                        queuing = false;
                        tryNow();
                    }
                }, TimeUnit.NANOSECONDS.toMillis( postTime ) );
            }
        }
    }


}
