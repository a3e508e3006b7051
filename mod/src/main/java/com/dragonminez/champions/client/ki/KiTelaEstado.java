/*
 * Holds mutable numeric state and a seed; zerar sets every field to zero except claraoOnde, which
 * returns to 1.
 */
package com.dragonminez.champions.client.ki;

public final class KiTelaEstado {
    public double tick, conc, batida;
    public double vinheta, linhas, calor, alvo;
    public double clarao, claraoOnde = 1, claraoIdade;
    public double franja, borda, barras;
    public int semente;

    public void zerar() {
        tick = conc = batida = 0;
        vinheta = linhas = calor = alvo = 0;
        clarao = claraoIdade = 0; claraoOnde = 1;
        franja = borda = barras = 0;
        semente = 0;
    }
}
