/*
 * Mutable snapshot read by TrocaRegras.recusa and MotorTroca. Only lado 1 and 2 count as
 * swappable; modoForma defaults to true and ki to 1.0.
 */
package com.dragonminez.champions.divino.troca;

public final class SituacaoTroca {
    public int lado;
    public boolean temII;
    public boolean modoForma = true;
    public boolean emCena;
    public boolean fusao;
    public boolean ultimate;
    public boolean agarrao;
    public boolean carga;
    public boolean choque;
    public boolean trava;
    public boolean exausto;
    public boolean maldicao;
    public boolean preco;
    public boolean pvp;
    public boolean sala;
    public double ki = 1.0D;
    public double maestriaII;
    public int degrau;
    public int pingMs;
}
