package com.dragonminez.champions.ambiente.comum;

/**
 * Regra pura por trás do alcance do ciclo de Natal.
 */
public final class NatalAlcanceCalc {

    /** "Sem limite": raio tão grande que o fator de distância vira 1. */
    public static final double SEM_LIMITE = 1.0e7;
    /** Folga descontada da distância à caixa antes de comparar com o alcance. */
    public static final double FOLGA_CAIXA = 8.0;

    private NatalAlcanceCalc() {
    }

    /** Distância precisa exige valor positivo FINITO: NaN passaria calado por comparações. */
    static boolean valido(double raio) {
        // Rejects NaN and both infinities as well as zero and negatives, so an unset radius falls
        // back to "no limit".
        return Double.isFinite(raio) && raio > 0.0;
    }

    /**
     * Menor raio válido entre os três; sem nenhum válido, {@link #SEM_LIMITE}.
     */
    public static double alcance(double shenlong, double dragoniun, double dossel) {
        // Starting from SEM_LIMITE means three invalid radii give SEM_LIMITE, and a valid radius
        // above it is capped to it.
        double menor = SEM_LIMITE;
        if (valido(shenlong)) menor = Math.min(menor, shenlong);
        if (valido(dragoniun)) menor = Math.min(menor, dragoniun);
        if (valido(dossel)) menor = Math.min(menor, dossel);
        return menor;
    }

    /** Faixa de desbotamento: 20% do raio, limitada entre 8 e 48 e nunca maior que o raio. */
    public static double faixa(double alcance) {
        if (!valido(alcance)) return 0.0;
        // Example: radius 100 gives 20, radius 300 gives 60 clamped to 48, radius 5 gives 8 and
        // then 5, so the band never starts below zero.
        return Math.min(alcance, NatalCalc.clamp(alcance * 0.20, 8.0, 48.0));
    }

    /**
     * Fica cheio até o início da faixa e some ao chegar no alcance.
     */
    public static double fatorDistancia(double distancia, double alcance) {
        if (!valido(alcance)) return 0.0;
        // Written as a negated comparison so that a NaN distance also yields 0.
        if (!(distancia < alcance)) return 0.0;
        double f = faixa(alcance);
        // Example: radius 100 has a band of 20, so the factor is full up to 80 and reaches 0 at
        // 100.
        return 1.0 - NatalCalc.ss(alcance - f, alcance, distancia);
    }

    public static double fatorNevoa(double distancia, double nevoaInicio, double nevoaFim, double transparencia) {
        if (!Double.isFinite(nevoaInicio) || !Double.isFinite(nevoaFim)) return 0.0;
        // The 1e-4 floor avoids dividing by zero when start equals end; with the ends inverted,
        // the fog switches straight from 0 to full at nevoaInicio.
        double u = NatalCalc.clamp((distancia - nevoaInicio) / Math.max(nevoaFim - nevoaInicio, 1.0e-4), 0.0, 1.0);
        return u * NatalCalc.clamp(transparencia, 0.0, 1.0);
    }

    public static double visivel(double transparencia, double distancia, double alcance) {
        return NatalCalc.clamp(transparencia, 0.0, 1.0) * fatorDistancia(distancia, alcance);
    }

    /**
     * Faixa da borda: 15% do raio, limitada a 40 m e a 8 m por baixo.
     */
    public static double faixaBorda(double alcance) {
        if (!valido(alcance)) return 0.0;
        return Math.min(alcance, NatalCalc.clamp(alcance * 0.15, 8.0, 40.0));
    }

    /**
     * Fator da borda visível: 1 até perto da borda, 0 a partir do alcance.
     */
    public static double borda(double distancia, double alcance) {
        if (!valido(alcance) || !(distancia < alcance)) return 0.0;
        return 1.0 - NatalCalc.ss(alcance - faixaBorda(alcance), alcance, distancia);
    }

    public static double kDeco(double k) {

        // Below 0.05 this gives 0 and above 0.50 it gives 1.
        return NatalCalc.ss(0.05, 0.50, k);
    }

    /**
     * Caixa alinhada aos eixos dos pontos `{x,y,z,...}`, lidos a cada [passo] valores,
     * somada ao acumulado (ou nova, se ele for null). Retorna {xMin,yMin,zMin,xMax,yMax,zMax}.
     */
    public static double[] caixa(float[] pontosEspaco, int passo, double[] acumuladoOuNull) {
        double[] acc = acumuladoOuNull;
        // Null points or a step below 3 return the accumulator unchanged, which may itself be
        // null.
        if (pontosEspaco == null || passo < 3) return acc;
        // The i + 2 bound keeps a trailing partial triple from being read.
        for (int i = 0; i + 2 < pontosEspaco.length; i += passo) {
            float x = pontosEspaco[i];
            float y = pontosEspaco[i + 1];
            float z = pontosEspaco[i + 2];
            // Non-finite points are skipped, so input with none finite and no accumulator returns
            // null.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) continue;
            if (acc == null) {
                acc = new double[]{x, y, z, x, y, z};
            } else {
                if (x < acc[0]) acc[0] = x;
                if (y < acc[1]) acc[1] = y;
                if (z < acc[2]) acc[2] = z;
                if (x > acc[3]) acc[3] = x;
                if (y > acc[4]) acc[4] = y;
                if (z > acc[5]) acc[5] = z;
            }
        }
        return acc;
    }

    /** Distância do ponto (px,py,pz) ao AABB [0,1,2]=min [3,4,5]=max; 0 se dentro. */
    public static double distanciaCaixa(double px, double py, double pz, double[] minMax) {
        // A missing or short box counts as distance 0, the same as being inside it.
        if (minMax == null || minMax.length < 6) return 0.0;
        double dx = Math.max(0.0, Math.max(minMax[0] - px, px - minMax[3]));
        double dy = Math.max(0.0, Math.max(minMax[1] - py, py - minMax[4]));
        double dz = Math.max(0.0, Math.max(minMax[2] - pz, pz - minMax[5]));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Fora de alcance quando a distância à caixa, descontada a folga, já chegou ao alcance.
     */
    public static boolean foraDeAlcance(double px, double py, double pz, double[] minMax, double alcance) {
        // Example: distance 50 minus the 8 slack is 42, which is out of range for a radius of 42.
        // With no box this is -8 and never out for a positive range.
        return distanciaCaixa(px, py, pz, minMax) - FOLGA_CAIXA >= alcance;
    }
}
