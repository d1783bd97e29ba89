/*
 * Plugs side-load packages into the AbstractUpdatePhase steps. The local chunks are simply the
 * package's chunk map, and any chunk still missing fails instead of being fetched.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.values.ChopsDlcKey;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/** Installs from side-load packages: every chunk is read from the package, none downloaded. */
class SideLoadingUpdatePhase extends AbstractUpdatePhase {
	SideLoadingUpdatePhase(UpdateStateService updateStateService, UpdateCallback callback,
			Collection<ChopsDlcKey> keys, DiscoveryResult discoveryResult) {
		super(updateStateService, callback, keys, discoveryResult);
	}

	@Override
	protected Map<String, FileSystemChunk> findLocalChunks(ChopsDlcManifest<DisembodiedChunk> target,
			ChopsDlcManifest<DisembodiedChunk> installed) {
		// The installed manifest is ignored. If there is no package for the target key,
		// getSideLoadablePackage returns null and this throws NullPointerException, so a package
		// must exist for the target.
		return discoveryResult.getSideLoadablePackage(target.getKey()).getChunks();
	}

	@Override
	protected FileSystemChunk fetchChunk(ChopsDlcManifest<DisembodiedChunk> target,
			DisembodiedChunk chunk) throws IOException {
		// A chunk the package lacks fails the phase with an IOException; nothing is downloaded as
		// a fallback.
		throw new IOException("chunk " + chunk.getHash() + " is not in the side-load package of "
				+ target);
	}
}
