/*
 * Picks a marker for the player's current quest on the client. resolve walks the objectives in
 * order, skips any whose progress already meets its required count, and asks resolveObjective
 * about the first unfinished one. A coordinate objective gives a fixed marker at the block centre.
 * Talk and kill objectives give an entity marker for the nearest matching entity within a box
 * grown by 128 around the player. Parallel quests fall through to later objectives until one
 * resolves.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.api.mission.MissionMarker;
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

public final class NativeMissionMarkerResolver {
    private NativeMissionMarkerResolver() {
    }

    public static MissionMarker resolve(String questId, Quest quest, PlayerQuestData progress, ClientLevel level, LocalPlayer player) {
        if (quest == null || progress == null || level == null || player == null || quest.getObjectives().isEmpty()) {
            return null;
        }
        for (int index = 0; index < quest.getObjectives().size(); index++) {
            QuestObjective objective = quest.getObjectives().get(index);
            int required = quest.getObjectiveRequired(progress, questId, index);
            if (progress.getObjectiveProgress(questId, index) >= required) {
                continue;
            }
            MissionMarker marker = resolveObjective(questId, quest, objective, level, player);
            if (marker != null) {
                return marker;
            }
            // A sequential quest stops at the first unfinished objective even when it yields no
            // marker, so later objectives get none until it completes.
            if (!quest.isParallelObjectives()) {
                return null;
            }
        }
        return null;
    }

    private static MissionMarker resolveObjective(String questId, Quest quest, QuestObjective objective, ClientLevel level, LocalPlayer player) {
        if (objective instanceof CoordsObjective coords) {
            BlockPos position = coords.getTargetPos();
            // Adding 0.5 to each axis centres the marker in the block, e.g. block (10, 64, -3)
            // gives (10.5, 64.5, -2.5).
            return MissionMarker.fixed(level.m_46472_().m_135782_().toString(), position.m_123341_() + 0.5D, position.m_123342_() + 0.5D, position.m_123343_() + 0.5D);
        }
        if (objective instanceof TalkToObjective talk) {
            // A null NPC id on the objective matches no NPC, so the result is null rather than
            // some arbitrary NPC.
            QuestNPCEntity target = level.m_6443_(QuestNPCEntity.class, player.m_20191_().m_82400_(128.0D),
                    npc -> talk.getNpcId() != null && talk.getNpcId().equals(npc.getNpcId())).stream()
                    .min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
            return target == null ? null : MissionMarker.entity(target.m_20148_());
        }
        if (objective instanceof KillObjective kill) {
            // In QUEST spawn mode only entities whose persistent "dmz_quest_key" string equals
            // this quest id count, so other mobs of the matching type are ignored.
            LivingEntity target = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(128.0D),
                    entity -> kill.matches(entity.m_6095_()) && (kill.getSpawnMode() != KillObjective.SpawnMode.QUEST
                    || questId.equals(entity.getPersistentData().m_128461_("dmz_quest_key")))).stream()
                    .min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
            return target == null ? null : MissionMarker.entity(target.m_20148_());
        }
        return null;
    }
}
