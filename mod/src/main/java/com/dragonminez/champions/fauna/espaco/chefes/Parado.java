package com.dragonminez.champions.fauna.espaco.chefes;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Quem FICOU PARADO: amostras (posição + tempo) por jogador; parado = nenhuma amostra na janela
 * se afastou da amostra mais recente além do limiar.
 */
public final class Parado {

    /**
     * Oldest samples are dropped first. The window that can be judged is limited by how far back
     * 64 samples reach.
     */
    private static final int MAX_AMOSTRAS = 64;
    private final Map<String, ArrayDeque<double[]>> amostras = new HashMap<>(); // {t, x, y, z}

    public void amostra(String quem, V3 p, long agoraMs) {
        if (quem == null || p == null) return;
        var d = amostras.computeIfAbsent(quem, k -> new ArrayDeque<>());
        // Samples must arrive in time order, because peekLast is taken as the most recent.
        d.addLast(new double[]{agoraMs, p.x(), p.y(), p.z()});
        while (d.size() > MAX_AMOSTRAS) d.pollFirst();
    }

    /** Ficou parado (dentro de {@code limiar} blocos da amostra mais recente) por pelo menos
     *  {@code janelaMs} — com alguma amostra do início da janela presente. */
    public boolean parado(String quem, long agoraMs, long janelaMs, double limiar) {
        ArrayDeque<double[]> d = amostras.get(quem);
        if (d == null || d.isEmpty()) return false;
        double[] ult = d.peekLast();
        long desde = agoraMs - Math.max(0, janelaMs);
        boolean cobriu = false;
        double l2 = limiar * limiar;
        for (double[] a : d) {
            // Accepts samples up to 300 ms before the window start, so sampling that does not line
            // up exactly with the start still counts.
            if (a[0] < desde - 300) continue;              // antiga demais
            // Without a sample from the start of the window, the answer is false, even if the
            // player has not moved.
            if (a[0] <= desde) cobriu = true;              // há amostra do início da janela
            double dx = a[1] - ult[1], dy = a[2] - ult[2], dz = a[3] - ult[3];
            // Compares squared distances, so no square root is needed. A single distant sample is
            // enough to fail.
            if (dx * dx + dy * dy + dz * dz > l2) return false;
        }
        return cobriu;
    }

    /** Deslocamento máximo na janela, em relação à amostra mais recente. */
    public double andou(String quem, long agoraMs, long janelaMs) {
        ArrayDeque<double[]> d = amostras.get(quem);
        if (d == null || d.isEmpty()) return 0;
        double[] ult = d.peekLast();
        long desde = agoraMs - Math.max(0, janelaMs);
        double m = 0;
        for (double[] a : d) {
            // Unlike parado, there is no 300 ms tolerance here. With no samples in the window the
            // result is 0.
            if (a[0] < desde) continue;
            double dx = a[1] - ult[1], dy = a[2] - ult[2], dz = a[3] - ult[3];
            m = Math.max(m, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return m;
    }

    public void esquecer(String quem) { amostras.remove(quem); }

    public void limpar() { amostras.clear(); }
}
