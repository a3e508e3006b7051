/*
 * A decaying effect per UUID kept in a static concurrent map. Its weight stays 1.0 for cheioMs,
 * falls linearly to 0 over deslizeMs, and is scaled by pvpFator while pvp is on. forma pulls a
 * named stat up toward the stored value, and dreno moves a value toward drenoII depending on
 * limpo.
 */
package com.dragonminez.champions.divino.troca;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Resquicio {

    /**
     * Order matches the formaII array; names are matched ignoring case, and an unknown name leaves
     * the value unchanged.
     */
    public static final String[] STATS = {"STR", "SKP", "PWR", "DEF", "RES"};

    private static final Map<UUID, Resquicio> ATIVOS = new ConcurrentHashMap<>();

    public final long inicio;
    public final int cheioMs;
    public final int deslizeMs;

    private final double[] formaII;
    public final double drenoII;
    public final boolean limpo;

    private final double pvpFator;
    private final boolean limpoPvpMeio;
    /**
     * Volatile because pvp(boolean) may switch it while other threads read peso.
     */
    private volatile boolean pvp;

    public Resquicio(long inicio, int cheioMs, int deslizeMs, double[] formaII,
                     double drenoII, boolean limpo, boolean pvp, ConfigTroca cfg) {
        this.inicio = inicio;
        this.cheioMs = Math.max(0, cheioMs);
        this.deslizeMs = Math.max(0, deslizeMs);
        // Cloned so later writes to the caller's array do not alter this effect.
        this.formaII = formaII.clone();
        this.drenoII = drenoII;
        this.limpo = limpo;
        this.pvp = pvp;
        this.pvpFator = cfg.resquicioPvpFator;
        this.limpoPvpMeio = cfg.limpoPvpMeio;
    }

    public int totalMs() {
        return cheioMs + deslizeMs;
    }

    public long restanteMs(long agora) {
        return Math.max(0L, inicio + totalMs() - agora);
    }

    public boolean acabou(long agora) {
        return restanteMs(agora) <= 0L;
    }

    public void pvp(boolean pvp) {
        this.pvp = pvp;
    }

    /**
     * With cheio 1000, deslize 1000 and 1500 ms elapsed the base weight is 0.5; with pvp and
     * factor 0.5 it becomes 0.25.
     */
    public double peso(long agora) {
        return TrocaRegras.peso(agora - inicio, cheioMs, deslizeMs) * (pvp ? pvpFator : 1.0D);
    }

    public double forma(String stat, double atual, long agora) {
        for (int i = 0; i < STATS.length; i++) {
            if (STATS[i].equalsIgnoreCase(stat)) {
                double forma = formaII[i];
                // A stored value that is non-finite or not above atual leaves atual unchanged, so
                // forma only ever raises a stat.
                if (!Double.isFinite(forma) || forma <= atual) return atual;
                return atual + peso(agora) * (forma - atual);
            }
        }
        return atual;
    }

    public double dreno(double atual, long agora) {
        if (!Double.isFinite(drenoII)) return atual;
        // Factor 1 when not limpo; when limpo, 0.5 under pvp with limpoPvpMeio, otherwise 0 (no
        // change). The result never goes below 0.
        double fator = !limpo ? 1.0D : (pvp && limpoPvpMeio ? 0.5D : 0.0D);
        return Math.max(0.0D, atual + fator * peso(agora) * (drenoII - atual));
    }

    public int pct(long agora) {
        // Unscaled weight in 5 percent steps: 0.62 gives round(12.4) = 12, then 60.
        return (int) (Math.round(20 * TrocaRegras.peso(agora - inicio, cheioMs, deslizeMs)) * 5);
    }

    public static void comecar(UUID alvo, Resquicio resquicio) {
        // Zero-length effects are not stored; a new one replaces any existing entry for the same
        // UUID.
        if (alvo == null || resquicio == null || resquicio.totalMs() <= 0) return;
        ATIVOS.put(alvo, resquicio);
    }

    public static Resquicio acabar(UUID alvo) {
        return alvo == null || ATIVOS.isEmpty() ? null : ATIVOS.remove(alvo);
    }

    public static Resquicio de(UUID alvo) {
        return ATIVOS.isEmpty() || alvo == null ? null : ATIVOS.get(alvo);
    }

    public static boolean nenhum() {
        return ATIVOS.isEmpty();
    }

    public static void esquecerTodos() {
        ATIVOS.clear();
    }
}
