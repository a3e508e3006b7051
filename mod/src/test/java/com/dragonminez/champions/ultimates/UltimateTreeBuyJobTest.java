/*
 * Covers buying from the ultimate tree in two ways. The first test runs admin commands as an
 * operator player: it sets one point, buys calmaria_ultimate, checks that the free points dropped
 * to zero and that the state command's reply names the bought ultimate. The second builds a small
 * tree by hand and asks UltimateTreeRules.gateOpen whether a later tier opens.
 */
package com.dragonminez.champions.ultimates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** An ultimate of the shipped tree is bought with a tree point. */
class UltimateTreeBuyJobTest {

	@Test
	void ultimateOfTheShippedTreeIsBoughtWithAPoint() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Buyer".getBytes(StandardCharsets.UTF_8)), "Buyer");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		// Operator level 4 is granted before the ultimatesadmin commands run.
		server.getPlayerList().op(profile, 4);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		// The created-character flag is set on the same StatsData that the later free-point check
		// reads.
		data.getStatus().setHasCreatedCharacter(true);

		// Exactly one point is set, so a successful buy must leave free at 0.
		assertEquals(1, Launcher.runCommand(player, "/ultimatesadmin points Buyer set 1"));
		assertEquals(1, Launcher.runCommand(player, "/ultimatesadmin buy Buyer calmaria_ultimate"));
		assertEquals(0, data.getUltimateTree().free());
		assertEquals(1, Launcher.runCommand(player, "/ultimatesadmin state Buyer"));
		// The state command's reply is read as the last message the player received.
		String state = player.receivedMessages().get(player.receivedMessages().size() - 1).getString();
		assertTrue(state.contains("calmaria_ultimate"), state);
	}

	@Test
	void aTierAskingForTheWholeTierBeforeOpensWithItsObtainableEntries() {
		// tier1 holds two entries, but only propria has the eighth argument true, while outra_raca
		// has it false. tier2's second field is 2.
		UltimateTreeRules.Tree tree = new UltimateTreeRules.Tree(List.of(
				new UltimateTreeRules.Tier("inicio", 0, 0, List.of()),
				new UltimateTreeRules.Tier("tier1", 0, 0, List.of(
						new UltimateTreeRules.Entry("propria", 1, 1, true, false, null, null, true, ""),
						new UltimateTreeRules.Entry("outra_raca", 1, 1, true, false, null, null, false, ""))),
				new UltimateTreeRules.Tier("tier2", 2, 0, List.of(
						new UltimateTreeRules.Entry("seguinte", 2, 1, true, false, null, null, true, "")))));
		// Tier index 2 is expected to open with only propria owned, so the not-obtainable
		// outra_raca is not required.
		assertTrue(UltimateTreeRules.gateOpen(tree, 2, Set.of("propria")));
	}
}
