package com.nornetec.dmandroid.workload.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

/**
 * NOTE: the declaration order of these entries defines the ordering of settings maps.
 *
 * INVARIANT: WorkloadSettings is by coding convention immutable. Only thing mutable is the image dump list.
 */
public enum WorkloadSettingId {

    // Things that are not user-visible.
    CONFIG_XML_PATH(WorkloadSettingType.CONSTANT_FOR_WORKLOAD, ""),

    // Things that are user editable and stored to shared preferences.
    BLOOM(WorkloadSettingType.USER_EDITABLE_REGULAR, true),
    DEPTH_FOG(WorkloadSettingType.USER_EDITABLE_REGULAR, true),
    MOTION_BLUR(WorkloadSettingType.USER_EDITABLE_REGULAR, true),
    TRILINEAR_FILTERING(WorkloadSettingType.USER_EDITABLE_REGULAR, true),
    QUALITY_TEXTURES(WorkloadSettingType.USER_EDITABLE_REGULAR, false),
    QUALITY_POST_PROCESSING(WorkloadSettingType.USER_EDITABLE_REGULAR, false),

    // Debug options that are user editable and stored to shared preferences.
    CULLING_ENABLED(WorkloadSettingType.USER_EDITABLE_DEBUG, true),
    DRAWING_ENABLED(WorkloadSettingType.USER_EDITABLE_DEBUG, true),
    FORCE_SINGLE_THREAD(WorkloadSettingType.USER_EDITABLE_DEBUG, false),

    // Things that depend on HW; not stored like the shared preferences above.
    THREAD_COUNT(WorkloadSettingType.DEPENDS_ON_HW_INTERNAL, 0),

    /**
     * LOOPING is a debug setting even though it sits after the hardware entries. Declaration order
     * sets the map order, so moving it changes that order.
     */
    LOOPING(WorkloadSettingType.USER_EDITABLE_DEBUG, false),

    // Things that are not user editable.
    WATERMARK(WorkloadSettingType.COSMETIC_INTERNAL, ""),
    LICENSE_KEY(WorkloadSettingType.COSMETIC_INTERNAL, ""),

    /**
     * The type of a default value (Boolean, Integer or String) fixes how XML strings are parsed
     * for that setting. This entry is therefore parsed with Integer.valueOf.
     */
    RENDERING_RESOLUTION_WIDTH(WorkloadSettingType.USER_EDITABLE_REGULAR, 1280),

    LOOP_COUNT(WorkloadSettingType.BDP_FEATURE, 0),
    LOADING_SCREEN_ENABLED(WorkloadSettingType.BDP_FEATURE, true),
    EGL_MSAA(WorkloadSettingType.BDP_FEATURE, 0),
    EGL_COLOR_BPP(WorkloadSettingType.BDP_FEATURE, 0),
    EGL_DEPTH_BPP(WorkloadSettingType.BDP_FEATURE, 0),
    FIRST_FRAME(WorkloadSettingType.BDP_FEATURE, 0),
    FRAME_COUNT(WorkloadSettingType.BDP_FEATURE, 0),
    FIXED_FPS(WorkloadSettingType.BDP_FEATURE, 0),
    FPS_LOG_INTERVAL(WorkloadSettingType.BDP_FEATURE, 0),
    USE_DEVELOPMENT_DATA_PATHS(WorkloadSettingType.COSMETIC_INTERNAL, false),
    ;


    /**
     * Only these two types count as stored preferences. The set has the same members as
     * USER_EDITABLE_SETTINGS but is a separate constant, so changing one leaves the other as it
     * is.
     */
    public static final ImmutableSet<WorkloadSettingType> TYPES_STORED_AS_ANDROID_PREFERENCES =
            ImmutableSet.of(WorkloadSettingType.USER_EDITABLE_REGULAR,
                            WorkloadSettingType.USER_EDITABLE_DEBUG);

    public static final ImmutableSet<WorkloadSettingType> USER_EDITABLE_SETTINGS =
            ImmutableSet.of(WorkloadSettingType.USER_EDITABLE_REGULAR,
                            WorkloadSettingType.USER_EDITABLE_DEBUG);

    private static final String ANDROID_PREFERENCE_PREFIX = "workload_settings_";


    /**
     * These settings keep their positive meaning in the model while the GUI shows the opposite.
     * Keep this set in step with ANDROID_PREFERENCE_NAME.
     */
    public static final ImmutableSet<WorkloadSettingId> IS_NEGATED_IN_GUI =
            ImmutableSet.of(
                    DRAWING_ENABLED,
                    CULLING_ENABLED);


    /**
     * Overrides for the negated settings give preference keys that match the GUI meaning. Every
     * other ID uses the prefix plus its lowercased name.
     */
    public static final ImmutableMap<WorkloadSettingId, String> ANDROID_PREFERENCE_NAME =
            ImmutableMap.of(
                    DRAWING_ENABLED, ANDROID_PREFERENCE_PREFIX + "disable_draw",
                    CULLING_ENABLED, ANDROID_PREFERENCE_PREFIX + "disable_culling");


    private final WorkloadSettingType type;
    private final Object defaultValue;


    /**
     * defaultValue must not be null, because getValueClass() calls getClass() on it.
     */
    WorkloadSettingId(WorkloadSettingType type, Object defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }


    public WorkloadSettingType getType() {
        return type;
    }


    public Object getDefaultValue() {
        return defaultValue;
    }


    /**
     * Used in XML marshaling
     */
    public String getXmlElementName() {
        // Example: EGL_MSAA becomes "egl_msaa". Renaming a constant changes both the XML element
        // and the default preference key. Locale.ROOT keeps the name the same in every locale.
        return name().toLowerCase(Locale.ROOT);
    }


    /**
     * Example: BLOOM becomes "workload_settings_bloom", while DRAWING_ENABLED becomes
     * "workload_settings_disable_draw".
     */
    public String getAndroidPreferenceKey() {
        return ANDROID_PREFERENCE_NAME.containsKey(this) ?
                ANDROID_PREFERENCE_NAME.get(this) :
                ANDROID_PREFERENCE_PREFIX + name().toLowerCase(Locale.ROOT);
    }


    /**
     * By XML element name.
     * <p/>
     * Null if not found.
     */
    public static WorkloadSettingId findByXmlElementName(String xmlElementName) {
        // Linear scan with an exact, case-sensitive match, so "BLOOM" or a null name gives null.
        for (WorkloadSettingId workloadSettingId : values()) {
            if (workloadSettingId.getXmlElementName().equals(xmlElementName)) {
                return workloadSettingId;
            }
        }
        return null;
    }


    /**
     * The result follows declaration order. An empty type set gives an empty list.
     */
    public static ImmutableList<WorkloadSettingId> getByTypes(Set<WorkloadSettingType> types) {
        ImmutableList.Builder<WorkloadSettingId> ret = new ImmutableList.Builder<WorkloadSettingId>();
        for (WorkloadSettingId setting : values()) {
            if (types.contains(setting.getType())) {
                ret.add(setting);
            }
        }
        return ret.build();
    }


    /**
     * Return true if value of this option is presented with opposite meaning in GUI.
     * <p/>
     * This model stores each thing what it means. (For example, CULLING_ENABLED is
     * 'enabled', not 'disable')
     */
    public boolean isNegatedInGui(){
        return IS_NEGATED_IN_GUI.contains(this);
    }


    /**
     * With the current defaults this is always Boolean, Integer or String.
     */
    public Class<? extends Object> getValueClass() {
        return getDefaultValue().getClass();
    }


}
