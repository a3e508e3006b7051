package com.dragonminez.champions.herdeiro;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Números das frases do Herdeiro: sem zeros sobrando, ponto decimal, até 2 casas. */
public final class HerdeiroNumeros {
    private HerdeiroNumeros() {}

    /** O número com até 2 casas e sem zeros no fim: 2.0 → "2", 1.50 → "1.5". */
    public static String fmt(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "0";
        String s = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return "-0".equals(s) ? "0" : s;
    }

    /** A fração como porcentagem: 0.25 → "25%". */
    public static String pct(double fracao) {
        return fmt(fracao * 100.0) + "%";
    }

    /** Segundos com 1 casa, nunca negativos: 2.34 → "2.3s". */
    public static String seg(double segundos) {
        return fmt(Math.round(Math.max(0.0, segundos) * 10.0) / 10.0) + "s";
    }

    /** Os args de uma frase, com os números já formatados por {@link #fmt}. */
    public static Object[] args(Object[] args) {
        if (args == null) return new Object[0];
        Object[] r = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            r[i] = args[i] instanceof Number n && !(args[i] instanceof Integer || args[i] instanceof Long)
                    ? fmt(n.doubleValue()) : args[i];
        }
        return r;
    }
}
