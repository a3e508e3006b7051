/*
 * Picks the one point a player's quest guide should show on the ship. alvo gathers the player's
 * quest state, objective completion and nearest esfera, then passes plain values to escolher.
 * escolher checks these in a fixed order: the esferas target, the shenlong marker, the chegada
 * marker, then NPC objectives. Points are configured markers placed relative to the resolved
 * anchor, and missing data or any thrown error gives null.
 */
package com.dragonminez.champions.sagasuper.navio;

import com.dragonminez.champions.sagasuper.itens.ItensDeCena;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.objectives.ChannelObjective;
import com.dragonminez.common.quest.objectives.DeliverObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class NavioGuia {

    private NavioGuia() {}

    public record Alvo(String dimensao, int x, int y, int z, String rotulo) {}

    /**
     * npc is null for objectives without an NPC id; feito means progress has reached the required
     * amount.
     */
    public record Objetivo(String npc, boolean feito) {}

    public static Alvo alvo(ServerPlayer jogador, PlayerQuestData dados, String missaoId, Quest quest) {
        try {
            if (jogador == null || dados == null || missaoId == null || quest == null) return null;
            NavioSagaConfig cfg = NavioSaga.cfg();
            NavioSagaConfig.Ancora ancora = NavioSaga.ancora();
            if (ancora == null) return null;

            // A target from scene items overrides every rule in escolher.
            Alvo deCena = ItensDeCena.alvoGuia(jogador, dados, missaoId, quest);
            if (deCena != null) return deCena;

            boolean aceita = dados.isQuestAccepted(missaoId);

            List<Objetivo> objetivos = new ArrayList<>();
            for (int i = 0; i < quest.getObjectives().size(); i++) {
                QuestObjective o = quest.getObjectives().get(i);
                // Done once progress is at least the required amount, e.g. 3 of 3.
                boolean feito = dados.getObjectiveProgress(missaoId, i) >= quest.getObjectiveRequired(dados, missaoId, i);
                objetivos.add(new Objetivo(npcDe(o), feito));
            }

            double[] alvoEsfera = null;
            // The nearest esfera is only looked up for the accepted esferas mission; escolher
            // still checks that esferas is active and guiding.
            if (aceita && missaoId.equals(cfg.esferas.missao)) {
                NavioEsferasRegras.Esfera esfera = NavioEsferas.maisPerto(jogador);
                if (esfera != null) alvoEsfera = new double[] {esfera.x(), esfera.y(), esfera.z()};
            }

            boolean naDimensao = NavioSaga.naDimensao(ancora, jogador.m_9236_());
            return escolher(cfg, ancora, missaoId, aceita, objetivos, quest.isParallelObjectives(),
                    naDimensao, jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(), alvoEsfera);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Only talk, deliver and channel objectives carry an NPC id; every other kind maps to null.
     */
    static String npcDe(QuestObjective o) {
        if (o instanceof TalkToObjective t) return t.getNpcId();
        if (o instanceof DeliverObjective d) return d.getNpcId();
        if (o instanceof ChannelObjective c) return c.getNpcId();
        return null;
    }

    /**
     * Works on plain values so it can run without a live player; the first rule that yields a
     * point wins.
     */
    public static Alvo escolher(NavioSagaConfig cfg, NavioSagaConfig.Ancora ancora, String missaoId,
                                boolean aceita, List<Objetivo> objetivos, boolean paralelo,
                                boolean naDimensao, double jx, double jy, double jz, double[] alvoEsfera) {
        if (cfg == null || ancora == null || !cfg.ativo || missaoId == null) return null;

        if (aceita && cfg.esferas.ativo && cfg.esferas.guiar && missaoId.equals(cfg.esferas.missao) && alvoEsfera != null) {
            return new Alvo(ancora.dimensao(), (int) Math.floor(alvoEsfera[0]),
                    (int) Math.floor(alvoEsfera[1]), (int) Math.floor(alvoEsfera[2]),
                    "dmz.navio.guia.esfera");
        }

        if (cfg.shenlong.ativo && cfg.shenlong.missoes.contains(missaoId)) {
            Alvo a = ponto(cfg, ancora, cfg.shenlong.marcador, "dmz.navio.guia.shenlong");
            if (a != null) return a;
        }

        // Ainda fora do navio: outra dimensão ou além do raio em volta da caixa.
        boolean aChegar = !(naDimensao && !(NavioMarcadores.distCaixaH(ancora.vetor(), jx, jz) > cfg.chegada.raioNavio));
        // Before acceptance the chegada marker shows wherever the player is; after acceptance,
        // only while still arriving.
        if (cfg.chegada.ativo && cfg.chegada.missoes.contains(missaoId) && (!aceita || aChegar)) {
            Alvo a = ponto(cfg, ancora, cfg.chegada.marcador, "dmz.navio.guia.chegada");
            if (a != null) return a;
        }

        if (aceita && cfg.npcs.guiar && cfg.npcs.missoes.contains(missaoId) && objetivos != null) {
            Alvo mais = null;
            double melhor = Double.MAX_VALUE;
            for (Objetivo o : objetivos) {
                if (o.feito()) continue;
                Alvo npc = o.npc() == null ? null : ponto(cfg, ancora, "npc." + o.npc(), "missoes.npc." + o.npc());
                // In sequential mode the first unfinished objective decides, so one with no NPC id
                // or marker returns null instead of moving on to the next objective.
                if (!paralelo) return npc;
                if (npc == null) continue;
                // Horizontal distance to the block centre plus half the height gap: NPC at
                // (81,29,44), player at (81.5,31,50.5) gives 6 + 1 = 7.
                double dist = Math.hypot(npc.x() + 0.5 - jx, npc.z() + 0.5 - jz) + Math.abs(npc.y() - jy) * 0.5;
                if (dist < melhor) { melhor = dist; mais = npc; }
            }
            return mais;
        }
        return null;
    }

    /**
     * Math.floor rather than a cast keeps negative coordinates in the right block: -0.5 becomes
     * -1, not 0.
     */
    private static Alvo ponto(NavioSagaConfig cfg, NavioSagaConfig.Ancora ancora, String chave, String rotulo) {
        NavioMarcadores.Ponto p = cfg.ponto(chave);
        if (p == null) return null;
        double[] w = ancora.ponto(p);
        return new Alvo(ancora.dimensao(), (int) Math.floor(w[0]),
                (int) Math.floor(w[1]), (int) Math.floor(w[2]), rotulo);
    }
}
