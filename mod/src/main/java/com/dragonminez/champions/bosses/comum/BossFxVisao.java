/*
 * Mutable description of one world effect: id, dimension, position, radius, strength, timing,
 * color and extra text.
 */
package com.dragonminez.champions.bosses.comum;

public final class BossFxVisao {

    public String eventoId = "";
    public String fx = "";
    public String dim = "";
    public double x;
    public double y;
    public double z;
    public float raio;
    public float forca = 1f;
    public long inicioMs;
    public long duracaoMs;
    public int cor;
    public String extra = "";
    /**
     * The only field without a default, so it stays null unless set.
     */
    public String quem;
}
