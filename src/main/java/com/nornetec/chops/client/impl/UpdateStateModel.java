/*
 * Mutable record of one DLC update: its key, its UpdateCallback state (COMPLETED until set) and
 * the downloaded local chunks. Chunk lists are copied on the way in and on the way out, so callers
 * never share the model's own list.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.client.UpdateCallback;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateStateModel {
	private List<FileSystemChunk> downloadedChunks = new ArrayList<>();

	private UpdateCallback.UpdateState state = UpdateCallback.UpdateState.COMPLETED;

	private ChopsDlcKey key;

	public UpdateStateModel() {
	}

	/** Copy constructor to preserve state. */
	public UpdateStateModel(UpdateStateModel copyOf) {
		this.state = copyOf.state;
		// Copies through the getter, so the new model owns a separate list.
		this.downloadedChunks = Lists.newArrayList(copyOf.getDownloadedChunks());
		this.key = copyOf.key;
	}

	public UpdateStateModel(ChopsDlcKey key) {
		// The chunk list starts empty and the state starts as COMPLETED.
		this.key = key;
	}

	public void setState(UpdateCallback.UpdateState state) {
		this.state = state;
	}

	public UpdateCallback.UpdateState getState() {
		return state;
	}

	public ChopsDlcKey getKey() {
		return key;
	}

	public ImmutableList<FileSystemChunk> getDownloadedChunks() {
		return ImmutableList.copyOf(downloadedChunks);
	}

	public void setDownloadedChunks(Collection<FileSystemChunk> downloadedChunks) {
		this.downloadedChunks = new ArrayList<>(downloadedChunks);
	}

	public void addDownloadedChunk(FileSystemChunk chunk) {
		this.downloadedChunks.add(chunk);
	}
}
