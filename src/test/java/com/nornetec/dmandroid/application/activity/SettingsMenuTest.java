/*
 * Checks the main menu path into the settings and help screens and the settings page's JavaScript
 * bridge. openFromMenu fires a menu item on a bare activity, builds whatever screen that starts,
 * and returns the web view of its page fragment. The settings tests then drive the bridge, read
 * the user preference file directly to see what was stored, and check what back does. Back only
 * restarts the main screen after a language change.
 */
package com.nornetec.dmandroid.application.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.util.MainMenuHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsMenuTest {

    /** Opens the screen the menu item starts and gives the web view of its page. */
    private static WebView openFromMenu(int menuItem, Class<? extends FragmentActivity> screen, int pageView) {
        // Any activity works as the menu's host; the helper only needs a context from which to
        // start the next screen.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper returns true only for items it handles, so an unknown id fails here before
        // any intent is read.
        assertTrue(MainMenuHelper.handleMenuItemSelection(new RoboMenuItem(menuItem), from));
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The opened screen is built from the intent the menu started, so any extras the menu adds
        // reach it.
        FragmentActivity opened = Robolectric.buildActivity(screen, started).setup().get();
        return ((BaseWebViewFragment) opened.getSupportFragmentManager().findFragmentById(pageView)).getWebView();
    }

    private static SharedPreferences userPreferences(Context context) {
        // This is the same private preference file the bridge writes, read here with no cache in
        // between.
        return context.getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);
    }

    @Test
    public void menuOpensSettingsWhosePageStoresWhatTheMainScreenReads() {
        WebView page = openFromMenu(R.id.menuSettings, SettingsActivity.class, R.id.settingsview);
        assertEquals("file:///android_res/raw/view_settings.html", shadowOf(page).getLastLoadedUrl());

        // the page's bridge is the settings screen: it shows the UI version and stores the choices
        SettingsActivity bridge = (SettingsActivity) shadowOf(page).getJavascriptInterface("bridge");
        assertEquals("1.0", bridge.getUiVersion());
        bridge.setRunDemo(false);
        bridge.setSpeedRun(true);
        // Each default passed to the read is the opposite of the value just set, so a missing
        // write would fail the assertion.
        assertFalse(userPreferences(bridge).getBoolean("benchmark_settings_rundemo", true));
        assertTrue(userPreferences(bridge).getBoolean("benchmark_settings_speed_run", false));

        // no restart needed: back just closes settings
        bridge.onBackPressed();
        assertTrue(bridge.isFinishing());
        // Without a language change, back only finishes the screen and starts nothing.
        assertNull(shadowOf(bridge).getNextStartedActivity());
    }

    @Test
    public void backAfterLanguageChangeRestartsTheMainScreen() {
        WebView page = openFromMenu(R.id.menuSettings, SettingsActivity.class, R.id.settingsview);
        SettingsActivity bridge = (SettingsActivity) shadowOf(page).getJavascriptInterface("bridge");
        bridge.setLanguage("ru");
        assertEquals("ru", userPreferences(bridge).getString("benchmark_settings_language", ""));

        bridge.onBackPressed();
        Intent main = shadowOf(bridge).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TOP checks that flag alone, whatever other flags the
        // restart sets.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void menuOpensHelp() {
        WebView page = openFromMenu(R.id.menuHelp, HelpActivity.class, R.id.helpview);
        assertEquals("file:///android_res/raw/view_help.html", shadowOf(page).getLastLoadedUrl());
    }
}
