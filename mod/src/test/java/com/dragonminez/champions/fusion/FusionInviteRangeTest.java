package com.dragonminez.champions.fusion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.network.FusionRequestC2S;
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

/** A fusion dance invited and accepted within the invite's range of 20 blocks starts. */
class FusionInviteRangeTest {

	private static ServerPlayer dancer(MinecraftServer server, String name, double x) {
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		player.m_6034_(x, 64.0D, 0.0D);
		server.getPlayerList().addPlayer(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		stats.getStatus().setHasCreatedCharacter(true);
		stats.getSkills().setSkillLevel("fusion", 1);
		return player;
	}

	@Test
	void danceAcceptedFifteenBlocksApartStarts() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// The message's sender is the first player on the list: the one who invites.
		ServerPlayer from = dancer(server, "Dancer1", 0.0D);
		ServerPlayer to = dancer(server, "Dancer2", 15.0D);

		NetworkHandler.sendToServer(new FusionRequestC2S(FusionRequestC2S.INVITE, 0L, 0, to.m_19879_(), 0));
		// The answer comes from the invited player's client, by the same handler.
		FusionInviteService.handle(to, new FusionRequestC2S(FusionRequestC2S.ANSWER, 0L, 1, 0, 0));
		assertTrue(FusionCinematicService.busy(from));
	}
}
