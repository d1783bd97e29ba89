/*
 * Wraps one Jackson ObjectMapper and the content server's base URL. fetch opens a GET through open
 * and parses the body, while read and write work on files and byte arrays. open checks the
 * configuration and the response code first, so callers only receive connections that answered
 * 200, and they must disconnect them.
 */
package com.nornetec.chops.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads and writes the client's JSON documents: manifests from the content server or from files,
 * and the update states it keeps.
 */
public class JsonService {
	/**
	 * Unknown JSON properties are ignored instead of failing, so documents may carry fields this
	 * client does not map.
	 */
	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private final ChopsServiceConfig serviceConfig;

	public JsonService(ChopsServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
	}

	/** Fetches the document at {@code path} below the server's base URL. */
	public <T> T fetch(String path, TypeReference<T> type, int timeoutMillis) throws IOException {
		HttpURLConnection connection = open(path, timeoutMillis);
		try (InputStream in = connection.getInputStream()) {
			return mapper.readValue(in, type);
		} finally {
			// Disconnects even when parsing fails, because open hands the connection over to this
			// method.
			connection.disconnect();
		}
	}

	/**
	 * A GET of {@code path} below the server's base URL that the server answered with 200 OK; the
	 * caller disconnects it.
	 */
	public HttpURLConnection open(String path, int timeoutMillis) throws IOException {
		// With no configured base URL, every network call ends in this IOException.
		if (serviceConfig == null || serviceConfig.getBaseUrl() == null) {
			throw new IOException("no content server configured");
		}
		// Plain string joining: a base ending in "/" plus "p/versions.json" gives the full
		// document URL.
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceConfig.getBaseUrl() + path)
				.openConnection();
		// Both the connect and each read wait at most timeoutMillis; HttpURLConnection treats zero
		// as no limit.
		connection.setConnectTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);
		try {
			// getResponseCode sends the request; any other status, e.g. 404, becomes an
			// IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("GET " + connection.getURL() + " returned "
						+ connection.getResponseCode());
			}
		} catch (IOException e) {
			// The caller never receives this connection, so it is closed here before the exception
			// is rethrown.
			connection.disconnect();
			throw e;
		}
		return connection;
	}

	public <T> T read(File file, TypeReference<T> type) throws IOException {
		return mapper.readValue(file, type);
	}

	public <T> T read(byte[] json, TypeReference<T> type) throws IOException {
		return mapper.readValue(json, type);
	}

	public byte[] write(Object value) throws IOException {
		return mapper.writeValueAsBytes(value);
	}
}
