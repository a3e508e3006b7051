package com.dragonminez.common.alignment;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * How the mod's NPCs take a player by the player's alignment (0 evil to 100 good): below
 * {@link #SERVICE_MIN_ALIGNMENT} they refuse their services (haircuts, travel, ...), below
 * {@link #DIALOGUE_MIN_ALIGNMENT} they refuse to talk at all. Each refusal is the message shown to
 * the player; null means the NPC is willing.
 */
public final class NpcDispositionService {

	public static final int DIALOGUE_MIN_ALIGNMENT = 20;
	public static final int SERVICE_MIN_ALIGNMENT = 40;

	private NpcDispositionService() {
	}

	/** Why the NPC will not talk to the player, or null when it will. */
	public static Component getDialogueBlocker(ServerPlayer player, Entity npc) {
		if (player == null || npc == null) return null;
		int alignment = alignment(player);
		if (alignment >= DIALOGUE_MIN_ALIGNMENT) return null;
		return Component.m_237110_("message.dragonminez.npc.refuses_dialogue", npcName(npc));
	}

	/** Why the NPC named {@code npcId} will not serve the player, or null when it will. */
	public static Component getServiceBlocker(ServerPlayer player, String npcId) {
		if (player == null || npcId == null || npcId.isBlank()) return null;
		int alignment = alignment(player);
		if (alignment >= SERVICE_MIN_ALIGNMENT) return null;
		return Component.m_237110_("message.dragonminez.npc.refuses_service",
				Component.m_237115_("entity.dragonminez." + npcId.trim().toLowerCase(Locale.ROOT)));
	}

	/** The player's alignment; a player without stats counts as good. */
	private static int alignment(ServerPlayer player) {
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		return data == null ? 100 : data.getResources().getAlignment();
	}

	private static Object npcName(Entity npc) {
		String id = npc instanceof QuestNPCEntity quest ? quest.getNpcId()
				: npc instanceof MastersEntity master ? master.getMasterName() : null;
		return id == null || id.isBlank() ? npc.m_7755_()
				: Component.m_237115_("entity.dragonminez." + id.trim().toLowerCase(Locale.ROOT));
	}
}
