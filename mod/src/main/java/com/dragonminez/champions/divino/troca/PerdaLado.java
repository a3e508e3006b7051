/*
 * Splits a value by a loss fraction clamped to 0..1, with non-finite treated as 0. The integer
 * forms add 1e-9 before flooring: voltam(100, 0.29) computes 28.999999999999996 + 1e-9 and gives
 * 29 rather than 28.
 */
package com.dragonminez.champions.divino.troca;

public final class PerdaLado {

    private PerdaLado() {}

    public static double fracao(double perda) {
        if (!Double.isFinite(perda)) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D, perda));
    }

    public static double fica(double valor, double perda) {
        return Math.max(0.0D, valor) * (1.0D - fracao(perda));
    }

    public static int ficam(int valor, double perda) {
        if (valor <= 0) return 0;
        int fica = (int) Math.floor(valor * (1.0D - fracao(perda)) + 1.0E-9D);
        return Math.max(0, Math.min(valor, fica));
    }

    public static int voltam(int valor, double perda) {
        if (valor <= 0) return 0;
        return (int) Math.floor(valor * fracao(perda) + 1.0E-9D);
    }
}
