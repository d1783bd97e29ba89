/*
 * A details dialog activity that hands menu selections to the shared MainMenuHelper, supplies its
 * layout and view ids, and opens the analytics session in onStart and closes it in onStop only
 * while the license enables online tracking.
 */
package com.nornetec.dmandroid.application.activity;

import android.app.Activity;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.booga.application.activity.DetailsDialogActivity;
import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.util.MainMenuHelper;

public class ResultsActivity extends DetailsDialogActivity {

    @Override
    public boolean handleMenuItemSelection(MenuItem item, Activity activity) {
        // Uses the same menu handling as other screens that rely on MainMenuHelper, so the
        // returned flag is whatever the helper decides.
        return MainMenuHelper.handleMenuItemSelection(item, activity);
    }

    @Override
    public int getDeviceListDetailsLayoutId() {
        return R.layout.devicelistdetails;
    }

    @Override
    public int getDeviceListDetailsViewId() {
        return R.id.devicelistdetailsview;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Opens the session only when the license allows online tracking. onStop checks the same
        // flag, which keeps the start and end calls paired.
        if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking()) {
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking()) {
            FlurryAgent.onEndSession(this);
        }
    }


}
