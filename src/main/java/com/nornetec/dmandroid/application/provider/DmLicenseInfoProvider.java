/*
 * Answers every license question with a fixed value: registration is possible but cannot be
 * skipped or prompted at startup, no key is reported as activated, all predefined keys are forced,
 * every test run is allowed, and no key yields license options. Only getLicenseKeyFileHandler
 * delegates, returning the LicenseKeyFileHandlerImpl singleton, so all callers share one handler.
 */
package com.nornetec.dmandroid.application.provider;

import com.nornetec.arielle.license.LicenseInfoProvider;
import com.nornetec.arielle.license.LicenseKeyFileHandler;
import com.nornetec.arielle.license.model.LicenseInfo;
import com.nornetec.arielle.license.model.LicenseOption;
import com.nornetec.arielle.license.model.ParsedLicenseKey;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.dmandroid.application.service.LicenseKeyFileHandlerImpl;

import java.util.Collections;
import java.util.List;

public class DmLicenseInfoProvider implements LicenseInfoProvider {

    @Override
    public LicenseKeyFileHandler getLicenseKeyFileHandler() {
        return LicenseKeyFileHandlerImpl.getInstance();
    }

    @Override
    public List<LicenseOption> getLicenseOptionsForKey(ParsedLicenseKey key) {
        return Collections.emptyList();
    }

    @Override
    public boolean canRegisterLicense() {
        return true;
    }

    @Override
    public boolean canSkipRegistrationAtStartup() {
        return false;
    }

    @Override
    public boolean promptLicenseRegistrationAtStartup() {
        return false;
    }

    @Override
    public boolean isLicenseActivated(ParsedLicenseKey key) {
        return false;
    }

    @Override
    public boolean forceAllPredefinedKeys() {
        return true;
    }

    @Override
    public boolean isTestRunAllowed(LicenseInfo licenseInfo, TestAndPresetType testAndPresetType) {
        // Neither argument is read, so a run is allowed even with a null licenseInfo.
        return true;
    }
}
