/*
 * Pure rules for the sphere hunt, using no game state. They turn the config into world positions,
 * treat found spheres as bits of an int mask, count and filter spheres by quest objective, and
 * pick spheres by distance. Rede adds collection by staying near a sphere for a set time.
 */
package com.dragonminez.champions.sagasuper.navio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NavioEsferasRegras {

    /**
     * indice is the position in the config list and also the mask bit. estrelas is clamped to
     * 1..7, and objetivo is the first objective index at which the sphere counts.
     */
    public record Esfera(int indice, int estrelas, int objetivo, double x, double y, double z) {
        public double dist(double px, double py, double pz) {
            double dx = px - x, dy = py - y, dz = pz - z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /**
     * ALTURA lifts the sphere above its marker; CORPO moves the player's feet to body height in
     * every distance check.
     */
    public static final double ALTURA = 0.6;

    public static final double CORPO = 0.9;

    private NavioEsferasRegras() {
    }

    public static List<Esfera> resolver(NavioSagaConfig cfg, NavioSagaConfig.Ancora ancora) {
        List<Esfera> out = new ArrayList<>();
        if (cfg == null || ancora == null) return out;
        List<NavioSagaConfig.Esfera> lista = cfg.esferas.lista;
        // At most 31 spheres, one bit each in the found mask.
        for (int i = 0; i < lista.size() && i < 31; i++) {
            NavioSagaConfig.Esfera esfera = lista.get(i);
            NavioMarcadores.Ponto ponto = cfg.ponto(esfera.marcador);
            // A sphere with no known marker is skipped, but indice still keeps its config
            // position, so mask bits stay stable.
            if (ponto == null) continue;
            double[] w = ancora.ponto(ponto);
            out.add(new Esfera(i, Math.max(1, Math.min(7, esfera.estrelas)),
                    Math.max(0, esfera.objetivo), w[0], w[1] + ALTURA, w[2]));
        }
        return out;
    }

    public static boolean achada(int mascara, int indice) {
        // Indices outside 0..30 are never found, and marcar leaves the mask unchanged for them.
        // Example: marcar(0b101, 1) gives 0b111.
        return indice >= 0 && indice < 31 && ((mascara >>> indice) & 1) == 1;
    }

    public static int marcar(int mascara, int indice) {
        return indice < 0 || indice >= 31 ? mascara : mascara | (1 << indice);
    }

    public static int contar(int mascara, List<Esfera> esferas, int ateObjetivo) {
        int n = 0;
        for (Esfera e : esferas) {
            if (e.objetivo() <= ateObjetivo && achada(mascara, e.indice())) n++;
        }
        return n;
    }

    public static int existem(List<Esfera> esferas, int ateObjetivo) {
        int n = 0;
        for (Esfera e : esferas) {
            if (e.objetivo() <= ateObjetivo) n++;
        }
        return n;
    }

    public static int total(int mascara, List<Esfera> esferas) {
        return contar(mascara, esferas, Integer.MAX_VALUE);
    }

    /**
     * Returns the first objective whose progress is below its requirement, or the length when all
     * are met. Example: [3,0] vs [3,2] gives 1. requerido must be at least as long as atual.
     */
    public static int objetivoAtual(int[] atual, int[] requerido) {
        for (int i = 0; i < atual.length; i++) {
            if (atual[i] < requerido[i]) return i;
        }
        return atual.length;
    }

    public static List<Esfera> visiveis(int mascara, List<Esfera> esferas, int objetivoAtual) {
        List<Esfera> out = new ArrayList<>();
        for (Esfera e : esferas) {
            if (!achada(mascara, e.indice()) && e.objetivo() <= objetivoAtual) out.add(e);
        }
        return out;
    }

    /**
     * The nearest sphere within raio wins; on equal distances the earlier one in the list is kept.
     */
    public static Esfera alcancada(List<Esfera> visiveis, double px, double py, double pz, double raio) {
        Esfera melhor = null;
        double melhorDist = Double.MAX_VALUE;
        for (Esfera e : visiveis) {
            double d = e.dist(px, py + CORPO, pz);
            if (d <= raio && d < melhorDist) {
                melhor = e;
                melhorDist = d;
            }
        }
        return melhor;
    }

    public static Esfera maisPerto(List<Esfera> visiveis, double px, double py, double pz) {
        Esfera melhor = null;
        double melhorDist = Double.MAX_VALUE;
        for (Esfera e : visiveis) {
            double d = e.dist(px, py + CORPO, pz);
            if (d < melhorDist) {
                melhor = e;
                melhorDist = d;
            }
        }
        return melhor;
    }

    // Accumulates time spent within range of each sphere; a sphere is collected once the wait is reached.
    public static final class Rede {

        private final long[] perto = new long[31];

        private long ultimo = Long.MIN_VALUE;

        /**
         * The elapsed time is clamped to 0..2000 ms and the first call adds 0. Example: calls
         * every 500 ms with esperaMs 3000 complete on the seventh call. Leaving a sphere's range
         * resets its time. When several complete together, only the first is returned and the
         * others keep their time.
         */
        public Esfera passo(long agoraMs, List<Esfera> visiveis, double px, double py, double pz,
                            double raioRede, long esperaMs) {
            long delta = ultimo == Long.MIN_VALUE ? 0 : Math.max(0, Math.min(2000, agoraMs - ultimo));
            ultimo = agoraMs;

            boolean[] tocada = new boolean[31];
            Esfera completa = null;

            for (Esfera e : visiveis) {
                if (e.dist(px, py + CORPO, pz) > raioRede) continue;
                tocada[e.indice()] = true;
                perto[e.indice()] += delta;
                if (perto[e.indice()] >= esperaMs && completa == null) completa = e;
            }

            for (int i = 0; i < 31; i++) {
                if (!tocada[i]) perto[i] = 0;
            }

            // The returned sphere's timer restarts, so it does not count again right away.
            if (completa != null) perto[completa.indice()] = 0;
            return completa;
        }

        public void zerar() {
            Arrays.fill(perto, 0);
            ultimo = Long.MIN_VALUE;
        }
    }
}
