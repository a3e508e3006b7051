/*
 * Wraps logging so that a call never fails when no logger can be obtained. log() fetches the
 * logger on first use and caches it in a volatile field. If fetching throws, semLog is set and
 * later calls skip the attempt. In that state info messages are dropped, while warn and error go
 * to stderr, formatted by texto.
 */
package com.dragonminez.champions.desafios.servidor;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Logger tolerante: se o logger não puder ser obtido, avisos e erros vão
 * para o stderr, sem derrubar nada.
 */
public final class DsLog {
    private static volatile Logger log;
    private static volatile boolean semLog;

    private DsLog() {}

    private static Logger log() {
        if (semLog) return null;
        Logger l = log;
        if (l != null) return l;
        try {
            l = LogUtils.getLogger();
            log = l;
            return l;
        } catch (Throwable t) {
            semLog = true;
            return null;
        }
    }

    public static void info(String f, Object... a) {
        Logger l = log();
        if (l != null) l.info(f, a);
    }

    public static void warn(String f, Object... a) {
        Logger l = log();
        if (l != null) l.warn(f, a);
        else System.err.println("[aviso] " + texto(f, a));
    }

    public static void error(String f, Object... a) {
        Logger l = log();
        if (l != null) l.error(f, a);
        else System.err.println("[erro] " + texto(f, a));
    }

    // Substitui cada "{}" pelo próximo argumento, como o slf4j.
    private static String texto(String f, Object... a) {
        StringBuilder sb = new StringBuilder();
        int i = 0, k = 0;
        while (i < f.length()) {
            int j = f.indexOf("{}", i);
            // Once the placeholders or the arguments run out, the rest of the text is copied as it
            // is and any extra arguments are ignored. For example, "sala {} de {}" with the single
            // argument 2 gives "sala 2 de {}".
            if (j < 0 || k >= a.length) {
                sb.append(f.substring(i));
                break;
            }
            sb.append(f, i, j).append(a[k++]);
            i = j + 2;
        }
        return sb.toString();
    }
}
