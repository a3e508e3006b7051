/*
 * Caps and applies damage multipliers. fator clamps a summed modifier into a band around 1.0.
 * resolver runs a hit value through nullification, the caused and received factors, a shield and a
 * deferral share, and reports each part in a Resultado. golpeDaMecanica separately scales a value
 * by a factor with an upper cap. Every BigDecimal product uses a 40-digit HALF_EVEN context.
 */
package com.dragonminez.champions.divino;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public final class DivinoTetos {

    private DivinoTetos() {}

    private static final MathContext MC = new MathContext(40, RoundingMode.HALF_EVEN);

    public record Resultado(BigDecimal valor, boolean anulado, double fatorCausado,
            double fatorRecebido, BigDecimal absorvido, BigDecimal adiado) {

        public static Resultado intacto(BigDecimal valor) {
            return new Resultado(valor, false, 1.0, 1.0, BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

    /**
     * Returns 1 + soma clamped to [1 - max(0, malus), 1 + max(0, bonus)]. For example, soma 0.8
     * with bonus 0.5 gives min(1.5, 1.8) = 1.5, and soma -0.6 with malus 0.3 gives max(0.7, 0.4) =
     * 0.7. A non-finite soma means no change.
     */
    public static double fator(double soma, double malus, double bonus) {
        if (!Double.isFinite(soma)) return 1.0;

        double teto = 1.0 + Math.max(0.0, bonus);
        double chao = 1.0 - Math.max(0.0, malus);
        return Math.max(chao, Math.min(teto, 1.0 + soma));
    }

    public static Resultado resolver(BigDecimal valor, PedidosDano causado,
            PedidosDano recebido, DivinoConfig.Tetos tetos) {

        // A missing or non-positive value, or missing caps, passes through unchanged, with a null
        // value reported as zero.
        if (valor == null || valor.signum() <= 0 || tetos == null) {
            return Resultado.intacto(valor == null ? BigDecimal.ZERO : valor);
        }

        // Nullification needs both the received requests to ask for it and the caps to allow it.
        if (recebido != null && recebido.anulado() && tetos.anular()) {
            return new Resultado(BigDecimal.ZERO, true, 1.0, 1.0, BigDecimal.ZERO, BigDecimal.ZERO);
        }

        double fC = causado == null ? 1.0 : fator(causado.somaCausado(), tetos.malusCausado(), tetos.bonusCausado());
        double fR = recebido == null ? 1.0 : fator(recebido.somaRecebido(), tetos.reducaoRecebida(), tetos.penalidadeRecebida());

        BigDecimal restante = valor;
        // Both factors exactly 1 skips the multiply, so valor keeps its own scale and precision.
        if (fC != 1.0 || fR != 1.0) {
            restante = restante.multiply(BigDecimal.valueOf(fC * fR), MC);
        }

        BigDecimal absorvido = BigDecimal.ZERO;
        BigDecimal adiado = BigDecimal.ZERO;
        if (recebido != null) {
            // The shield absorbs from the already scaled value before the deferral share is taken
            // from what is left. For example, 100 with shield 30 and adiar 0.5 gives absorvido 30,
            // adiado 35 and valor 35.
            if (recebido.escudo().signum() > 0) {
                absorvido = recebido.escudo().min(restante);
                restante = restante.subtract(absorvido);
            }
            // The requested deferral fraction is clamped to [0, adiarMax].
            double adiar = Math.max(0.0, Math.min(tetos.adiarMax(), recebido.adiar()));
            if (adiar > 0.0 && restante.signum() > 0) {
                adiado = restante.multiply(BigDecimal.valueOf(adiar), MC);
                restante = restante.subtract(adiado);
            }
        }
        return new Resultado(restante.max(BigDecimal.ZERO), false, fC, fR, absorvido, adiado);
    }

    /**
     * Multiplies valor by min(fator, max(0, teto)), so fator 1.4 with teto 1.2 multiplies by 1.2.
     * It returns zero for a missing or non-positive valor, a non-finite or non-positive fator, or
     * a non-positive cap.
     */
    public static BigDecimal golpeDaMecanica(BigDecimal valor, double fator, double teto) {
        if (valor == null || valor.signum() <= 0 || !Double.isFinite(fator) || fator <= 0) {
            return BigDecimal.ZERO;
        }
        double fatorEfetivo = Math.min(fator, Math.max(0.0, teto));
        return fatorEfetivo <= 0 ? BigDecimal.ZERO : valor.multiply(BigDecimal.valueOf(fatorEfetivo), MC);
    }
}
