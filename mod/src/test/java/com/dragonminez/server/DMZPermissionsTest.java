/*
 * Checks the mod's permission gate against the operator level a player holds. Each test gets a
 * player from behindTheCheck, which starts a server and adds the player to its list directly. The
 * tests then raise the player's operator level step by step. After each step they either ask
 * DMZPermissions.hasPermission, both with the player and with the object m_20203_ returns, or run
 * a command through Launcher and read its result code.
 */
package com.dragonminez.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.commands.DMZPermissions;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Permission levels of the mod's commands: operator level against the level each action needs. */
class DMZPermissionsTest {

	/** A player on a started server, past the login's official build check, which turns every joining player away here. */
	private static ServerPlayer behindTheCheck(String name) {
		MinecraftServer server = Launcher.start("Owner").server();
		ServerPlayer player = new ServerPlayer(server, server.overworld(),
			new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		server.getPlayerList().addPlayer(player);
		return player;
	}

	@Test
	void aPlayerWhoIsNoOperatorIsNoAdmin() {
		ServerPlayer player = behindTheCheck("PlainPlayer");
		// No op call has been made, so the player holds no operator level and both overloads are
		// expected to refuse ADMIN.
		assertFalse(DMZPermissions.hasPermission(player, DMZPermissions.ADMIN));
		assertFalse(DMZPermissions.hasPermission(player.m_20203_(), DMZPermissions.ADMIN));
	}

	@Test
	void aGameMasterIsAdminButMayNotRunMemoryDiagnostics() {
		ServerPlayer player = behindTheCheck("GameMaster");
		// Level 2 is expected to pass ADMIN but not MEMORY_DIAGNOSTICS; only the later raise to
		// level 3 lets the last check pass.
		player.m_20194_().m_6846_().op(player.m_36316_(), 2);
		assertTrue(DMZPermissions.hasPermission(player, DMZPermissions.ADMIN));
		assertTrue(DMZPermissions.hasPermission(player.m_20203_(), DMZPermissions.ADMIN));
		assertFalse(DMZPermissions.hasPermission(player, DMZPermissions.MEMORY_DIAGNOSTICS));
		player.m_20194_().m_6846_().op(player.m_36316_(), 3);
		assertTrue(DMZPermissions.hasPermission(player.m_20203_(), DMZPermissions.MEMORY_DIAGNOSTICS));
	}

	@Test
	void theTechniqueCommandObeysTheAdminLevel() {
		ServerPlayer player = behindTheCheck("TechStudent");
		// Before any op call the command is expected to return 0 and leave the technique ungiven;
		// the same command returns 1 and grants it once the level is raised.
		assertEquals(0, Launcher.runCommand(player, "/dmztech give TechStudent ki_blast"));
		assertFalse(StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
			.getTechniques().hasPersonalTechnique("ki_blast"));
		// ADMIN is passed as the operator level itself, so this step follows that constant
		// wherever it is set.
		player.m_20194_().m_6846_().op(player.m_36316_(), DMZPermissions.ADMIN);
		assertEquals(1, Launcher.runCommand(player, "/dmztech give TechStudent ki_blast"));
		assertTrue(StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
			.getTechniques().hasPersonalTechnique("ki_blast"));
	}
}
