/*
 * Holds one damage event. The names, flags, amount and impact point are fixed at creation. The
 * public fields fator (starting at 1.0), cancelado and curaAlvo can be changed afterwards.
 */
package com.dragonminez.champions.realidades.regras;

import java.util.UUID;

public final class Dano {
    public final String alvo;
    public final String atacante;
    public final boolean alvoJogador, atacanteJogador;
    public final boolean ki;
    public final double valor;
    public final double ix, iy, iz;
    public final boolean temImpacto;

    public double fator = 1.0;
    public boolean cancelado;
    public double curaAlvo;

    public Dano(String alvo, String atacante, boolean alvoJogador, boolean atacanteJogador,
                boolean ki, double valor, double ix, double iy, double iz, boolean temImpacto) {
        // Null names become "". The amount is floored at 0, so a negative value is stored as 0.
        this.alvo = alvo == null ? "" : alvo;
        this.atacante = atacante == null ? "" : atacante;
        this.alvoJogador = alvoJogador;
        this.atacanteJogador = atacanteJogador;
        this.ki = ki;
        this.valor = Math.max(0, valor);
        this.ix = ix; this.iy = iy; this.iz = iz; this.temImpacto = temImpacto;
    }

    public UUID alvoUuid() { return uuid(alvo); }
    public UUID atacanteUuid() { return uuid(atacante); }

    /**
     * Returns null for null, empty or malformed text instead of throwing, so callers must check
     * the result.
     */
    static UUID uuid(String s) {
        try { return s != null && !s.isEmpty() ? UUID.fromString(s) : null; }
        catch (IllegalArgumentException e) { return null; }
    }
}
