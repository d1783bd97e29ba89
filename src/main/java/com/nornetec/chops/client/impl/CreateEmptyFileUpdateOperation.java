/*
 * An update operation that creates a zero-length file at dlcName/path under the dlc directory. It
 * has no source data and no dependencies, so it reads nothing and waits on nothing.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.Chunk;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateEmptyFileUpdateOperation extends AbstractUpdateOperation {

	private static final Logger logger = LoggerFactory
			.getLogger(CreateEmptyFileUpdateOperation.class);
	/**
	 * Filled lazily by getTargetCanonicalPaths and cached; it stays null until that method is
	 * called, including in run's trace log.
	 */
	private String targetCanonicalPath;
	private TopologicalSortMarker mark = TopologicalSortMarker.NONE;
	private final File targetFile;

	public CreateEmptyFileUpdateOperation(File dlcDirectory,
			ChopsDlcManifest<? extends Chunk> dlc,
			ChopsFile<? extends Chunk> chopsFile) {
		super(false, -1, 0, dlcDirectory, dlc);
		// For example, dlcDirectory /d, dlc name core and path a/b.txt give /d/core/a/b.txt.
		this.targetFile = new File(new File(dlcDirectory, dlc.getDlcName()),
				chopsFile.getPath());
	}

	@Override
	public String toString() {
		String s;
		try {
			// Canonical path resolution can fail with IOException, so the absolute path is used as
			// the fallback.
			s = "create empty file " + getTargetCanonicalPaths().toString();
		} catch (IOException e) {
			s = "create empty file " + targetFile.getAbsolutePath();
		}
		return s;
	}

	@Override
	public void run() {
		try {
			logger.trace("creating empty file {}", targetCanonicalPath);
			// An existing file is left as it is, contents included; only a missing file is
			// created, together with any missing parent directories.
			if (!targetFile.exists()) {
				File parentFile = targetFile.getParentFile();
				if (!parentFile.exists()) {
					if (!parentFile.mkdirs()) {
						throw new RuntimeException(
								"could not parent directory for target file "
										+ targetFile.getAbsolutePath());
					}
				}
				if (!targetFile.createNewFile()) {
					throw new RuntimeException("could not create file "
							+ targetFile.getAbsolutePath());
				}
			}
		} catch (IOException e) {
			// Checked IO failures are rethrown unchecked because run cannot declare them.
			throw new RuntimeException(e);
		}
	}

	@Override
	public ImmutableList<String> getTargetCanonicalPaths() throws IOException {
		if (targetCanonicalPath == null) {
			targetCanonicalPath = targetFile.getCanonicalPath();
		}
		return ImmutableList.of(targetCanonicalPath);
	}

	@Override
	public String getSourceCanonicalPath() throws IOException {
		return "";
	}

	@Override
	public long getSourceOffset() {
		return 0;
	}

	@Override
	public long length() {
		return 0;
	}

	@Override
	public List<UpdateOperation> getDependencies() {
		return ImmutableList.of();
	}

	/**
	 * Ignores added dependencies, which keeps getDependencies empty.
	 */
	@Override
	public void addDependency(UpdateOperation dependency) {
	}

	@Override
	public TopologicalSortMarker getMark() {
		return mark;
	}

	@Override
	public void setMark(TopologicalSortMarker marker) {
		this.mark = marker;
	}

	@Override
	public void createSelfContainedOperation() {
	}

}
