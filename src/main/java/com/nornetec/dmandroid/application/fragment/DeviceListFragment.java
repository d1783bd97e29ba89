/*
 * Device list tab: the base web view fragment, loaded with the local page view_devicelist.
 */
package com.nornetec.dmandroid.application.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornetec.booga.application.fragment.BaseWebViewFragment;

/**
 * Main screen tab: the list of devices.
 */
public class DeviceListFragment extends BaseWebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The page is loaded after super.onCreateView, so the base view already exists when
        // loading starts.
        loadLocalFile("view_devicelist");
        return view;
    }
}
