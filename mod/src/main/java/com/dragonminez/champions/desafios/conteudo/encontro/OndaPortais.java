/*
 * Builds a ring of at least three portals around the group's mean position on the first step and
 * spends a share of the budget as a burst split across them. Later steps drip small batches
 * through one random portal at a time. The encounter completes once the remaining budget is at
 * most 0.3, the next drip time has passed and no enemies are alive.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Geo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Anel de portais em volta do grupo: uma rajada inicial por todos eles e depois
    gotas de inimigos por portais sorteados até o orçamento acabar. */
public class OndaPortais extends OndaBase {

    @Override public String tipo() { return "onda_portais"; }

    private List<Vec3> anel = new ArrayList<>();
    /**
     * rajada marks that the one-time ring setup is done; proximoGota is the tick of the next drip
     * attempt.
     */
    private boolean rajada; private int proximoGota;

    @Override protected void prepararOnda() {
        ctx.objetivo(ps("objetivo", "dsc.obj.portais"), "");
    }

    @Override protected void passo() {
        if (!rajada) {
            var centro = mediaGrupo();
            int qtd = Math.max(3, pi("portais", 5));
            double raio = p("raio", 9),
                   ang = alea.d() * Math.PI * 2;
            for (int i = 0; i < qtd; i++) {
                var pos = Geo.chao(ctx.nivel(), Geo.polar(centro, ang + (Math.PI * 2 * i / qtd), raio).m_82520_(0, 3, 0), 8);
                // A spot that is not free is replaced by the nearest known point.
                anel.add(Geo.livre(ctx.nivel(), pos) ? pos : ctx.pontos().maisPerto(pos));
            }
            // By default 60% of the budget goes into the burst. Half goes through the first three
            // portals and half through the rest; with only three portals, both halves use the
            // whole ring.
            double eq = orcamento * p("rajada", 0.6);
            leva(eq / 2, anel.subList(0, Math.min(3, anel.size())), pi("avisoPortal", 40), null, 0, true);
            leva(eq / 2, anel.size() > 3 ? anel.subList(3, anel.size()) : anel, pi("avisoPortal", 40), null, 0, true);
            ctx.anunciar("dsc.anuncio.portais", 2, "");
            ctx.diretor().batidaDePico();
            rajada = true;
            proximoGota = t + pi("primeiraGota", 160);
            return;
        }
        if (restante > 0.3 && t >= proximoGota) {
            // A failed drip retries after 20 ticks instead of waiting the full interval.
            if (leva(Math.min(restante, p("gota", 1.6)), List.of(anel.get(alea.i(anel.size()))), 24, null, 0, false))
                proximoGota = t + pi("gotaCada", 60);
            else proximoGota = t + 20;
        }
        // Kills are measured against the budget, with the divisor held at least 1 so a zero budget
        // cannot divide by zero.
        progresso = (float) Math.min(1, mortos / Math.max(1.0, orcamento));
        ctx.barra(progresso);
        if (restante <= 0.3 && t > proximoGota && vivos() == 0) concluir();
    }
}
