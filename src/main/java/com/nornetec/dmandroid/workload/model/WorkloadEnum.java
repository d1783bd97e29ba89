/*
 * Enumerates the workloads with display name, number and native config path, and defines fixed
 * groupings of them. Lookups by config path or number return UNKNOWN when nothing matches. Names,
 * preference keys and the required flag come from the preset suffix and the static collections.
 */
package com.nornetec.dmandroid.workload.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Workload enum.
 */
public enum WorkloadEnum implements Workload {
	/**
	 * Fallback returned by both lookups; it has no preferences key and is not required.
	 */
	UNKNOWN("Unknown", -1, ""),
	L9_DEMO_WORKLOAD("Demo", 0, "configs/l9_demo.xml"),
	L9_GT1_WORKLOAD("IceStormGt1", 1, "configs/l9_gt1.xml"),
	L9_GT2_WORKLOAD("IceStormGt2", 2, "configs/l9_gt2.xml"),
	L9_PT_WORKLOAD("IceStormPhysics", 3, "configs/l9_pt.xml");

    /**
     * UNKNOWN has no entry, so asking it for a key throws.
     */
    public static final ImmutableMap<Workload, String> WORKLOAD_PREFERENCES_KEYS = new ImmutableMap.Builder<Workload, String>()
            .put(L9_DEMO_WORKLOAD, "benchmark_settings_rundemo")
            .put(L9_GT1_WORKLOAD, "benchmark_settings_rungt1")
            .put(L9_GT2_WORKLOAD,"benchmark_settings_rungt2")
            .put(L9_PT_WORKLOAD, "benchmark_settings_runpt")
            .build();

    /**
     * Order matters: BenchmarkRunContextImpl compares a run's required workloads to this list with
     * equals.
     */
    public static final ImmutableList<Workload> REQUIRED_WORKLOADS = new ImmutableList.Builder<Workload>()
            .add(L9_GT1_WORKLOAD)
            .add(L9_GT2_WORKLOAD)
            .add(L9_PT_WORKLOAD)
            .build();

    /**
     * Every constant except UNKNOWN, in workload-number order.
     */
    public static final ImmutableList<Workload> ALL_WORKLOADS = new ImmutableList.Builder<Workload>()
            .add(L9_DEMO_WORKLOAD)
            .add(L9_GT1_WORKLOAD)
            .add(L9_GT2_WORKLOAD)
            .add(L9_PT_WORKLOAD)
            .build();

	private final String name;
	private final int workloadNumber;
	private final String nativeConfigXmlPath;

	WorkloadEnum(String name, int workloadNumber, String nativeConfigXmlPath) {
		this.name = name;
		this.workloadNumber = workloadNumber;
		this.nativeConfigXmlPath = nativeConfigXmlPath;
	}

    @Override
    public int getNumber() {
        return workloadNumber;
    }

	@Override
	public String getNativeConfigXmlPath() {
		return nativeConfigXmlPath;
	}

    public static WorkloadEnum getByConfigXmlPath(String configXmlPath) {
		for (WorkloadEnum we : WorkloadEnum.values()) {
			if (we.getNativeConfigXmlPath().equals(configXmlPath)) {
				return we;
			}
		}
		return WorkloadEnum.UNKNOWN;
	}

    /**
     * Returns the first constant with that number; -1 and unused numbers both give UNKNOWN.
     */
    public static WorkloadEnum getByWorkloadNumber(int id) {
        for (WorkloadEnum we : WorkloadEnum.values()) {
            if (we.workloadNumber == id) {
                return we;
            }
        }
        return WorkloadEnum.UNKNOWN;
    }

    @Override
    public String getName(Preset preset)
    {
        // For example, GT1 with the extreme preset gives IceStormGt1X.
        return name + preset.getScoreId();
    }


    /**
     * Returns the workload name used in XML files, etc. internal use only.
     * Use getName(Preset) if the workload score is visible to user.
     *
     * @return workload name
     */
    @Deprecated
    public String getNameInternal() {
        return name;
    }

	/**
	 * Returns key that should be used to access the workload specific
	 * Android SharedPrefences.
	 *
	 * @return shared preferences key
	 */
    @Override
    public String getAndroidPreferencesKey() {
        // Checked first so a missing key throws instead of returning null.
        if (!WORKLOAD_PREFERENCES_KEYS.containsKey(this)) {
            throw new IllegalArgumentException("No android preference for workload " + this);
        }
        return WORKLOAD_PREFERENCES_KEYS.get(this);
    }

    @Override
    public boolean isRequiredForDefaultRun() {
        // True only for GT1, GT2 and PT.
        return WorkloadEnum.REQUIRED_WORKLOADS.contains(this);
    }
}
