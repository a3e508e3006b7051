/*
 * Gives the rules one SLF4J logger under a fixed name, with static wrappers for info, warn and
 * error output.
 */
package com.dragonminez.champions.realidades.regras;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Saida padrao das regras DMZ/Realidades. */
public final class RegrasLog {

    private RegrasLog() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/Realidades/Regras");

    public static void info(String m, Object... a) {
        LOG.info(m, a);
    }

    public static void aviso(String m, Object... a) {
        LOG.warn(m, a);
    }

    public static void erro(String m, Throwable t) {
        LOG.error(m, t);
    }
}
