/*
 * Registers each of two strings, a line of text ending in a newline and a dash-separated key form,
 * through the factory's manager, then checks that the license info it then reports still denies
 * custom runs, automation install and dev services.
 */
package com.nornetec.arielle.license;

import static org.junit.Assert.assertFalse;

import com.nornetec.arielle.license.model.LicenseInfo;
import com.nornetec.arielle.license.model.LicenseOption;

import org.junit.Test;

public class LicenseManagerTest {

    @Test
    public void registeredKeysLeaveTheApplicationUnlicensed() {
        for (String key : new String[] {"not a key\n", "DMA-PRO-AAAAA-CCCCC-DDDD-E-FFFFF"}) {
            LicenseManagerFactory.getLicenseManager().registerLicenseKey(key);
            LicenseInfo info = LicenseManagerFactory.getLicenseManager().getLicenseInfo();
            assertFalse(info.isCustomRunAllowed());
            assertFalse(info.isOptionAllowed(LicenseOption.AUTOMATION_INSTALL_ALLOWED));
            assertFalse(info.useDevServices());
        }
    }
}
