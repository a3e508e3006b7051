/*
 * Thin wrappers over one SLF4J logger named "DMZ/Realidades", using SLF4J's {} placeholders for
 * arguments.
 */
package com.dragonminez.champions.realidades.servidor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RealidadesLog {

    private RealidadesLog() {}

    static final Logger LOG = LoggerFactory.getLogger("DMZ/Realidades");

    public static void info(String msg, Object... args) { LOG.info(msg, args); }
    public static void aviso(String msg, Object... args) { LOG.warn(msg, args); }
    /**
     * Takes a Throwable in place of format arguments, so its stack trace is logged.
     */
    public static void erro(String msg, Throwable t) { LOG.error(msg, t); }
}
