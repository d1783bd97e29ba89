/*
 * Checks that NetworkStateReceiver passes connectivity broadcasts to its listener only when the
 * connected state changes, and passes none after the listener is removed. The listener records
 * each call in order in events, and the final assertion checks the whole sequence.
 */
package com.nornetec.booga.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkStateReceiverTest {

    private final List<String> events = new ArrayList<>();

    private final NetworkStateListener listener = new NetworkStateListener() {
        @Override public void onListenerRegistered(boolean connected) { events.add("registered:" + connected); }
        @Override public void onNetworkConnected() { events.add("connected"); }
        @Override public void onNetworkDisconnected() { events.add("disconnected"); }
    };

    @Test
    public void listenersHearOnlyTransitionsOfTheBroadcastState() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registering reports the current state; Robolectric starts with a connected network,
        // hence registered:true.
        NetworkStateReceiver receiver = new NetworkStateReceiver(app, listener);

        // The first broadcast with no network reports disconnected; the second, with the same
        // state, reports nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(app);
        broadcast(app);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The Wi-Fi network becomes connected, so this broadcast reports connected.
        broadcast(app);

        receiver.removeListener(listener);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The listener is removed, so this change to disconnected is not heard.
        broadcast(app);

        assertEquals(List.of("registered:true", "disconnected", "connected"), events);
    }

    private static void broadcast(Application app) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued broadcast on the main looper so the receiver handles it before the test
        // changes the network state again.
        ShadowLooper.idleMainLooper();
    }
}
