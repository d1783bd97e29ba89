/*
 * Sets up the shared native wrapper with the given activity and apiOverhead off; all of its
 * behaviour is inherited.
 */
package com.nornetec.booga.nativewrapper.impl;

import android.app.Activity;

/**
 * Native wrapper of the frame-rate workloads that dmarkan's WorkloadActivity runs.
 */
public class ArkanNativeWrapperImpl extends AbstractNativeWrapperImpl {

    public ArkanNativeWrapperImpl(Activity activity) {
        super(activity, false);
    }
}
