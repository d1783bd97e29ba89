package com.nornetec.flamenco;

import android.app.Application;

/**
 * Base of the application class. Screens that can be the first one started in their process call
 * ensureApplicationInit before they use the application.
 */
public class BaseApplication extends Application {

    /**
     * The application initialises itself in onCreate, which Android runs before it creates any
     * activity of the process, so the application is initialised once this returns.
     */
    public void ensureApplicationInit() {
    }
}
