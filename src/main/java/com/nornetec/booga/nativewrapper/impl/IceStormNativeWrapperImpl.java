/*
 * Passes the activity to the shared native wrapper with apiOverhead off and adds nothing else.
 */
package com.nornetec.booga.nativewrapper.impl;

import android.app.Activity;

/**
 * Native wrapper of the frame-rate workloads that dmandroid's WorkloadActivity runs.
 */
public class IceStormNativeWrapperImpl extends AbstractNativeWrapperImpl {

    public IceStormNativeWrapperImpl(Activity activity) {
        super(activity, false);
    }
}
