package com.nornetec.chops.uimodel;

/**
 * Listens to state changes inside Chops library.
 */
public interface ChopsFsmListener {
	/**
	 * Called with the previous state and the new state.
	 */
	public void onTransition(ChopsState from, ChopsState to);
}
