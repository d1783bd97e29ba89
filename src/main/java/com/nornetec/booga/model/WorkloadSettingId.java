/*
 * Lists every workload setting with a category and a built-in default, and the runtime class of
 * that default fixes the value type the setting accepts. getDefaultValue resolves a default in
 * three layers: the constructor value, then the benchmark test's map, then the workload type's
 * map, with later layers winning. Static tables also supply XML element names, Android preference
 * keys and the flags the GUI shows inverted.
 */
package com.nornetec.booga.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

public enum WorkloadSettingId {
  	/**
  	 * The workload type overrides for DEMO, GT1, GT2 and PT replace this default, and an UNKNOWN
  	 * workload keeps it.
  	 */
  	CONFIG_XML_PATH(WorkloadSettingType.CONSTANT_FOR_WORKLOAD, ""), // No key in android.
	BLOOM(WorkloadSettingType.USER_EDITABLE_REGULAR, true),
	DEPTH_FOG(WorkloadSettingType.USER_EDITABLE_REGULAR, true), 
	MOTION_BLUR(WorkloadSettingType.USER_EDITABLE_REGULAR, true), 
    TRILINEAR_FILTERING(WorkloadSettingType.USER_EDITABLE_REGULAR, true), 
	QUALITY_TEXTURES(WorkloadSettingType.USER_EDITABLE_REGULAR, false), 
	QUALITY_POST_PROCESSING(WorkloadSettingType.USER_EDITABLE_REGULAR, false), 
	CULLING_ENABLED(WorkloadSettingType.USER_EDITABLE_DEBUG, true),
	DRAWING_ENABLED(WorkloadSettingType.USER_EDITABLE_DEBUG, true),
    FORCE_SINGLE_THREAD(WorkloadSettingType.USER_EDITABLE_DEBUG, false),
	THREAD_COUNT(WorkloadSettingType.DEPENDS_ON_HW_INTERNAL, 0),
	LOOPING(WorkloadSettingType.USER_EDITABLE_DEBUG, false), 
    WATERMARK(WorkloadSettingType.COSMETIC_INTERNAL, ""), // No key in android.
    LICENSE_KEY(WorkloadSettingType.COSMETIC_INTERNAL, ""), // No key in android.
    RENDERING_RESOLUTION_WIDTH(WorkloadSettingType.USER_EDITABLE_REGULAR, 1280),
    LOOP_COUNT(WorkloadSettingType.BDP_FEATURE, 0),
	LOADING_SCREEN_ENABLED(WorkloadSettingType.BDP_FEATURE, true),
	EGL_MSAA(WorkloadSettingType.BDP_FEATURE, 0),
	EGL_COLOR_BPP(WorkloadSettingType.BDP_FEATURE, 0),
	EGL_DEPTH_BPP(WorkloadSettingType.BDP_FEATURE, 0),
	FIRST_FRAME(WorkloadSettingType.BDP_FEATURE, 0),
	FRAME_COUNT(WorkloadSettingType.BDP_FEATURE, 0),
	FIXED_FPS(WorkloadSettingType.BDP_FEATURE, 0),
	WRITE_SET_XML_PATH(WorkloadSettingType.BDP_FEATURE, ""),
	IMAGE_DUMP_PATH(WorkloadSettingType.BDP_FEATURE, ""),
	FPS_LOG_INTERVAL(WorkloadSettingType.BDP_FEATURE, 0), 
	/**
	 * Because this default is a SortedFloatListSettingValue, getValueClass returns that class, so
	 * XML strings for this setting are parsed with its string constructor.
	 */
	IMAGE_DUMP_TIMES(WorkloadSettingType.BDP_FEATURE, new SortedFloatListSettingValue()),
	TIMELINE_FIXED_FPS(WorkloadSettingType.BDP_FEATURE, 0), 
    DATA_FILE_PATH_1(WorkloadSettingType.COSMETIC_INTERNAL, "3DMark/data0001.dat"), 
    DATA_FILE_PATH_2(WorkloadSettingType.COSMETIC_INTERNAL, "3DMark/data0002.dat");

    /**
     * The default must be non-null, because getValueClass calls getClass on it; autoboxing turns
     * true into Boolean and 1280 into Integer.
     */
    private WorkloadSettingId(WorkloadSettingType type, Object defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }
    
    public WorkloadSettingType getType() { return type; }
    private Object getDefaultValueForPerformance() { return defaultValue; }
    public String getXmlElementName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Example with RENDERING_RESOLUTION_WIDTH on a PT workload in ICE_STORM_EXTREME: it starts at
     * 1280, the extreme map sets 1920, and the PT override sets 1280 again, so the result is 1280.
     * On GT1 it stays 1920. The benchmark test map lookup has no null check, so the workload's
     * test must be one of the keys in BENCHMARK_TEST_SETTINGS.
     */
    public Object getDefaultValue(Workload containingWorkload) {
        Object value = getDefaultValueForPerformance();
        
        ImmutableMap<WorkloadSettingId, Object> bmTestSettingsMap = BENCHMARK_TEST_SETTINGS.get(containingWorkload.getBenchmarkTest());
        if (bmTestSettingsMap.containsKey(this)) {
            value = bmTestSettingsMap.get(this);
        }
        
        // This lookup is null-checked because UNKNOWN has no entry in the override map.
        ImmutableMap<WorkloadSettingId, Object> workloadOverrideMap = ICE_STORM_WORKLOAD_TYPE_OVERRIDES.get(containingWorkload.getType());
        if (workloadOverrideMap != null && workloadOverrideMap.containsKey(this)) {
            value = workloadOverrideMap.get(this);
        }
        
        return value;
    }
    
    /**
     * DRAWING_ENABLED and CULLING_ENABLED get fixed "disable" keys that match their inverted GUI
     * display. Every other setting gets the prefix plus its lowercase name, so BLOOM becomes
     * "workload_settings_bloom".
     */
    public String getAndroidPreferenceKey() {
        return ANDROID_PREFERENCE_NAME.containsKey(this) ?
                ANDROID_PREFERENCE_NAME.get(this) : ANDROID_PREFERENCE_PREFIX + this.name().toLowerCase(Locale.ROOT);
    }
    
    /**
     * The match is exact and case-sensitive against the lowercase name: "depth_fog" finds
     * DEPTH_FOG, while "DEPTH_FOG" and unknown names return null.
     */
    public static WorkloadSettingId findByXmlElementName(String xmlElementName) {
        for (WorkloadSettingId settingId : values()) {
            if (settingId.getXmlElementName().equals(xmlElementName)) {
                return settingId;
            }
        }
        return null;
    }
    
    /**
     * The result keeps enum declaration order, and an empty set gives an empty list.
     */
    public static ImmutableList<WorkloadSettingId> getByTypes(Set<WorkloadSettingType> types) {
        ImmutableList.Builder<WorkloadSettingId> builder = new ImmutableList.Builder<WorkloadSettingId>();
        for (WorkloadSettingId each : values()) {
            if (types.contains(each.getType()))
                builder.add(each);
        }
        return builder.build();
    }

    public boolean isNegatedInGui() {
        return IS_NEGATED_IN_GUI.contains(this);
    }
    
    /**
     * The builder uses this class to decide how to parse an XML string.
     */
    public Class<? extends Object> getValueClass() {
        return defaultValue.getClass();
    }
    
    // private helper fields
    private static final String ANDROID_PREFERENCE_PREFIX = "workload_settings_";    
    private static final int EXTREME_RENDERING_RESOLUTION_WIDTH = 1920;
    private static final int PHYSICS_TEST_RENDERING_RESOLUTION_WIDTH = 1280;

    // bm tests
    private static final ImmutableMap<WorkloadSettingId, Object> EMPTY_SETTINGS = 
            ImmutableMap.of();

    private static final ImmutableMap<WorkloadSettingId, Object> ICE_STORM_DEMO_SETTINGS =
            ImmutableMap.<WorkloadSettingId, Object>of(
                    WorkloadSettingId.CONFIG_XML_PATH, "configs/l9_demo.xml");

    private static final ImmutableMap<WorkloadSettingId, Object> ICE_STORM_GT1_SETTINGS =
            ImmutableMap.<WorkloadSettingId, Object>of(
                    WorkloadSettingId.CONFIG_XML_PATH, "configs/l9_gt1.xml");
    
    private static final ImmutableMap<WorkloadSettingId, Object> ICE_STORM_GT2_SETTINGS =
            ImmutableMap.<WorkloadSettingId, Object>of(
                    WorkloadSettingId.CONFIG_XML_PATH, "configs/l9_gt2.xml");
            
    /**
     * The PT width equals the constructor default, but it is applied after the extreme map's 1920
     * and so undoes it.
     */
    private static final ImmutableMap<WorkloadSettingId, Object> ICE_STORM_PHYSICS_TEST_SETTINGS =
            ImmutableMap.<WorkloadSettingId, Object>of(
                    WorkloadSettingId.CONFIG_XML_PATH, "configs/l9_pt.xml",
                    WorkloadSettingId.RENDERING_RESOLUTION_WIDTH, PHYSICS_TEST_RENDERING_RESOLUTION_WIDTH); 
        
    public static final ImmutableSet<WorkloadSettingType> TYPES_STORED_AS_ANDROID_PREFERENCES =
            ImmutableSet.of(WorkloadSettingType.USER_EDITABLE_REGULAR,
                            WorkloadSettingType.USER_EDITABLE_DEBUG);
    
    public static final ImmutableSet<WorkloadSettingType> USER_EDITABLE_SETTINGS =
            ImmutableSet.of(WorkloadSettingType.USER_EDITABLE_REGULAR,
                            WorkloadSettingType.USER_EDITABLE_DEBUG);
    
    /**
     * These two are shown as "disable" toggles, which matches their keys in
     * ANDROID_PREFERENCE_NAME.
     */
    public static final ImmutableSet<WorkloadSettingId> IS_NEGATED_IN_GUI =
            ImmutableSet.of(DRAWING_ENABLED, CULLING_ENABLED);
    
    public static final ImmutableMap<WorkloadSettingId, String> ANDROID_PREFERENCE_NAME =
            ImmutableMap.of(
                    DRAWING_ENABLED, "workload_settings_disable_draw",
                    CULLING_ENABLED, "workload_settings_disable_culling");
    
  	/**
  	 * ICE_STORM_EXTREME and ICE_STORM_EXTREME_CUSTOM share this map.
  	 */
  	public static final ImmutableMap<WorkloadSettingId, Object> ICE_STORM_EXTREME_SETTINGS = 
  	        ImmutableMap.<WorkloadSettingId, Object>of(
  	                QUALITY_TEXTURES, Boolean.valueOf(true), 
  	                QUALITY_POST_PROCESSING, Boolean.valueOf(true), 
  	                RENDERING_RESOLUTION_WIDTH, EXTREME_RENDERING_RESOLUTION_WIDTH);
  	                
  	/**
  	 * Enum static fields are initialised in textual order after the constants, so every map
  	 * referenced here must be declared above this line. Otherwise it would still be null, and
  	 * ImmutableMap.of would reject it.
  	 */
  	private static final ImmutableMap<BenchmarkTest, ImmutableMap<WorkloadSettingId, Object>> BENCHMARK_TEST_SETTINGS = 
            ImmutableMap.of(BenchmarkTest.UNKNOWN, WorkloadSettingId.EMPTY_SETTINGS,
                    BenchmarkTest.ICE_STORM_PERFORMANCE, WorkloadSettingId.EMPTY_SETTINGS,
                    BenchmarkTest.ICE_STORM_EXTREME, WorkloadSettingId.ICE_STORM_EXTREME_SETTINGS,
                    BenchmarkTest.ICE_STORM_PERFORMANCE_CUSTOM, WorkloadSettingId.EMPTY_SETTINGS,
                    BenchmarkTest.ICE_STORM_EXTREME_CUSTOM, WorkloadSettingId.ICE_STORM_EXTREME_SETTINGS);
    
    private static final ImmutableMap<WorkloadType, ImmutableMap<WorkloadSettingId, Object>> ICE_STORM_WORKLOAD_TYPE_OVERRIDES = 
            new ImmutableMap.Builder<WorkloadType, ImmutableMap<WorkloadSettingId, Object>>()
            .put(WorkloadType.DEMO, WorkloadSettingId.ICE_STORM_DEMO_SETTINGS)
            .put(WorkloadType.GT1, WorkloadSettingId.ICE_STORM_GT1_SETTINGS)
            .put(WorkloadType.GT2, WorkloadSettingId.ICE_STORM_GT2_SETTINGS)
            .put(WorkloadType.PT, WorkloadSettingId.ICE_STORM_PHYSICS_TEST_SETTINGS)
            .build();  
    
    private final WorkloadSettingType type;
    private final Object defaultValue;
}
