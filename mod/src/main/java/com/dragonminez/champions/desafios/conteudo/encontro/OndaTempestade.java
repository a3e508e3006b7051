/*
 * Stacks three pressures over a fixed duration: a storm started once around the crystal, regular
 * hordes, and weighted random hazards from the theme while fewer than two hazards are active.
 * Halfway through, the crystal pulses once. The encounter completes when the budget is nearly
 * spent, no enemies are alive and at least min(duration, minimo) ticks have passed, with hazard
 * zones cleared first.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Tema;

import java.util.Map;

/** Hordas somadas a uma tempestade em volta do cristal e a perigos sorteados do tema. */
public class OndaTempestade extends OndaBase {

    private Map<String, Integer> pesos;
    private int proximoPerigo, duracao;
    private boolean pulso, tempestade;

    @Override public String tipo() { return "onda_tempestade"; }

    @Override protected void prepararOnda() {
        pesos = Tema.perigos(ctx);
        // Seconds times 20 gives ticks; the default 35 s is 700 ticks.
        duracao = pi("segundos", 35) * 20;
        proximoPerigo = pi("primeiroPerigo", 40);
        ctx.objetivo(ps("objetivo", "dsc.obj.tempestade"), "");
        ctx.anunciar("dsc.anuncio.tempestade", 3, "");
    }

    @Override protected void passo() {
        if (!tempestade) {
            tempestade = true;
            perigos().tempestade(centroCristal(),
                    p("raioTempestade", 5), p("velTempestade", 1.5), p("danoTempestade", 0.03), duracao);
        }
        // Each wave gets the budget divided by levas (itself at least 2), but never less than 2;
        // e.g. a budget of 10 over 5 waves gives 2.
        horda(Math.max(2, orcamento / Math.max(2, pi("levas", 5))), pi("portais", 3), pi("intervaloLeva", 120), 30);
        if (t >= proximoPerigo && t < duracao) {
            if (perigos().ativos() < 2) {
                String id = alea.pesos(pesos, null);
                if (id != null) perigos().lancar(id, null, true);
            }
            // Rescheduled even when no hazard launched, so a full slot just skips this round.
            proximoPerigo = t + alea.entre(pi("perigoMin", 40), pi("perigoMax", 70));
        }
        if (!pulso && t >= duracao / 2) { pulso = true; pulsoCristal(pi("pulsoTicks", 120), pi("pulsoSegundos", 10)); }
        progresso = (float) Math.min(1, mortos / Math.max(1.0, orcamento));
        ctx.barra(progresso);
        // With the defaults, the time floor is min(700, 400) = 400 ticks.
        if (restante <= 0.3 && vivos() == 0 && t >= Math.min(duracao, pi("minimo", 400))) {
            perigos().limparZonas(null);
            concluir();
        }
    }
}
