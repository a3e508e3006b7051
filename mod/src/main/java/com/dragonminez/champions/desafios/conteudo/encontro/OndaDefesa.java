/*
 * Runs a timed defense of the crystal while hordes keep arriving and most new units are marked to
 * besiege it. Each tick, cercoCristal lowers the crystal's integrity and the result drives the
 * bar, the countdown and progress. The defense ends by setting apagou when integrity reaches zero,
 * or acabouTempo when the duration elapses. After either, passo only waits for vivos() to reach
 * zero before concluding.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

/**
 * Defesa do Bastião: segure o cristal até o tempo acabar; inimigos em cerco drenam sua integridade.
 */
public class OndaDefesa extends OndaBase {

    @Override public String tipo() { return "onda_defesa"; }

    private int duracao;
    private float integ = 1f;
    private boolean apagou, acabouTempo;

    @Override
    protected void prepararOnda() {
        // Seconds become ticks at 20 per tick-second, so the default 40 gives 800.
        duracao = pi("segundos", 40) * 20;
        ctx.objetivo(ps("objetivo", "dsc.obj.defesa"), Deixas.json("s", duracao / 20));
        ctx.barra(1f);
        ctx.anunciar("dsc.anuncio.defesa", 2, "");
    }

    /** A maioria das unidades entra em cerco ao cristal. */
    @Override
    protected void nova(DsUnidade u) {
        // Once time has run out, new units are no longer marked for the siege.
        if (!acabouTempo && alea.chance(p("fracaoCerco", 0.7))) u.marcar("cerco");
    }

    @Override
    protected void passo() {
        if (apagou || acabouTempo) {
            progresso = 1f;
            if (vivos() == 0) concluir();
            return;
        }
        // Each wave is the budget split over at least 2 levas, never below 1.5; for example,
        // orcamento 10 with 5 levas gives 2.0.
        horda(Math.max(1.5, orcamento / Math.max(2, pi("levas", 5))), pi("portais", 3), pi("intervaloLeva", 160), 30);
        cercar(centroCristal(), 5);

        integ = cercoCristal(integ, p("raio", 4.0), p("perdaPorInimigo", 0.012));
        ctx.barra(integ);
        int resta = Math.max(0, duracao - t);
        // Adding 19 before dividing rounds up, so 1 tick left still shows 1 second.
        ctx.objetivo(ps("objetivo", "dsc.obj.defesa"), Deixas.json("s", (resta + 19) / 20));
        progresso = Math.min(1f, (float) t / duracao);

        // Checked before the time limit, so integrity hitting zero on the final tick counts as a
        // failure. That branch sends one more leva and unmarks every unit from the siege.
        if (integ <= 0f) {
            apagou = true;
            falhaObjetivo("cristal");
            ctx.cue(Deixas.objetivo("cristal_dano", cristal(), centroCristal(), 40, 0x5FE3F0, Deixas.json("apagou", true)));
            ctx.anunciar("dsc.anuncio.cristal_apagou", 3, "");
            ctx.objetivo("dsc.obj.limpe", "");
            ctx.barra(-1f);
            leva(0, portaisLs(1), 30, null, 1, true);
            for (DsUnidade u : ctx.unidades()) u.desmarcar("cerco");
            return;
        }
        if (t >= duracao) {
            acabouTempo = true;
            // The group bonus needs integrity strictly above the threshold, 0.7 by default.
            if (integ > p("intacto", 0.7)) {
                objetivoDoGrupo(pi("pontosIntacto", 300));
                ctx.anunciar("dsc.anuncio.bastiao_intacto", 2, "");
            } else ctx.anunciar("dsc.anuncio.cristal_resistiu", 2, "");
            for (DsUnidade u : ctx.unidades()) { ctx.cue(Deixas.objetivo("mensageiro_fugiu", u.entidade(), u.posicao(), 10, 0xB07CFF, Deixas.json("fuga", true))); u.remover(); }
            ctx.barra(-1f);
        }
    }
}
