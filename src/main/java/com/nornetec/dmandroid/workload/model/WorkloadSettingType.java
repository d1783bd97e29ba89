/*
 * Categories assigned to each WorkloadSettingId; sets of them select groups of settings.
 */
package com.nornetec.dmandroid.workload.model;

public enum WorkloadSettingType {

    DEPENDS_ON_HW_INTERNAL,
    COSMETIC_INTERNAL,
    CONSTANT_FOR_WORKLOAD,
    USER_EDITABLE_REGULAR,
    USER_EDITABLE_DEBUG,
    BDP_FEATURE
}
