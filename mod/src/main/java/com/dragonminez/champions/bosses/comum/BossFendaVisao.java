/*
 * Mutable snapshot of a boss rift: dimension and position, ring radius, anchors filled against
 * total, and several timestamps. It also carries flags and seconds about the viewing player being
 * in the ring or in free flight.
 */
package com.dragonminez.champions.bosses.comum;

import java.util.ArrayList;
import java.util.List;

public final class BossFendaVisao {

    public String eventoId = "";
    public String bossId = "";
    public String nomeKey = "";
    public String estado = "";
    public String dim = "";
    public double x;
    public double y;
    public double z;
    public float raioAnel;
    public float incha;
    /**
     * Boss life starts full at 1.
     */
    public float vidaBoss = 1f;
    public int semente;

    public int noAnel;
    public int dentro;
    public int ancorasCheias;
    public int ancorasTotal;
    public long inicioMs;
    public long rasgoMs;
    public long zeroMs;
    public long fimMs;
    public boolean entradaAberta;

    /**
     * Anchor entries as float arrays; starts as an empty list rather than null.
     */
    public List<float[]> ancoras = new ArrayList<>();

    public long agoraMs;
    public double fx;
    public double fy;
    public double fz;
    public long faseMs;
    public boolean vitoria;
    public boolean voceNoAnel;
    public boolean voceVooLivre;
    public float voceNoAnelSeg;
    public float vidaExtraSeg;
}
