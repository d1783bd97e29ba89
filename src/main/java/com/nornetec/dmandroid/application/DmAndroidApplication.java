/*
 * Android Application subclass that, on creation, records itself as a static singleton and chooses
 * a launcher icon by API level. It then initialises the Booga framework with asset access, the
 * product, the sideload directory, that icon and a network flag from the license, and sets the
 * version flavor. It also holds the current benchmark run context for callers of the provider
 * interface.
 */
package com.nornetec.dmandroid.application;

import android.os.Build;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.booga.application.BaseApplication;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.files.impl.AndroidFiles;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContextImpl;
import com.nornetec.dmandroid.workload.model.BenchmarkTest;
import com.nornetec.dmandroid.workload.workload.BenchmarkRunContextProvider;

public class DmAndroidApplication extends BaseApplication implements BenchmarkRunContextProvider {

    /**
     * Null until onCreate runs, so getInstance returns null before the platform has created the
     * application.
     */
    private static DmAndroidApplication instance;
    // The older workload runner's current run; ICE_STORM_CUSTOM until a caller sets another one.
    private BenchmarkRunContext benchmarkRunContext = new BenchmarkRunContextImpl(BenchmarkTest.ICE_STORM_CUSTOM);

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before Booga.init, so getInstance already returns this application while that call
        // runs.
        instance = this;
        int iconId;
        // Lollipop (API 21) and later get icon_new; older releases get the original icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconId = R.drawable.icon_new;
        } else {
            iconId = R.drawable.icon;
        }

        // The network flag is read from the license manager once, at startup.
        Booga.init(new AndroidFiles(this.getAssets()), this, DmAndroidConstants.PRODUCT,
                DmAndroidConstants.DIR_SIDELOAD, iconId,
                LicenseManagerFactory.getLicenseManager().getLicenseInfo().isNetworkUseAllowed());

        Booga.setVersionFlavor(DmAndroidConstants.VERSION_FLAVOR);
    }

    public static DmAndroidApplication getInstance() {
        return instance;
    }

    @Override
    public BenchmarkRunContext getCurrentBenchmarkRunContext() {
        return benchmarkRunContext;
    }

    @Override
    public void setCurrentBenchmarkRunContext(BenchmarkRunContext benchmarkRunContext) {
        this.benchmarkRunContext = benchmarkRunContext;
    }
}
