/*
 * Builds a ChopsServiceConfig for an environment. It reads the bundled properties resource on
 * every call, and a system property of the same name overrides the resource entry.
 */
package com.nornetec.chops.util;

import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.types.ChopsEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The service config of each environment. The content server's base URL is the setting
 * {@code chops.<ENVIRONMENT>.baseUrl}: a system property of that name, or else the entry in the
 * resource {@code com/nornetec/chops/chops-service.properties}. An environment without the setting
 * has no server.
 */
public final class ChopsServiceConfigFactory {
	private static final String SETTINGS = "/com/nornetec/chops/chops-service.properties";

	private ChopsServiceConfigFactory() {
	}

	public static ChopsServiceConfig getChopsServiceConfig(ChopsEnvironment environment) {
		// LIVE gives the setting name chops.LIVE.baseUrl.
		String name = "chops." + environment.name() + ".baseUrl";
		Properties settings = new Properties();
		try (InputStream in = ChopsServiceConfigFactory.class.getResourceAsStream(SETTINGS)) {
			// A missing resource is not an error; only system properties then apply.
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			// A resource that exists but cannot be read fails here instead of quietly giving no
			// server.
			throw new RuntimeException("could not read " + SETTINGS, e);
		}
		// When neither source sets the name, the base URL is null, and JsonService.open then
		// refuses every request.
		return new ChopsServiceConfig(System.getProperty(name, settings.getProperty(name)));
	}
}
