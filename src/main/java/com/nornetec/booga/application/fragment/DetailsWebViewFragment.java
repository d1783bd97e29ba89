/*
 * A framework fragment, not the support-library one, that builds a bare WebView with JavaScript
 * on, no cache and file access. It binds the hosting activity object into page scripts and loads
 * pages by resource name from res/raw.
 */
package com.nornetec.booga.application.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of a details screen. Its page reads the screen's details and calls its share and
 * report actions through the activity, exposed as "devicedata" and "actions".
 */
public class DetailsWebViewFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        // The same activity object is bound under both names, so both reach the same methods.
        // getActivity is read at view creation, so the fragment must be attached by then.
        webView.addJavascriptInterface(getActivity(), "devicedata");
        webView.addJavascriptInterface(getActivity(), "actions");
        return webView;
    }

    /**
     * Loads the raw page resource of that name, e.g. "view_scoredetails".
     */
    public void loadLocalFile(String localHtmlFile) {
        // webView is set only in onCreateView, so that must have run before any page is loaded.
        webView.loadUrl("file:///android_res/raw/" + localHtmlFile + ".html");
    }

    /**
     * There is no availability check: this returns whatever onCreateView last built, or null
     * before it has run.
     */
    public WebView getWebView() {
        return webView;
    }
}
