/*
 * Covers the states a DLC can be in. The three working states, INSTALLING, UPDATING and
 * UNINSTALLING, are the only ones that isWorking accepts and the only ones with a command.
 */
package com.nornetec.chops.clientmodel;

/** The state of one DLC of the product. */
public enum InstallState {
	/** No discovery has run yet. */
	NOT_DISCOVERED,
	/** Neither the content server nor the side-load folder offers it. */
	NOT_AVAILABLE,
	/**
	 * Not installed, and a version is offered.
	 */
	INSTALL_AVAILABLE,
	/** Installed, and another version is offered. */
	UPDATE_REQUIRED,
	INSTALLED,
	INSTALLING,
	UPDATING,
	UNINSTALLING,
	/** The last install, update or uninstall failed. */
	ERROR;

	/**
	 * ERROR and all the resting states count as not working.
	 */
	public boolean isWorking() {
		return this == INSTALLING || this == UPDATING || this == UNINSTALLING;
	}

	/** The command that leads to this state; UNKNOWN for the states no command leads to. */
	public DlcCommand getCorrespondingCommand() {
		switch (this) {
			case INSTALLING:
			case UPDATING:
				return DlcCommand.INSTALL;
			case UNINSTALLING:
				return DlcCommand.UNINSTALL;
			default:
				return DlcCommand.UNKNOWN;
		}
	}
}
