/*
 * UNKNOWN is what InstallState.getCorrespondingCommand gives for every state other than the three
 * working ones.
 */
package com.nornetec.chops.clientmodel;

/** A command on one DLC. INSTALL also updates an installed DLC to the offered version. */
public enum DlcCommand {
	INSTALL, UNINSTALL, UNKNOWN;

	public boolean isUnknown() {
		return this == UNKNOWN;
	}
}
