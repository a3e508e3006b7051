/*
 * Shares one SLF4J logger and prefixes each message with a fixed tag, so this mechanic's lines
 * stand out in the server log.
 */
package com.dragonminez.champions.eventoaovivo.servidor;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class EvLog {
    private EvLog() {}

    public static final Logger LOG = LogUtils.getLogger();

    public static void info(String msg, Object... args) { LOG.info("[EventoAoVivo] " + msg, args); }
    public static void aviso(String msg, Object... args) { LOG.warn("[EventoAoVivo] " + msg, args); }
    /**
     * The throwable is passed separately, so its stack trace gets logged.
     */
    public static void erro(String onde, Throwable t) { LOG.error("[EventoAoVivo] " + onde, t); }
}
