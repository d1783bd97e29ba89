/*
 * Registers itself for connectivity broadcasts at construction and caches whether the active
 * network is connected. It notifies the listener set only when that cached state flips, and tells
 * each newly registered listener the current state at once. The set is created lazily and set back
 * to null when it empties.
 */
package com.nornetec.booga.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple helper class that the client can use to get notified about network state changes.
 * In order to use this the application must request android.permission.ACCESS_NETWORK_STATE
 */
public class NetworkStateReceiver extends BroadcastReceiver{

	private static final Logger logger = LoggerFactory.getLogger(NetworkStateReceiver.class);

	/**
	 * This is null while no listener is registered. Because it is a HashSet, a duplicate
	 * registration keeps one entry, yet the listener still gets onListenerRegistered again.
	 */
	private Set<NetworkStateListener> listeners;
	private boolean connected;

	public NetworkStateReceiver(Context context){
		this(context, null);
	}

	public NetworkStateReceiver(Context context, NetworkStateListener networkStateListener){
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The state is read before the first listener is registered, so that listener's
		// onListenerRegistered gets a real value.
		connected = isConnected(context);
		registerListener(networkStateListener);
	}

	public void registerListener(NetworkStateListener networkStateListener) {
		// A null listener is ignored, which lets the one-argument constructor pass null.
		if(networkStateListener != null) {
			if(listeners == null){
				listeners = new HashSet<NetworkStateListener>();
			}

			listeners.add(networkStateListener);

			logger.debug("Listener registered. isConnected: {}", connected);
			networkStateListener.onListenerRegistered(connected);
		}
	}

	public void removeListener(NetworkStateListener listener) {
		if (listener != null && listeners != null) {
			logger.debug("Listener removed");
			listeners.remove(listener);
			// The set is reset to null once emptied, so the null checks in onReceive cover the
			// no-listener case.
			if (listeners.size() == 0) {
				listeners = null;
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast that finds the same state as before notifies nobody. For example, true
		// before and true after sends nothing.
		boolean prevState = connected;
		connected = isConnected(context);

		if(prevState != connected){
			if(connected) {
				logger.debug("Connected to network");
				if (listeners != null) {
					for(NetworkStateListener listener : listeners) {
						listener.onNetworkConnected();
					}
				}
			}else {
				logger.debug("Disconnected from network");
				if (listeners != null) {
					for(NetworkStateListener listener : listeners) {
						listener.onNetworkDisconnected();
					}
				}
			}
		}
	}

	private boolean isConnected(Context context){
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		// Only a connected network counts; a blocked or connecting one does not.
		return netInfo != null && netInfo.isConnected();
	}
}
