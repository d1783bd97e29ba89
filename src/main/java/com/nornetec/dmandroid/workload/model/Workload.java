/*
 * Describes a benchmark workload: number, native config path, preset-specific name, preferences
 * key and whether default runs need it.
 */
package com.nornetec.dmandroid.workload.model;

public interface Workload {
    int getNumber();
    String getNativeConfigXmlPath();
    String getName(Preset preset);
    String getAndroidPreferencesKey();
    boolean isRequiredForDefaultRun();
}
