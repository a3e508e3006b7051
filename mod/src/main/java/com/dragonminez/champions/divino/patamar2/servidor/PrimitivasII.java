/*
 * Holds the hard limits for the tier-two primitive effects and clamps requested values against
 * these constants and against ConfigII overrides stored under "primitivas.<id>." keys. Every clamp
 * accepts a null config and falls back to the constant when a configured value is not finite.
 * Configuration can only tighten a built-in limit and never loosen it. ligada decides whether a
 * primitive is on at all, with a separate PvP switch, and tiques turns milliseconds into 50 ms
 * ticks.
 */
package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.divino.patamar2.GanchosII;

public final class PrimitivasII {
    public static final double CARGA_FATOR_MIN = 0.7;
    public static final long SEM_CARGA_MS_MAX = 10_000L;
    public static final double GASTAR_MAX = 0.2;
    public static final long ATRASAR_MS_PVE = 300L;
    public static final long ATRASAR_MS_PVP = 200L;
    public static final long TRAVA_ATAQUE_MS = 2_000L;
    public static final long TRAVA_ESQUIVA_MS = 400L;
    public static final int QUIQUES_MAX = 2;
    public static final int QUIQUE_ALVOS_PVE = 3;
    public static final int QUIQUE_ALVOS_PVP = 1;
    public static final double QUIQUE_SALTO_MAX = 8.0;
    public static final double QUIQUE_RAIO_MAX = 0.5;

    private PrimitivasII() {
    }

    /**
     * Each constant carries its config key segment and the PvP default that applies when no
     * pvpAtivo key is set; that default is true except for the three entries built with false.
     */
    public enum Id {
        CARGA_TECNICA("carga_tecnica"),
        TECNICA_SEM_CARGA("tecnica_sem_carga"),
        GASTAR("gastar"),
        DUPLO_APANHA("duplo_apanha"),
        ATRASAR_CARGA("atrasar_carga"),
        POSTURA_RECEBIDA("postura_recebida"),
        KIT_CHEIO("kit_cheio", false),
        CAPRICHO("capricho", false),
        CORPO_TREINO("corpo_treino", false),
        TRAVAR_DONO("travar_dono"),
        GOLPE_EVITADO("golpe_evitado"),
        GUARDA_DO_DONO("guarda_do_dono"),
        PROJETIL_QUICA("projetil_quica");

        public final String id;
        public final boolean pvpPadrao;

        Id(String id) {
            this(id, true);
        }

        Id(String id, boolean pvpPadrao) {
            this.id = id;
            this.pvpPadrao = pvpPadrao;
        }
    }

    /**
     * A null or inactive config turns every primitive off. Otherwise "ativo" defaults to 1.0, and
     * any positive value enables the primitive. In PvP, "pvpAtivo" must also be positive. For
     * example, CAPRICHO with no keys set is on in PvE and off in PvP.
     */
    public static boolean ligada(ConfigII cfg, Id p, boolean pvp) {
        if (cfg == null || p == null || !cfg.ativo) return false;
        return cfg.numero("primitivas." + p.id + ".ativo", 1.0) > 0.0
                && (!pvp || cfg.numero("primitivas." + p.id + ".pvpAtivo", p.pvpPadrao ? 1.0 : 0.0) > 0.0);
    }

    /**
     * The floor is the configured fatorMin, held inside [0.7, 1], and the factor is clamped to
     * [floor, 1]. For example, a configured 0.5 becomes a floor of 0.7, so a factor of 0.6 returns
     * 0.7. A non-finite factor returns 1.0.
     */
    public static double cargaFator(ConfigII cfg, double fator) {
        double min = cfg == null ? CARGA_FATOR_MIN
                : cfg.numero("primitivas.carga_tecnica.fatorMin", CARGA_FATOR_MIN);
        if (!Double.isFinite(min)) min = CARGA_FATOR_MIN;
        double piso = Math.max(CARGA_FATOR_MIN, Math.min(1.0, min));
        return Double.isFinite(fator) ? Math.max(piso, Math.min(1.0, fator)) : 1.0;
    }

    /**
     * Clamps the duration to between 0 and 10 000 ms.
     */
    public static long semCargaMs(long ms) {
        return Math.max(0, Math.min(SEM_CARGA_MS_MAX, ms));
    }

    /**
     * The ceiling is the configured teto held in [0, 0.2], and the factor is clamped to [0,
     * ceiling]. For example, teto 0.5 still caps at 0.2, so 0.15 passes unchanged. A non-finite
     * factor returns 0.
     */
    public static double gastar(ConfigII cfg, double fator) {
        double teto = cfg == null ? GASTAR_MAX : cfg.numero("primitivas.gastar.teto", GASTAR_MAX);
        if (!Double.isFinite(teto)) teto = GASTAR_MAX;
        double barreira = Math.max(0.0, Math.min(GASTAR_MAX, teto));
        return Double.isFinite(fator) ? Math.max(0.0, Math.min(barreira, fator)) : 0.0;
    }

    /**
     * The configured ceiling is rounded and held between 0 and the default, so PvE never exceeds
     * 300 ms and PvP never exceeds 200 ms. For example, tetoMsPvp 250 yields 200. A non-finite
     * value returns the default.
     */
    public static long atrasarTetoMs(ConfigII cfg, boolean pvp) {
        long padrao = pvp ? ATRASAR_MS_PVP : ATRASAR_MS_PVE;
        double teto = cfg == null ? padrao
                : cfg.numero(pvp ? "primitivas.atrasar_carga.tetoMsPvp"
                        : "primitivas.atrasar_carga.tetoMs", padrao);
        if (!Double.isFinite(teto)) return padrao;
        return Math.max(0, Math.min(padrao, Math.round(teto)));
    }

    /**
     * The lock is limited first by the configured value, capped at 2000 ms for attacks or 400 ms
     * for dodges, and then by the time remaining. For example, a dodge with 1000 configured and
     * 250 remaining gives 250. A negative remaining time gives 0.
     */
    public static long travaMs(ConfigII cfg, boolean esquiva, long remanescente) {
        long padrao = esquiva ? TRAVA_ESQUIVA_MS : TRAVA_ATAQUE_MS;
        double teto = cfg == null ? padrao
                : cfg.numero("primitivas.travar_dono." + (esquiva ? "esquivaMs" : "ataqueMs"), padrao);
        if (!Double.isFinite(teto)) teto = padrao;
        long limite = Math.max(0L, Math.min(padrao, Math.round(teto)));
        return Math.max(0L, Math.min(limite, remanescente));
    }

    /**
     * Rebuilds the request with each field capped. A non-finite jump becomes 0, and a jump of 0 or
     * less forces the bounce count to 0. A radius that is non-positive or non-finite becomes the
     * 0.5 maximum. A negative or non-finite mcLimite becomes 0. The target is passed through
     * unchanged.
     */
    public static GanchosII.QuiquePedido quique(ConfigII cfg,
                                                GanchosII.QuiquePedido pedido,
                                                double mcLimite,
                                                boolean pvp) {
        int alvosPadrao = pvp ? QUIQUE_ALVOS_PVP : QUIQUE_ALVOS_PVE;
        // The minimum is taken before the int cast, so the requested count can never go above the
        // configured cap of at most 2.
        int cap = (int) Math.min(pedido.quiques(), teto(cfg, "quiques", QUIQUES_MAX));
        int alvos = (int) Math.min(pedido.alvos(), teto(cfg, pvp ? "alvosPvp" : "alvos", alvosPadrao));
        double salto = Double.isFinite(pedido.salto()) ? Math.min(pedido.salto(), teto(cfg, "salto", QUIQUE_SALTO_MAX)) : 0.0;
        double raio = Double.isFinite(pedido.raio()) && pedido.raio() > 0.0
                ? Math.min(QUIQUE_RAIO_MAX, pedido.raio()) : QUIQUE_RAIO_MAX;
        return new GanchosII.QuiquePedido(pedido.alvo(),
                Double.isFinite(mcLimite) ? Math.max(0.0, mcLimite) : 0.0,
                Math.max(0.0, salto), salto <= 0.0 ? 0 : Math.max(0, cap),
                Math.max(0, alvos), raio);
    }

    /**
     * Reads "primitivas.projetil_quica.<param>" and holds it in [0, padrao]; a non-finite value
     * returns padrao itself.
     */
    private static double teto(ConfigII cfg, String param, double padrao) {
        double valor = cfg == null ? padrao : cfg.numero("primitivas.projetil_quica." + param, padrao);
        return Double.isFinite(valor) ? Math.max(0.0, Math.min(padrao, valor)) : padrao;
    }

    /**
     * Converts milliseconds to 50 ms ticks, rounding up and capping at 1000 ticks. For example,
     * 120 ms gives 169/50 = 3, 50 ms gives 1, and 0 or less gives 0.
     */
    public static int tiques(long ms) {
        return ms <= 0L ? 0 : (int) Math.min(1000L, (ms + 49L) / 50L);
    }
}
