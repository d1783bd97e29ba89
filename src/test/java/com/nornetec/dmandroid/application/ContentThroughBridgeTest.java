/*
 * Exercises DLC discovery, install and uninstall through the home page's bridge, against a
 * ContentServer that serves files from a temporary folder. Setup starts the server, points the
 * content client at it through a system property, clears the static bridge and starts the app.
 * Teardown stops the server and clears the property. Each test publishes content into the server
 * root and triggers discovery, either with a bridge call or with a connectivity broadcast. await
 * then polls the product-state JSON the page reads, until the named DLC reaches the wanted state
 * and the client is idle.
 */
package com.nornetec.dmandroid.application;

import static com.nornetec.dmandroid.application.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.chops.ChopsTestContent;
import com.nornetec.chops.stub.ContentServer;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.dmandroid.application.activity.MainActivity;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Benchmark content through the page bridge of the started app, with the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentThroughBridgeTest {
    /**
     * The DLC names as they appear in the product state's dlcName: IS carries a 3000-byte scene
     * file, SS a single 10-byte file.
     */
    private static final String IS = "is-android-data";
    private static final String SS = "ss-android-data";

    /**
     * A fresh folder for each test, so every server starts with nothing published.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File serverRoot;
    private ContentServer server;
    private MainActivity main;
    private JavaScriptBridgeImpl bridge;

    /** The started app, whose own discovery finds nothing on the empty server. */
    @Before
    public void startApp() throws Exception {
        serverRoot = tmp.newFolder();
        // start returns the running server; its base URL is read on the next line.
        server = new ContentServer(serverRoot, 0).start();
        // The property is set before the app starts, so the client that startup makes talks to
        // this test's server.
        System.setProperty("chops.LIVE.baseUrl", server.getBaseUrl());
        // A process starts with no bridge: Booga.init makes it for this run's application and server.
        Booga.setJavaScriptBridge(null);
        // Startup begins a discovery of its own against the empty server.
        main = AppStartTest.startThroughLauncher();
        WebView home = AppStartTest.page(main.getPagerAdapter(), 0);
        bridge = (JavaScriptBridgeImpl) shadowOf(home).getJavascriptInterface("bridge");
        // The startup discovery must end before a test publishes anything: NOT_AVAILABLE is its
        // answer for the empty server, and await also waits until the client is idle.
        await(bridge, IS, "NOT_AVAILABLE");
    }

    @After
    public void stopServer() {
        server.stop();
        // The property is cleared after each test so that no later test picks up this test's
        // server URL.
        System.clearProperty("chops.LIVE.baseUrl");
    }

    @Test
    public void discoverInstallAndUninstallAsThePagesDo() throws Exception {
        publishBoth();
        // updateProductState is the call the page makes to rediscover; it returns before discovery
        // ends, hence the awaits.
        bridge.updateProductState();
        await(bridge, IS, "INSTALL_AVAILABLE");
        await(bridge, SS, "INSTALL_AVAILABLE");

        // install also returns at once; the INSTALLED state below marks the end of the download.
        bridge.install(IS);
        await(bridge, IS, "INSTALLED");
        File files = new File(main.getExternalFilesDir(null), "dlc/" + IS);
        // Installed files go under the external files dir at dlc/<name>, keeping their published
        // relative paths; 3000 is the byte count published for gt1/scene.bin.
        assertEquals(3000, new File(files, "gt1/scene.bin").length());
        // get(0) expects the download-complete notification to be the first one posted in this
        // test.
        Notification done = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(main.getDownloadCompleted(), shadowOf(done).getContentText());
        // After an install, the test-details overlay is told to read the product state again.
        assertEquals("fmAdapter.onProductStateChanged();",
                shadowOf((WebView) main.findViewById(R.id.overlayTestDetails)).getLastEvaluatedJavascript());

        bridge.uninstall(IS);
        await(bridge, IS, "INSTALL_AVAILABLE");
        // Uninstall removes the DLC's whole directory, not only its files.
        assertFalse(files.exists());
    }

    /** Content published while the network was blocked is discovered when it connects again. */
    @Test
    public void reconnectAfterABlockedNetworkDiscoversContentPublishedMeanwhile() throws Exception {
        // The network is blocked before publishing, so only a discovery started by the reconnect
        // can find the new content.
        network(NetworkInfo.DetailedState.BLOCKED, NetworkInfo.State.DISCONNECTED);
        publishBoth();
        network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        await(bridge, IS, "INSTALL_AVAILABLE");
    }

    /** With discovery done and recent, a reconnect starts no other discovery. */
    @Test
    public void reconnectAfterARecentDiscoveryStartsNoOther() throws Exception {
        publishBoth();
        bridge.updateProductState();
        await(bridge, IS, "INSTALL_AVAILABLE");
        // This key holds the time of the last discovery; setting it to now makes the reconnect see
        // a recent discovery.
        main.getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE).edit()
                .putLong("benchmark_setting_product_state_last_updated", System.currentTimeMillis()).commit();
        List<Runnable> started = new ArrayList<>();
        // Every AsyncTask submitted from here on is collected instead of run, so an empty list
        // proves that no discovery task was started; finally restores the executor for later
        // tests.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        try {
            network(NetworkInfo.DetailedState.BLOCKED, NetworkInfo.State.DISCONNECTED);
            network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
            assertEquals(0, started.size());
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    private void publishBoth() throws Exception {
        // Both DLCs are published at version 1, and then a version list names both for app version
        // 1.0.
        ChopsTestContent.publish(serverRoot, "DM_ANDROID", IS, 1, ImmutableMap.of("gt1/scene.bin", new byte[3000]), 1000);
        ChopsTestContent.publish(serverRoot, "DM_ANDROID", SS, 1, ImmutableMap.of("a", new byte[10]), 1000);
        ChopsTestContent.publishVersions(serverRoot, "DM_ANDROID", "1.0", new ChopsDlcKey(IS, 1), new ChopsDlcKey(SS, 1));
    }

    /** The active network changes as Android announces it. */
    private void network(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // The new active network is Wi-Fi, reported as available, with the given states.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // The app's receiver reacts to the CONNECTIVITY_ACTION broadcast; idle then runs the work
        // the receiver posts.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Waits until the content client rests with the DLC in the state, as the page reads it. */
    private static void await(JavaScriptBridgeImpl bridge, String name, String state) throws Exception {
        // Polls for up to 20 s; on time-out the failure message carries the whole product-state
        // JSON.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            JSONObject productState = new JSONObject(bridge.getProductState());
            JSONArray benchmarks = productState.getJSONArray("benchmarks");
            for (int i = 0; i < benchmarks.length(); i++) {
                JSONObject dlc = benchmarks.getJSONObject(i);
                // A matching state is not enough on its own: isChopsWorking must also be false, so
                // work still running from an install or discovery cannot overlap the test's next
                // step.
                if (dlc.getString("dlcName").equals(name) && dlc.getString("dlcState").equals(state)
                        && !bridge.getProductStatePojo().isChopsWorking()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("waiting for " + name + " " + state + ": " + productState);
            }
            Thread.sleep(20);
        }
    }
}
