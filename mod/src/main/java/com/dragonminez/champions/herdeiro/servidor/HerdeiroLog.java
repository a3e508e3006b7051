package com.dragonminez.champions.herdeiro.servidor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** log de falhas: uma linha por origem a cada 60s, com stack trace */
public final class HerdeiroLog {
    private HerdeiroLog() {
    }

    public static final Logger LOG = LoggerFactory.getLogger("DMZ-Ensinamentos");

    private static final Map<String, Long> ULTIMO = new ConcurrentHashMap<>();

    /** registra uma falha da origem, no máximo uma vez por minuto por origem */
    public static void uma(String origem, Throwable t) {
        long agora = System.currentTimeMillis();
        Long tras = ULTIMO.get(origem);
        // The throttle is per origin. Failures within 60 s of the last logged one are dropped, not
        // counted.
        if (tras != null && agora - tras < 60_000L) {
            return;
        }
        ULTIMO.put(origem, agora);
        // t goes last, beyond the placeholders, so SLF4J prints its stack trace.
        LOG.error("[Ensinamentos] falha em {}: {}", origem, String.valueOf(t), t);
    }
}
