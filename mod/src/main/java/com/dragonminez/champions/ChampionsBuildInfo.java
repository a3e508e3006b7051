/*
 * Loads build metadata once, at class initialization, from a properties resource on the classpath
 * and exposes each entry as a constant. Every entry is required. A missing resource, a key that is
 * absent or blank, or a value still holding a "${" placeholder throws IllegalStateException, and
 * that exception makes class initialization fail.
 */
package com.dragonminez.champions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public final class ChampionsBuildInfo {
	/**
	 * Must stay above the required(...) fields, because static initializers run in textual order
	 * and required would otherwise read a null VALUES.
	 */
	private static final Properties VALUES = load();

	public static final String VERSION = required("version");
	public static final String BASE_VERSION = required("baseVersion");
	public static final String UPSTREAM_SHA = required("upstreamSha");
	public static final String BUILD_ID = required("buildId");
	/**
	 * Lowercased so that values such as "Beta" still match the checks in isDevelopment and
	 * isProduction.
	 */
	public static final String DISTRIBUTION = required("distribution").toLowerCase(Locale.ROOT);
	public static final String PROTOCOL = required("protocol");
	/**
	 * With protocol "3" and version "1.0" this becomes "champions-3/1.0".
	 */
	public static final String NETWORK_PROTOCOL = "champions-" + PROTOCOL + '/' + VERSION;

	/**
	 * Exact, case-sensitive match, so a peer with any other protocol or version is refused.
	 */
	public static boolean acceptsNetworkProtocol(String remote) {
		return NETWORK_PROTOCOL.equals(remote);
	}

	private ChampionsBuildInfo() {}

	public static boolean isDevelopment() {
		// "dev" and "beta" count as development; a distribution value outside these and
		// "production" makes both checks false.
		return "dev".equals(DISTRIBUTION) || "beta".equals(DISTRIBUTION);
	}

	public static boolean isProduction() {
		return "production".equals(DISTRIBUTION);
	}

	private static String required(String key) {
		String value = VALUES.getProperty(key);
		// A leading "${" means the build never substituted the placeholder, so the value is
		// treated as missing.
		if (value == null || value.isBlank() || value.startsWith("${")) {
			throw new IllegalStateException("Missing Champions build property: " + key);
		}
		return value.trim();
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream input = ChampionsBuildInfo.class.getResourceAsStream("/META-INF/champions/build-info.properties")) {
			if (input == null) {
				throw new IllegalStateException("Missing Champions build information");
			}
			properties.load(input);
			return properties;
		} catch (IOException exception) {
			throw new IllegalStateException("Could not load Champions build information", exception);
		}
	}
}
