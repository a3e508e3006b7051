/*
 * Limits how far divine bonuses can move damage. fator combines the act bonus and the shock into
 * one factor held within a band for each mode, and the BigDecimal helpers apply that factor to
 * damage while keeping optional floor and ceiling values.
 */
package com.dragonminez.champions.ultimates.divinas.familias;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class OrcamentoDivino {
    private OrcamentoDivino() {
    }

    public static final double MAIS_PVE = 0.25;
    public static final double MENOS_PVE = 0.20;
    public static final double MAIS_PVP = 0.12;
    public static final double MENOS_PVP = 0.10;

    /**
     * Negative act bonuses count as zero, but shock may be negative; non-finite inputs count as
     * zero. PvE example: 1.12 × 1.15 = 1.288, capped to 1.25; PvP with shock -0.15 gives 0.85,
     * raised to 0.90.
     */
    public static double fator(double acresAto, double choque, boolean pvp) {
        double ato = finito(acresAto);
        double chq = finito(choque);
        double teto = 1.0 + (pvp ? MAIS_PVP : MAIS_PVE);
        double piso = 1.0 - (pvp ? MENOS_PVP : MENOS_PVE);
        return Math.max(piso, Math.min(teto, (1.0 + Math.max(0, ato)) * (1.0 + chq)));
    }

    public static BigDecimal comChoque(BigDecimal dano, double choque, boolean pvp,
                                       BigDecimal floor, BigDecimal ceiling) {
        // Null becomes zero; zero or negative damage passes through unchanged.
        if (dano == null || dano.signum() <= 0) {
            return dano == null ? BigDecimal.ZERO : dano;
        }
        BigDecimal bruto = dano.multiply(BigDecimal.valueOf(fator(0, choque, pvp)));
        return limites(bruto, dano, floor, ceiling);
    }

    /**
     * Returns only the amount to add on top of jaAplicado. For example, base 100 with act 0.12, no
     * shock and PvE gives 112, so with 100 already applied the extra is 12. Past a positive
     * ceiling the total becomes the larger of ceiling and jaAplicado, so the extra never pushes
     * beyond it.
     */
    public static BigDecimal extraAto(BigDecimal danoBase, BigDecimal jaAplicado,
                                      double acresAto, double choque, boolean pvp,
                                      BigDecimal ceiling) {
        if (danoBase == null || jaAplicado == null
                || danoBase.signum() <= 0 || !(acresAto > 0)) {
            return BigDecimal.ZERO;
        }
        BigDecimal bruto = danoBase.multiply(BigDecimal.valueOf(fator(acresAto, choque, pvp)));
        if (ceiling != null && ceiling.signum() > 0 && bruto.compareTo(ceiling) > 0) {
            bruto = ceiling.max(jaAplicado);
        }
        BigDecimal extra = bruto.subtract(jaAplicado);
        return extra.signum() > 0
                ? extra.setScale(Math.max(0, extra.scale()), RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
    }

    /**
     * A positive ceiling caps the value at the ceiling; a positive floor then raises it, but not
     * above a positive ceiling.
     */
    static BigDecimal limites(BigDecimal bruto, BigDecimal base, BigDecimal floor, BigDecimal ceiling) {
        BigDecimal saida = bruto;
        if (ceiling != null && ceiling.signum() > 0 && saida.compareTo(ceiling) > 0) {
            saida = ceiling.max(base.min(ceiling));
        }
        if (floor != null && floor.signum() > 0 && saida.compareTo(floor) < 0) {
            saida = floor.min(ceiling != null && ceiling.signum() > 0 ? ceiling : floor);
        }
        return saida;
    }

    private static double finito(double valor) {
        return Double.isFinite(valor) ? valor : 0.0;
    }
}
