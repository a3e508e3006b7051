/*
 * Gives a route's position, heading and speed at any epoch time by splitting time into fixed
 * periods, each with points from Pontos. For period n it builds an open curve through n's points
 * that ends at n+1's first point. Neighbour points come from the adjacent periods so consecutive
 * curves meet. Curves are cached four at a time, and curve time is seconds since the period's
 * start.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

public final class RotaSemanal {

    @FunctionalInterface
    public interface Pontos {
        double[][] de(long periodo);
    }

    private final Pontos pontos;
    private final long origemMs;
    private final long periodoMs;

    private final long[] chaves = {Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE};
    private final CurvaRota[] curvas = new CurvaRota[4];
    private int proxima;

    public RotaSemanal(Pontos pontos, long origemMs, long periodoMs) {
        if (periodoMs <= 0) throw new IllegalArgumentException("período ≤ 0");
        this.pontos = pontos;
        this.origemMs = origemMs;
        this.periodoMs = periodoMs;
    }

    public static RotaSemanal semanal(Pontos pontos) {
        return new RotaSemanal(pontos, Semana.ORIGEM_UTC_MS, Semana.SEMANA_MS);
    }

    public long periodo(long epochMs) {
        return Semana.indice(epochMs, origemMs, periodoMs);
    }

    /**
     * Every period consulted must supply at least one point, or IllegalStateException is thrown.
     */
    private double[][] validos(long n) {
        double[][] p = pontos.de(n);
        if (p == null || p.length == 0)
            throw new IllegalStateException("RotaSemanal: período " + n + " sem pontos");
        return p;
    }

    /**
     * Synchronized because the cache arrays are shared, and a miss replaces the oldest of the four
     * entries in turn.
     */
    public synchronized CurvaRota curva(long n) {
        for (int i = 0; i < chaves.length; i++)
            if (chaves[i] == n && curvas[i] != null) return curvas[i];

        double[][] atual = validos(n);
        double[][] seguinte = validos(n + 1);
        double[][] anterior = validos(n - 1);

        double[][] pts = new double[atual.length + 1][];
        System.arraycopy(atual, 0, pts, 0, atual.length);
        pts[atual.length] = seguinte[0];

        double[] antes = anterior[anterior.length - 1];
        // If the next period has only one point, the control point after the end comes from period
        // n+2.
        double[] depois = seguinte.length >= 2 ? seguinte[1] : validos(n + 2)[0];

        CurvaRota c = CurvaRota.aberta(pts, antes, depois, periodoMs / 1000.0);
        chaves[proxima] = n;
        curvas[proxima] = c;
        proxima = (proxima + 1) % chaves.length;
        return c;
    }

    private double tLocal(long epochMs, long n) {
        return (epochMs - Semana.inicio(n, origemMs, periodoMs)) / 1000.0;
    }

    public void posicao(long epochMs, double[] out3) {
        long n = periodo(epochMs);
        curva(n).posicao(tLocal(epochMs, n), out3);
    }

    public void frente(long epochMs, double[] out3) {
        long n = periodo(epochMs);
        curva(n).frente(tLocal(epochMs, n), out3);
    }

    public double velocidade(long epochMs) {
        long n = periodo(epochMs);
        return curva(n).velocidade(tLocal(epochMs, n));
    }

    /**
     * t is seconds after zeroMs, rounded to whole milliseconds.
     */
    public Curva comoCurva(long zeroMs) {
        RotaSemanal r = this;
        return new Curva() {
            @Override
            public void posicao(double t, double[] out3) {
                r.posicao(zeroMs + Math.round(t * 1000.0), out3);
            }

            @Override
            public void frente(double t, double[] out3) {
                r.frente(zeroMs + Math.round(t * 1000.0), out3);
            }

            @Override
            public double velocidade(double t) {
                return r.velocidade(zeroMs + Math.round(t * 1000.0));
            }
        };
    }
}
