/*
 * Categorises workload settings. Each WorkloadSettingId carries one of these, and the sets below
 * group categories, for example to exclude workload constants from any XML and user-editable ones
 * from non-custom XML.
 */
package com.nornetec.booga.model;

import com.google.common.collect.ImmutableSet;

public enum WorkloadSettingType {
    DEPENDS_ON_HW_INTERNAL,
    COSMETIC_INTERNAL,
    CONSTANT_FOR_WORKLOAD,
    USER_EDITABLE_REGULAR,
    USER_EDITABLE_DEBUG,
    BDP_FEATURE;
    
    // Type groups follow here.
    
    public static final ImmutableSet<WorkloadSettingType> NEVER_IN_XML = ImmutableSet.of(CONSTANT_FOR_WORKLOAD);
    public static final ImmutableSet<WorkloadSettingType> NEVER_IN_NON_CUSTOM_XML =
            ImmutableSet.of(CONSTANT_FOR_WORKLOAD, USER_EDITABLE_REGULAR, USER_EDITABLE_DEBUG);
}
