package com.dragonminez.common.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A player's stats, changed by the admin command, are his again when he joins after the server restarts. */
class StatsAfterRestartTest {

	private static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("Restarter".getBytes(StandardCharsets.UTF_8)), "Restarter");

	/** The player joins the server, past the login's official build check, which turns every joining player away here. */
	private static ServerPlayer join(MinecraftServer server) {
		ServerPlayer player = new ServerPlayer(server, server.overworld(), PROFILE);
		server.getPlayerList().addPlayer(player);
		return player;
	}

	@Test
	void ultimatePointsAreBackAfterARestart() {
		MinecraftServer server = Launcher.start("Owner").server();
		ServerPlayer player = join(server);
		server.getPlayerList().op(PROFILE, 2);
		int points = ThreadLocalRandom.current().nextInt(1, 50);
		assertEquals(1, Launcher.runCommand(player, "/ultimatesadmin points Restarter set " + points));

		Launcher.stop(server);
		ServerPlayer back = join(Launcher.startServer());

		assertEquals(points, StatsProvider.get(StatsCapability.INSTANCE, back).orElseThrow(IllegalStateException::new).getUltimateTree().free());
	}
}
