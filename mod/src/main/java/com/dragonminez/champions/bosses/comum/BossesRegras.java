/*
 * Holds constants and stateless functions for scoring boss fights. golpe turns damage into capped
 * hit units, and peso weights by the log10 gap from an average. medalha applies minimums, the role
 * cap and thresholds, and fatorPremio maps each medal to a reward factor. Helpers cover lag mode
 * from average TPS, a BigDecimal log10 that works beyond double range, a peak-floored reference,
 * the next threshold and an epoch-day key per time zone.
 */
package com.dragonminez.champions.bosses.comum;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Instant;
import java.time.ZoneId;

/** Regras puras de placar/medalha. */
public final class BossesRegras {

    public static final double TETO_NORMAL = 3.0;

    public static final double TETO_ULTIMATE = 12.0;

    public static final double TETO_PASSIVA_POR_SEG = 0.25;

    /**
     * Refill rate per second and capacity of each participant's burst bucket; ContaGolpes takes
     * these as its defaults.
     */
    public static final double BALDE_POR_SEG = 5.0;
    public static final double BALDE_RAJADA = 20.0;

    public static final double ALFA = 0.03;
    public static final double PESO_MIN = 0.33;
    public static final double PESO_MAX = 3.0;

    public static final double GOLPES_POR_LUTADOR = 300.0;

    public static final double UNIDADES_POR_GOLPE = 1000.0;

    public static final double REGUA_BRONZE = 15.0;
    public static final double REGUA_PRATA = 60.0;
    public static final double REGUA_OURO = 144.0;

    /**
     * These three are the defaults of the short medalha overload and of ContaGolpes.
     */
    public static final double MINIMO_NO_BOSS = 15.0;

    public static final double TETO_PAPEIS = 0.2;

    public static final long MINIMO_ATIVO_MS = 45_000L;

    public static final double SOBE_ACIMA_DE = 0.3;

    public static final long DESCE_APOS_MS = 60_000L;

    public static final double FRACAO_PICO = 0.5;

    public static final long JANELA_PICO_MS = 60_000L;

    public static final double PISO_BARRA = 0.05;

    public static final long SESSAO_ULTIMATE_MS = 5_000L;

    public static final double PASSIVA_ACUMULO = 1.0;
    public static final long AFK_MS = 30_000L;

    public static final long PRESENCA_MAX_MS = 5_000L;

    public static final double POSTURA_GOLPES_POR_LUTADOR = 60.0;

    public static final long ABERTO_MS = 6_000L;
    public static final double FATOR_ABERTO = 1.5;

    public static final double POSTURA_VOLTA_POR_SEG = 0.02;
    public static final long POSTURA_ESPERA_MS = 4_000L;

    public static final double PAPEL_QUEBRAR = 2.0;
    public static final double PAPEL_LEVANTAR = 3.0;

    public static final long LEVANTAR_PAR_MS = 120_000L;

    public static final double FATOR_ENFURECIDO = 1.25;

    public static final double FATOR_GUARDA_BAIXA = 0.7;

    public static final int TETO_DIARIO = 2;

    private BossesRegras() {
    }

    /**
     * Divides bruto by referencia at 16-digit precision and clamps the result to [0, teto]. Null
     * or non-positive inputs give 0, and a quotient too large for a double gives teto. Example:
     * 2500 over 1000 with teto 3 gives 2.5, while 5000 over 1000 is capped at 3.
     */
    public static double golpe(BigDecimal bruto, BigDecimal referencia, double teto) {
        if (bruto == null || referencia == null || bruto.signum() <= 0 || referencia.signum() <= 0) {
            return 0d;
        }
        double v = bruto.divide(referencia, MathContext.DECIMAL64).doubleValue();
        return Double.isFinite(v) ? Math.max(0d, Math.min(teto, v)) : teto;
    }

    /**
     * Computes 10^(alfa*(log10Ref - log10RefMedia)) clamped to [min, max], or 1 when that is not
     * finite. Example: with alfa 0.03, a reference ten orders of magnitude above the average gives
     * 10^0.3, about 2.0.
     */
    public static double peso(double log10Ref, double log10RefMedia, double alfa, double min, double max) {
        double p = Math.pow(10d, alfa * (log10Ref - log10RefMedia));
        return Double.isFinite(p) ? Math.max(min, Math.min(max, p)) : 1d;
    }

    /**
     * Applies the class defaults: at least 15 hits on the boss, 45 s active and a 20% role cap.
     */
    public static Medalha medalha(double golpesNoBoss, double golpesDePapel, long ativoMs,
                                  double bronze, double prata, double ouro) {
        return medalha(golpesNoBoss, golpesDePapel, ativoMs,
                MINIMO_NO_BOSS, MINIMO_ATIVO_MS, TETO_PAPEIS, bronze, prata, ouro);
    }

    public static Medalha medalha(double golpesNoBoss, double golpesDePapel, long ativoMs,
                                  double minimoNoBoss, long minimoAtivoMs, double tetoPapeis,
                                  double bronze, double prata, double ouro) {
        // Below either minimum there is no medal, however many role hits exist.
        if (golpesNoBoss < minimoNoBoss || ativoMs < minimoAtivoMs) {
            return Medalha.NENHUMA;
        }
        // Caps role hits so they make up at most tetoPapeis of the total; with 0.2 the limit is
        // bossHits*0.25. Example: 40 boss hits and 30 role hits give papeis 10 and a total of 50.
        double papeis = Math.min(golpesDePapel,
                golpesNoBoss * tetoPapeis / (1d - tetoPapeis));
        double t = golpesNoBoss + papeis;
        // Thresholds are tested from highest down. Example: total 50 against 15/60/144 gives
        // BRONZE.
        return t >= ouro ? Medalha.OURO : t >= prata ? Medalha.PRATA
                : t >= bronze ? Medalha.BRONZE : Medalha.NENHUMA;
    }

    public static double fatorPremio(Medalha m) {
        // The switch has no default, so a new Medalha constant will not compile until it gets a
        // factor.
        return switch (m) {
            case OURO -> 1d;
            case PRATA -> 0.7d;
            case BRONZE -> 0.4d;
            case NENHUMA -> 0d;
        };
    }

    public enum ModoLag { NORMAL, REDUZIDO, MINIMO }

    /**
     * Returns NORMAL at 18 TPS or more and REDUZIDO from 12. Anything lower, NaN included, gives
     * MINIMO.
     */
    public static ModoLag modoLag(double tpsMedia) {
        return tpsMedia >= 18d ? ModoLag.NORMAL
                : tpsMedia >= 12d ? ModoLag.REDUZIDO : ModoLag.MINIMO;
    }

    public static double log10(BigDecimal v) {
        // Null, zero or negative values give 0.
        if (v == null || v.signum() <= 0) {
            return 0d;
        }
        // digitos is the power of ten of the leading digit, so the shifted mantissa lies in [1,
        // 10) and fits a double even when the value does not. Example: 12345 gives digitos 4 and
        // mantissa 1.2345, so the result is about 4.0915.
        int digitos = v.precision() - v.scale() - 1;
        return digitos + Math.log10(v.movePointLeft(digitos).doubleValue());
    }

    /** Referencia do peso: a forca atual, mas nunca abaixo da fracao dada do pico. */
    public static BigDecimal referencia(BigDecimal forcaAgora, BigDecimal pico, double fracaoPico) {
        // A null or negative current force counts as zero.
        BigDecimal base = forcaAgora == null ? BigDecimal.ZERO : forcaAgora.max(BigDecimal.ZERO);
        // Without a positive peak or a positive fraction (NaN included), the base is returned
        // alone.
        if (pico == null || pico.signum() <= 0 || !(fracaoPico > 0d)) {
            return base;
        }
        // Example: current 100, peak 1000 and fraction 0.5 give 500.
        return base.max(pico.multiply(BigDecimal.valueOf(fracaoPico), MathContext.DECIMAL64));
    }

    /** Próxima régua ainda não batida. */
    public static double proximaRegua(double total, double bronze, double prata, double ouro) {
        // Once the total reaches prata, ouro is returned, even after ouro itself is passed.
        return total < bronze ? bronze : total < prata ? prata : ouro;
    }

    public static long dia(long epochMs, ZoneId zona) {
        // Converts to the local calendar day in zona as an epoch-day count, so one instant can
        // land on different days in different zones.
        return Instant.ofEpochMilli(epochMs).atZone(zona).toLocalDate().toEpochDay();
    }
}
