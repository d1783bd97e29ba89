/*
 * Shows four workload checkboxes loaded from an XML preference resource and keeps at least one of
 * them checked. After each click it refreshes the start button's label from the hosting
 * SettingsActivity. It listens for shared preference changes only between onResume and onPause,
 * and copies each changed value back onto its checkbox.
 */
package com.nornetec.dmandroid.application.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.activity.SettingsActivity;

public class WorkloadSelectionFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "WorkloadSelectionFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.workload_selection_fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (v != null) {
			// Make the padding bigger
			ListView lv = (ListView) v.findViewById(android.R.id.list);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Converts 15 dp to pixels, adding 0.5 before truncating so the result rounds: density
			// 1.5 gives 22.5 + 0.5 = 23 px, and density 2.0 gives 30 px.
			int dpAsPixels = (int) (15*metrics.density + 0.5f);
			lv.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
		}
		
		return v;
	}

	private void updateBenchmarkButton() {
		// Needs the fragment's inflated view and a SettingsActivity host, so this works only after
		// onCreateView and while the fragment is attached.
		Button button = (Button)getView().findViewById(R.id.StartBenchmarkWorkloadButton);
		SettingsActivity activity = (SettingsActivity) getActivity();
		button.setText("Run Ice Storm " + activity.getBenchmarkTestMatchingPreferences());
	}

    // Make sure at least one checkbox is selected.
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		
		// By the time this runs the click has already toggled the stored value, so four unchecked
		// boxes means the user just cleared the last one, and it is checked again.
		if (getNumberOfUncheckedBoxes() == 4) {
			((CheckBoxPreference)preference).setChecked(true);
		}
		
		updateBenchmarkButton();

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	private int getNumberOfUncheckedBoxes() {
		int uncheckedBoxes = 0;

		SharedPreferences sp = this.getPreferenceScreen()
		.getSharedPreferences();
		
		// A missing key reads as false and counts as unchecked, so the total ranges from 0 to 4.
		uncheckedBoxes += sp.getBoolean("benchmark_settings_rundemo", false) ? 0 : 1;
		uncheckedBoxes += sp.getBoolean("benchmark_settings_rungt1", false) ? 0 : 1;
		uncheckedBoxes += sp.getBoolean("benchmark_settings_rungt2", false) ? 0 : 1;
		uncheckedBoxes += sp.getBoolean("benchmark_settings_runpt", false) ? 0 : 1;
		Log.d("settings", String.valueOf(uncheckedBoxes));
		return uncheckedBoxes;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits callbacks to the time the screen is
		// visible.
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		Log.i(TAG, "onSharedPreferenceChanged: " + key);
		
		Preference p = findPreference(key);
		if (p instanceof CheckBoxPreference) {
			CheckBoxPreference checkBoxPref = (CheckBoxPreference) p;
			// Keys whose preference is not a checkbox on this screen are ignored, and a missing
			// value reads as true.
			checkBoxPref.setChecked(sharedPreferences.getBoolean(key, true));
		}
		
	}
	
	
}
