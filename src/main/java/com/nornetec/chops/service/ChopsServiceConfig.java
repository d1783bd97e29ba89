/*
 * Holds one content server's base URL. JsonService appends relative paths such as "chunks/<hash>"
 * to it as they are, so the URL must end with a slash. A null URL makes every server call fail.
 */
package com.nornetec.chops.service;

import com.google.common.base.MoreObjects;

/**
 * The content server of one environment. {@code baseUrl} ends with a slash; the server holds
 * {@code <product>/versions.json}, {@code <product>/dlc/<dlc name>/<dlc version>.json} and
 * {@code chunks/<chunk hash>} below it. Null when the environment uses no server.
 */
public class ChopsServiceConfig {
	private final String baseUrl;

	public ChopsServiceConfig(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("baseUrl", baseUrl).toString();
	}
}
