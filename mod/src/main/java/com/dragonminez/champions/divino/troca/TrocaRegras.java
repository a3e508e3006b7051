/*
 * Static rules: recusa returns the first refusal in a fixed order, quebra decides whether a hit
 * breaks an animation, exaustao caps exhaustion, and peso gives a hold-then-linear-fade weight.
 */
package com.dragonminez.champions.divino.troca;

public final class TrocaRegras {

    private TrocaRegras() {}

    /**
     * Every via except SUBIR_CENA and DESCER. Other vias skip the on switch, busy-state checks,
     * the pvp switch and the ki check.
     */
    public static boolean rapida(TrocaVia via) {
        return via != TrocaVia.SUBIR_CENA && via != TrocaVia.DESCER;
    }

    /**
     * Only the first reason is reported, so order matters: a caller both in a scene and on
     * cooldown gets CENA, not RECARGA. DESCER needs only side 2.
     */
    public static TrocaRecusa recusa(TrocaVia via, SituacaoTroca s, ConfigTroca cfg,
                                     long faltamMs, boolean animando, boolean pagaKi) {
        if (via == TrocaVia.DESCER) {
            return s.lado == 2 ? null : TrocaRecusa.FORA_DA_FORMA;
        }
        boolean rapida = rapida(via);
        if (rapida && !cfg.ativo) return TrocaRecusa.DESLIGADA;
        if (s.lado != 1 && s.lado != 2) return TrocaRecusa.FORA_DA_FORMA;
        if (!s.temII) return TrocaRecusa.SEM_FORMA_II;
        if (via == TrocaVia.TOQUE_DUPLO && !cfg.toqueDuploG) return TrocaRecusa.DESLIGADA;
        if (via == TrocaVia.TOQUE_DUPLO && !s.modoForma) return TrocaRecusa.MODO;
        if (animando) return TrocaRecusa.CENA;
        // The CENA via itself is allowed while emCena.
        if (rapida && via != TrocaVia.CENA && s.emCena) return TrocaRecusa.CENA;
        if (s.fusao) return TrocaRecusa.FUSAO;
        if (rapida) {
            if (s.ultimate) return TrocaRecusa.ULTIMATE;
            if (s.agarrao) return TrocaRecusa.AGARRAO;
            if (s.carga) return TrocaRecusa.CARGA;
            if (s.choque) return TrocaRecusa.CHOQUE;
        }
        if (s.trava) return TrocaRecusa.TRAVA;
        if (s.exausto) return TrocaRecusa.EXAUSTO;
        if (s.maldicao) return TrocaRecusa.MALDICAO;
        if (s.preco) return TrocaRecusa.PRECO;
        if (rapida && s.pvp && !cfg.pvpAtivo) return TrocaRecusa.PVP_DESLIGADO;
        if (faltamMs > 0L) return TrocaRecusa.RECARGA;
        // The 1e-9 tolerance lets ki exactly equal to the cost pass despite rounding.
        if (rapida && !pagaKi && s.ki + 1.0E-9D < cfg.ki(s.degrau)) return TrocaRecusa.SEM_KI;
        if (s.sala) return TrocaRecusa.SALA;
        return null;
    }

    /**
     * Only applies off sides 1 and 2; null when cfg.desperto accepts the limiar.
     */
    public static TrocaRecusa portaoDaBase(int lado, double limiar, ConfigTroca cfg) {
        if (lado == 1 || lado == 2) return null;
        return cfg.desperto(limiar) ? null : TrocaRecusa.PORTAO;
    }

    /**
     * Hits flagged daMecanica never break. In pvp a strong hit must also be limpo. At degrau 3 or
     * more with quebraLapidadaSoChefe, only chefe or ultimate hits count.
     */
    public static boolean quebra(Golpe g, int degrau, ConfigTroca cfg) {
        if (g == null || g.daMecanica) return false;
        if (g.pvp) return g.finalizacao || g.ultimate || (g.forte && g.limpo);
        boolean impacta = g.forte || g.finalizacao || g.ultimate;
        if (!impacta) return false;
        if (degrau >= 3 && cfg.quebraLapidadaSoChefe) return g.chefe || g.ultimate;
        return true;
    }

    public record Golpe(boolean pvp, boolean forte, boolean finalizacao, boolean ultimate,
                        boolean limpo, boolean chefe, boolean daMecanica) {
    }

    public static boolean abreDeixa(Golpe g) {
        return g != null && !g.daMecanica && (g.forte || g.finalizacao);
    }

    /**
     * Clamps to 0..exaustaoMaxMs: with a maximum of 3000, an input of 5000 gives 3000 and a
     * negative input gives 0.
     */
    public static long exaustao(long forcaMs, ConfigTroca cfg) {
        return Math.max(0L, Math.min(cfg.exaustaoMaxMs, forcaMs));
    }

    /**
     * Holding 1000 and draining 500, elapsed 1250 gives 1 - 250/500 = 0.5. Negative elapsed
     * returns 1.0, and escoarMs 0 drops straight to 0 after the hold.
     */
    public static double peso(long elapsedMs, int segurarMs, int escoarMs) {
        if (elapsedMs <= segurarMs) return 1.0D;
        long depois = elapsedMs - segurarMs;
        if (escoarMs > 0 && depois < escoarMs) {
            return 1.0D - (double) depois / (double) escoarMs;
        }
        return 0.0D;
    }
}
