// Stand-in for the game's logging helper (Mojang): hands out SLF4J loggers named after the calling class.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
	private LogUtils() {
	}

	public static Logger getLogger() {
		String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName();
		return LoggerFactory.getLogger(caller);
	}
}
