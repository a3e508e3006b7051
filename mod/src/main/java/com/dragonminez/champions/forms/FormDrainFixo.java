/*
 * Computes the per-second ki drain of a form. A fixed tier amount is bounded by percentages of max
 * ki, then scaled by mastery, stack, android factor and release percent. Each formula comes in a
 * double form and an exact BigDecimal form. cobrar turns fractional drains into whole charges per
 * player by carrying the remainder in RESTO, and esquecer drops that remainder.
 */
package com.dragonminez.champions.forms;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FormDrainFixo {

    private FormDrainFixo() {
    }

    /**
     * Example: fixoTier 50, kiMax 10000, pisoPct 1, tetoPct 5 gives max(50,100)=100, then
     * min(100,500)=100. A pisoPct at or below zero adds no floor, and a negative tetoPct adds no
     * ceiling. A tetoPct of 0 forces 0. A kiMax that is not positive, including NaN, returns the
     * clamped fixoTier.
     */
    public static double base(double fixoTier, double kiMax, double pisoPct, double tetoPct) {
        double base = Math.max(0.0, fixoTier);
        if (!(kiMax > 0.0)) return base;
        if (pisoPct > 0.0) base = Math.max(base, kiMax * pisoPct / 100.0);
        if (tetoPct >= 0.0) base = Math.min(base, kiMax * tetoPct / 100.0);
        return base;
    }

    /**
     * movePointLeft(2) divides by 100 exactly, and a null kiMax behaves like a non-positive one.
     */
    public static BigDecimal baseExata(double fixoTier, BigDecimal kiMax,
                                       double pisoPct, double tetoPct) {
        BigDecimal base = BigDecimal.valueOf(Math.max(0.0, fixoTier));
        if (kiMax == null || kiMax.signum() <= 0) return base;
        if (pisoPct > 0.0) {
            base = base.max(kiMax.multiply(BigDecimal.valueOf(pisoPct)).movePointLeft(2));
        }
        if (tetoPct >= 0.0) {
            base = base.min(kiMax.multiply(BigDecimal.valueOf(tetoPct)).movePointLeft(2));
        }
        return base;
    }

    public static double kiPorSegundo(double fixoTier, double kiMax, double pisoPct, double tetoPct,
                                      double maestriaFracao, double corteMaestria,
                                      double fatorPilha, double fatorAndroide, double liberacaoPct) {
        return kiPorSegundo(base(fixoTier, kiMax, pisoPct, tetoPct), 0.0, 0.0,
                maestriaFracao, corteMaestria, fatorPilha, fatorAndroide, liberacaoPct);
    }

    /**
     * Passing base 1.0 with kiMax 0 extracts only the scaling factor as a double, so the large ki
     * base stays exact apart from that factor.
     */
    public static BigDecimal kiPorSegundoExato(double fixoTier, BigDecimal kiMax,
                                               double pisoPct, double tetoPct, double maestriaFracao,
                                               double corteMaestria, double fatorPilha,
                                               double fatorAndroide, double liberacaoPct) {
        double fator = kiPorSegundo(1.0, 0.0, 0.0, maestriaFracao, corteMaestria, fatorPilha,
                fatorAndroide, liberacaoPct);
        return baseExata(fixoTier, kiMax, pisoPct, tetoPct).multiply(BigDecimal.valueOf(fator));
    }

    /**
     * Applies the pisoPct floor but no ceiling. Example: base 100, maestriaFracao 0.5,
     * corteMaestria 0.6 gives 100×(1−0.3)=70; with both factors 1 and liberacaoPct 50 the result
     * is 35.
     */
    public static double kiPorSegundo(double fixoTier, double kiMax, double pisoPct,
                                      double maestriaFracao, double corteMaestria,
                                      double fatorPilha, double fatorAndroide, double liberacaoPct) {
        double base = Math.max(0.0, fixoTier);
        if (pisoPct > 0.0 && kiMax > 0.0) base = Math.max(base, kiMax * pisoPct / 100.0);
        double m = Math.max(0.0, Math.min(1.0, maestriaFracao));
        double v = base * (1.0 - Math.max(0.0, Math.min(1.0, corteMaestria)) * m);
        v *= Math.max(0.0, fatorPilha) * Math.max(0.0, fatorAndroide);
        return v * Math.max(0.0, liberacaoPct) / 100.0;
    }

    public static BigDecimal kiPorSegundoExato(double fixoTier, BigDecimal kiMax, double pisoPct,
                                               double maestriaFracao, double corteMaestria,
                                               double fatorPilha, double fatorAndroide, double liberacaoPct) {
        BigDecimal base = BigDecimal.valueOf(Math.max(0.0, fixoTier));
        if (pisoPct > 0.0 && kiMax != null && kiMax.signum() > 0) {
            base = base.max(kiMax.multiply(BigDecimal.valueOf(pisoPct)).movePointLeft(2));
        }
        double fator = kiPorSegundo(
                1.0, 0.0, 0.0, maestriaFracao, corteMaestria,
                fatorPilha, fatorAndroide, liberacaoPct);
        return base.multiply(BigDecimal.valueOf(fator));
    }

    /**
     * Holds each player's unpaid fraction of a drain between calls to cobrar; a concurrent map
     * permits calls from several threads.
     */
    private static final Map<UUID, BigDecimal> RESTO =
            new ConcurrentHashMap<>();

    /**
     * Example: three calls of 2.4 return 2, 2 and 3, leaving remainders 0.4, 0.8 and 0.2. A null,
     * zero or negative drain returns the drain rounded half-up (zero for null) and leaves the
     * remainder unchanged.
     */
    public static BigDecimal cobrar(UUID jogador, BigDecimal dreno) {
        if (jogador == null || dreno == null || dreno.signum() <= 0) {
            return dreno == null ? BigDecimal.ZERO : dreno.setScale(0, RoundingMode.HALF_UP);
        }
        BigDecimal total = dreno.add(RESTO.getOrDefault(jogador, BigDecimal.ZERO));
        BigDecimal inteiro = total.setScale(0, RoundingMode.FLOOR);
        BigDecimal frac = total.subtract(inteiro);
        if (frac.signum() == 0) RESTO.remove(jogador);
        else RESTO.put(jogador, frac.setScale(6, RoundingMode.HALF_EVEN));
        return inteiro;
    }

    public static void esquecer(UUID jogador) {
        if (jogador != null) RESTO.remove(jogador);
    }

    static int restosGuardados() {
        return RESTO.size();
    }
}
