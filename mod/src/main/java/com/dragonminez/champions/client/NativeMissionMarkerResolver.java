/*
 * Picks the on-screen marker for a quest from its unfinished objectives. resolve walks the
 * objectives in order, skips those whose progress has reached the required count, and asks
 * resolveObjective for a marker. Coordinate objectives give a fixed point, talk objectives the
 * closest matching quest NPC or master, and kill objectives the closest matching living entity;
 * any other objective type gives none.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.api.mission.MissionMarker;
import com.dragonminez.champions.bossfight.client.BossFightClient;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.objectives.CoordsObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;

import java.util.Comparator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

/** Resolve marcador nativo a partir do objetivo ativo da missao. */
public final class NativeMissionMarkerResolver {

    private NativeMissionMarkerResolver() {
    }

    /**
     * Returns null when any argument is null or the quest has no objectives. Example: A is done (3
     * of 3) and B is at 0 of 1 with no target nearby; a sequential quest returns null at B, while
     * a parallel one goes on to C.
     */
    public static MissionMarker resolve(String questKey, Quest quest, PlayerQuestData data, ClientLevel level, LocalPlayer player) {
        if (quest == null || data == null || level == null || player == null || quest.getObjectives().isEmpty()) return null;
        for (int objectiveIdx = 0; objectiveIdx < quest.getObjectives().size(); objectiveIdx++) {
            QuestObjective objective = quest.getObjectives().get(objectiveIdx);
            int required = quest.getObjectiveRequired(data, questKey, objectiveIdx);
            int progress = data.getObjectiveProgress(questKey, objectiveIdx);
            if (progress >= required) continue;
            MissionMarker marker = resolveObjective(questKey, quest, objective, level, player);
            if (marker != null) return marker;
            if (!quest.isParallelObjectives()) return null;
        }
        return null;
    }

    private static MissionMarker resolveObjective(String questKey, Quest quest, QuestObjective objective, ClientLevel level, LocalPlayer player) {
        if (objective instanceof CoordsObjective coords) {
            BlockPos target = coords.getTargetPos();
            // The +0.5 on each axis puts the marker at the centre of the block, so block (10, 64,
            // -3) becomes (10.5, 64.5, -2.5).
            return MissionMarker.fixed(level.m_46472_().m_135782_().toString(), target.m_123341_() + 0.5,
                target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        }

        if (objective instanceof TalkToObjective talk) {
            // Quest NPCs are tried first, and a null NPC id matches nothing. Candidates must be
            // inside the player's m_20191_ box grown by m_82400_(128.0), and the one with the
            // smallest player::m_20280_ value wins.
            QuestNPCEntity nearestQuestNpc = level.m_6443_(QuestNPCEntity.class, player.m_20191_().m_82400_(128.0),
                npc -> talk.getNpcId() != null && talk.getNpcId().equals(npc.getNpcId())).stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
            if (nearestQuestNpc != null) return MissionMarker.entity(nearestQuestNpc.m_20148_());

            // Masters are searched only when no quest NPC matched, and they are compared by master
            // name.
            MastersEntity nearestMaster = level.m_6443_(MastersEntity.class, player.m_20191_().m_82400_(128.0),
                master -> talk.getNpcId() != null && talk.getNpcId().equals(master.getMasterName())).stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
            return nearestMaster == null ? null : MissionMarker.entity(nearestMaster.m_20148_());
        }

        if (objective instanceof KillObjective kill) {
            // Because && binds before ||, any entity that BossFightClient.marcaChefe flags for
            // this quest is a candidate even when kill.matches rejects its type.
            LivingEntity target = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(128.0),
                entity -> kill.matches(entity.m_6095_())
                    && (kill.getSpawnMode() != KillObjective.SpawnMode.QUEST
                        || questKey.equals(entity.getPersistentData().m_128461_("dmz_quest_key")))
                    || BossFightClient.marcaChefe(questKey, entity.m_19879_())).stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
            return target == null ? null : MissionMarker.entity(target.m_20148_());
        }

        return null;
    }
}
