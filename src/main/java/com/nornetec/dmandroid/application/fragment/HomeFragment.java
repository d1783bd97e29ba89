/*
 * Home tab: the base web view fragment, loaded with the local page view_3dmark.
 */
package com.nornetec.dmandroid.application.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornetec.booga.application.fragment.BaseWebViewFragment;

/**
 * Main screen tab: the home page.
 */
public class HomeFragment extends BaseWebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The page is loaded only after super.onCreateView has built and returned the base view.
        loadLocalFile("view_3dmark");
        return view;
    }
}
