package com.dragonminez.champions.almas.comum;

import com.dbchampions.core.api.model.alma.AlmaRegras;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Formulas puras do combate de Almas (sem Minecraft/Forge): carga, dano, chamado, suspiro
 * e dupla. {@link BigDecimal} em toda a cadeia de vida.
 */
public final class AlmaCombateRegras {

    private AlmaCombateRegras() {}

    /**
     * Forty significant digits with half-even rounding, used for every product in the life chain.
     */
    private static final MathContext MC = new MathContext(40, RoundingMode.HALF_EVEN);

    // ===================== Carga =====================

    public static float somarCarga(float carga, float ganho) {
        // A non-positive or non-finite gain still clamps the current charge, so a NaN charge reads
        // back as 0.
        if (!Float.isFinite(ganho) || ganho <= 0f) return clamp(carga);
        return clamp(clamp(carga) + ganho);
    }

    /** Cai linear apenas depois do tempo sem luta. */
    public static float cairCarga(float carga, long msSemLuta, long aposMs, long dtMs, float quedaPorSegundo) {
        if (msSemLuta < aposMs || dtMs <= 0 || quedaPorSegundo <= 0f) return clamp(carga);
        // With a drop of 0.04 per second and dt 500 ms, the charge falls by 0.02.
        return clamp(clamp(carga) - quedaPorSegundo * (dtMs / 1000.0f));
    }

    public static boolean cheia(float carga) {
        // The 0.001 slack lets float sums that fall just short of 1 count as full.
        return carga >= 0.999f;
    }

    public static boolean pagaContra(float carga) {
        return carga >= AlmaRegras.CONTRA_CUSTO_CARGA - 0.001f;
    }

    public static float gastarContra(float carga) {
        return clamp(carga - AlmaRegras.CONTRA_CUSTO_CARGA);
    }

    private static float clamp(float c) {
        return Float.isFinite(c) ? Math.max(0f, Math.min(1f, c)) : 0f;
    }

    // ===================== Dano =====================

    /** Golpe mais forte vezes fator, fator do vinculo e peso da familia; zero sem golpe ou peso valido. */
    public static BigDecimal dano(BigDecimal golpeMaisForte, double fator, double fatorVinculo, double pesoFamilia) {
        // Only the hit and the family weight are gated. Example: hit 1000, factor 0.6, bond 1,
        // weight 0.55 gives 330.
        if (golpeMaisForte == null || golpeMaisForte.signum() <= 0 || pesoFamilia <= 0d
                || !Double.isFinite(pesoFamilia)) return BigDecimal.ZERO;
        return golpeMaisForte.multiply(BigDecimal.valueOf(fator * fatorVinculo * pesoFamilia), MC);
    }

    /** Limita o dano a {@code teto} da vida maxima e aplica o fator por alvo (travado em 0..1). */
    public static BigDecimal tetoPvp(BigDecimal dano, BigDecimal vidaMaxima, double teto, double fatorPorAlvo) {
        if (dano == null || dano.signum() <= 0 || vidaMaxima == null || vidaMaxima.signum() <= 0
                || !(teto > 0d)) return BigDecimal.ZERO;
        BigDecimal limite = vidaMaxima.multiply(BigDecimal.valueOf(teto), MC);
        // A non-finite per-target factor means no reduction. Example: damage 500, max life 2000,
        // ceiling 0.2 gives a limit of 400, times 0.5 gives 200.
        double f = Double.isFinite(fatorPorAlvo) ? Math.max(0d, Math.min(1d, fatorPorAlvo)) : 1d;
        return dano.min(limite).multiply(BigDecimal.valueOf(f), MC);
    }

    // ===================== Chamado =====================

    /** Recarga por estrela; no PvP vale a recarga fixa de PvP. */
    public static int recargaChamado(int segundosDaEstrela, boolean pvp) {
        return pvp ? AlmaRegras.RECARGA_PVP_SEGUNDOS : segundosDaEstrela;
    }

    // ===================== Suspiro / Dupla =====================

    public static boolean vidaDoSuspiro(BigDecimal atual, BigDecimal maxima) {
        // Inclusive: life exactly at the threshold still qualifies.
        return atual != null && maxima != null && atual.signum() > 0 && maxima.signum() > 0
                && atual.compareTo(maxima.multiply(BigDecimal.valueOf(AlmaRegras.SUSPIRO_VIDA), MC)) <= 0;
    }

    /** Alvo nao jogador + vinculo no teto + carga cheia + vida do alvo abaixo do limite da dupla. */
    public static boolean podeDupla(int vinculo, int vinculoTeto, float carga, boolean alvoJogador,
                                    BigDecimal vida, BigDecimal maxima) {
        if (alvoJogador || vinculoTeto <= 0 || vinculo < vinculoTeto || !cheia(carga)) return false;
        if (vida == null || maxima == null || vida.signum() <= 0 || maxima.signum() <= 0) return false;
        // Strict: life exactly at the threshold does not qualify.
        return vida.compareTo(maxima.multiply(BigDecimal.valueOf(AlmaRegras.DUPLA_ALVO_VIDA), MC)) < 0;
    }

    /** Devolve a primeira entre {@code eco1}/{@code eco2} que forma um par da config com o
     *  chamado (em qualquer ordem); sem par -> {@code ""}. */
    public static String ecoDoPar(String[][] pares, String chamado, String eco1, String eco2) {
        if (pares == null || chamado == null || chamado.isEmpty()) return "";
        // eco1 is tried against all pairs before eco2, so it wins when both pair.
        for (String eco : new String[]{eco1, eco2}) {
            if (eco == null || eco.isEmpty()) continue;
            for (String[] par : pares) {
                if (par == null || par.length != 2) continue;
                if ((chamado.equals(par[0]) && eco.equals(par[1])) || (chamado.equals(par[1]) && eco.equals(par[0]))) {
                    return eco;
                }
            }
        }
        return "";
    }

    /** Decide um chamado: devolve o primeiro motivo de recusa, ou null se pode. */
    public static AlmaRecusa decidirChamado(boolean temAlma, boolean almaLivre, boolean bloqueado, boolean ocupado,
                                             long agoraMs, long recargaAteMs, float carga,
                                             boolean precisaAlvo, boolean temAlvo) {
        // The order of checks decides which single reason the player sees. "Can" is null here, not
        // NENHUMA.
        if (!temAlma) return AlmaRecusa.SEM_ALMA;
        if (!almaLivre) return AlmaRecusa.ALMA_FORA;
        if (bloqueado) return AlmaRecusa.BLOQUEADO;
        if (ocupado) return AlmaRecusa.OCUPADO;
        // Equal to the end of the cooldown already passes.
        if (agoraMs < recargaAteMs) return AlmaRecusa.RECARGA;
        if (!cheia(carga)) return AlmaRecusa.CARGA;
        if (precisaAlvo && !temAlvo) return AlmaRecusa.SEM_ALVO;
        return null;
    }

    public static boolean precisaAlvo(AlmaFamilia f) {
        return f == AlmaFamilia.ASSALTO || f == AlmaFamilia.CACA;
    }
}
