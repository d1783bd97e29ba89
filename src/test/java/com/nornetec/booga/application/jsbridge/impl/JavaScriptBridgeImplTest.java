/*
 * Each test builds a fresh MainActivity and takes the app-wide bridge from Booga, cast to the
 * implementation so the page lifecycle hooks can be called directly. Effects are observed through
 * Robolectric shadows: the last script a page WebView evaluated, the next started activity, the
 * view pager position and the overlay's URL. MethodCallFence is tested on its own, against both
 * the wall clock and the paused main looper. The helpers at the end are shared. assertRefused
 * detects a call that sent nothing by checking a marker script. batteryState posts a sticky
 * battery broadcast before reading. ids reduces a device list to its id order and is also used by
 * JsonServerTest.
 */
package com.nornetec.booga.application.jsbridge.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.activity.MainActivity;
import com.nornetec.dmandroid.application.activity.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page bridge as the main screen serves it: the pages' handshake order, the fence on product-state updates,
 * battery info and the device list.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptBridgeImplTest {

    private MainActivity main;
    private JavaScriptBridgeImpl bridge;

    @Before
    public void startMainScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast is needed because webViewReady, onInitializeComplete and onPageLoadStart belong
        // to the implementation.
        bridge = (JavaScriptBridgeImpl) Booga.getJavaScriptBridge();
    }

    @Test
    public void handshakeOrderRules() {
        // Pager item 1 is a BaseWebViewFragment whose WebView is the page talking to the bridge;
        // its URL is what the bridge keys its per-page state on.
        WebView page = ((BaseWebViewFragment) main.getPagerAdapter().getItem(1)).getWebView();
        ShadowWebView js = shadowOf(page);
        String url = page.getUrl();

        // the page is ready: it is initialized once, and neither a second initialize nor an update goes out
        // before the page has completed its initialize
        bridge.webViewReady(url);
        // Only the prefix is checked because the argument is the serialized settings JSON.
        assertTrue(js.getLastEvaluatedJavascript().startsWith("fmMain.initialize("));
        assertRefused(page, () -> bridge.initializeFromBackbone(page));
        assertRefused(page, () -> bridge.updateFandango(page));
        // Completing the initialize is what unlocks updates; the update is sent at once, as the
        // exact script below.
        bridge.onInitializeComplete(url);
        assertEquals("fmMain.update();", js.getLastEvaluatedJavascript());
        // the updated page loads no plain HTTP content into a secure page
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());

        // a page load starting anew forgets the page: no update or initialize until it is ready again
        bridge.onPageLoadStart(url);
        assertRefused(page, () -> bridge.updateFandango(page));
        assertRefused(page, () -> bridge.initializeFromBackbone(page));
        try {
            bridge.onInitializeComplete(url);
            fail("initialize completed without an initialize call");
        } catch (IllegalArgumentException expected) {
            // the order rule holds
        }
    }

    /** A link to an outside page opens in the browser, not in a WebView with the bridge; the app's pages load there. */
    @Test
    public void outsidePagesOpenOutsideTheBridgeWebViews() {
        WebView page = ((BaseWebViewFragment) main.getPagerAdapter().getItem(1)).getWebView();
        WebView overlay = main.findViewById(R.id.overlayWebView);
        // The overlay and the pager page share the same rule for outside links.
        for (WebView view : new WebView[] {page, overlay}) {
            String shown = view.getUrl();
            // Cleared so that getNextStartedActivity returns only the intent triggered by the link
            // below.
            shadowOf(main).clearNextStartedActivities();
            // Returning true means the WebView does not load the link itself, so its URL stays as
            // shown and a browser view intent is started instead.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/x"));
            assertEquals(shown, view.getUrl());
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://example.com/x", browser.getDataString());
        }
        String help = "file:///android_res/raw/view_help.html";
        // The app's own raw resource page is loaded into the pager page; in the overlay, false
        // lets the WebView load it itself.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, help);
        assertEquals(help, page.getUrl());
        assertFalse(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, help));
    }

    /** The settings overlay on the main screen shows the test version, as the settings screen does. */
    @Test
    public void settingsOverlayShowsTheTestVersionOfTheProductState() {
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The expected version comes from the test database the app loads.
        assertEquals("1.2", bridge.getIceStormVersion());
        assertEquals(settingsScreen.getIceStormVersion(), bridge.getIceStormVersion());
    }

    /**
     * The settings screen's page gets the stored settings that a main screen page gets when it initializes, and
     * a choice made there is what both show after a restart.
     */
    @Test
    public void settingsScreenPageGetsTheStoredSettingsOfTheMainScreensPages() throws JSONException {
        // commit() writes synchronously, so both screens built afterwards read these values.
        main.getSharedPreferences("USER_PREFERENCES_FILE", 0).edit().putBoolean("benchmark_settings_rundemo", true)
                .putString("benchmark_settings_language", "zh-hans").commit();
        // A freshly built settings screen reads the stored preferences; building another one later
        // serves as the restart.
        SettingsActivity settingsPage = settingsPageBridge();
        JSONObject settings = new JSONObject(settingsPage.getSettings());
        assertEquals("true", settings.getString("showDemo"));
        assertEquals("zh-hans", settings.getString("language"));
        WebView page = ((BaseWebViewFragment) main.getPagerAdapter().getItem(1)).getWebView();
        bridge.webViewReady(page.getUrl());
        // The initialize script carries the same JSON string that the settings screen returns,
        // inside single quotes.
        assertEquals("fmMain.initialize('" + settingsPage.getSettings() + "')",
                shadowOf(page).getLastEvaluatedJavascript());

        settingsPage.setRunDemo(false);
        // The choice made through one settings screen is what a newly built one reads back.
        assertEquals("false", new JSONObject(settingsPageBridge().getSettings()).getString("showDemo"));
    }

    private static SettingsActivity settingsPageBridge() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        WebView page = ((BaseWebViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settingsview))
                .getWebView();
        // The object registered under the JavaScript name "bridge" is the SettingsActivity itself,
        // so the cast gives the settings page's bridge.
        return (SettingsActivity) shadowOf(page).getJavascriptInterface("bridge");
    }

    @Test
    public void fenceRunsOnceAndCollapsesCallsInsideTheIntervalIntoOneRetry() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        // The interval is 300 ms, given in nanoseconds; the action only counts its runs.
        MethodCallFence fence = new MethodCallFence(TimeUnit.MILLISECONDS.toNanos(300), runs::incrementAndGet);

        fence.tryNow();
        fence.tryNow();
        fence.tryNow();
        // The first call runs at once. The two calls inside the interval do not run but leave a
        // retry, and the count stays 1.
        assertEquals(1, runs.get());

        // Both clocks are advanced: the real sleep passes the 300 ms interval, and idling the main
        // looper lets the pending retry run, so the count reaches 2.
        Thread.sleep(350);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, runs.get());
        // A further second of idling adds no run, so the two calls made inside the interval became
        // a single retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, runs.get());
    }

    @Test
    public void batteryInfoOutcomes() throws JSONException {
        // No battery broadcast has been sent yet in this test, so there is no data to read.
        assertEquals("ERROR_NO_BATTERY_DATA", batteryState());
        // The level is EXTRA_LEVEL over EXTRA_SCALE: 95 over 100 is enough, but USB power gives
        // ERROR_PLUGGED_IN whatever the level.
        assertEquals("ERROR_PLUGGED_IN", batteryState(95, BatteryManager.BATTERY_PLUGGED_USB));
        // On battery, 79 of 100 is too little and 80 is accepted, so 80% is the lowest level that
        // gives OK.
        assertEquals("ERROR_NOT_ENOUGH_BATTERY", batteryState(79, 0));
        assertEquals("OK", batteryState(80, 0));
        // The level is reported as a percentage, from the last sticky broadcast (80 of 100).
        assertEquals(80, new JSONObject(bridge.getBatteryInfo()).getInt("batteryLevel"));
    }

    @Test
    public void deviceListThroughTheBridge() throws JSONException {
        // Sorting by score for Android gives 2, 4, 1, 3. The second call reverses the order and
        // takes 2 devices with no OS filter, so the last two by score, 3 then 1, come first.
        assertEquals(List.of(2, 4, 1, 3), ids(bridge.getDeviceList("ICE_STORM_EXTREME", 50, "", "score", 0, "Android")));
        assertEquals(List.of(3, 1), ids(bridge.getDeviceList("ICE_STORM_EXTREME", 2, "", "score", 1, "")));
        // The "corvo" filter keeps devices 4 and 3, in default order.
        assertEquals(List.of(4, 3), ids(bridge.getDeviceList("ICE_STORM_EXTREME", 50, "corvo", "", 0, "", null)));
        // this host is no listed device: my device is the unlisted one made of what it tells
        assertEquals(-1, new JSONObject(bridge.getMyDevice()).getInt("id"));

        // My device and the device list are pager pages 2 and 3.
        bridge.gotoMyDevice();
        assertEquals(2, main.getViewPager().getCurrentItem());
        bridge.gotoDeviceList();
        assertEquals(3, main.getViewPager().getCurrentItem());

        // The details page is loaded through the main looper, so it must be idled before the
        // overlay's URL changes.
        bridge.gotoDeviceDetails(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_res/raw/view_devicedetails.html",
                ((WebView) main.findViewById(R.id.overlayWebView)).getUrl());
        assertEquals("Corvo Tab", new JSONObject(bridge.getSelectedDevice()).getString("name"));
    }

    @Test
    public void reportDeviceOpensTheReportEmail() {
        // Cleared so that only the intent from reportDevice is read below.
        shadowOf(main).clearNextStartedActivities();
        bridge.reportDevice("Corvo Tab 9");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The mail text is a fixed prefix followed by the reported device name.
        assertEquals("This device needs to be mapped: Corvo Tab 9", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareResultSendsTheScoreDetailsPictureAsJpeg() throws Exception {
        WebView scoreDetails = main.loadUrlToOverlayWebViewFromAssets("view_scoredetails.html", R.string.score_details);
        // The host's WebView holds no page content to measure: give it the size its page would have.
        scoreDetails.setMinimumWidth(320);
        // With no size, the page would give no picture to capture.
        scoreDetails.setMinimumHeight(480);
        // The share is asynchronous: the chooser appears only after work off the test thread and
        // on the main looper, hence the polling below.
        bridge.shareResult("My score 5000");

        Intent chooser = null;
        // Polls for up to 10 s, sleeping and idling the main looper each round. A started intent
        // that is not a chooser is consumed and skipped.
        for (long end = System.currentTimeMillis() + 10000; chooser == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(main).getNextStartedActivity(); // the GL check may come first
            chooser = started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
        }
        assertNotNull("no chooser started", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        assertEquals("My score 5000", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream Uri's path is read as a local file to check the saved picture.
        File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        assertTrue(picture.getName(), picture.getName().endsWith(".jpg") && jpeg.length > 2);
        // FF D8 is the start-of-image marker that every JPEG file begins with.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    /** The call sends nothing to the page. */
    private static void assertRefused(WebView page, Runnable call) {
        // The marker is evaluated first; if the call sends no script, the marker is still the last
        // evaluated script.
        page.evaluateJavascript("marker", null);
        call.run();
        assertEquals("marker", shadowOf(page).getLastEvaluatedJavascript());
    }

    private String batteryState() throws JSONException {
        return new JSONObject(bridge.getBatteryInfo()).getString("batteryState");
    }

    /**
     * The level is given as a percentage by fixing the scale at 100; plugged is 0 on battery or a
     * BatteryManager plug type.
     */
    private String batteryState(int percent, int plugged) throws JSONException {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Sent sticky, so the bridge finds the latest battery state when it reads afterwards.
        main.getApplication().sendStickyBroadcast(battery);
        return batteryState();
    }

    /** The ids of a device list, in its order. */
    static List<Integer> ids(String json) throws JSONException {
        JSONArray devices = new JSONArray(json);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            ids.add(devices.getJSONObject(i).getInt("id"));
        }
        return ids;
    }
}
