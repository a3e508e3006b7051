/*
 * Spawns a quest NPC with the id "roshi" in the overworld. It then posts Forge's entity-interact
 * event for a player with a created character, as a main-hand click on the NPC. The first Saiyan
 * saga quest must stay unaccepted, and the player's last message must say that quest has not
 * started.
 */
package com.dragonminez.champions.sagamotor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** Talking to the NPC of a saga quest not yet started tells the player how to start it. */
class MissaoNaoIniciadaJobTest {

	@Test
	void theNpcOfAnUnstartedQuestSaysHowToStartIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Visitante", 0);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		// The player counts as having made a character, so the interaction is judged on quest
		// state alone.
		stats.getStatus().setHasCreatedCharacter(true);
		QuestNPCEntity roshi = MainEntities.QUEST_NPC.get().m_20615_(server.overworld());
		roshi.setNpcId("roshi");
		// The NPC is added to the level before the event, so it is a live entity in the world when
		// clicked.
		server.overworld().m_7967_(roshi);

		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, roshi));

		// Talking only explains how to start the quest; it does not accept saiyan_saga:1 itself.
		assertFalse(stats.getPlayerQuestData().isQuestAccepted("saiyan_saga:1"));
		assertTrue(Palco.ultima(p).contains("«dmz.quest.saiyan1.name» ainda não começou"), Palco.falas(p));
	}
}
