/*
 * Opens the older settings fragments inside host activities and checks each page's behaviour:
 * registering a key, the version labels, the system info rows, the settings selection menu,
 * workload selection, and the workload settings keys. The open helper commits each fragment
 * synchronously so its view exists right away. Tests that need the benchmark application's product
 * state or licence override the plain Application with DmAndroidApplication.
 */
package com.nornetec.dmandroid.application.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Fragment;
import android.app.ProcessMemoryActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.dmandroid.application.DmAndroidApplication;
import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.activity.SettingsActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

/**
 * The default plain Application suits the pages that need no product state; the other tests switch
 * the application per method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OlderSettingsFragmentsTest {

    private static Activity host(Class<? extends Activity> hostClass) {
        return Robolectric.buildActivity(hostClass).setup().get();
    }

    /** Opens the fragment in a host activity as the settings screen swaps its pages in. */
    private static View open(Fragment fragment, Activity host) {
        // commitNow runs the transaction immediately; with a plain commit, getView would still be
        // null on the next line.
        host.getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void registerPageTakesAKeyThatStaysUnverified() {
        RegisterFragment register = new RegisterFragment();
        View page = open(register, host(Activity.class));
        ((EditText) page.findViewById(R.id.register_view_key_field)).setText("PROD-TYPE-AAAAA-BBBBB-CCCC-D-EEEEE");
        // Clicking the button runs the page's own register handler with the typed key.
        page.findViewById(R.id.register_view_register_button).performClick();

        // the key goes to the licence of the process, which verifies none: the page says so
        assertEquals("PROD-TYPE-AAAAA-BBBBB-CCCC-D-EEEEE",
                LicenseManagerFactory.getLicenseManager().getLicenseInfo().getLicenseKey().getKey());
        assertEquals("Invalid key!", ShadowToast.getTextOfLatestToast());
        // Calling register directly with the same page also answers false, matching the
        // invalid-key toast.
        assertFalse(register.register(page));
    }

    @Test
    @Config(application = DmAndroidApplication.class)
    public void aboutPageShowsTheVersionsOfItsSettingsHost() {
        View page = open(new AboutFragment(), host(SettingsActivity.class));

        // The GUI version comes from the settings host, and is the same "1.0" the settings bridge
        // reports.
        assertEquals("GUI Version 1.0", ((TextView) page.findViewById(R.id.GuiVersionText)).getText().toString());
        // the test's version in the product state of the started application, as the test database gives it
        assertEquals("Ice Storm version 1.2",
                ((TextView) page.findViewById(R.id.IceStormVersionText)).getText().toString());
    }

    @Test
    public void systemInfoPageListsTheDeviceFiguresThenTheSystemInfoSections() {
        Activity host = host(Activity.class);
        // the host's activity manager answers no memory figures of a process: the page's host gets a device's
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 300 MiB plus one byte shows as "available memory: 300", so the page divides by 1048576
        // and drops the remainder.
        memory.availMem = 300L * 1048576L + 1;
        shadowOf(host.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        Debug.MemoryInfo process = new Debug.MemoryInfo();
        // The process figures are in kB. 2047 / 1024 gives "private: 1" and 4096 / 1024 gives
        // "pss:4", both rounded down. Shared is left at 0.
        process.dalvikPrivateDirty = 2047;
        process.nativePss = 4096;
        ShadowContextImpl context = Shadow.extract(host.getBaseContext());
        // The activity service of the host's base context is replaced so the page reads these
        // process figures.
        context.setSystemService(Context.ACTIVITY_SERVICE, new ProcessMemoryActivityManager(host, process));

        View page = open(new SystemInfoFragment(), host);
        ListAdapter rows = ((ListView) page.findViewById(R.id.systemInfoList)).getAdapter();

        // The first rows come in a fixed order: cores, memory, then processes. Sections only start
        // at index 3.
        assertEquals("cpu cores: " + Runtime.getRuntime().availableProcessors(), rows.getItem(0));
        assertEquals("available memory: 300", rows.getItem(1));
        assertEquals("running processes: " + host.getPackageName() + " - [private: 1, pss:4, shared:0], ",
                rows.getItem(2));
        // then one row per section of the result document's system info, the build first
        assertTrue(rows.getCount() > 3);
        assertTrue(((String) rows.getItem(3)).contains(Build.FINGERPRINT));
    }

    @Test
    @Config(application = DmAndroidApplication.class)
    public void settingsMenuOfTheFreeEditionOffersTheDemoChoiceThenTheAboutPage() {
        SettingsActivity settings = (SettingsActivity) host(SettingsActivity.class);
        View menu = open(new SettingsSelectionFragment(), settings);
        // Idling the main looper lets work the menu fragment posted, such as placing the first
        // page in the container, run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // no licence is verified, so the menu is the consumer one: benchmark profile and about
        ListView list = (ListView) menu.findViewById(R.id.settingsselectionlist);
        // Two rows means the consumer list: benchmark profile at position 0 and about at position
        // 1.
        assertEquals(2, list.getAdapter().getCount());
        PreferenceFragment profile = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingscontainer);
        assertTrue(profile instanceof WorkloadSelectionFragmentConsumer);
        // the preset tests run every required workload, so only the demo is a choice
        assertNotNull(profile.findPreference("benchmark_settings_rundemo"));
        assertNull(profile.findPreference("benchmark_settings_rungt1"));

        // Position 1 is the about row, so clicking it swaps the container to AboutFragment once
        // the looper is idled.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.settingscontainer) instanceof AboutFragment);
    }

    @Test
    @Config(application = DmAndroidApplication.class)
    public void workloadSelectionKeepsOneWorkloadAndNamesTheTestItMatches() {
        WorkloadSelectionFragment selection = new WorkloadSelectionFragment();
        View page = open(selection, host(SettingsActivity.class));
        ListView rows = (ListView) page.findViewById(android.R.id.list);
        // The list is measured and laid out at 480×800 so it has a size before its rows are
        // clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);

        // dropping a required workload makes the selection a custom run
        rows.performItemClick(null, 1, 1);
        Button start = (Button) page.findViewById(R.id.StartBenchmarkWorkloadButton);
        assertEquals("Run Ice Storm ICE_STORM_CUSTOM", start.getText().toString());

        // the last workload left cannot be dropped
        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 2, 2);
        rows.performItemClick(null, 3, 3);
        assertTrue(((CheckBoxPreference) selection.findPreference("benchmark_settings_runpt")).isChecked());

        // with every required workload back the selection is the preset test again
        rows.performItemClick(null, 1, 1);
        rows.performItemClick(null, 2, 2);
        assertEquals("Run Ice Storm ICE_STORM_PERFORMANCE", start.getText().toString());
    }

    /** On a device in Turkish, the workload settings page still stores each setting under its key. */
    @Test
    public void workloadSettingsKeepTheirKeysInATurkishLocale() {
        // The default locale is saved and restored in finally, so the Turkish default cannot leak
        // into later tests in the same JVM.
        Locale locale = Locale.getDefault();
        // Under Turkish rules the letter i changes case differently from English, which would
        // alter keys such as "workload_settings_trilinear_filtering" if they passed through
        // default-locale case mapping.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            WorkloadSettingsFragment settings = new WorkloadSettingsFragment();
            open(settings, host(Activity.class));

            assertNotNull(settings.findPreference("workload_settings_trilinear_filtering"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
