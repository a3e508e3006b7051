package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

import java.util.Map;

/**
 * Encontro de perigo: sobreviver até o tempo acabar, com eventos de ambiente periódicos e levas
 * de inimigos espaçadas. Fim = tempo esgotado; os inimigos restantes fogem.
 */
public class EncPerigo extends EncontroBase {

    @Override public String tipo() { return "perigo"; }

    private int duracao, proximoPerigo, proximaLeva, levas, feitas;
    private Map<String, Integer> pesos;

    @Override
    protected void preparar() {
        // With 3 scaling players, 45 + 5*(3-1) = 55 seconds, capped at 60 by default.
        int s = Math.min(pi("duracaoMax", 60), pi("segundos", 45) + pi("porJogador", 5) * (ctx.jogadoresEscala() - 1));
        duracao = s * 20;
        pesos = Tema.perigos(ctx);
        levas = Math.max(2, pi("levas", 4));
        proximoPerigo = pi("primeiroPerigo", 30);
        ctx.objetivo(ps("objetivo", "dsc.obj.perigo"), Deixas.json("s", s));
        // The announcement uses the first key of the weights, so the map must not be empty or
        // next() throws.
        ctx.anunciar("dsc.anuncio.perigo", 2, Deixas.json("perigo", "dsc.perigo." + pesos.keySet().iterator().next()));
    }

    @Override
    protected void passo() {
        int resta = Math.max(0, duracao - t);
        // Seconds are rounded up, so 21 ticks left shows as 2.
        ctx.objetivo(ps("objetivo", "dsc.obj.perigo"), Deixas.json("s", (resta + 19) / 20));
        progresso = Math.min(1f, (float) t / duracao);
        ctx.barra(1f - progresso);
        // eventos de ambiente periódicos (no máximo dois ativos)
        if (t >= proximoPerigo && t < duracao - 30) {
            if (perigos().ativos() < 2) {
                String p = alea.pesos(pesos, null);
                if (p != null) perigos().lancar(p, null, true);
            }
            // The next hazard is rescheduled even when two are already active or none was picked.
            proximoPerigo = t + alea.entre(pi("perigoMin", 50), pi("perigoMax", 80));
        }
        // levas padrão perto do grupo; a última traz elites extras
        if (feitas < levas && t >= proximaLeva) {
            // Each wave gets an equal share of the budget, and only the last one adds extra
            // elites. feitas counts only successful spawns.
            if (leva(orcamento / levas, pontosPortal(2, mediaGrupo(), 7.0), 30, null,
                    feitas == levas - 1 ? elitesExtras() : 0, true)) feitas++;
            // With 900 ticks and 4 waves, the spacing is (900-100)/4 = 200 ticks. It is never less
            // than 60.
            proximaLeva = t + Math.max(60, (duracao - 100) / levas);
        }
        if (t >= duracao) {
            // tempo esgotado: os inimigos restantes fogem
            for (DsUnidade u : ctx.unidades()) {
                ctx.cue(Deixas.objetivo("mensageiro_fugiu", u.entidade(), u.posicao(), 10, 0xB07CFF,
                        Deixas.json("fuga", true)));
                u.remover();
            }
            for (net.minecraft.server.level.ServerPlayer p : ctx.emJogo())
                ctx.pontuacao().objetivo(p.m_20148_());   // só resistir é sucesso
            ctx.anunciar("dsc.anuncio.perigo_fim", 2, "");
            concluir();
        }
    }

    /** Não é possível desistir do perigo. */
    @Override protected boolean podeDesistir() { return false; }
}
