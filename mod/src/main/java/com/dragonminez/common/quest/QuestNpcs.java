package com.dragonminez.common.quest;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Finding quest NPCs (by their NPC id) around a player. */
final class QuestNpcs {

    private QuestNpcs() {
    }

    /** Whether a living quest NPC with this id stands within {@code reach} blocks of the player, in their level. */
    static boolean isNear(ServerPlayer player, String npcId, double reach) {
        if (player == null || npcId == null) return false;
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof QuestNPCEntity npc && npc.m_6084_() && npcId.equalsIgnoreCase(npc.getNpcId())
                    && npc.m_20280_(player) <= reach * reach) {
                return true;
            }
        }
        return false;
    }
}
