/*
 * Checks that the target of a flow can answer with a combat burst. fighter builds each player by
 * hand: a GameProfile whose UUID comes from the name's bytes, a spot on the overworld x axis, a
 * created character and one skill at level 1. The attacker starts a flow on the target through
 * ChampionsCombatService.handle, and ticks run until the target is in the flow. A burst is then
 * sent through the network handler, and the test reads the target's cooldown.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The target of a flow answers it with a combat burst, sent as the client sends it. */
class CombatBurstFromFlowTest {

	/**
	 * nameUUIDFromBytes gives the same UUID for the same name, so a fighter keeps its identity
	 * across runs.
	 */
	private static ServerPlayer fighter(MinecraftServer server, String name, double x, String skill) {
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		player.m_6034_(x, 64.0D, 0.0D);
		server.getPlayerList().addPlayer(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		stats.getStatus().setHasCreatedCharacter(true);
		stats.getSkills().setSkillLevel(skill, 1);
		return player;
	}

	@Test
	void flowTargetBurstsOut() {
		// Uses its own host from Launcher.start and not the shared Palco server. The player list
		// order then decides who sends the network message.
		MinecraftServer server = Launcher.start("Visitor").server();
		// The message's sender is the first player on the list: the flow's target.
		ServerPlayer target = fighter(server, "BurstTarget", 0.0D, "combatburst");
		ServerPlayer attacker = fighter(server, "FlowStarter", 2.0D, "flowstate");
		// A yaw of 90 turns the attacker, at x 2, toward the target at x 0.
		attacker.m_146922_(90.0F);

		// Calls the service directly with the target's entity id and sequence 1.
		ChampionsCombatService.handle(attacker, new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.FLOW_START, target.m_19879_(), 1));
		// Steps up to 40 ticks, stopping once the target is in the flow.
		for (int i = 0; i < 40 && !ChampionsCombatService.isFlowActive(target); i++) Launcher.tick(server);
		assertTrue(ChampionsCombatService.isFlowActive(target), "the flow reached its target");

		// The target id is -1 and the sequence is 2. The burst needs no target id, only a sender
		// who is in a flow.
		NetworkHandler.sendToServer(new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.COMBAT_BURST, -1, 2));
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, target).orElseThrow();
		// The burst's cooldown above zero shows the server accepted the burst.
		assertTrue(stats.getCooldowns().getCooldown("ChampionsCombatBurst") > 0);
	}
}
