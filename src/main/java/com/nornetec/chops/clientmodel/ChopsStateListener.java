/*
 * Receives one ChopsTransition for each change of the client's state.
 */
package com.nornetec.chops.clientmodel;

/** Hears every change of the client's state, in order. */
public interface ChopsStateListener {
	void onTransition(ChopsTransition transition);
}
