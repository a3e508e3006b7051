/*
 * Records a moving entity over a sliding time window. amostra writes position and rotation samples
 * into fixed ring arrays, and acao queues timed actions with a direction. trecho copies the
 * samples and actions between two times into a Trecho, whose posicao interpolates linearly. ini
 * marks the oldest slot and n the count, shared by all six arrays.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class EcoRegistro {

    /**
     * EcoPose.clipeDaAcao maps these codes to clips. EcoReplay tests action types against its own
     * GOLPE_SOCO and GOLPE_KI, which equal SOCO and KI while all stay 0 and 1.
     */
    public static final int SOCO = 0;
    public static final int KI = 1;
    public static final int DASH = 2;
    public static final int FORMA = 3;

    public record Acao(long t, int tipo, double dx, double dy, double dz) {}

    private final long janelaMs;
    private final long amostraMs;

    private final long[] ts;
    private final double[] xs;
    private final double[] ys;
    private final double[] zs;
    private final float[] yaws;
    private final float[] pitchs;
    private int ini;
    private int n;

    private final ArrayDeque<Acao> acoes = new ArrayDeque<>();

    /**
     * Capacity is the window over the interval plus 8 spare slots, so 5000 ms at 50 ms gives 108;
     * an interval below 1 becomes 1.
     */
    public EcoRegistro(long janelaMs, long amostraMs) {
        this.janelaMs = janelaMs;
        this.amostraMs = Math.max(1, amostraMs);
        int cap = (int) (janelaMs / this.amostraMs) + 8;
        ts = new long[cap];
        xs = new double[cap];
        ys = new double[cap];
        zs = new double[cap];
        yaws = new float[cap];
        pitchs = new float[cap];
    }

    public void amostra(long t, double x, double y, double z, float yaw, float pitch) {
        // Samples less than amostraMs after the newest are skipped. An earlier time gives a
        // negative gap and is skipped too, so stored times stay ascending.
        if (n > 0 && t - ts[(ini + n - 1) % ts.length] < amostraMs) {
            return;
        }
        int idx;
        // When the ring is full, the oldest slot is reused and ini moves on.
        if (n == ts.length) {
            idx = ini;
            ini = (ini + 1) % ts.length;
        } else {
            idx = (ini + n) % ts.length;
            n++;
        }
        ts[idx] = t;
        xs[idx] = x;
        ys[idx] = y;
        zs[idx] = z;
        yaws[idx] = yaw;
        pitchs[idx] = pitch;
    }

    public void acao(long t, int tipo, double dx, double dy, double dz) {
        acoes.addLast(new Acao(t, tipo, dx, dy, dz));
        // Trimming only looks at the front, dropping actions older than the newest action's time
        // minus the window minus 1000 ms, so out-of-order actions can linger.
        while (!acoes.isEmpty() && acoes.peekFirst().t < t - janelaMs - 1000) {
            acoes.pollFirst();
        }
    }

    public int amostras() {
        return n;
    }

    /**
     * Keeps one sample before de so interpolation can start at de, and leaves out samples at or
     * after ate; actions use the plain range de <= t < ate. With samples at 0, 100, 200 and 300,
     * de 150 and ate 300 give samples 100 and 200. If every sample is before de, only the newest
     * one is kept.
     */
    public Trecho trecho(long de, long ate) {
        int prim = n;
        for (int k = 0; k < n; k++) {
            if (ts[(ini + k) % ts.length] >= de) {
                prim = k;
                break;
            }
        }
        int inicio = Math.max(0, prim - 1);
        int total = 0;
        for (int k = inicio; k < n; k++) {
            if (ts[(ini + k) % ts.length] < ate) {
                total++;
            }
        }
        long[] t = new long[total];
        double[] x = new double[total];
        double[] y = new double[total];
        double[] z = new double[total];
        float[] yaw = new float[total];
        float[] pitch = new float[total];
        int pos = 0;
        // This copy pass repeats the counting pass's bounds and test exactly, so the arrays fill
        // to total.
        for (int k = inicio; k < n && pos < total; k++) {
            int idx = (ini + k) % ts.length;
            if (ts[idx] < ate) {
                t[pos] = ts[idx];
                x[pos] = xs[idx];
                y[pos] = ys[idx];
                z[pos] = zs[idx];
                yaw[pos] = yaws[idx];
                pitch[pos] = pitchs[idx];
                pos++;
            }
        }
        List<Acao> acoesTrecho = new ArrayList<>();
        for (Acao acao : acoes) {
            if (acao.t >= de && acao.t < ate) {
                acoesTrecho.add(acao);
            }
        }
        return new Trecho(de, ate, t, x, y, z, yaw, pitch, acoesTrecho);
    }

    public static final class Trecho {
        public final long de;
        public final long ate;
        public final long[] t;
        public final double[] x;
        public final double[] y;
        public final double[] z;
        public final float[] yaw;
        public final float[] pitch;
        public final List<Acao> acoes;

        Trecho(long de, long ate, long[] t, double[] x, double[] y, double[] z,
               float[] yaw, float[] pitch, List<Acao> acoes) {
            this.de = de;
            this.ate = ate;
            this.t = t;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.acoes = acoes;
        }

        public boolean vazio() {
            return t.length == 0;
        }

        /**
         * Interpolates linearly at q, clamped to the ends, and an empty track gives zeros. With
         * samples (0, x 0) and (100, x 10), q 25 gives x 2.5.
         */
        public void posicao(long q, double[] saida) {
            int m = t.length;
            if (m == 0) {
                saida[0] = saida[1] = saida[2] = 0;
                return;
            }
            if (q <= t[0]) {
                saida[0] = x[0];
                saida[1] = y[0];
                saida[2] = z[0];
                return;
            }
            if (q >= t[m - 1]) {
                saida[0] = x[m - 1];
                saida[1] = y[m - 1];
                saida[2] = z[m - 1];
                return;
            }

            int lo = 0;
            int hi = m - 1;
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (t[mid] <= q) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            double u = (double) (q - t[lo]) / Math.max(1, t[hi] - t[lo]);
            saida[0] = x[lo] + (x[hi] - x[lo]) * u;
            saida[1] = y[lo] + (y[hi] - y[lo]) * u;
            saida[2] = z[lo] + (z[hi] - z[lo]) * u;
        }
    }
}
