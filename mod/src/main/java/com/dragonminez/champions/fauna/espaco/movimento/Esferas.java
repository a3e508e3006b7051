/*
 * Holds a growable set of spheres as parallel arrays indexed from 0 to tamanho()-1, each with a
 * center, bounding radius, kind byte, optional surface and caller key. Every successful add and
 * every clear bumps versao, so readers can spot a changed set by comparing versions. Accessors do
 * not check against tamanho(), so indices past it may read values left behind by limpar.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

import java.util.Arrays;

/**
 * Conjunto versionado de esferas (planetas, pedras e outros) em arrays
 * paralelos.
 */
public final class Esferas {

    /**
     * Kind codes stored per sphere in tipo; adicionar accepts any byte.
     */
    public static final byte PLANETA = 0;
    public static final byte PEDRA = 1;
    public static final byte OUTRO = 2;

    /** Conjunto vazio compartilhado; nao aceita esferas. */
    public static final Esferas VAZIA = new Esferas(0);

    private double[] x, y, z, r;
    private byte[] tipo;
    private Superficie[] sup;
    private long[] chave;
    private int n;
    private int versao;

    public Esferas(int capacidade) {
        int c = Math.max(0, capacidade);
        this.x = new double[c];
        this.y = new double[c];
        this.z = new double[c];
        this.r = new double[c];
        this.tipo = new byte[c];
        this.sup = new Superficie[c];
        this.chave = new long[c];
    }

    /**
     * Only sup is nulled; the numeric arrays keep old values, but n of 0 hides them. Bumps the
     * version even when already empty.
     */
    public void limpar() {
        if (n > 0) {
            Arrays.fill(sup, 0, n, null); // solta referencias as superficies
        }
        n = 0;
        versao++;
    }

    public int adicionar(double cx, double cy, double cz, double raioEnvolvente,
                         byte tipoCorpo, Superficie superficie, long chaveEstavel) {
        if (this == VAZIA) {
            throw new IllegalStateException("Esferas.VAZIA \u00e9 imut\u00e1vel");
        }
        // Rejects non-finite centers and any radius not above zero, NaN included, returning -1
        // without touching the version.
        if (!Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cz)
                || !(raioEnvolvente > 0)) {
            return -1;
        }
        if (n == x.length) {
            crescer();
        }
        x[n] = cx;
        y[n] = cy;
        z[n] = cz;
        r[n] = raioEnvolvente;
        tipo[n] = tipoCorpo;
        sup[n] = superficie;
        chave[n] = chaveEstavel;
        versao++;
        return n++;
    }

    private void crescer() {
        // Doubling with a floor of 8, so a zero-capacity set grows to 8, then 16, then 32.
        int c = Math.max(8, x.length * 2);
        x = Arrays.copyOf(x, c);
        y = Arrays.copyOf(y, c);
        z = Arrays.copyOf(z, c);
        r = Arrays.copyOf(r, c);
        tipo = Arrays.copyOf(tipo, c);
        sup = Arrays.copyOf(sup, c);
        chave = Arrays.copyOf(chave, c);
    }

    /**
     * Re-adds each source entry through adicionar, so the version rises once per entry plus once
     * for the clear.
     */
    public void copiarDe(Esferas outra) {
        limpar();
        for (int i = 0; i < outra.n; i++) {
            adicionar(outra.x[i], outra.y[i], outra.z[i], outra.r[i],
                    outra.tipo[i], outra.sup[i], outra.chave[i]);
        }
    }

    public int tamanho() {
        return n;
    }

    public int versao() {
        return versao;
    }

    public double x(int i) {
        return x[i];
    }

    public double y(int i) {
        return y[i];
    }

    public double z(int i) {
        return z[i];
    }

    public double raio(int i) {
        return r[i];
    }

    public byte tipo(int i) {
        return tipo[i];
    }

    public long chave(int i) {
        return chave[i];
    }

    public Superficie superficie(int i) {
        return sup[i];
    }

    /**
     * Raio da superficie real na direcao dada, limitado pelo raio da esfera
     * envolvente.
     */
    public double raioNa(int i, double dx, double dy, double dz) {
        // Surface value capped by the bounding radius: with r 50, a surface radius of 42 gives 42
        // and 60 gives 50; a null surface, a zero direction or a non-finite or non-positive value
        // falls back to r.
        Superficie s = sup[i];
        if (s == null) {
            return r[i];
        }
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1.0e-9) {
            return r[i];
        }
        double v = s.raio(dx / l, dy / l, dz / l);
        if (!Double.isFinite(v) || v <= 0) {
            return r[i];
        }
        return Math.min(v, r[i]);
    }

    public int indice(long chaveEstavel) {
        // Linear scan returning the first match, or -1; duplicate keys resolve to the lowest
        // index.
        for (int i = 0; i < n; i++) {
            if (chave[i] == chaveEstavel) {
                return i;
            }
        }
        return -1;
    }

    public double distanciaSuperficie(int i, double px, double py, double pz) {
        double dx = px - x[i];
        double dy = py - y[i];
        double dz = pz - z[i];
        // Measured to the bounding radius, not the real surface; negative inside.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) - r[i];
    }
}
