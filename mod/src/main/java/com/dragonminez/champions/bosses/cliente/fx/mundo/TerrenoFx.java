package com.dragonminez.champions.bosses.cliente.fx.mundo;

/** Fonte da altura do piso do mundo para os efeitos. */
public interface TerrenoFx {

    /** Y do piso sob (x, z), em blocos. */
    double piso(double x, double z);

    /** O piso em interpolacao bilinear entre as quatro amostras vizinhas centradas em d+0.5. */
    default double pisoS(double x, double z) {
        // Samples sit at block centres, so at x = d+0.5 the result equals piso exactly. For
        // x=10.2, samples at 9.5 and 10.5 weigh 0.3 and 0.7.
        double bx = x - 0.5, bz = z - 0.5;
        double ix = Math.floor(bx), iz = Math.floor(bz);
        double fx = bx - ix, fz = bz - iz;
        double y00 = piso(ix + 0.5, iz + 0.5), y10 = piso(ix + 1.5, iz + 0.5);
        double y01 = piso(ix + 0.5, iz + 1.5), y11 = piso(ix + 1.5, iz + 1.5);
        return (y00 * (1 - fx) + y10 * fx) * (1 - fz) + (y01 * (1 - fx) + y11 * fx) * fz;
    }
}
