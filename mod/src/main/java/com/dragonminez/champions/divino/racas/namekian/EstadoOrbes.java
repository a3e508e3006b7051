/*
 * Mutable per-player orb state plus a bounded cooldown ledger, creditar, that decides whether a
 * target may earn credit again.
 */
package com.dragonminez.champions.divino.racas.namekian;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class EstadoOrbes {

    /**
     * Far-past sentinel: agora minus it exceeds any cooldown, yet stays within long range for
     * ordinary clock values.
     */
    static final long NUNCA = Long.MIN_VALUE / 4;
    static final int CREDITOS_MAX = 16;

    public int orbes;
    public long progressoMs;
    public boolean teveCombate;
    public long ultimoCombateMs;
    public long rodaAte;
    public long poderAte;
    public long guardaAte;
    public double guardaCap;
    public long posturaPropriaMs = NUNCA;
    public boolean posturaVista;
    public long proximaSondaMs;
    public long gracaMs;
    public double drenoAplicado = -1D;
    public int orbesPerdidas;

    /**
     * Insertion-ordered so that creditar can evict the least recently credited target.
     */
    public final Map<UUID, Long> creditoPostura = new LinkedHashMap<>();
    public final Map<UUID, Long> creditoDerrota = new LinkedHashMap<>();

    /**
     * Returns false for a null target or for one credited less than cooldownMs ago (last 500, now
     * 1200, cooldown 1000: 700 < 1000, so refused). A new target arriving when 16 entries are held
     * first drops expired entries, then the oldest. Removing before putting moves the target to
     * the end of the order.
     */
    static boolean creditar(Map<UUID, Long> mapa, UUID alvo, long agora, long cooldownMs) {
        if (alvo == null) return false;
        Long ultimo = mapa.get(alvo);
        if (ultimo != null && agora - ultimo < cooldownMs) return false;
        if (mapa.size() >= CREDITOS_MAX && !mapa.containsKey(alvo)) {
            mapa.values().removeIf(t -> agora - t >= cooldownMs);
            while (mapa.size() >= CREDITOS_MAX) {
                mapa.remove(mapa.keySet().iterator().next());
            }
        }
        mapa.remove(alvo);
        mapa.put(alvo, agora);
        return true;
    }
}
