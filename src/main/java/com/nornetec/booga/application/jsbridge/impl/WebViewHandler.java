/*
 * Declares the callbacks the JavaScript bridge makes into the hosting screen. Pages report a
 * three-step handshake for the same url, in the order ready, initialize complete, update
 * completed. Other callbacks cover model and language changes, requests such as a page reload,
 * action bar visibility and the history key, and the texts for download notifications. getActivity
 * gives a screen for any handler, while getMainActivity may give null, so callers that need the
 * main screen must check for it.
 */
package com.nornetec.booga.application.jsbridge.impl;

import android.app.Activity;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.chops.progress.Progress;

/**
 * The screen the JavaScript bridge serves: it receives the page handshake and the bridge's other
 * calls, and gives the texts of the download notifications.
 */
public interface WebViewHandler {

    /**
     * The page at the url has loaded and waits to be initialized.
     */
    void onWebViewReady(String url);

    /**
     * The page at the url has run its initialize call and waits for its first update.
     */
    void onWebViewInitializeComplete(String url);

    /**
     * The page at the url has updated itself from the bridge.
     */
    void onWebViewUpdateCompleted(String url);

    void onProductModelChange();

    void onLanguageChange(String language);

    Activity getActivity();

    /**
     * @return the main screen, or null when the handler is no main screen
     */
    AbstractMainActivity getMainActivity();

    void requestPageReload();

    void setActionBarVisibility(boolean visible);

    void setHistoryKey(String key);

    String getDownloadInProgress(Product product);

    String getDownloadProgressText(Progress progress);

    String getDownloadCompleted(Product product);

    String getDownloadCompleted();
}
