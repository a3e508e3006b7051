/*
 * Tracks ore for one player across seven slots: carga is what is being carried, and remessa is
 * what guardar has moved out of it or remeter has added. Each slot has a teto that limits carga
 * plus remessa, while capacidade limits only the carried total. minerar and remeter check against
 * these limits through GarimpoRegras, and cair and perderCarga take only from carga, so they never
 * reduce remessa.
 */
package com.dragonminez.champions.garimpo.regras;

public final class Carga {

    /**
     * Public and mutable; writes made directly to it bypass the teto and capacidade checks.
     */
    public final int[] carga = new int[7];

    public final int[] remessa = new int[7];

    private final int[] teto = new int[7];

    private int capacidade;

    public Carga(int[] teto, int capacidade) {
        definirTeto(teto, capacidade);
    }

    public void definirTeto(int[] novoTeto, int novaCapacidade) {
        for (int i = 0; i < teto.length; i++) {
            teto[i] = novoTeto != null && i < novoTeto.length ? Math.max(0, novoTeto[i]) : 0;
        }
        // Capacity never drops below 1, and missing or negative teto entries become 0.
        this.capacidade = Math.max(1, novaCapacidade);
    }

    /**
     * Can only lower each cap, never raise it; entries beyond the length of minimos are left
     * alone.
     */
    public void limitarTeto(int[] minimos) {
        if (minimos == null) return;
        for (int i = 0; i < teto.length && i < minimos.length; i++) {
            teto[i] = Math.min(teto[i], Math.max(0, minimos[i]));
        }
    }

    public int teto(int minerio) { return teto[minerio]; }

    public int capacidade() { return capacidade; }

    public int totalCarga() {
        int s = 0;
        for (int v : carga) s += v;
        return s;
    }

    public int totalRemessa() {
        int s = 0;
        for (int v : remessa) s += v;
        return s;
    }

    public boolean cheia() { return totalCarga() >= capacidade; }

    public boolean tetoCheio(int minerio) {
        return carga[minerio] + remessa[minerio] >= teto[minerio];
    }

    public boolean tudoNoTeto() {
        for (int i = 0; i < teto.length; i++) {
            // Slots with a zero cap are skipped, so when every cap is 0 this returns true.
            if (teto[i] <= 0) continue;
            if (!tetoCheio(i)) return false;
        }
        return true;
    }

    public int minerar(int minerio, int quantidade) {
        // The cap counts remessa too, so ore already guarded still uses up room; the result is
        // then cut again to what the carried capacity allows.
        int q = GarimpoRegras.cabeNoTeto(carga[minerio] + remessa[minerio], teto[minerio], quantidade);
        q = GarimpoRegras.cabeNaCarga(totalCarga(), capacidade, q);
        carga[minerio] += q;
        return q;
    }

    public int remeter(int minerio, int max) {
        // Only the per-ore cap applies here, not capacidade, because the amount goes straight to
        // remessa.
        int q = GarimpoRegras.cabeNoTeto(carga[minerio] + remessa[minerio], teto[minerio], max);
        remessa[minerio] += q;
        return q;
    }

    public int guardar() {
        int total = 0;
        for (int i = 0; i < carga.length; i++) {
            // Moves everything carried into remessa and returns how much moved.
            remessa[i] += carga[i];
            total += carga[i];
            carga[i] = 0;
        }
        return total;
    }

    public int[] cair(double taxa) {
        int[] perdido = GarimpoRegras.perdaAoCair(carga, taxa);
        for (int i = 0; i < carga.length; i++) {
            carga[i] -= perdido[i];
        }
        return perdido;
    }

    public int perderCarga() {
        int total = 0;
        for (int i = 0; i < carga.length; i++) {
            total += carga[i];
            carga[i] = 0;
        }
        return total;
    }

    /**
     * Returns a clone so callers cannot change the caps directly.
     */
    public int[] tetos() { return teto.clone(); }
}
