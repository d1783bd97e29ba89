/*
 * Hosts the settings screen. onCreate inflates the layout, and onStart loads the "view_settings"
 * page into the SettingsWebViewFragment. When the license allows online tracking, onStart also
 * opens a Flurry session, which onStop closes. The @JavascriptInterface methods are exposed to
 * page JavaScript once this object is registered with a WebView; the setters commit values to the
 * "USER_PREFERENCES_FILE" preferences. setLanguage also marks this activity's intent with
 * RESTART_REQUIRED, and onBackPressed reads that mark to choose between going back to MainActivity
 * and ordinary back navigation.
 */
package com.nornetec.dmandroid.application.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import com.flurry.android.FlurryAgent;
import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.MenuItemSelector;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.util.VersionUtil;
import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.fragment.SettingsWebViewFragment;
import com.nornetec.dmandroid.application.service.LicenseKeyService;
import com.nornetec.dmandroid.application.service.LicenseKeyServiceImpl;
import com.nornetec.dmandroid.application.util.MainMenuHelper;
import com.nornetec.dmandroid.workload.model.BenchmarkTest;
import com.nornetec.dmandroid.workload.model.Workload;
import com.nornetec.dmandroid.workload.model.WorkloadEnum;

/**
 * Activity that shows the settings
 */
public class SettingsActivity extends FragmentActivity  implements MenuItemSelector {

    public static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false when there is no action bar tells Android not to show the options menu.
        // With a bar, it shows standard navigation, a title-only display, an up arrow and the
        // "SETTINGS" title.
        boolean showMenu = true;
        ActionBar bar = getActionBar();
        if (bar != null) {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle("SETTINGS");
        } else {
            showMenu = false;
        }
        return showMenu;
    }

    /**
     * The home item is the up arrow enabled in onCreateOptionsMenu. Routing it through
     * onBackPressed means up and back both obey the RESTART_REQUIRED rule.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Pretend the back key was pressed
                onBackPressed();
                result = true;
                break;
            }
            default:
                // Let the main menu helper take care of other menu actions
                result = handleMenuItemSelection(item, this);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold a fragment with id settingsview; onStart casts it to
        // SettingsWebViewFragment and onBackPressed looks it up.
        setContentView(R.layout.settings_consumer);
    }

    public void onStart() {
        super.onStart();
        // onStop tests the same license flag, so session start and end stay paired while the flag
        // does not change in between.
        if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking()) {
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        }
        // This runs on every onStart, so the settings page reloads each time the activity becomes
        // visible again, for example after returning from another screen.
        SettingsWebViewFragment settings = (SettingsWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.settingsview);
        settings.loadLocalFile("view_settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking()) {
            FlurryAgent.onEndSession(this);
        }
    }

    /**
     * When settings were changed and a restart is required, return to the main activity instead of just going back
     */
    @Override
    public void onBackPressed() {
        // The fragment's host is this activity, so this reads the same intent that setLanguage
        // marks. The extra defaults to false when the language was never set.
        Activity webviewActivity = getSupportFragmentManager().findFragmentById(R.id.settingsview).getActivity();
        boolean settingsChanged = webviewActivity.getIntent().getBooleanExtra("RESTART_REQUIRED", false);
        if (settingsChanged) {
            // We need to start from the mainactivity, not this activity, when pressing back.
            Intent intent = new Intent(this,MainActivity.class);
            // CLEAR_TOP clears the activities above an existing MainActivity in the task, this one
            // included, instead of stacking a new screen on top of settings.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (!settingsChanged) {
            super.onBackPressed();
        }
    }

    @JavascriptInterface
    public String getUiVersion() {
        // Creates a VersionUtil on each call and returns the version name it reports for this
        // context.
        VersionUtil versionUtil = new VersionUtil(this);
        return versionUtil.getVersionName();
    }

    /**
     * The settings the main screen's pages get when they initialize, for the settings page.
     */
    @JavascriptInterface
    public String getSettings() {
        // The cast requires Booga's bridge to be a JavaScriptBridgeImpl; any other implementation
        // throws ClassCastException here.
        return ((JavaScriptBridgeImpl) Booga.getJavaScriptBridge()).getSettingsJson();
    }

    // Returns the version of the Ice Storm performance test from TestDb
    @Deprecated
    @JavascriptInterface
    public String getIceStormVersion() {
        // Looks up the test type for the Ice Storm family with the performance preset. That key
        // selects the test's state in the product state, and the version string is read from that
        // state.
        TestAndPresetType icestorm = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE);
        return Booga.getJavaScriptBridge().getProductStatePojo().getBenchmarkTestState(icestorm).getVersion().getVersionString();
    }

    @JavascriptInterface
    public void setLanguage(String language) {
        // commit() writes synchronously, so the language is stored before the restart mark is set.
        SharedPreferences sharedPreferences = this.getSharedPreferences("USER_PREFERENCES_FILE", MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("benchmark_settings_language", language);
        sharedPreferencesEditor.commit();
        // The main screen's pages take the language when they load, so back restarts it.
        getIntent().putExtra("RESTART_REQUIRED", true);
    }

    @JavascriptInterface
    public void setRunDemo(boolean runDemo) {
        // Uses the same preferences file and commit pattern as setLanguage. No restart mark is
        // set, so back navigation stays ordinary after this change.
        SharedPreferences sharedPreferences = this.getSharedPreferences("USER_PREFERENCES_FILE", MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("benchmark_settings_rundemo", runDemo);
        sharedPreferencesEditor.commit();

    }

    @JavascriptInterface
    public void setSpeedRun(boolean speedRun) {
        // Same pattern again, under the "benchmark_settings_speed_run" key, and no restart mark.
        SharedPreferences sharedPreferences = this.getSharedPreferences("USER_PREFERENCES_FILE", MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("benchmark_settings_speed_run", speedRun);
        sharedPreferencesEditor.commit();
    }

    public LicenseKeyService getLicenseKeyService() {
        // Not a @JavascriptInterface method; it hands out the service built by
        // LicenseKeyServiceImpl.getInstance for this context.
        return LicenseKeyServiceImpl.getInstance(this);
    }

    /**
     * The Ice Storm test that the workload selection of the settings pages runs: the preset when
     * every required workload is selected, else the custom run.
     */
    public BenchmarkTest getBenchmarkTestMatchingPreferences() {
        // This reads the default shared preferences, a different store from the
        // "USER_PREFERENCES_FILE" that the setters write. A missing key counts as unselected. For
        // example, with required workloads A and B where B is off or absent, the loop returns
        // ICE_STORM_CUSTOM at B. An empty REQUIRED_WORKLOADS gives ICE_STORM_PERFORMANCE.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        for (Workload workload : WorkloadEnum.REQUIRED_WORKLOADS) {
            if (!preferences.getBoolean(workload.getAndroidPreferencesKey(), false)) {
                return BenchmarkTest.ICE_STORM_CUSTOM;
            }
        }
        return BenchmarkTest.ICE_STORM_PERFORMANCE;
    }

    @Override
    public boolean handleMenuItemSelection(MenuItem item, Activity activity) {
        // Also reached from the default branch of onOptionsItemSelected, so both menu paths go
        // through MainMenuHelper.
        return MainMenuHelper.handleMenuItemSelection(item, activity);
    }
}
