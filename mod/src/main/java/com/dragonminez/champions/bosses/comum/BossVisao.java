/*
 * Mutable snapshot of a whole boss event for display. It holds identity keys, phase id with its
 * start and end, location and zone radius, bar and posture fractions, fighter and portal counts,
 * anchors and end reason.
 */
package com.dragonminez.champions.bosses.comum;

import java.util.ArrayList;
import java.util.List;

public final class BossVisao {

    public String id = "";
    public String categoria = "mundial";
    public String bossId = "";
    public String nomeKey = "";
    public String tituloKey = "";
    /**
     * Starts as the id of BossFase.INATIVO, just as categoria starts as that of
     * BossCategoria.MUNDIAL.
     */
    public String fase = "inativo";
    public long faseInicioMs;
    public long faseFimMs;
    public String planeta = "";
    public String pontoId = "";
    public String pontoNomeKey = "";
    public String dim = "";
    public double x;
    public double y;
    public double z;
    public float raioZona;
    public float barra = 1f;
    public float postura = 1f;
    public int lutadores;
    public int noPortal;
    public int frentes;
    public int vagasPorFrente;
    public boolean aberto;
    public boolean tregua;
    public boolean enfurecido;
    public int ancorasCheias;
    public int ancorasTotal;
    /**
     * Starts empty rather than null.
     */
    public List<String> fasesBarra = new ArrayList<>();
    public int faseBarra;
    public String motivoFim = "";
    public long zeroMs;
    public int ameaca;
}
