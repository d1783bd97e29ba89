/*
 * Commands that act on the client as a whole: start a discovery, or cancel.
 */
package com.nornetec.chops.clientmodel;

/** A command on the client as a whole. CANCEL stops all running work. */
public enum OverallCommand {
	START_DISCOVERY, CANCEL
}
