package com.dragonminez.champions.combat;

import java.math.BigDecimal;

/**
 * Regras PURAS do {@link DanoAviso}: a fronteira "houve corte?" e o portão de cooldown, sem
 * mundo, sem jogador, sem config Forge — testável de verdade.
 */
public final class DanoAvisoRegras {

    /**
     * Janela mínima entre avisos do mesmo tipo (ms).
     */
    public static final long INTERVALO_MS = 700L;

    /**
     * Janela mínima entre avisos de mão ocupada (ms).
     */
    public static final long INTERVALO_MAO_MS = 3000L;

    /**
     * Folga numérica: uma redução menor que um milionésimo não conta como corte.
     */
    public static final double FOLGA = 1e-6;

    private DanoAvisoRegras() {}

    /**
     * Houve corte? Falso para valores nulos ou {@code puxado} não positivo.
     */
    public static boolean cortou(BigDecimal puxado, BigDecimal chegou) {
        if (puxado == null || chegou == null || puxado.signum() <= 0) return false;
        // With FOLGA 1e-6 the threshold is puxado × 0.999999. For puxado 100, chegou 99.9 counts
        // as a cut, while 99.99995 does not.
        return chegou.compareTo(puxado.multiply(BigDecimal.valueOf(1.0 - FOLGA))) < 0;
    }

    public static boolean cortou(double puxado, double chegou) {
        // The negated check also rejects a NaN puxado. A NaN or infinite chegou never counts as a
        // cut.
        if (!(puxado > 0) || !Double.isFinite(puxado)) return false;
        if (!Double.isFinite(chegou)) return false;
        return chegou < puxado * (1.0 - FOLGA);
    }

    /**
     * Pode soltar o aviso neste instante?
     */
    public static boolean podeMostrar(long ultimoMs, long agoraMs) {
        return podeMostrar(ultimoMs, agoraMs, INTERVALO_MS);
    }

    /**
     * Mesmo portão, cadência própria (ver INTERVALO_MAO_MS).
     */
    public static boolean podeMostrar(long ultimoMs, long agoraMs, long intervaloMs) {
        // A stamp of 0 or less means never shown. A clock that went backwards lets the notice
        // through instead of muting it. For example, last 1000, now 1700 and window 700 is
        // allowed.
        return ultimoMs <= 0L || agoraMs < ultimoMs || agoraMs - ultimoMs >= intervaloMs;
    }
}
