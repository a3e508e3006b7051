package com.dragonminez.common.training;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A training minigame started through the training message; an end for another session is ignored; a silent player's game is settled. */
class TrainingJobTest {

	private static void send(int action, UUID session) {
		NetworkHandler.sendToServer(new TrainingInputC2S(action, "rhythm", session, 0, 0, 0, false, 0, 0));
	}

	@Test
	void aGameStartsAndASilentPlayersGameIsSettled() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Trainee", 0);
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		Palco.remetente(player);

		send(0, UUID.randomUUID());
		assertTrue(TrainingService.active(player));

		// Ended under another session's id: ignored; the game runs until the player goes silent.
		send(2, UUID.randomUUID());
		Palco.ticks(server, 2);
		assertTrue(TrainingService.active(player));
		Palco.ticks(server, 100);
		assertFalse(TrainingService.active(player));

		send(0, UUID.randomUUID());
		assertTrue(TrainingService.active(player));
	}
}
