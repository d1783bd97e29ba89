/*
 * Lets the parent build the workload selection screen, then removes the entry of every required
 * workload from it.
 */
package com.nornetec.dmandroid.application.fragment;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.nornetec.dmandroid.workload.model.Workload;
import com.nornetec.dmandroid.workload.model.WorkloadEnum;

/**
 * Benchmark profile page of the licenses other than BDP. These run the preset tests, whose
 * required workloads always run, so only the demo is left to choose.
 */
public class WorkloadSelectionFragmentConsumer extends WorkloadSelectionFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceScreen();
        for (Workload workload : WorkloadEnum.REQUIRED_WORKLOADS) {
            // Each entry is found by its workload's Android preferences key. super.onCreate must
            // already have added an entry for every required workload, or the lookup finds nothing
            // to remove.
            screen.removePreference(findPreference(workload.getAndroidPreferencesKey()));
        }
    }
}
