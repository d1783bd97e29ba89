/*
 * An Android Application base that extends the flamenco application base and keeps a reference to
 * the main screen most recently reported to it.
 */
package com.nornetec.booga.application;

import android.app.Application;

import com.nornetec.booga.application.activity.AbstractMainActivity;

/**
 * Base of the applications built on booga; Booga.init takes it.
 */
public class BaseApplication extends com.nornetec.flamenco.BaseApplication {

    /**
     * Holds the most recent main activity passed in; each call replaces the previous one.
     */
    private AbstractMainActivity currentMainActivity;

    /**
     * The main screen calls this whenever it is created or resumed.
     */
    public void setCurrentMainActivity(AbstractMainActivity currentMainActivity) {
        this.currentMainActivity = currentMainActivity;
    }
}
