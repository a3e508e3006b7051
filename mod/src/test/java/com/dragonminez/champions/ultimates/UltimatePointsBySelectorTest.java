package com.dragonminez.champions.ultimates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** An admin gives ultimate points to the player a selector with options picks: the nearest other player within reach. */
class UltimatePointsBySelectorTest {

	/** A player past the login's official build check, which turns every joining player away here. */
	private static ServerPlayer join(MinecraftServer server, String name, double x) {
		ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		server.getPlayerList().addPlayer(player);
		player.m_6034_(x, 64.0, 0.0);
		return player;
	}

	private static int points(ServerPlayer player) {
		return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new).getUltimateTree().free();
	}

	@Test
	void theSelectorsOptionsPickTheTarget() {
		MinecraftServer server = Launcher.start("Visitor").server();
		ServerPlayer admin = join(server, "SelAdmin", 0.0);
		ServerPlayer near = join(server, "SelNear", 3.0);
		ServerPlayer far = join(server, "SelFar", 40.0);
		server.getPlayerList().op(admin.m_36316_(), 2);

		assertEquals(1, Launcher.runCommand(admin, "/ultimatesadmin points @p[distance=1..10,sort=nearest] set 4"));
		assertEquals(0, Launcher.runCommand(admin, "/ultimatesadmin points @a[limit=0] set 4"));

		assertEquals(4, points(near));
		assertEquals(0, points(far));
		assertEquals(0, points(admin));
	}
}
