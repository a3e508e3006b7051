package com.dragonminez.champions.eventoaovivo.servidor;

import java.util.function.Predicate;

/**
 * Ring buffer de posições recentes do jogador, cada uma com seu timestamp.
 */
public final class EvHistorico {

    /** Capacidade do buffer circular. */
    public static final int TAMANHO = 48;

    private final double[] ts = new double[TAMANHO];
    private final double[] xs = new double[TAMANHO], ys = new double[TAMANHO], zs = new double[TAMANHO];
    private int n = 0;
    private int fim = 0; // próxima posição de escrita

    public void anotar(double t, double x, double y, double z) {
        // tempo não avançou: sobrescreve a última amostra em vez de criar outra
        if (n > 0) {
            int u = (fim - 1 + TAMANHO) % TAMANHO;
            // A timestamp that is not later overwrites the last sample. This keeps ts strictly
            // increasing, which the interpolation in em depends on.
            if (t <= ts[u] + 1e-9) {
                xs[u] = x;
                ys[u] = y;
                zs[u] = z;
                ts[u] = Math.max(ts[u], t); // mantém o t máximo visto
                return;
            }
        }
        ts[fim] = t;
        xs[fim] = x;
        ys[fim] = y;
        zs[fim] = z;
        fim = (fim + 1) % TAMANHO;
        // Once full, each write replaces the oldest sample.
        if (n < TAMANHO) n++;
    }

    public void limpar() {
        // Old values stay in the arrays but become unreachable, since idx only spans n entries.
        n = 0;
        fim = 0;
    }

    public boolean vazio() {
        return n == 0;
    }

    private int idx(int i) {
        // Adding 2×TAMANHO keeps the result non-negative. For example, fim 5 and n 48 give
        // (5-48+0+96)%48 = 5 for the oldest.
        return (fim - n + i + TAMANHO * 2) % TAMANHO; // i-ésimo mais antigo
    }

    /** Posição interpolada no timestamp pedido, ou null se o buffer está vazio. */
    public double[] em(double t) {
        if (n == 0) return null;
        int a = idx(0), b = idx(n - 1);
        if (t <= ts[a]) return new double[]{xs[a], ys[a], zs[a]};
        if (t >= ts[b]) return new double[]{xs[b], ys[b], zs[b]};
        for (int i = 1; i < n; i++) {
            int j = idx(i), p = idx(i - 1);
            if (t <= ts[j]) {
                // The 1e-9 floor avoids division by zero between near-equal timestamps.
                double u = (t - ts[p]) / Math.max(1e-9, ts[j] - ts[p]);
                return new double[]{
                        xs[p] + (xs[j] - xs[p]) * u,
                        ys[p] + (ys[j] - ys[p]) * u,
                        zs[p] + (zs[j] - zs[p]) * u};
            }
        }
        return new double[]{xs[b], ys[b], zs[b]};
    }

    /**
     * Pergunta "existe posição minha (interpolada ou amostra real) que bate no predicado?" —
     * verifica a posição interpolada nas duas bordas do intervalo e qualquer amostra no meio.
     */
    public boolean algumEm(double t0, double t1, Predicate<double[]> teste) {
        if (n == 0) return false;
        // bordas interpoladas
        double[] p0 = em(t0);
        double[] p1 = em(t1);
        // em clamps outside the buffer, so an interval entirely past the history still tests the
        // nearest end sample.
        if (p0 != null && teste.test(p0)) return true;
        if (p1 != null && teste.test(p1)) return true;
        for (int i = 0; i < n; i++) {
            int j = idx(i);
            if (ts[j] >= t0 && ts[j] <= t1) {
                if (teste.test(new double[]{xs[j], ys[j], zs[j]})) return true;
            }
        }
        return false;
    }

    /** Intervalo entre as amostras que cercam t; depois da última, o tempo desde ela; antes da primeira ou vazio, infinito. */
    public double lacunaEm(double t) {
        if (n == 0) return Double.POSITIVE_INFINITY;
        int a = idx(0), b = idx(n - 1);
        if (t <= ts[a]) return Double.POSITIVE_INFINITY;
        if (t >= ts[b]) return t - ts[b];
        for (int i = 1; i < n; i++) {
            int j = idx(i), p = idx(i - 1);
            if (t <= ts[j]) return ts[j] - ts[p];
        }
        return 0;
    }

    /** Velocidade média (bloco/s) nos últimos ~0,5s, sobre a posição INTERPOLADA. */
    public double velocidade() {
        if (n < 2) return 0;
        double t1 = ts[idx(n - 1)];
        double t0 = t1 - 0.5;
        double[] p0 = em(t0);
        double[] p1 = em(t1);
        // With under 0.5 s of history, the real span is used, since em clamps t0 to the oldest
        // sample. The 0.05 s floor avoids huge speeds from tiny spans.
        double dt = Math.max(0.05, t1 - Math.max(t0, ts[idx(0)]));
        return Math.sqrt((p1[0] - p0[0]) * (p1[0] - p0[0]) + (p1[1] - p0[1]) * (p1[1] - p0[1])
                + (p1[2] - p0[2]) * (p1[2] - p0[2])) / dt;
    }
}
