/*
 * Adds a player with fly learned, either flying or not, and sends ten move packets of 11 blocks
 * along x. The server is ticked after each packet, and the helper counts the packets after which
 * the player does not stand at the target. A flier must have at least one move dropped, while a
 * player with fly switched off must have none.
 */
package com.dragonminez.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The flight move guard (FlightMoveGuardMixin on the connection's move handling) drops a flier's illegal moves. */
class FlightMoveGuardMixinTest {

	private static ServerPlayer flier(MinecraftServer server, String name, boolean flying) {
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		stats.getStatus().setHasCreatedCharacter(true);
		stats.getSkills().setSkillLevel("fly", 1);
		stats.getSkills().setSkillActive("fly", flying);
		// Starting at x 0.5, y 100, z 0.5 matches the y and z that each packet sends, so only x
		// changes.
		player.m_6021_(0.5, 100, 0.5);
		return player;
	}

	/** Moves of 11 blocks a packet; how many the server did not take. */
	private static int dropped(MinecraftServer server, ServerPlayer player) {
		int dropped = 0;
		for (int i = 0; i < 10; i++) {
			// Each target is measured from where the player stands now, so a dropped move leaves
			// no growing gap; after a put-back the next request is again 11 blocks.
			double target = player.m_20185_() + 11;
			player.connection.m_7185_(new ServerboundMovePlayerPacket.Pos(target, 100, 0.5, false));
			// The tick lets the server finish handling the move before the position is compared.
			Launcher.tick(server);
			// The comparison is exact, so any put-back or clamp counts as dropped.
			if (player.m_20185_() != target) dropped++;
		}
		return dropped;
	}

	@Test
	void aFlierMovingTooFarIsPutBack() {
		MinecraftServer server = Launcher.start("Visitor").server();
		assertTrue(dropped(server, flier(server, "FastFlier", true)) > 0);
	}

	@Test
	void aPlayerNotFlyingIsNotJudged() {
		MinecraftServer server = Launcher.start("Visitor").server();
		assertEquals(0, dropped(server, flier(server, "Walker", false)));
	}
}
