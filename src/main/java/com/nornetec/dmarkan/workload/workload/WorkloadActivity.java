/*
 * Workload host that builds the Arkan native wrapper. Everything else is inherited, so lifecycle,
 * rendering and result handling are unchanged.
 */
package com.nornetec.dmarkan.workload.workload;

import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.nativewrapper.impl.ArkanNativeWrapperImpl;

/**
 * The host of the Sling Shot workloads: the same host with their native wrapper.
 */
public class WorkloadActivity extends com.nornetec.dmandroid.workload.workload.WorkloadActivity {

    @Override
    protected NativeWrapperInterface createNativeWrapper() {
        return new ArkanNativeWrapperImpl(this);
    }
}
