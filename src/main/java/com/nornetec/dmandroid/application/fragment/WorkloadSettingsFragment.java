/*
 * Builds the preference screen in code rather than from XML, one entry per user-editable workload
 * setting. Boolean defaults become checkboxes and all other defaults become text fields. Each
 * entry is keyed and titled by the setting's Android preference key.
 */
package com.nornetec.dmandroid.application.fragment;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.nornetec.dmandroid.workload.model.WorkloadSettingId;

/**
 * Workload settings page of BDP licenses: one entry per user editable workload setting, stored
 * under the setting's Android preference key. Settings negated in the GUI show the opposite of
 * their model value.
 */
public class WorkloadSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty screen is set first, so every entry added in the loop lands on the visible
        // screen.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(screen);
        for (WorkloadSettingId setting : WorkloadSettingId.getByTypes(WorkloadSettingId.USER_EDITABLE_SETTINGS)) {
            Preference preference;
            Object defaultValue = setting.getDefaultValue();
            if (defaultValue instanceof Boolean) {
                preference = new CheckBoxPreference(getActivity());
                // Not-equal on booleans works as XOR. A negated setting with model default true
                // shows unchecked (true != true is false). A setting that is not negated keeps its
                // default.
                defaultValue = setting.isNegatedInGui() != (Boolean) defaultValue;
            } else {
                preference = new EditTextPreference(getActivity());
                // Non-boolean defaults are shown as text. A null default becomes the string "null"
                // through String.valueOf.
                defaultValue = String.valueOf(defaultValue);
            }
            preference.setKey(setting.getAndroidPreferenceKey());
            preference.setTitle(setting.getAndroidPreferenceKey());
            // Android applies this default only while nothing is stored yet under the key, so
            // values the user has edited are kept.
            preference.setDefaultValue(defaultValue);
            screen.addPreference(preference);
        }
    }
}
