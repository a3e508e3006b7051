package com.dragonminez;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's logging helper: one logger for the mod, each line tagged with the side it comes from.
 */
public final class LogUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(Reference.MOD_ID);

	private LogUtil() {}

	public static void debug(Env env, String message, Object... args) {
		LOGGER.debug("[" + env + "] " + message, args);
	}

	public static void info(Env env, String message, Object... args) {
		LOGGER.info("[" + env + "] " + message, args);
	}

	public static void warn(Env env, String message, Object... args) {
		LOGGER.warn("[" + env + "] " + message, args);
	}

	public static void error(Env env, String message, Object... args) {
		LOGGER.error("[" + env + "] " + message, args);
	}
}
