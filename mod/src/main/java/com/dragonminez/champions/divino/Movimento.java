/*
 * Movement kinds handed to aoMover and fatorCustoMovimento; Estado bundles speed with flight and
 * ground flags, and PARADO is still on the ground.
 */
package com.dragonminez.champions.divino;

public enum Movimento {

    DASH,

    MICRO_DASH,

    SUPER_DASH,

    VOO_RAPIDO,

    MICRO_DASH_PERFEITO;

    public record Estado(double velocidade, boolean voando, boolean noChao) {
        public static final Estado PARADO = new Estado(0.0, false, true);
    }
}
