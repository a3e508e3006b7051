/*
 * Describes a fired projectile by its speed, radius, lifetime in ms, damage, posture, level and an
 * optional origin point. The empty constructor keeps the field defaults.
 */
package com.dragonminez.champions.armas.logica;

/** Definição de um projétil disparado. */
public final class ProjetilDef {
    public double vel = 20;
    public double raio = 0.55;
    public double vidaMs = 1200;
    public double dano = 1, postura = 8;
    public int nivel;
    /** Ponto de origem opcional. */
    public double[] ponto;
    public double voltaMs;
    public int perfura;

    public ProjetilDef() {}

    /**
     * Leaves voltaMs and perfura at zero. The ponto array is stored by reference, not copied.
     */
    public ProjetilDef(double vel, double raio, double vidaMs, double dano, double postura, int nivel, double[] ponto) {
        this.vel = vel; this.raio = raio; this.vidaMs = vidaMs;
        this.dano = dano; this.postura = postura;
        this.nivel = nivel; this.ponto = ponto;
    }
}
