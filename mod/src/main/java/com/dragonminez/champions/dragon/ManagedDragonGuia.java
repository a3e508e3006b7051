/*
 * Finds the dragon altar that a player's quest should point to. conjuntoEmCurso picks the ball set
 * of the first unfinished summon objective. alvo collects the managed altars for that set, and
 * escolher picks the one nearest the player, falling back to the core's shrine for the set. alvo
 * returns null when no guidance applies and SEM_ALVO when guidance applies but no position is
 * known, and it turns any thrown error into null.
 */
package com.dragonminez.champions.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dbchampions.core.server.dragon.DragonCycleService;
import com.dragonminez.champions.dragon.cena.CenaDragao;
import com.dragonminez.champions.dragon.cena.CenaDragaoRegras;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.objectives.DragonSummonObjective;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Resolve o altar alvo da missão. Segue a ordem dos objetivos para não apontar um
 * altar enquanto ainda falta outro set.
 */
public final class ManagedDragonGuia {
    private ManagedDragonGuia() {
    }

    /** SEM_ALVO indica que há guia mas nenhum altar conhecido; null indica que não há guia. */
    public record Alvo(String dimensao, int x, int y, int z, String rotulo) {
        public boolean semAlvo() {
            // The comparison is by identity, so only the SEM_ALVO instance counts, not another
            // record with the same empty fields.
            return this == SEM_ALVO;
        }
    }

    public static final Alvo SEM_ALVO = new Alvo("", 0, 0, 0, "");

    public static String conjuntoEmCurso(Quest quest, PlayerQuestData data, String questId) {
        // Null when any input is missing or the quest has not been accepted.
        if (quest == null || data == null || questId == null || !data.isQuestAccepted(questId)) return null;
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            QuestObjective objective = quest.getObjectives().get(i);
            // Finished objectives are skipped by comparing their progress with the required count
            // for that index.
            if (data.getObjectiveProgress(questId, i) >= quest.getObjectiveRequired(data, questId, i)) continue;
            if (objective instanceof DragonSummonObjective summon) {
                // A summon objective with a null or blank set id defaults to earth.
                return summon.getBallSetId() == null || summon.getBallSetId().isBlank() ? "earth" : summon.getBallSetId();
            }
            // In a sequential quest the first unfinished objective decides. With objectives
            // [collect, summon namek] and collect unfinished, a sequential quest gives null, while
            // a parallel quest keeps scanning and gives namek.
            if (!quest.isParallelObjectives()) return null;
        }
        return null;
    }

    public static DragonCycle.Position escolher(List<DragonCycle.Position> posicoes,
            DragonCycle.Position especifico, DragonCycle.Position origem) {
        DragonCycle.Position melhor = null;
        double distancia = Double.POSITIVE_INFINITY;
        if (posicoes != null) for (DragonCycle.Position candidato : posicoes) {
            if (candidato == null) continue;
            // Without an origin every candidate scores 0, so the first non-null one wins. With an
            // origin the smallest squared distance wins, and a tie keeps the earlier candidate.
            double atual = origem == null ? 0.0D : candidato.distanceSquared(origem);
            if (melhor == null || atual < distancia) {
                melhor = candidato;
                distancia = atual;
            }
        }
        // especifico is used only when the list is null or holds no non-null position, and it may
        // itself be null.
        return melhor != null ? melhor : especifico;
    }

    public static String rotulo(String planeta) {
        // Only namek gets the namek altar label, and any other set uses the generic altar key.
        return "namek".equals(planeta) ? "block.championscore.namek_dragon_altar" : "block.championscore.dragon_altar";
    }

    public static Alvo alvo(ServerPlayer player, PlayerQuestData data, String questId, Quest quest) {
        try {
            // A quest that CenaDragaoRegras maps to a scene gets no guidance from here.
            if (CenaDragaoRegras.cenaDe(CenaDragao.cfg(), questId) != null) return null;
            String conjunto = conjuntoEmCurso(quest, data, questId);
            // Also null when the player is missing or the mission config is not active.
            if (conjunto == null || player == null || !ManagedDragonMissao.cfg().ativo) return null;
            // Sem backend ainda não se conhece o altar real.
            ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
            if (core == null || core.dragons() == null) return SEM_ALVO;
            List<DragonCycle.Position> gerenciados = new ArrayList<>();
            for (DragonCycleService.Shrine shrine : ChampionsDragonApi.shrines()) {
                // Candidates are only shrines of the same set that have an id starting with
                // "altar:" and a position.
                if (shrine != null && conjunto.equals(shrine.set()) && shrine.id() != null
                        && shrine.id().startsWith("altar:") && shrine.position() != null) {
                    gerenciados.add(shrine.position());
                }
            }
            // The core's shrine for the set is the fallback, and the player's position is the
            // origin for distances.
            DragonCycle.Position posicao = escolher(gerenciados,
                    core.dragons().shrine(conjunto), DragonCycleService.position(player));
            return posicao == null
                    ? SEM_ALVO
                    : new Alvo(posicao.dimension(), posicao.x(), posicao.y(), posicao.z(), rotulo(conjunto));
        } catch (Throwable ignored) {
            return null;
        }
    }
}
