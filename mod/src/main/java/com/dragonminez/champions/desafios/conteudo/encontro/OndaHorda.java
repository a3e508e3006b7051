/*
 * Runs a plain horde split into at least 2 waves, with a chance of one golden fugitive at a random
 * tick. It concludes after the budget is spent, any fugitive has appeared, a short delay has
 * passed and no unit remains.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Tema;

/** Horda genérica: ondas, e uma chance de um DOURADO passar fugindo. */
public class OndaHorda extends OndaBase {

    @Override public String tipo() { return "onda_horda"; }

    private int tDourado = -1;

    @Override
    protected void prepararOnda() {
        ctx.objetivo(ps("objetivo", "dsc.obj.horda"), "");
        double chance = p("chanceDourado", 0.25) + ctx.corrida().ajustes().soma("chance.dourado");
        // The base chance plus the run's chance.dourado adjustments decides whether a spawn time
        // is drawn; -1 means none is pending.
        if (alea.chance(chance)) tDourado = alea.entre(60, 300);
    }

    @Override
    protected void passo() {
        int levas = Math.max(2, pi("levas", 4));
        horda(orcamento / levas, pi("portais", 3), pi("intervaloLeva", 120), pi("avisoPortal", 30));
        if (tDourado >= 0 && t >= tDourado) { tDourado = -1; fugitivo("dourado", pi("douradoPrazo", 300), Tema.grupo(ctx, "ouro")); }
        progresso = (float) Math.min(1.0, mortos / Math.max(1.0, orcamento));
        ctx.barra(progresso);
        // After a wave is accepted at tick L, proximaLeva is L plus intervalo, so this test needs
        // t > L+40.
        if (restante <= 0.3 && tDourado < 0 && t > proximaLeva - pi("intervaloLeva", 120) + 40 && vivos() == 0) concluir();
    }
}
