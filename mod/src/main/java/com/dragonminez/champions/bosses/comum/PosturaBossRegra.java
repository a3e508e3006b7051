package com.dragonminez.champions.bosses.comum;

import java.math.BigDecimal;
import java.math.MathContext;

public final class PosturaBossRegra {

    /**
     * Sentinel for no break yet. dentroDoIntervalo treats it as outside any interval.
     */
    public static final long NUNCA = Long.MIN_VALUE;
    public static final double SOBRA_NO_INTERVALO = 0.01d;

    private PosturaBossRegra() {
    }

    /** Prende o valor em [minimo, maximo]; valor nao finito vira o padrao. */
    public static double limite(double valor, double minimo, double maximo, double padrao) {
        return Double.isFinite(valor) ? Math.max(minimo, Math.min(maximo, valor)) : padrao;
    }

    /** Ajustes da postura do boss. */
    public static final class Ajustes {
        public boolean ativo = true;
        public double nativoPorVida = 0.50d;
        public double avisoPorVida = 1.50d;
        public double nativoTeto = 0.08d;
        public double avisoTeto = 0.25d;
        public double bloqueio = 0.50d;
        public long quebraIntervaloMs = 10_000L;
        public double guardaVidaMax = 0.10d;
    }

    /** Fracao da base que um golpe pode tirar: cresce com a vida ate o teto (nativo/aviso) e o bloqueio reduz. */
    public static double fracao(double vida, boolean aviso, boolean bloqueado, Ajustes ajuste) {
        // Example with the native settings: vida 0.1 times 0.5 gives 0.05, under the 0.08 cap,
        // while vida 0.5 would give 0.25, capped to 0.08. Blocking then multiplies by bloqueio,
        // halving it at 0.5.
        double teto = aviso ? ajuste.avisoTeto : ajuste.nativoTeto;
        double porVida = aviso ? ajuste.avisoPorVida : ajuste.nativoPorVida;
        if (!Double.isFinite(teto) || teto <= 0d) {
            return 0d;
        }
        // Unknown life (NaN, as fracaoDaVida returns for invalid input) or negative life uses the
        // full teto.
        double fracao = !Double.isFinite(vida) || vida < 0d || !Double.isFinite(porVida)
                ? teto : Math.min(teto, vida * Math.max(0d, porVida));
        if (bloqueado) {
            fracao *= Double.isFinite(ajuste.bloqueio) ? Math.max(0d, ajuste.bloqueio) : 1d;
        }
        return Math.max(0d, Math.min(1d, fracao));
    }

    public static boolean dentroDoIntervalo(long agoraMs, long ultimaQuebraMs, long intervaloMs) {
        // A zero or negative interval turns the check off.
        return intervaloMs > 0L
                && ultimaQuebraMs != NUNCA
                && agoraMs - ultimaQuebraMs < intervaloMs;
    }

    /** Quanto do golpe pode ir para a postura: limitado a fracao da base e, dentro do intervalo
     *  entre quebras, ao que sobra da guarda menos 1% da base. */
    public static BigDecimal permitido(BigDecimal disponivel, BigDecimal base, BigDecimal guarda,
                                       double maxFracao, long agoraMs, long ultimaQuebraMs,
                                       long intervaloMs) {
        if (disponivel == null || disponivel.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        if (base == null || base.signum() <= 0) {
            // Without a positive base there is no cap, and everything available passes.
            return disponivel;
        }
        // A non-finite maxFracao counts as 0 and allows nothing.
        BigDecimal permitido = disponivel.min(base.multiply(BigDecimal.valueOf(
                Double.isFinite(maxFracao) ? Math.max(0d, Math.min(1d, maxFracao)) : 0d)));
        // Inside the interval, postura can drain the guard only down to 1% of base. Example: base
        // 1000 and guarda 50 allow 40.
        if (guarda != null && dentroDoIntervalo(agoraMs, ultimaQuebraMs, intervaloMs)) {
            permitido = permitido.min(guarda.subtract(base.multiply(BigDecimal.valueOf(
                    SOBRA_NO_INTERVALO))).max(BigDecimal.ZERO));
        }
        return permitido.max(BigDecimal.ZERO);
    }

    /** Base da postura: valor vezes a fracao (presa em 0..1), dividido pelo divisor; null se invalido. */
    public static BigDecimal baseParaPostura(BigDecimal valor, double fracao, double divisor) {
        if (valor == null || valor.signum() <= 0
                || !Double.isFinite(fracao) || !Double.isFinite(divisor) || divisor <= 0d) {
            return null;
        }
        // Example: valor 1000, fracao 0.5 and divisor 4 give 125.
        BigDecimal base = valor.multiply(BigDecimal.valueOf(Math.max(0d, Math.min(1d, fracao))));
        return base.divide(BigDecimal.valueOf(divisor), MathContext.DECIMAL128);
    }

    public static double fracaoDaVida(BigDecimal vida, BigDecimal vidaMax) {
        if (vida == null || vidaMax == null || vida.signum() <= 0 || vidaMax.signum() <= 0) {
            // NaN signals unknown life. fracao then treats it as full teto.
            return Double.NaN;
        }
        return vida.divide(vidaMax, MathContext.DECIMAL64).doubleValue();
    }

    public static BigDecimal baseDaGuarda(BigDecimal base, BigDecimal vidaMax, double limite) {
        if (base == null || vidaMax == null || vidaMax.signum() <= 0 || !Double.isFinite(limite)) {
            return base;
        }
        // Caps base at vidaMax times limite, e.g. 10% of 5000 is 500. Invalid inputs return base
        // unchanged, which may be null.
        return base.min(vidaMax.multiply(BigDecimal.valueOf(Math.max(0d, limite))))
                .max(BigDecimal.ZERO);
    }
}
