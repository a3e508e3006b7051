package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.List;
import java.util.TreeSet;

/**
 * A régua de tempo da cena: converte o tick do arquivo no instante de cena, que anda mais devagar
 * dentro dos trechos com fator menor que 1.
 */
public final class Tempo {

    record Trecho(double de, double ate, double fator) { }

    /** Sem trechos: cena == tick. */
    public static final Tempo REAL = new Tempo(List.of());

    private final double[] corte;      // ticks do arquivo onde o fator muda (começa em 0)
    private final double[] acumulado;  // tempo de cena no início de cada trecho
    private final double[] fator;

    Tempo(List<Trecho> trechos) {
        // `TreeSet` sorts the boundaries and drops duplicates; negative ends are clamped to 0.
        TreeSet<Double> marcas = new TreeSet<>();
        marcas.add(0D);
        for (Trecho t : trechos) {
            marcas.add(Math.max(0D, t.de));
            marcas.add(Math.max(0D, t.ate));
        }
        int n = marcas.size();
        this.corte = new double[n];
        this.acumulado = new double[n];
        this.fator = new double[n];
        int i = 0;
        for (double m : marcas) this.corte[i++] = m;
        for (int k = 0; k < n; k++) {
            // The factor of each interval is sampled at its midpoint. The last interval has no
            // end, so it is sampled one tick past its start. Where segments overlap, the slowest
            // factor wins.
            double meio = (k + 1 < n) ? (this.corte[k] + this.corte[k + 1]) / 2D : this.corte[k] + 1D;
            double f = 1D; // sobrepostos: o mais lento vale
            for (Trecho t : trechos) {
                if (meio >= t.de && meio < t.ate) f = Math.min(f, t.fator);
            }
            this.fator[k] = f;
            // Example: one segment 10–20 at 0.5 gives `corte` [0, 10, 20], `fator` [1, 0.5, 1] and
            // `acumulado` [0, 10, 15]. Tick 30 then maps to 15 + 10 = 25.
            this.acumulado[k] = (k == 0) ? 0D : this.acumulado[k - 1] + (this.corte[k] - this.corte[k - 1]) * this.fator[k - 1];
        }
    }

    private int indice(double tick) {
        int k = this.corte.length - 1;
        while (k > 0 && tick < this.corte[k]) k--;
        return k;
    }

    /** O instante de cena correspondente ao tick do arquivo. */
    public double cena(double tick) {
        // A tick ≤ 0 is returned unchanged, without scaling. NaN and negative infinity become 0.
        if (!(tick > 0D)) return Double.isFinite(tick) ? tick : 0D;
        int k = indice(tick);
        return this.acumulado[k] + (tick - this.corte[k]) * this.fator[k];
    }

    /** O quanto o tempo de cena anda por tick real neste ponto. */
    public double fator(double tick) {
        return (tick >= 0D) ? this.fator[indice(tick)] : 1D;
    }
}
