/*
 * Shows the splash layout and logo while an AsyncTask runs initAll off the main thread, then
 * starts MainActivity and finishes itself so back cannot return to the splash. initAll loads the
 * test database and registers a stored license key when one exists. Only then does it initialize
 * Booga, whose network permission comes from the license info that the key can change. The device
 * list refresh comes last because it needs Booga initialized.
 */
package com.nornetec.dmandroid.application.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.files.impl.AndroidFiles;
import com.nornetec.dmandroid.application.DmAndroidApplication;
import com.nornetec.dmandroid.application.DmAndroidConstants;
import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.service.LicenseKeyFileHandlerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashPageActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger(SplashPageActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Initialize in the background, then continue to the main activity
        AsyncTask<Void, Void, Void> initializeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                initAll();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                startMainActivity();
                super.onPostExecute(unused);
            }
        };
        initializeTask.execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startMainActivity() {
        Intent main = new Intent(SplashPageActivity.this, MainActivity.class);
        startActivity(main);
        // finish() removes the splash from the back stack, so pressing back in MainActivity does
        // not show it again.
        finish();
    }

    private Boolean initAll() {

        DmAndroidConstants.loadTestDb();

        // Register the stored license key, if there is one
        String key = LicenseKeyFileHandlerImpl.getInstance(this).readLicenseKey();
        if (!key.equals("")) {
            LicenseManagerFactory.getLicenseManager().registerLicenseKey(key);

        }

        // This must follow the license registration above: isNetworkUseAllowed is read from the
        // license info at this point, and a key registered later would not change it.
        Booga.init(new AndroidFiles(getAssets()), DmAndroidApplication.getInstance(), DmAndroidConstants.PRODUCT, DmAndroidConstants.DIR_SIDELOAD, R.drawable.icon, LicenseManagerFactory.getLicenseManager().getLicenseInfo().isNetworkUseAllowed());
        Booga.setVersionFlavor("a1");
        // Needs Booga.init to have run first, because the device list service is obtained from
        // Booga.
        Booga.getDeviceListService().refreshDeviceList();
        return true;

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onCreate has set the content view, so the image view already
        // exists when the logo drawable is set.
        ImageView logoImage = (ImageView) findViewById(R.id.splashImageView);
        Drawable logoDrawable = getResources().getDrawable(R.drawable.logo);
        logoImage.setImageDrawable(logoDrawable);
    }


}
