/*
 * Builds the settings menu list and swaps the matching fragment into the settings container when
 * an entry is tapped. The workload and license entries appear only for the BDP license type, so
 * positions shift. menuMappings records each entry's position: with BDP it is benchmark 0,
 * workload 1, about 2, license 3; otherwise benchmark 0, about 1. The benchmark entry opens a
 * different workload selection fragment depending on the license type.
 */
package com.nornetec.dmandroid.application.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.activity.SettingsActivity;
import com.nornetec.dmandroid.application.service.LicenseKeyService;
import com.nornetec.dmandroid.application.service.LicenseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsSelectionFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String MENU_MAPPING_WORKLOAD = "workload";
    private static final String MENU_MAPPING_BENCHMARK = "benchmark";
    private static final String MENU_MAPPING_ABOUT = "about";
    private static final String MENU_MAPPING_LICENSE = "license";

    private ListView listView;
    /**
     * Starts at 0 to match the benchmark fragment shown on creation. Tapping the current entry
     * again does nothing.
     */
    private int currentPosition = 0;
    private Map<String, Integer> menuMappings = new HashMap<String, Integer>();

    private LicenseKeyService licenseService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a SettingsActivity, which supplies the license service.
        licenseService = ((SettingsActivity) getActivity()).getLicenseKeyService();

        View view = inflater.inflate(R.layout.settingsselection, container, false);
        listView = (ListView) view.findViewById(R.id.settingsselectionlist);
        ArrayList<String> values = new ArrayList<String>();

        values.add(getString(R.string.settings_benchmark_profile));
        menuMappings.put(MENU_MAPPING_BENCHMARK, 0);

        if (licenseService.getLicenseType() == LicenseType.BDP) {
            // The position is recorded before adding, so values.size() is the index the new entry
            // gets.
            menuMappings.put(MENU_MAPPING_WORKLOAD, values.size());
            values.add(getString(R.string.settings_workload));
        }

        menuMappings.put(MENU_MAPPING_ABOUT, values.size());
        values.add(getString(R.string.settings_about));

        if(licenseService.getLicenseType() == LicenseType.BDP) {
            menuMappings.put(MENU_MAPPING_LICENSE, values.size());
            values.add("BDP License");
        }

        String[] valueArray = new String[values.size()];
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(view.getContext(),
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1,
                        values.toArray(valueArray));

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Shows the content for position 0 on first creation.
        replaceWorkloadSelectionFragment();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != currentPosition) {
            currentPosition = position;

            if (position == menuMappings.get(MENU_MAPPING_BENCHMARK)) {
                replaceWorkloadSelectionFragment();
            } else if (menuMappings.containsKey(MENU_MAPPING_WORKLOAD) && position == menuMappings.get(MENU_MAPPING_WORKLOAD)) {
                replaceSettingsFragment(new WorkloadSettingsFragment());
            } else if (position == menuMappings.get(MENU_MAPPING_ABOUT)) {
                replaceSettingsFragment(new AboutFragment());
            } else if (menuMappings.containsKey(MENU_MAPPING_LICENSE) && position == menuMappings.get(MENU_MAPPING_LICENSE)) {
                replaceSettingsFragment(new RegisterFragment());
            }
        }
    }

    private void replaceWorkloadSelectionFragment() {
        if (licenseService.getLicenseType() == LicenseType.BDP) {
            replaceSettingsFragment(new WorkloadSelectionFragment());
        } else {
            replaceSettingsFragment(new WorkloadSelectionFragmentConsumer());
        }
    }

    private void replaceSettingsFragment(Fragment newFragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Replaces whatever sits in the settings container, which the activity's fragment manager
        // owns.
        transaction.replace(R.id.settingscontainer, newFragment);
        transaction.commit();
    }
}
