/*
 * Enumerates the workloads as a type, a display name and an owning test, four per known test:
 * demo, two graphics tests and physics. Static lookups scan values() in declaration order by name,
 * test or type, returning UNKNOWN or an empty list when nothing matches. Preset and custom flag
 * come from the owning test, and the preferences key is shared by all workloads of one type
 * whatever their test.
 */
package com.nornetec.booga.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public enum WorkloadEnum implements Workload
{
    UNKNOWN(WorkloadType.UNKNOWN, "Unknown", BenchmarkTest.UNKNOWN),

    // Ice Storm 1.1
    L9_DEMO_WORKLOAD_P(WorkloadType.DEMO, "IceStormDemo", BenchmarkTest.ICE_STORM_PERFORMANCE),
    L9_GT1_WORKLOAD_P(WorkloadType.GT1, "IceStormGt1", BenchmarkTest.ICE_STORM_PERFORMANCE),
    L9_GT2_WORKLOAD_P(WorkloadType.GT2, "IceStormGt2", BenchmarkTest.ICE_STORM_PERFORMANCE),
    L9_PT_WORKLOAD_P(WorkloadType.PT, "IceStormPhysics", BenchmarkTest.ICE_STORM_PERFORMANCE),

    L9_DEMO_WORKLOAD_X(WorkloadType.DEMO, "IceStormDemoX", BenchmarkTest.ICE_STORM_EXTREME),
    L9_GT1_WORKLOAD_X(WorkloadType.GT1, "IceStormGt1X", BenchmarkTest.ICE_STORM_EXTREME),
    L9_GT2_WORKLOAD_X(WorkloadType.GT2, "IceStormGt2X", BenchmarkTest.ICE_STORM_EXTREME),
    L9_PT_WORKLOAD_X(WorkloadType.PT, "IceStormPhysicsX", BenchmarkTest.ICE_STORM_EXTREME),

    L9_DEMO_WORKLOAD_C(WorkloadType.DEMO, "IceStormDemoC", BenchmarkTest.ICE_STORM_PERFORMANCE_CUSTOM),
    L9_GT1_WORKLOAD_C(WorkloadType.GT1, "IceStormGt1C", BenchmarkTest.ICE_STORM_PERFORMANCE_CUSTOM),
    L9_GT2_WORKLOAD_C(WorkloadType.GT2, "IceStormGt2C", BenchmarkTest.ICE_STORM_PERFORMANCE_CUSTOM),
    L9_PT_WORKLOAD_C(WorkloadType.PT, "IceStormPhysicsC", BenchmarkTest.ICE_STORM_PERFORMANCE_CUSTOM),

    L9_DEMO_WORKLOAD_XC(WorkloadType.DEMO, "IceStormDemoXC", BenchmarkTest.ICE_STORM_EXTREME_CUSTOM),
    L9_GT1_WORKLOAD_XC(WorkloadType.GT1, "IceStormGt1XC", BenchmarkTest.ICE_STORM_EXTREME_CUSTOM),
    L9_GT2_WORKLOAD_XC(WorkloadType.GT2, "IceStormGt2XC", BenchmarkTest.ICE_STORM_EXTREME_CUSTOM),
    L9_PT_WORKLOAD_XC(WorkloadType.PT, "IceStormPhysicsXC", BenchmarkTest.ICE_STORM_EXTREME_CUSTOM),
    ;

    /**
     * Keyed by type only, so L9_GT1_WORKLOAD_P and L9_GT1_WORKLOAD_XC read the same preference;
     * WorkloadType.UNKNOWN has no entry.
     */
    private static final ImmutableMap<WorkloadType, String> WORKLOAD_PREFERENCES_KEYS = new ImmutableMap.Builder<WorkloadType, String>()
            .put(WorkloadType.DEMO, "benchmark_settings_rundemo")
            .put(WorkloadType.GT1, "benchmark_settings_rungt1")
            .put(WorkloadType.GT2, "benchmark_settings_rungt2")
            .put(WorkloadType.PT, "benchmark_settings_runpt").build();

    private WorkloadType type;
    /**
     * Display name such as "IceStormGt2X", distinct from the constant name that name() returns.
     */
    private String name;
    private BenchmarkTest bmTest;

    private WorkloadEnum(WorkloadType type, String name, BenchmarkTest bmTest)
    {
        this.type = type;
        this.name = name;
        this.bmTest = bmTest;
    }

    /**
     * Matches the display name exactly; "IceStormPhysicsC" gives L9_PT_WORKLOAD_C, and an
     * unmatched or null name gives UNKNOWN.
     */
    public static WorkloadEnum getByWorkloadName(String matchToName)
    {
        for (WorkloadEnum wl : values())
        {
            if (wl.name.equals(matchToName))
            {
                return wl;
            }
        }

        return UNKNOWN;
    }

    @Override
    public String getName()
    {
        return name;
    }
    
    /**
     * Throws IllegalArgumentException for the UNKNOWN workload, whose type has no key, rather than
     * returning null.
     */
    @Override
    public String getAndroidPreferencesKey()
    {
        WorkloadType type = getType();
        if (!WORKLOAD_PREFERENCES_KEYS.containsKey(type))
        {
            throw new IllegalArgumentException("No android preference for workload " + this);
        }
        return WORKLOAD_PREFERENCES_KEYS.get(type);
    }

    /**
     * Membership check against the required list for the given test, so a workload asked about a
     * test it does not belong to answers false.
     */
    @Override
    public boolean isRequiredForDefaultRun(BenchmarkTest benchmarkTest)
    {
        return getRequiredByBenchmarkTest(benchmarkTest).contains(this);
    }

    /**
     * Returns the test's workloads in declaration order; ICE_STORM_EXTREME gives the DEMO, GT1,
     * GT2 and PT constants ending in X.
     */
    public static ImmutableList<WorkloadEnum> getByBenchmarkTest(BenchmarkTest matchToBenchmarkTest)
    {
        ImmutableList.Builder<WorkloadEnum> wls = new ImmutableList.Builder<WorkloadEnum>();

        for (WorkloadEnum wl : values())
        {
            if (wl.getBenchmarkTest() == matchToBenchmarkTest)
            {
                wls.add(wl);
            }
        }

        return wls.build();
    }

    /**
     * Like getByBenchmarkTest, but keeps only workloads whose type reports isRequiredIfPartOfTest.
     */
    public static ImmutableList<WorkloadEnum> getRequiredByBenchmarkTest(BenchmarkTest matchToBenchmarkTest)
    {
        ImmutableList.Builder<WorkloadEnum> wls = new ImmutableList.Builder<WorkloadEnum>();

        for (WorkloadEnum wl : values())
        {
            if (wl.getBenchmarkTest() == matchToBenchmarkTest && wl.getType().isRequiredIfPartOfTest())
            {
                wls.add(wl);
            }
        }

        return wls.build();
    }

    /**
     * Returns the first match; ICE_STORM_EXTREME_CUSTOM with GT2 gives L9_GT2_WORKLOAD_XC.
     */
    public static WorkloadEnum getByBenchmarkTestAndType(BenchmarkTest matchToBenchmarkTest, WorkloadType matchToWorkloadType)
    {
        for (WorkloadEnum wl : WorkloadEnum.values())
        {
            if (wl.getBenchmarkTest() == matchToBenchmarkTest && wl.getType() == matchToWorkloadType)
            {
                return wl;
            }
        }

        return UNKNOWN;
    }

    @Override
    public WorkloadType getType()
    {
        return type;
    }

    @Override
    public BenchmarkTest getBenchmarkTest()
    {
        return bmTest;
    }

    @Override
    public Preset getPreset()
    {
        return bmTest.getPreset();
    }

    @Override
    public boolean isCustom()
    {
        return bmTest.isCustom();
    }
}
