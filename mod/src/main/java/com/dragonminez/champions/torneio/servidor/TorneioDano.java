package com.dragonminez.champions.torneio.servidor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Soma o dano causado por cada lado de um confronto, entre lutadores de lados inimigos. */
public final class TorneioDano {

    private TorneioDano() {}

    /** Torneio, confronto, token e lado de um lutador sob vigia. */
    private record Vigia(int torneioId, int confrontoId, int token, int lado) {}

    /**
     * Plain HashMaps with no synchronization, so all callers must stay on one thread. A player is
     * in at most one confronto, and a newer vigiar overwrites the older one.
     */
    private static final Map<UUID, Vigia> LUTADORES = new HashMap<>();
    /** [lado1, lado2] acumulado do confronto. */
    private static final Map<String, BigDecimal[]> SOMAS = new HashMap<>();
    private static final BigDecimal TETO = BigDecimal.valueOf(Long.MAX_VALUE);

    /**
     * For example, torneio 3, confronto 7, token 42 gives "3:7:42". esquecer removes by the prefix
     * "3:7:".
     */
    private static String chave(int tId, int cId, int token) {
        return tId + ":" + cId + ":" + token;
    }

    /** True se nenhum lutador esta sob vigia. */
    public static boolean vazio() {
        return LUTADORES.isEmpty();
    }

    /** Abre a soma do confronto e registra os lutadores de cada lado. */
    public static void vigiar(int torneioId, int confrontoId, int token,
                              List<UUID> ladoUm, List<UUID> ladoDois) {
        // Drops earlier tokens of the same confronto, so a restarted confronto never adds into old
        // sums.
        esquecer(torneioId, confrontoId);
        SOMAS.put(chave(torneioId, confrontoId, token), new BigDecimal[]{ BigDecimal.ZERO, BigDecimal.ZERO });
        for (UUID u : ladoUm) if (u != null) LUTADORES.put(u, new Vigia(torneioId, confrontoId, token, 1));
        for (UUID u : ladoDois) if (u != null) LUTADORES.put(u, new Vigia(torneioId, confrontoId, token, 2));
    }

    /** Soma o golpe se os dois estao no mesmo confronto vivo e em lados inimigos. */
    public static void golpe(UUID atacante, UUID alvo, BigDecimal valor) {
        if (atacante == null || alvo == null || valor == null || valor.signum() <= 0 || LUTADORES.isEmpty()) return;
        Vigia a = LUTADORES.get(atacante);
        Vigia b = LUTADORES.get(alvo);
        if (a == null || b == null || a.lado() == b.lado()) return;
        // The token must match too, so a registration from an earlier run of the confronto is not
        // counted.
        if (a.torneioId() != b.torneioId() || a.confrontoId() != b.confrontoId() || a.token() != b.token()) return;
        BigDecimal[] somas = SOMAS.get(chave(a.torneioId(), a.confrontoId(), a.token()));
        if (somas == null) return;
        // Credit goes only to the attacker's side.
        somas[a.lado() - 1] = somas[a.lado() - 1].add(valor);
    }

    /** Fecha a soma e devolve {@code [L1, L2]} do confronto. */
    public static long[] tomar(int torneioId, int confrontoId, int token) {
        BigDecimal[] somas = SOMAS.remove(chave(torneioId, confrontoId, token));
        // Removes the confronto's fighters under any token.
        LUTADORES.values().removeIf(v -> v.torneioId() == torneioId && v.confrontoId() == confrontoId);
        // An unknown or already taken key yields [0, 0], so a second tomar returns zeros.
        if (somas == null) return new long[]{ 0L, 0L };
        return new long[]{ longo(somas[0]), longo(somas[1]) };
    }

    /** Descarta as somas e os lutadores do confronto, de qualquer token. */
    public static void esquecer(int torneioId, int confrontoId) {
        String prefixo = torneioId + ":" + confrontoId + ":";
        SOMAS.keySet().removeIf(k -> k.startsWith(prefixo));
        LUTADORES.values().removeIf(v -> v.torneioId() == torneioId && v.confrontoId() == confrontoId);
    }

    /** Zera tudo. */
    public static void limpar() {
        LUTADORES.clear();
        SOMAS.clear();
    }

    private static long longo(BigDecimal v) {
        if (v == null || v.signum() <= 0) return 0L;
        // Capped at Long.MAX_VALUE, then rounded half-up: 12.5 gives 13 and 12.4 gives 12.
        return v.min(TETO).setScale(0, RoundingMode.HALF_UP).longValue();
    }
}
