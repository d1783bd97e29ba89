/*
 * Tells RoboGuice that any request for LicenseKeyService is served by LicenseKeyServiceImpl.
 */
package com.nornetec.dmandroid.application.application;

import com.nornetec.dmandroid.application.service.LicenseKeyService;
import com.nornetec.dmandroid.application.service.LicenseKeyServiceImpl;

import roboguice.config.AbstractAndroidModule;

public class ApplicationConfig extends AbstractAndroidModule {
    @Override
    protected void configure() {
        bind(LicenseKeyService.class).to(LicenseKeyServiceImpl.class);
    }
}
