/*
 * Spends the scaled budget in planned waves whose sizes come from the levas fractions; the last
 * wave also brings elites. The room concludes once every wave is out and nothing is alive.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.servidor.dados.DsJson;

/** Ondas planejadas até esgotar o orçamento escalado. */
public class EncCombate extends EncontroBase {
    private double[] fracoes;
    private int proxima;
    private int ultimaLeva = -1000;
    private int aviso;
    private int intervalo;
    private double total;

    @Override public String tipo() {return "combate";}

    @Override
    protected void preparar() {
        // The defaults split a budget of 10 into waves of 4, 3.5 and 2.5.
        fracoes = DsJson.doubles(par, "levas", new double[]{0.4, 0.35, 0.25});
        aviso = pi("avisoPortal", 30);
        intervalo = pi("intervaloLeva", 240);
        total = orcamento;
        ctx.objetivo(ps("objetivo", "dsc.obj.combate"), "");
    }

    @Override
    protected void passo() {
        // próxima leva: por intervalo OU quando a ameaça viva cai a 35% do teto
        boolean vazia = ameacaViva() <= ctx.diretor().tetoAmeaca() * 0.35;
        // The first wave fires at once. Later waves fire after intervalo ticks, or after aviso+40
        // (70 by default) when live threat is at most 35% of the ceiling. proxima advances only
        // when leva succeeds, so a failed wave is retried on the next tick.
        if (proxima < fracoes.length
                && (proxima == 0 || t - ultimaLeva >= intervalo || (vazia && t - ultimaLeva >= aviso + 40))) {
            boolean ultima = proxima == fracoes.length - 1;
            int elites = ultima ? 1 + elitesExtras() : 0;
            // With one extra elite, the 2 elites add 8 to total, so a budget of 10 needs 18 kills
            // for full progress.
            if (ultima) total += elites * 4.0; // elites contam no total de abates
            if (leva(orcamento * fracoes[proxima], pontosPortal(3, mediaGrupo(), 6), aviso, null, elites, proxima == 0)) {
                if (ultima) ctx.diretor().batidaDePico();
                if (proxima == 1) ctx.anunciar("dsc.anuncio.reforcos", 1, "");
                proxima++;
                ultimaLeva = t;
            }
        }
        progresso = (float) Math.min(1.0, mortos / Math.max(1.0, total));
        ctx.barra(progresso);

        // The aviso+20 wait gives the last wave's portals time to spawn before an empty room can
        // end the encounter.
        if (proxima >= fracoes.length && t - ultimaLeva > aviso + 20 && vivos() == 0) concluir();
    }
}
