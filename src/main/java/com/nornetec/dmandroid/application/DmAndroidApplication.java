package com.nornetec.dmandroid.application;

import android.os.Build;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.booga.application.BaseApplication;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.files.impl.AndroidFiles;

public class DmAndroidApplication extends BaseApplication {

    private static DmAndroidApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this assignment runs, so it only works once application
        // onCreate has started.
        instance = this;
        int iconId;
        // Lollipop (API 21) and newer get a separate icon drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconId = R.drawable.icon_new;
        } else {
            iconId = R.drawable.icon;
        }

        // The license's network-use flag is read once here, at application start.
        Booga.init(new AndroidFiles(this.getAssets()), this, DmAndroidConstants.PRODUCT,
                DmAndroidConstants.DIR_SIDELOAD, iconId,
                LicenseManagerFactory.getLicenseManager().getLicenseInfo().isNetworkUseAllowed());

        Booga.setVersionFlavor(DmAndroidConstants.VERSION_FLAVOR);
    }

    public static DmAndroidApplication getInstance() {
        return instance;
    }
}
