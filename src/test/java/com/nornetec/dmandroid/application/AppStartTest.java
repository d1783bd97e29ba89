/*
 * Starts the app from its launcher intent in a Robolectric sandbox and checks what the main screen
 * shows afterwards. startThroughLauncher builds the launcher activity, polls until that activity
 * starts another one, and builds the started one as MainActivity. ContentThroughBridgeTest reuses
 * it, together with page and idle. The shadow WebView runs no JavaScript, so the tests make the
 * home page's bridge calls themselves. Each call is followed by idle so that work posted to the
 * main looper runs before the last evaluated script is read.
 */
package com.nornetec.dmandroid.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.license.model.LicenseInfo;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.application.uicomponent.ScrollerPagerAdapter;
import com.nornetec.dmandroid.application.activity.MainActivity;
import com.nornetec.dmandroid.application.service.LicenseKeyFileHandlerImpl;
import com.nornetec.dmandroid.application.util.opengl.OpenGLTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

/**
 * The runner supplies the Application declared in the manifest, and
 * RuntimeEnvironment.getApplication returns that Application.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Pages loaded from res/raw report their URL with this prefix, so an expected URL is RAW plus
     * the file name, e.g. RAW + "view_help.html".
     */
    private static final String RAW = "file:///android_res/raw/";

    /**
     * The launcher's splash gives way to the main screen: four tab pages and the overlays loaded, the home page's
     * handshake reaching its update, and the action bar's menu opening the help overlay.
     */
    @Test
    public void startThroughTheLauncher() throws Exception {
        MainActivity main = startThroughLauncher();

        ScrollerPagerAdapter tabs = main.getPagerAdapter();
        String[] pages = {"view_3dmark.html", "view_benchmarks.html", "view_mydevice.html", "view_devicelist.html"};
        // The adapter must hold exactly these four pages, in this order; the loop below fails at
        // the first tab whose URL differs.
        assertEquals(pages.length, tabs.getCount());
        for (int i = 0; i < pages.length; i++) {
            assertEquals(RAW + pages[i], page(tabs, i).getUrl());
        }
        assertEquals(RAW + "view_test_details.html", ((WebView) main.findViewById(R.id.overlayTestDetails)).getUrl());
        // Until the home page reports its update done, no overlay shows and the action bar stays
        // hidden; it appears only after onUpdateComplete below.
        assertFalse(main.isOverlayVisible());
        assertFalse(main.getActionBar().isShowing());

        WebView home = page(tabs, 0);
        ShadowWebView homePage = shadowOf(home);
        // The bridge is registered under the name "bridge", the name the page's script calls it
        // by; the cast is needed because the page-side callbacks are on the implementation class.
        JavaScriptBridgeImpl bridge = (JavaScriptBridgeImpl) homePage.getJavascriptInterface("bridge");
        // The handshake runs in a fixed order: webViewReady makes the app send initialize,
        // onInitializeComplete makes it send update, and onUpdateComplete shows the action bar;
        // each step checks only the latest script, so idle must run in between.
        bridge.webViewReady(home.getUrl());
        idle();
        // Only the prefix is compared, because the argument is a JSON string built at run time.
        assertTrue(homePage.getLastEvaluatedJavascript().startsWith("fmMain.initialize('{"));
        bridge.onInitializeComplete(home.getUrl());
        idle();
        assertEquals("fmMain.update();", homePage.getLastEvaluatedJavascript());
        bridge.onUpdateComplete(home.getUrl());
        idle();
        assertTrue(main.getActionBar().isShowing());

        Menu menu = new RoboMenu(main);
        // onCreatePanelMenu must return true for the options menu to open; it fills the RoboMenu
        // so findItem can return the help item.
        assertTrue(main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menuHelp));
        idle();
        assertTrue(main.isOverlayVisible());
        // Help loads into the general overlay WebView, not into overlayTestDetails.
        assertEquals(RAW + "view_help.html", ((WebView) main.findViewById(R.id.overlayWebView)).getUrl());
    }

    /** Backing out of the GL check answers no data: the main screen stays. */
    @Test
    public void backingOutOfTheGlCheckKeepsTheMainScreen() throws Exception {
        MainActivity main = startThroughLauncher();
        // MainActivity starts the GL check for a result while it is created; this takes that
        // request off the queue, and a null request would throw here.
        Intent check = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(OpenGLTestActivity.class.getName(), check.getComponent().getClassName());

        // A cancel with no data intent at all must not close the main screen.
        shadowOf(main).receiveResult(check, Activity.RESULT_CANCELED, null);

        assertFalse(main.isFinishing());
    }

    @Test
    public void malformedStoredKeyStillStartsUnlicensed() throws Exception {
        // storeKey reports whether the key was written; it runs before the launch so that startup
        // reads it, and the trailing newline is kept, as the assert on the key below shows.
        assertTrue(LicenseKeyFileHandlerImpl.getInstance(RuntimeEnvironment.getApplication()).storeKey("no-such-key\n"));

        startThroughLauncher();

        LicenseInfo licence = LicenseManagerFactory.getLicenseManager().getLicenseInfo();
        assertEquals("no-such-key\n", licence.getLicenseKey().getKey());
        // The malformed key is kept in the licence info, but it allows no custom runs.
        assertFalse(licence.isCustomRunAllowed());
    }

    /** Starts the launcher activity as Android does and the screen it goes on to. */
    static MainActivity startThroughLauncher() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // This is the intent the home screen uses; the activity class comes from the manifest, so
        // the splash class is not named in the test.
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();

        // The splash works on a background thread, so the loop sleeps for real and then idles to
        // run what it posts, including its startActivity; after 60 s next stays null and the
        // asserts below fail.
        long end = System.currentTimeMillis() + 60000;
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built with the splash's own intent so MainActivity sees whatever extras
        // the splash set.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static WebView page(ScrollerPagerAdapter tabs, int tab) {
        return ((BaseWebViewFragment) tabs.getItem(tab)).getWebView();
    }

    /**
     * idle runs the tasks already due on the paused main looper without moving its clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
