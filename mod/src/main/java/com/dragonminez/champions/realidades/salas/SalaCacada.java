package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;

import java.util.Random;
import java.util.UUID;

/**
 * Caçada. Um alvo nasce longe dos jogadores e foge quando alguém chega perto; reforços
 * nascem em volta dele periodicamente. Vence quem derruba o alvo antes do prazo.
 */
public final class SalaCacada extends Sala {

    String alvo = "";
    private long fimMs;                 // estouro do prazo do alvo
    private long proximoReforco, podeFugir;
    private int fugas;

    public SalaCacada(SubidaContexto ctx, Mundo mundo, SalasConfig cfg, Marcadores marc,
                      ConteudoRealidade conteudo, Random rnd, TipoSala tipo, int indice) {
        super(ctx, mundo, cfg, marc, conteudo, rnd, tipo, indice);
    }

    @Override
    protected void aoComecar(long agora) {
        // prazoS is in seconds; 90 gives a deadline 90000 ms after the start.
        fimMs = agora + (long) (cfg.cacada.prazoS * 1000);
        proximoReforco = agora + (long) (cfg.cacada.reforcoS * 1000);
        Marcadores.Ponto p = longeDeTodos(cfg.cacada.saltoMax);
        // This can return "" when nothing spawns; passo keeps retrying.
        alvo = nascerEm(conteudo.alvoCacada(rnd), cfg.cacada.alvo, p);
        // O fim vai no relógio do servidor.
        aviso("cacada", p, (int) (cfg.cacada.prazoS * 1000), 0,
                json("alvo", alvo,
                     "fimMs", ctx.agoraServidorMs() + (fimMs - agora)));
    }

    @Override
    protected void passo(long agora) {
        // Retried every tick; the room fails only if the target still has not spawned at the
        // deadline.
        if (alvo.isEmpty()) {
            // Sem alvo: tenta nascer de novo no ponto mais longe.
            alvo = nascerEm(conteudo.alvoCacada(rnd), cfg.cacada.alvo,
                    longeDeTodos(cfg.cacada.saltoMax));
            if (alvo.isEmpty()) {
                if (agora >= fimMs) {
                    acabar(SalaExecucao.Estado.FALHOU, "o alvo não coube no teto até o prazo");
                }
                return;
            }
        }
        // A target that vanished without dying resets alvo and respawns; one that left by dying is
        // a win.
        if (!inimigos.containsKey(alvo)) {
            // Alvo sumido sem morrer: renasce no próximo passo. Alvo morto é vitória.
            if (sumidos.remove(alvo)) { alvo = ""; return; }
            acabar(SalaExecucao.Estado.VENCIDA, "alvo derrubado");
            return;
        }
        // Victory is checked before the deadline, so a kill on the deadline tick wins.
        if (agora >= fimMs) {
            aviso("cacada.escapou", mundo.posicao(alvo), 2500, 0, "");
            acabar(SalaExecucao.Estado.FALHOU,
                    "prazo de " + (int) cfg.cacada.prazoS + " s: o alvo escapou");
            return;
        }

        Marcadores.Ponto p = mundo.posicao(alvo);
        // Fuga: acuado e livre, salta pro ponto mais longe de todos.
        if (p != null && agora >= podeFugir && alguemPerto(p, cfg.cacada.fugaDistancia)) {
            Marcadores.Ponto fuga = longeDeTodos(cfg.cacada.saltoMax);
            if (fuga != null) {
                aviso("cacada.salto", fuga, 700, 1.5f, "");
                mundo.moverEntidade(alvo, fuga);
                fugas++;
                podeFugir = agora + (long) (cfg.cacada.recargaFugaS * 1000);
            }
        }
        if (agora >= proximoReforco) {
            // The next wave is timed from now, so a late tick does not bring consecutive waves.
            proximoReforco = agora + (long) (cfg.cacada.reforcoS * 1000);
            Marcadores.Ponto refPos = mundo.posicao(alvo);
            aviso("cacada.reforco", refPos, 1500, 0, "");
            for (int i = 0; i < escalar(cfg.cacada.reforcoQtd); i++) {
                // Without a target position the spawns are cycled; otherwise each reinforcement
                // lands within ±2 in x and z of the target.
                Marcadores.Ponto np = refPos == null
                        ? lugar.spawns.get(i % lugar.spawns.size())
                        : refPos.mais(rnd.nextDouble() * 4 - 2, 0, rnd.nextDouble() * 4 - 2);
                // The wave stops at the first failed spawn.
                if (nascerEm(conteudo.sortear(rnd), null, np).isEmpty()) break;   // sem inimigo: para o reforço
            }
        }
    }

    /**
     * O ponto (spawns e 8 pontos no perímetro) cuja distância ao jogador mais próximo,
     * limitada a 1,5 × {@code saltoMax}, é a maior. Pontos do perímetro mais perto que
     * saltoMin de algum jogador ficam de fora.
     */
    Marcadores.Ponto longeDeTodos(double saltoMax) {
        Marcadores.Ponto melhor = null;
        double pontCaca = -1;
        int nReal = lugar.spawns.size();
        for (int i = 0; i < nReal + 8; i++) {     // +8 chutes fixos no perímetro
            Marcadores.Ponto p;
            if (i < nReal) p = lugar.spawns.get(i);
            else {
                double a = 2 * Math.PI * (i - nReal) / 8;
                // Perimeter points sit 3 inside the radius, never closer than 4 to the centre:
                // raio 20 gives 17, raio 5 gives 4.
                double r = Math.max(4, lugar.raio - 3);
                p = lugar.centro.mais(Math.cos(a) * r, 0, Math.sin(a) * r);
            }
            double dJog = Double.MAX_VALUE;
            for (UUID j : ctx.jogadores()) {
                Marcadores.Ponto jp = mundo.posJogador(j);
                if (jp != null) dJog = Math.min(dJog, Math.sqrt(jp.dist2Plano(p)));
            }
            // With no player positions every point scores 0, and the first spawn wins.
            if (dJog == Double.MAX_VALUE) dJog = 0;
            // saltoMin filters only perimeter points; spawns always compete.
            if (i >= nReal && dJog < cfg.cacada.saltoMin) continue;
            // Above 1.5 × saltoMax points tie, and because of the strict > the earliest one,
            // spawns first, is kept.
            double passo = Math.min(dJog, saltoMax * 1.5);
            if (passo > pontCaca) { pontCaca = passo; melhor = p; }
        }
        return melhor != null ? melhor : lugar.spawns.get(0);
    }

    public int fugas() { return fugas; }
}
