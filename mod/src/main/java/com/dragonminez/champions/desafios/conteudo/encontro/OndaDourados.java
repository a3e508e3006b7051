/*
 * Runs a horde that spends 75% of the budget by default, while golden fugitives appear at tick
 * times drawn in prepararOnda. It concludes once every fugitive has spawned, the horde budget is
 * spent and no unit remains.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Tema;

/** Corrida do Ouro: horda com dourados fugitivos surgindo em momentos sorteados. */
public class OndaDourados extends OndaBase {

    @Override public String tipo() { return "onda_dourados"; }

    private int[] quando;
    private int feitos;

    @Override
    protected void prepararOnda() {
        restante = orcamento * p("fracaoHorda", 0.75);
        int n = Math.max(1, pi("dourados", 2));
        quando = new int[n];
        // With defaults, slot i starts at 60 + i·180 plus alea.entre(0, 30), so slot 1 lands
        // around 240; the 180-tick gap keeps the times ascending, which the single-index check in
        // passo relies on.
        for (int i = 0; i < n; i++) quando[i] = pi("primeiroDourado", 60) + i * pi("entreDourados", 180) + alea.entre(0, 30);
        ctx.objetivo(ps("objetivo", "dsc.obj.dourados"), "");
        ctx.anunciar("dsc.anuncio.corrida_ouro", 2, "");
    }

    @Override
    protected void passo() {
        horda(Math.max(1.5, restante / 3.0), pi("portais", 3), pi("intervaloLeva", 120), pi("avisoPortal", 30));
        // At most one fugitive spawns per tick.
        if (feitos < quando.length && t >= quando[feitos]) {
            fugitivo("dourado", pi("douradoPrazo", 300), Tema.grupo(ctx, "ouro"));
            feitos++;
        }
        // Progress divides kills by the full orcamento, not just the horde's 75% share.
        progresso = (float) Math.min(1.0, mortos / Math.max(1.0, orcamento));
        ctx.barra(progresso);
        if (feitos >= quando.length && restante <= 0.3 && vivos() == 0) concluir();
    }
}
