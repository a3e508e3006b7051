/*
 * Short-lived per-UUID marks naming a group and from/to ids, valid for VALE_MS after marcar.
 * ehTroca matches them ignoring case and removes expired marks on read.
 */
package com.dragonminez.champions.divino.troca;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TrocaMarca {

    public static final long VALE_MS = 2000L;

    private TrocaMarca() {}

    private record Marca(String grupo, String de, String para, long ate) {}

    private static final Map<UUID, Marca> MARCAS = new ConcurrentHashMap<>();

    public static void marcar(UUID alvo, String grupo, String de, String para, long agora) {
        if (alvo == null) return;
        // A new mark replaces the previous one for the same UUID.
        MARCAS.put(alvo, new Marca(grupo, de, para, agora + VALE_MS));
    }

    public static boolean ehTroca(UUID alvo, String grupoRetorno, String deRetorno,
                                  String grupoSegue, String pedido, long agora) {
        if (alvo == null || MARCAS.isEmpty()) return false;
        Marca m = MARCAS.get(alvo);
        if (m == null) return false;
        if (agora > m.ate) {
            // Two-argument remove deletes only this expired mark, so a fresh mark stored meanwhile
            // by marcar survives.
            MARCAS.remove(alvo, m);
            return false;
        }
        // All four must match; grupoSegue and grupoRetorno are both compared with the single
        // stored group.
        return m.grupo.equalsIgnoreCase(grupoSegue)
                && m.grupo.equalsIgnoreCase(grupoRetorno)
                && m.de.equalsIgnoreCase(deRetorno)
                && m.para.equalsIgnoreCase(pedido);
    }

    public static void esquecer(UUID alvo) {
        if (alvo != null) MARCAS.remove(alvo);
    }

    public static void esquecerTodas() {
        MARCAS.clear();
    }
}
