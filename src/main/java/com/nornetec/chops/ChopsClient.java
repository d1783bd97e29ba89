/*
 * Two command entry points: one aimed at a single DLC bound to the product, the other at the
 * client as a whole.
 */
package com.nornetec.chops;

import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;

/**
 * The content client as the application drives it: commands go in, and the state changes they
 * cause reach the config's ChopsStateListeners.
 */
public interface ChopsClient {
	void fireCommand(ChopsDlcToProductBindingKey dlc, DlcCommand command);

	void fireCommand(OverallCommand command);
}
