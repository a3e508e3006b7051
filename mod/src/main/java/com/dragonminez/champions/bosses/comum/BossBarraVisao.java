/*
 * Plain mutable holder for one boss health-bar snapshot. The bar and posture fractions start full,
 * and the strings start empty.
 */
package com.dragonminez.champions.bosses.comum;

public final class BossBarraVisao {
    public String eventoId = "";
    public float barra = 1f;
    public float postura = 1f;
    public int faseBarra;
    public int lutadores;
    public boolean aberto;
    public boolean parada;
    public String origem = "bosses";
    public String nomeKey = "";
    public long agoraMs;
}
