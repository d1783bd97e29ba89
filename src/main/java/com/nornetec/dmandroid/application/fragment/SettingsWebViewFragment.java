/*
 * Web view fragment that exposes its host activity to page JavaScript as the object named bridge,
 * and loads no page of its own.
 */
package com.nornetec.dmandroid.application.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornetec.booga.application.fragment.BaseWebViewFragment;

/**
 * The settings page of SettingsActivity. The page calls the screen that holds it: the screen's
 * JavascriptInterface methods take the place of the main screen's bridge under the same name.
 */
public class SettingsWebViewFragment extends BaseWebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // mWebView must exist, so this runs after super.onCreateView. getActivity() is the
        // attached host, so only that activity's JavascriptInterface methods are reachable.
        mWebView.addJavascriptInterface(getActivity(), "bridge");
        return view;
    }
}
