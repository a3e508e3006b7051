/*
 * Starts a server through Launcher and checks that the later sagas and some of their high-numbered
 * quests are in QuestRegistry. It then adds a player, reads his PlayerQuestData through
 * StatsProvider and marks the first three Saiyan saga quests as completed. A START QuestActionC2S
 * for "frieza_saga:1" is sent, and the test expects the quest to be accepted in that same call.
 * Spawning the saga enemy beside the player and killing it with the player's attack must then
 * complete the quest.
 */
package com.dragonminez.common.quest;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** The shipped sagas after the Saiyan one load at the start; a Frieza saga quest is taken and won against its saga enemy. */
class SagasDadosTest {

	@Test
	void friezaSagaQuestIsTakenAndCompletedByDefeatingItsSagaEnemy() {
		MinecraftServer server = Launcher.start("Visitor").server();
		for (String saga : new String[]{"frieza_saga", "android_saga", "buu_saga", "gt_saga", "daima_saga", "beerus_saga"})
			assertNotNull(QuestRegistry.getSaga(saga), saga + " was not loaded as the server started");
		// These quest numbers check that each saga loaded its full set of quest files, not only
		// its saga definition.
		assertNotNull(QuestRegistry.getQuest("gt_saga:46"));
		assertNotNull(QuestRegistry.getQuest("daima_saga:17"));
		assertNotNull(QuestRegistry.getQuest("beerus_saga:52"));

		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("SagaFan".getBytes(StandardCharsets.UTF_8)), "SagaFan");
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level, profile);
		server.getPlayerList().addPlayer(player);
		// The quest data comes from the player's stats capability. orElseThrow fails the test at
		// once if the capability is missing.
		PlayerQuestData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData();
		// Marks saiyan_saga:1 to 3 as completed before asking to start the first Frieza saga
		// quest.
		for (int q = 1; q <= 3; q++) data.completeQuest("saiyan_saga:" + q);

		// The assertion comes right after the send, so the test needs the START action handled
		// synchronously here.
		NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "frieza_saga:1", ""));
		assertTrue(data.isQuestAccepted("frieza_saga:1"));
		// The enemy is created from its registered entity type id. orElseThrow fails the test if
		// that id is not registered.
		LivingEntity ginyu = (LivingEntity) EntityType.m_20632_("dragonminez:saga_ginyu").orElseThrow().m_20615_(level);
		// Placed 3 blocks along x from the player, at his height.
		ginyu.m_6034_(player.m_20185_() + 3.0D, player.m_20186_(), player.m_20189_());
		level.m_7967_(ginyu);
		// The damage comes from the player's attack with an amount of 1.0E9, so that one hit
		// kills. The kill is then credited to this player.
		ginyu.m_6469_(player.m_269291_().m_269075_(player), 1.0E9F);
		assertTrue(ginyu.m_21224_(), "the saga enemy did not die");
		// The quest is completed by the enemy's death alone, with no further action from the
		// player.
		assertTrue(data.isQuestCompleted("frieza_saga:1"));
	}
}
