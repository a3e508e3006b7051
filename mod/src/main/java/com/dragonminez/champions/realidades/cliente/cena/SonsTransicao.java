/*
 * Throttles scene transition sounds. evento turns an fx sound id into an event name, and deixar
 * lets that event through only when its last accepted play is older than the event's window,
 * keeping times in a static map shared by every caller.
 */
package com.dragonminez.champions.realidades.cliente.cena;

import java.util.HashMap;
import java.util.Map;

public final class SonsTransicao {
    public static final String DIMENSAO = "dragonminez:realidades";
    static final String PREFIXO = "dragonminez:realidades.fx.";

    private SonsTransicao() {}

    private static final java.util.Map<String, Long> ULTIMO = new java.util.HashMap<>();

    public static boolean calaChimeCosmos(String origem, String destino) {
        return DIMENSAO.equals(origem) || DIMENSAO.equals(destino);
    }

    static long janela(String evento) {
        if (evento == null) return 0;
        return switch (evento) {
            // Window in milliseconds; unknown events get 0 and are never throttled.
            case "estilhaco", "cartao", "troca", "lab_nivel", "vitoria_realidade" -> 2500;
            case "regra_aviso" -> 1200;
            default -> 0;
        };
    }

    public static String evento(String testturaId) {
        if (testturaId == null || !testturaId.startsWith(PREFIXO)) return null;
        return testturaId.substring(PREFIXO.length());
    }

    public static synchronized boolean deixar(String evento, long agoraMs) {
        long janela = janela(evento);
        if (janela <= 0) return true;
        Long ultimo = ULTIMO.get(evento);
        // Example: estilhaco accepted at 1000 ms is blocked at 3000 ms, because 2000 is less than
        // 2500, and allowed again at 3500. A time earlier than the stored one is always allowed.
        if (ultimo != null && agoraMs >= ultimo && agoraMs - ultimo < janela) return false;
        ULTIMO.put(evento, agoraMs);
        return true;
    }

    public static synchronized void esquecer() {
        ULTIMO.clear();
    }
}
