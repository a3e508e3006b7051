package com.dragonminez.champions.invasao;

import net.minecraft.world.phys.Vec3;

/**
 * Tempos (em segundos) e posições da <b>nave</b> na cena de chegada da invasão.
 */
public final class InvasaoTempoCena {

    /** Segundo do corte da cena. */
    public static final double CORTE = 1.5;

    /** Segundo em que a descida termina. */
    public static final double POUSO = 3.2;

    /** Duração da cena de chegada. */
    public static final double CHEGADA = 4.4;

    /** Duração da cena final. */
    public static final double FINAL = 3.8;

    /** Altura da nave acima da zona. */
    public static final double ALTURA_NAVE = 150.0;

    /** Raio da nave. */
    public static final double RAIO_NAVE = 56.0;

    private InvasaoTempoCena() {}

    /**
     * Converte a fração da cena (limitada a [0, 1]) em segundos, pela duração da chegada ou do final.
     */
    public static double segundos(double fracao, boolean chegada) {
        // A fraction outside [0, 1] is clamped, so the result never passes the scene length.
        double c = Math.max(0, Math.min(1, fracao));
        return c * (chegada ? CHEGADA : FINAL);
    }

    /**
     * Onde a nave fica parada, acima da zona.
     */
    public static Vec3 estacionada(Vec3 zona) {
        return zona.m_82520_(4.0, ALTURA_NAVE, -2.0);
    }

    /**
     * Escotilha inferior da nave.
     */
    public static Vec3 escotilha(Vec3 nave) {
        return nave.m_82520_(0, -15.120000000000001, 0);
    }

    /**
     * Descida de {@code de} até {@code ate}: parada até 0.8 s da chegada, depois um {@code smoothstep}
     * com saída cúbica, que chega ao destino com velocidade zero.
     */
    public static Vec3 descida(Vec3 de, Vec3 ate, double fracao) {
        // Silent until 0.8 s of the arrival, then a 2.4 s descent ending at POUSO (3.2 s). For
        // example, fracao 0.5 gives 2.2 s, u ≈ 0.583, smoothstep ≈ 0.624, and a final blend of 1 −
        // 0.376³ ≈ 0.947.
        double u = Math.max(0, Math.min(1, (segundos(fracao, true) - 0.80) / 2.4000000000000004));
        double alvo = u * u * (3.0 - 2.0 * u);
        double f = 1.0 - alvo;
        return de.m_165921_(ate, 1.0 - f * f * f);
    }
}
