/*
 * Maps client discovery states onto top-level UI states through one immutable bidirectional map,
 * so a state on either side can be looked up from the other.
 */
package com.nornetec.chops.uimodel;

import com.nornetec.chops.client.DiscoveryCallback.DiscoveryState;
import com.google.common.collect.ImmutableBiMap;

public class ChopsTopLevelStateMaps {

	/**
	 * Only five discovery states are mapped, so get returns null for any other, such as
	 * NOT_STARTED; being a bimap, build() throws if two keys share a value.
	 */
	public static final ImmutableBiMap<DiscoveryState, ChopsTopLevelState> discoveryStateToTopLevelState = 
			new ImmutableBiMap.Builder<DiscoveryState, ChopsTopLevelState>()
				.put(DiscoveryState.DISCOVERY_ABOUT_TO_START, ChopsTopLevelState.DISCOVERY_ABOUT_TO_START)
				.put(DiscoveryState.DISCOVERING, ChopsTopLevelState.DISCOVERING)
				.put(DiscoveryState.INSTALLED_COMPLETED, ChopsTopLevelState.DISCOVERY_INSTALLED_CHECKED)
				.put(DiscoveryState.FAILED, ChopsTopLevelState.DISCOVERY_FAILED)
				.put(DiscoveryState.COMPLETED, ChopsTopLevelState.DISCOVERY_SUCCESS)
				.build();
	
}
