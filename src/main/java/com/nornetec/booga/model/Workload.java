/*
 * Describes one workload: its type, display name, owning test and preset, its Android preferences
 * key, and whether a default run needs it.
 */
package com.nornetec.booga.model;

public interface Workload
{
    public abstract boolean isCustom();

    public abstract WorkloadType getType();

    public abstract String getName();

    public abstract BenchmarkTest getBenchmarkTest();

    public abstract Preset getPreset();
    
    public String getAndroidPreferencesKey();
    
    public boolean isRequiredForDefaultRun(BenchmarkTest benchmarkTest);
}
