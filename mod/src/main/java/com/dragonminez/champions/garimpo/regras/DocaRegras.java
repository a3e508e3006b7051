/*
 * Rules for the dock: the remaining time of a shared combat timer, rounding to whole seconds,
 * where to place a player pushed outside a barrier, the exit countdown state machine, progress
 * fill counts, and a per-stage percentage looked up by the number alive.
 */
package com.dragonminez.champions.garimpo.regras;

public final class DocaRegras {

    public static final int NADA = 0;
    public static final int COMECOU = 1;
    public static final int CANCELOU = 2;
    public static final int SAIU = 3;

    private DocaRegras() {}

    public static long combateRestanteMs(long agoraMs, long aInicioMs, long bInicioMs, long duracaoMs) {
        if (duracaoMs <= 0L) return 0L;
        // The later of the two starts counts, and if both are non-positive there is no timer.
        // Example: starts 1000 and 3000, duration 5000, now 6000 gives 2000.
        long comeco = Math.max(aInicioMs, bInicioMs);
        if (comeco <= 0L) return 0L;
        long restante = (comeco + duracaoMs) - agoraMs;
        return restante > 0L ? restante : 0L;
    }

    public static long segundos(long ms) {
        // Rounds up, so 1001 ms shows as 2 s.
        return ms <= 0L ? 0L : (ms + 999L) / 1000L;
    }

    public static double[] destinoBarreira(double cx, double cy, double cz, double raio,
                                           double onDuraX, double onDuraY, double onDuraZ,
                                           boolean temOnde, double onDeX, double onDeY, double onDeZ,
                                           double folga, double slopMax) {
        // A previous position is reused when it is finite and just outside the radius, no further
        // than slopMax beyond it.
        if (temOnde && Double.isFinite(onDeX) && Double.isFinite(onDeY) && Double.isFinite(onDeZ)) {
            double dx = onDeX - cx;
            double dy = onDeY - cy;
            double dz = onDeZ - cz;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > raio && d <= raio + Math.max(0.0, slopMax)) {
                return new double[] { onDeX, onDeY, onDeZ };
            }
        }
        // Otherwise the player is pushed out horizontally along the line from the centre and keeps
        // their Y; with the centre at the origin, radius 10, position x 3 z 4 and folga 1, this
        // gives x 6.6 z 8.8. A position within 0.001 of the centre falls back to the +X direction.
        double ax = onDuraX - cx;
        double az = onDuraZ - cz;
        double len = Math.sqrt(ax * ax + az * az);
        if (len < 1.0E-3) {
            ax = 1.0;
            az = 0.0;
            len = 1.0;
        }
        double passo = raio + Math.max(0.5, folga);
        return new double[] { cx + ax / len * passo, onDuraY, cz + az / len * passo };
    }

    /**
     * estado is a caller-owned two-slot array kept between calls: slot 0 is set once the player
     * has been outside the dock, and slot 1 holds the countdown start or 0. A countdown starts
     * only inside the dock after having been outside, and it ends with CANCELOU on leaving, losing
     * the dock, or podeSair turning false.
     */
    public static int passoSaida(long[] estado, boolean temDoca, boolean dentro, boolean podeSair, long agoraMs, long duracaoMs) {
        boolean tinhaContagem = estado[1] > 0L;
        if (!temDoca) {
            estado[0] = 0L;
            estado[1] = 0L;
            return tinhaContagem ? CANCELOU : NADA;
        }
        if (!dentro) {
            estado[0] = 1L;
            estado[1] = 0L;
            return tinhaContagem ? CANCELOU : NADA;
        }
        if (estado[0] == 0L) return NADA;
        if (!podeSair) {
            estado[1] = 0L;
            return tinhaContagem ? CANCELOU : NADA;
        }
        if (!tinhaContagem) {
            // Kept at least 1 so that a start at time 0 is not mistaken for no countdown.
            estado[1] = Math.max(1L, agoraMs);
            return duracaoMs <= 0L ? sair(estado) : COMECOU;
        }
        return (agoraMs - estado[1]) >= duracaoMs ? sair(estado) : NADA;
    }

    private static int sair(long[] estado) {
        estado[0] = 0L;
        estado[1] = 0L;
        return SAIU;
    }

    public static int cheios(long decorridoMs, long duracaoMs, int total) {
        if (total <= 0) return 0;
        if (duracaoMs <= 0L || decorridoMs >= duracaoMs) return total;
        if (decorridoMs <= 0L) return 0;
        // Proportional and rounded down: 1500 ms of 6000 with total 8 gives 2.
        return (int) Math.min((long) total, Math.max(0L, decorridoMs * total / duracaoMs));
    }

    public static double pctEtapa(double[] lista, int vivos, double padrao) {
        double p = padrao;
        if (lista != null && lista.length > 0) {
            // vivos becomes a 1-based index and is clamped, so with [0.5, 0.3, 0.2] two alive
            // gives 0.3 and five gives 0.2; NaN or infinity becomes 0, and the result is kept
            // within 0..1.
            p = lista[Math.max(0, Math.min(lista.length - 1, vivos - 1))];
        }
        if (!Double.isFinite(p)) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D, p));
    }
}
