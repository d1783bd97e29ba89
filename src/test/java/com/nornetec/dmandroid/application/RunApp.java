/*
 * Prints a walk through the app's startup instead of asserting anything: every step logs a line
 * through say. It follows the same path as AppStartTest, but it also answers the GL check by
 * running that activity. It lists the tabs and menu items, opens settings and then presses back.
 */
package com.nornetec.dmandroid.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.application.uicomponent.ScrollerPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host as Android does: the Application from the manifest, the launcher activity from the
 * launcher intent, then each activity it starts. Prints what the main screen holds and drives the page side of the
 * bridge for the home page (the host's WebView runs no JavaScript, so the calls page_bridge.js makes are made here,
 * and what the application sends to the page is read back). Not a test of the suite; run it with
 * {@code mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * A failing step ends the run with an exception, and the last printed line shows how far it
     * got.
     */
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        say("application: " + application.getClass().getName());

        // The launcher intent comes from the package manager, so the splash class is taken from
        // the manifest.
        Activity splash = start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        Intent next = waitForNextStarted(splash);
        say(splash.getClass().getSimpleName() + " finished: " + splash.isFinishing() + ", it started "
                + next.getComponent().getClassName());

        AbstractMainActivity main = (AbstractMainActivity) start(next);
        // The main screen may start no check; when it does, the check activity is run and its
        // result code and data are handed back the way Android does. A check that sets no result
        // intent makes getExtras throw.
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        if (check != null) {
            Activity glCheck = start(check.intent);
            ShadowActivity glResult = shadowOf(glCheck);
            shadowOf(main).receiveResult(check.intent, glResult.getResultCode(), glResult.getResultIntent());
            say(glCheck.getClass().getSimpleName() + " (for a result) returned "
                    + glResult.getResultIntent().getExtras());
        }
        // Lets the main screen handle the check's result before its state is printed.
        idle();

        ScrollerPagerAdapter tabs = main.getPagerAdapter();
        ActionBar actionBar = main.getActionBar();
        // Tab titles are read from the action bar's tabs, so this needs as many action-bar tabs as
        // pager pages; getTabAt past the end fails.
        for (int i = 0; i < tabs.getCount(); i++) {
            say("tab " + i + " '" + actionBar.getTabAt(i).getText() + "': " + pageOf(tabs, i).getUrl());
        }
        // getResourceEntryName prints the id's name, e.g. overlayWebView, rather than its number.
        for (int id : new int[] {R.id.overlayWebView, R.id.overlayTestDetails}) {
            say("overlay " + main.getResources().getResourceEntryName(id) + ": "
                    + ((WebView) main.findViewById(id)).getUrl());
        }
        say("overlay shown: " + main.isOverlayVisible() + "; action bar " + (actionBar.isShowing() ? "shown" : "hidden")
                + ", navigation mode " + actionBar.getNavigationMode());

        WebView home = pageOf(tabs, 0);
        ShadowWebView page = shadowOf(home);
        JavaScriptBridgeImpl bridge = (JavaScriptBridgeImpl) page.getJavascriptInterface("bridge");
        // Each line marked "page ->" is a call the page script would make, and each "page <-" is
        // the last script the app evaluated in the page.
        say("page -> bridge.webViewReady(" + home.getUrl() + ")");
        bridge.webViewReady(home.getUrl());
        idle();
        say("page <- " + page.getLastEvaluatedJavascript());
        say("page -> bridge.onInitializeComplete(" + home.getUrl() + ")");
        bridge.onInitializeComplete(home.getUrl());
        idle();
        say("page <- " + page.getLastEvaluatedJavascript());
        // getProductState answers synchronously with JSON; only its length is printed.
        say("page -> bridge.getProductState(): " + bridge.getProductState().length() + " characters of JSON");
        say("page -> bridge.onUpdateComplete(" + home.getUrl() + ")");
        bridge.onUpdateComplete(home.getUrl());
        idle();
        say("action bar after the home page's update: " + (actionBar.isShowing() ? "shown" : "hidden"));

        Menu menu = new RoboMenu(main);
        say("options menu opens: " + main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        for (int i = 0; i < menu.size(); i++) {
            say("menu item: " + menu.getItem(i).getTitle());
        }
        MenuItem settings = menu.findItem(R.id.menuSettings);
        // Choosing the item goes through the same entry point as a real options-menu tap.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, settings);
        idle();
        say("'" + settings.getTitle() + "' chosen: overlay shown " + main.isOverlayVisible() + ", "
                + ((WebView) main.findViewById(R.id.overlayWebView)).getUrl() + ", title '" + actionBar.getTitle() + "'");
        // Back is pressed with the settings overlay open, and the next line prints whether the
        // overlay is still showing.
        main.onBackPressed();
        idle();
        say("back: overlay shown " + main.isOverlayVisible() + ", shown activity " + main.getClass().getSimpleName());
    }

    private static WebView pageOf(ScrollerPagerAdapter tabs, int tab) {
        return ((BaseWebViewFragment) tabs.getItem(tab)).getWebView();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the component named in the intent is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible, so the
        // returned activity is already in the foreground.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        say("shown: " + type.getName());
        return activity;
    }

    /** The splash initialises in the background and starts the next screen from the UI thread. */
    private static Intent waitForNextStarted(Activity activity) throws InterruptedException {
        // Returns null after 60 s without a start, and the caller's getComponent then throws.
        long end = System.currentTimeMillis() + 60000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        return next;
    }

    /**
     * Runs only the tasks already due on the paused main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The prefix keeps these lines apart from other test output.
     */
    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
