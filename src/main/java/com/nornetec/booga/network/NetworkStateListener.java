package com.nornetec.booga.network;

/**
 * Callbacks from NetworkStateReceiver.
 */
public interface NetworkStateListener {

	/**
	 * Called when we are connected to a network.
	 */
	public void onNetworkConnected();

	/**
	 * Called when we are disconnected from a network.
	 */
	public void onNetworkDisconnected();

	/**
	 * Called when a listener is registered, with the current connection state.
	 */
	void onListenerRegistered(boolean isConnected);
}
