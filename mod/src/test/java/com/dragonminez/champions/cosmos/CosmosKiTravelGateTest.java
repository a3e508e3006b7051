package com.dragonminez.champions.cosmos;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** Travel through space without a pod is for a player flying on their own ki. */
class CosmosKiTravelGateTest {

	@Test
	void travelWithoutPodNeedsFlightOn() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Traveller".getBytes(StandardCharsets.UTF_8)), "Traveller");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		stats.getStatus().setHasCreatedCharacter(true);
		stats.getStats().setEnergy(20);
		stats.getResources().setCurrentEnergy(1000.0F);
		stats.getSkills().setSkillLevel("fly", 1);

		assertFalse(ChampionsCosmosService.clientTravelAllowed(player, false));
		stats.getSkills().setSkillActive("fly", true);
		assertTrue(ChampionsCosmosService.clientTravelAllowed(player, false));
	}
}
