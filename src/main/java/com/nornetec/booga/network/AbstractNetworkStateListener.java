/*
 * No-op NetworkStateListener base with empty callbacks; subclasses override what they need.
 */
package com.nornetec.booga.network;

public class AbstractNetworkStateListener implements NetworkStateListener{

	@Override
	public void onNetworkConnected() {}
	
	@Override
	public void onNetworkDisconnected() {}

	@Override
	public void onListenerRegistered(boolean isConnected) {}
}
