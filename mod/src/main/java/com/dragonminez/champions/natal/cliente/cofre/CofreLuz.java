package com.dragonminez.champions.natal.cliente.cofre;

import java.util.ArrayList;
import java.util.List;

/**
 * Luz do cofre, assada nos vértices: céu e chão (hemisfério), luzes direcionais e pontuais, ganho
 * e névoa. Puro, sem Minecraft.
 */
public final class CofreLuz {

    public double[] ceu = {0.50, 0.55, 0.65};
    public double[] chao = {0.10, 0.10, 0.14};
    public double[] nevoaCor = {0.20, 0.26, 0.36};
    /** Névoa máxima (0..1) ao longe; 0 desliga. */
    public double nevoaMax = 0.5;
    public double ganho = 1.0;

    /** Névoa começa a este raio do centro do cofre e chega ao máximo no segundo. */
    static final double NEVOA_PERTO = 8.0, NEVOA_LONGE = 22.0;

    // Direcionais: direção normalizada (para a luz) e cor. Pontuais: posição, cor e alcance.
    private final List<double[]> dirs = new ArrayList<>();
    private final List<double[]> pontos = new ArrayList<>();

    /** Luz direcional vinda de (x, y, z), com a cor (r, g, b). */
    public CofreLuz dir(double x, double y, double z, double r, double g, double b) {
        double[] d = CofreMat.norm(new double[]{x, y, z});
        dirs.add(new double[]{d[0], d[1], d[2], r, g, b});
        return this;
    }

    /** Luz pontual em (x, y, z), com a cor (r, g, b) e o alcance {@code raio}. */
    public CofreLuz ponto(double x, double y, double z, double r, double g, double b, double raio) {
        pontos.add(new double[]{x, y, z, r, g, b, Math.max(1.0e-3, raio)});
        return this;
    }

    /** A luz (r, g, b) que chega ao ponto (px, py, pz) de normal (nx, ny, nz). */
    public double[] luz(double px, double py, double pz, double nx, double ny, double nz) {
        double h = 0.5 + 0.5 * ny;
        double r = chao[0] + (ceu[0] - chao[0]) * h;
        double g = chao[1] + (ceu[1] - chao[1]) * h;
        double b = chao[2] + (ceu[2] - chao[2]) * h;
        for (double[] d : dirs) {
            double k = Math.max(0, nx * d[0] + ny * d[1] + nz * d[2]);
            r += d[3] * k;
            g += d[4] * k;
            b += d[5] * k;
        }
        for (double[] p : pontos) {
            double lx = p[0] - px, ly = p[1] - py, lz = p[2] - pz;
            double dist = Math.sqrt(lx * lx + ly * ly + lz * lz);
            if (dist >= p[6]) continue;
            // Cai suave até zero no alcance; a face de costas não recebe.
            double at = 1 - dist / p[6];
            at *= at;
            double k = dist < 1.0e-6 ? 1 : Math.max(0, (nx * lx + ny * ly + nz * lz) / dist);
            r += p[3] * k * at;
            g += p[4] * k * at;
            b += p[5] * k * at;
        }
        return new double[]{r * ganho, g * ganho, b * ganho};
    }

    /** Névoa (0..nevoaMax) no ponto, pela distância horizontal ao centro do cofre. */
    public double nevoa(double x, double y, double z) {
        if (nevoaMax <= 0) return 0;
        return nevoaMax * CofreMat.suave((Math.hypot(x, z) - NEVOA_PERTO) / (NEVOA_LONGE - NEVOA_PERTO));
    }
}
